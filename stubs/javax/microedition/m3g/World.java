// A plain stand-in for the M3G renderer: the top group of a scene.
package javax.microedition.m3g;

public class World extends Group
{
    private Background background;

    private Camera activeCamera;

    public World()
    {
    }

    public void setBackground(Background background)
    {
        this.background = background;
    }

    public void setActiveCamera(Camera camera)
    {
        activeCamera = camera;
    }
}
