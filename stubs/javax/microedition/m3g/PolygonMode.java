// A plain stand-in for the M3G renderer: polygon settings of an appearance.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    private boolean perspectiveCorrection;

    public PolygonMode()
    {
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
