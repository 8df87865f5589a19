// A plain stand-in for the M3G renderer: a node that keeps its children in order.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private Vector children = new Vector();

    public Group()
    {
    }

    void copied()
    {
        super.copied();
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++)
            addChild((Node) ((Node) old.elementAt(i)).duplicate());
    }

    /** A child that already has a parent is taken from it first. */
    public void addChild(Node child)
    {
        if (child.parent != null) ((Group) child.parent).removeChild(child);
        children.addElement(child);
        child.parent = this;
    }

    /** A node that is not a child of this group is ignored. */
    public void removeChild(Node child)
    {
        if (children.removeElement(child)) child.parent = null;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Node getChild(int index)
    {
        return (Node) children.elementAt(index);
    }
}
