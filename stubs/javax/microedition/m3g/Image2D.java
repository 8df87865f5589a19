// A plain stand-in for the M3G renderer: an image that keeps its format and source image.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGB = 99;

    public static final int RGBA = 100;

    private int format;

    private Object image;

    public Image2D(int format, Object image)
    {
        this.format = format;
        this.image = image;
    }
}
