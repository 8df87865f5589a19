// A plain stand-in for the M3G renderer: how a mesh is shaded.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private Material material;

    private Texture2D[] textures = new Texture2D[1];

    private PolygonMode polygonMode;

    private CompositingMode compositingMode;

    private Fog fog;

    private int layer;

    public Appearance()
    {
    }

    /** A copy shares the material, texture and modes. */
    void copied()
    {
        Texture2D[] old = textures;
        textures = new Texture2D[old.length];
        System.arraycopy(old, 0, textures, 0, old.length);
    }

    public void setMaterial(Material material)
    {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }

    /**
     * Any layer is kept here, while M3G throws IndexOutOfBoundsException for a layer outside -63
     * to 63.
     */
    public void setLayer(int layer)
    {
        this.layer = layer;
    }
}
