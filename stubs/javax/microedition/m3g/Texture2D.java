// A plain stand-in for the M3G renderer: a texture that keeps its image.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FILTER_NEAREST = 210;

    public static final int FUNC_MODULATE = 227;

    public static final int FUNC_REPLACE = 228;

    public static final int WRAP_REPEAT = 241;

    private Image2D image;

    private int levelFilter, imageFilter, wrapS, wrapT, blending;

    /**
     * Any image, even null, is kept here; M3G throws for null or non-power-of-two sizes.
     */
    public Texture2D(Image2D image)
    {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int func)
    {
        blending = func;
    }
}
