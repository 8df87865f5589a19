// A plain stand-in for the M3G renderer: an array of 16-bit vertex attributes.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private int numVertices;

    private int numComponents;

    private short[] values;

    /** componentSize is kept for the signature; values are always held as 16-bit. */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        values = new short[numVertices * numComponents];
    }

    int getVertexCount()
    {
        return numVertices;
    }

    /** Copies count vertices from values into this array, starting at vertex first. */
    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(
            values,
            0,
            this.values,
            firstVertex * numComponents,
            numVertices * numComponents);
    }
}
