// A plain stand-in for the M3G renderer: a mesh of one submesh, made only by the Loader.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private VertexBuffer vertices;

    private Appearance[] appearances = new Appearance[1];

    Mesh(VertexBuffer vertices)
    {
        this.vertices = vertices;
    }

    /** A copy shares the vertex buffer and starts with the same appearance. */
    void copied()
    {
        super.copied();
        Appearance[] old = appearances;
        appearances = new Appearance[old.length];
        System.arraycopy(old, 0, appearances, 0, old.length);
    }

    public VertexBuffer getVertexBuffer()
    {
        return vertices;
    }

    public void setAppearance(int index, Appearance appearance)
    {
        appearances[index] = appearance;
    }
}
