// A plain stand-in for the M3G renderer: the file contents are not read. Every call returns a new
// World holding one Mesh, so each caller can change its own vertices.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader
{
    /** Vertices in every loaded mesh: enough for the largest car (680 shorts, 3 per vertex). */
    private static final int VERTEX_COUNT = 226;

    /**
     * 64 stored position units per world unit: the car code shifts stored distances right by 7
     * when it dents, and a car of up to 500 world units still fits in a short.
     */
    private static final float POSITION_SCALE = 1.0f / 64;

    private Loader()
    {
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException
    {
        if (data == null || data.length == 0) throw new IOException("no data");

        VertexBuffer vertices = new VertexBuffer();
        vertices.setPositions(new VertexArray(VERTEX_COUNT, 3, 2), POSITION_SCALE, null);
        vertices.setTexCoords(0, new VertexArray(VERTEX_COUNT, 2, 2), 1.0f, null);

        World world = new World();
        world.addChild(new Mesh(vertices));

        return new Object3D[] {world};
    }
}
