// A plain stand-in for the M3G renderer: nothing is drawn, so transforms are accepted and not kept.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    Transformable()
    {
    }

    public void setTranslation(float tx, float ty, float tz)
    {
    }

    public void setScale(float sx, float sy, float sz)
    {
    }

    public void scale(float sx, float sy, float sz)
    {
    }

    public void setOrientation(float angle, float ax, float ay, float az)
    {
    }

    public void postRotate(float angle, float ax, float ay, float az)
    {
    }
}
