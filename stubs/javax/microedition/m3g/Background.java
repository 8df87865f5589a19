// A plain stand-in for the M3G renderer: the background of a world.
package javax.microedition.m3g;

public class Background extends Object3D
{
    private boolean colorClear = true;

    private int color;

    public Background()
    {
    }

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setColor(int ARGB)
    {
        color = ARGB;
    }
}
