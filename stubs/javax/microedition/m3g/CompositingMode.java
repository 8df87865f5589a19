// A plain stand-in for the M3G renderer: blending settings of an appearance.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int REPLACE = 68;

    private float alphaThreshold;

    private int blending;

    public CompositingMode()
    {
    }

    public void setAlphaThreshold(float threshold)
    {
        alphaThreshold = threshold;
    }

    /** Any value is kept as given. */
    public void setBlending(int mode)
    {
        blending = mode;
    }
}
