// A plain stand-in for the M3G renderer: a light node.
package javax.microedition.m3g;

public class Light extends Node
{
    public static final int AMBIENT = 128;

    private int color = 0xFFFFFF;

    private int mode;

    private float intensity = 1.0f;

    public Light()
    {
    }

    public void setColor(int RGB)
    {
        color = RGB;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;
    }
}
