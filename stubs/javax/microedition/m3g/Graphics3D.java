// A plain stand-in for the M3G renderer: binds, renders and releases without drawing, so the 2D
// picture in the target stays as it is.
package javax.microedition.m3g;

public class Graphics3D
{
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;

    private Object target;

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height)
    {
    }

    public void render(World world)
    {
    }

    public void releaseTarget()
    {
        target = null;
    }
}
