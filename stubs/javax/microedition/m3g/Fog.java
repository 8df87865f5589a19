// A plain stand-in for the M3G renderer: linear fog.
package javax.microedition.m3g;

public class Fog extends Object3D
{
    private float near, far;

    private int color;

    public Fog()
    {
    }

    public void setLinear(float near, float far)
    {
        this.near = near;
        this.far = far;
    }

    public void setColor(int RGB)
    {
        color = RGB;
    }
}
