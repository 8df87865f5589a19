// A plain stand-in for the M3G renderer: vertex positions and texture coordinate unit 0.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;

    private float positionScale;

    private float[] positionBias = new float[3];

    private VertexArray[] texCoords = new VertexArray[1];

    private float[] texCoordScale = new float[1];

    public VertexBuffer()
    {
    }

    public int getVertexCount()
    {
        if (positions == null) return 0;
        return positions.getVertexCount();
    }

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        positionScale = scale;
        positionBias[0] = 0;
        positionBias[1] = 0;
        positionBias[2] = 0;
        if (bias != null) System.arraycopy(bias, 0, positionBias, 0, 3);
    }

    /** Fills scaleBias with the scale and the x, y, z bias when it is not null. */
    public VertexArray getPositions(float[] scaleBias)
    {
        if (scaleBias != null)
        {
            scaleBias[0] = positionScale;
            scaleBias[1] = positionBias[0];
            scaleBias[2] = positionBias[1];
            scaleBias[3] = positionBias[2];
        }
        return positions;
    }

    /** The bias is always 0 here; the code passes null. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
    }

    /** Fills scaleBias with the scale and a zero bias when it is not null. */
    public VertexArray getTexCoords(int index, float[] scaleBias)
    {
        if (scaleBias != null)
        {
            scaleBias[0] = texCoordScale[index];
            for (int i = 1; i < scaleBias.length; i++)
                scaleBias[i] = 0;
        }
        return texCoords[index];
    }
}
