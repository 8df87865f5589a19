// A plain stand-in for the M3G renderer: a material keeping its ambient colour.
package javax.microedition.m3g;

public class Material extends Object3D
{
    public static final int AMBIENT = 1024;

    private int ambientColor = 0x333333;

    public Material()
    {
    }

    /** Only the ambient colour is kept; the code sets no other target. */
    public void setColor(int target, int ARGB)
    {
        if ((target & AMBIENT) != 0) ambientColor = ARGB;
    }
}
