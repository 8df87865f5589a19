// A plain stand-in for the M3G renderer: a scene node that knows its parent.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    Node parent;

    boolean renderingEnable = true;

    boolean pickingEnable = true;

    float alphaFactor = 1.0f;

    Node()
    {
    }

    void copied()
    {
        parent = null;
    }

    public Node getParent()
    {
        return parent;
    }

    public void setRenderingEnable(boolean enable)
    {
        renderingEnable = enable;
    }

    public void setPickingEnable(boolean enable)
    {
        pickingEnable = enable;
    }

    public void setAlphaFactor(float alphaFactor)
    {
        this.alphaFactor = alphaFactor;
    }
}
