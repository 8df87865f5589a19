// A plain stand-in for the M3G renderer: the base of every scene object.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable
{
    Object3D()
    {
    }

    /**
     * Returns a copy of this object. A copied node has no parent; objects it refers to (vertex
     * buffers, appearance parts) are shared, not copied.
     */
    public final Object3D duplicate()
    {
        Object3D copy;
        try
        {
            copy = (Object3D) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Does not happen: every Object3D is Cloneable.
            return null;
        }
        copy.copied();
        return copy;
    }

    /** Called on a fresh copy to give it its own parent and lists. */
    void copied()
    {
    }
}
