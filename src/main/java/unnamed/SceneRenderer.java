/*
 * Draws text onto the buffer graphics taken from a GraphicsService in one of four styles (word
 * wrap, drop shadow, gradient flash and interline), and builds and fills an M3G scene. initScene
 * must run first because it creates the world, camera, background and ambient light. loadMesh
 * reads an .m3g resource or copies an earlier slot, then builds the slot's appearance and calls
 * loadTexture. All the per-object arrays share one slot index from 0 to 199. unloadMesh empties
 * one slot, and dispose strips the whole world.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Renders styled text and manages an M3G scene.
 */
public final class SceneRenderer
{
    /** Maximum text width. */
    private int maxTextWidth = 0;

    private GraphicsService context;

    /**
     * Set once from the context's bufferGraphics in the constructor. The shadow, flash and
     * interline styles draw straight onto it, while the wrap style draws through context.drawText.
     */
    public Graphics graphics;

    // Text specific stuff
    private int lineCount = 0;

    // M3G
    public Graphics3D graphics3D;

    /**
     * These per-object arrays are all indexed by the object number used in loadMesh, with 200
     * slots (0 to 199). A source index of 0 means none, so slot 0 can never be copied from.
     */
    private CompositingMode[] cModes = new CompositingMode[200];

    /**
     * These are kept across unloadMesh, so reloading a slot reuses its PolygonMode. cModes behaves
     * the same way.
     */
    public PolygonMode[] pModes = new PolygonMode[200];

    public Mesh[] meshes = new Mesh[200];

    public Appearance[] appearances = new Appearance[200];

    public Material[] materials = new Material[200];

    /**
     * Configured in initScene as a gray ambient light of intensity 2. It is the only light added
     * to the world here.
     */
    public Light light = new Light();

    /**
     * Records the file and texture that each slot was loaded from, so loadMesh can reuse them when
     * another slot duplicates this one.
     */
    private String[] modelFileNames = new String[200];

    private String[] textureFileNames = new String[200];

    public Texture2D[] textures = new Texture2D[200];

    public Camera camera;

    public World world;

    private Background background = null;

    /**
     * These are read only when initScene builds the camera, so they must be set before it runs.
     * setFogColor also derives its fog range from farPlane.
     */
    public float nearPlane = 250.0F;
    public float farPlane = 5500.0F;

    /**
     * Vertical field of view in degrees, passed to Camera.setPerspective in initScene.
     */
    public float fieldOfView = 70;

    /**
     * Created lazily by setFogColor and not attached to the world here. loadMesh applies whatever
     * Fog its caller passes to each appearance.
     */
    public Fog fog = null;

    /**
     * Copied into a slot's CompositingMode when loadMesh runs, so a change affects only meshes
     * loaded afterwards.
     */
    public int blendMode;

    public int detailLevel = 1;

    /**
     * Holds the bytes of the last model file read by loadMesh. A negative sObj skips the read and
     * parses these bytes again.
     */
    private byte[] modelData;

    static
    {
        short[] quadCorners = {0, 0, 0, 1, 1, 0, 1, 1};
        new Transform();
    }


    /**
     * The wrap width is fixed to the context width at construction.
     */
    public SceneRenderer(GameCanvas parentCanvas, GraphicsService context)
    {
        System.out.println("Init Serv Optional....");
        this.context = context;
        graphics = this.context.bufferGraphics;
        maxTextWidth = this.context.width;
    }

    // Double words wrapping
    public final int drawText(String text, int box_x, int box_y, int flags)
    {

        // The low 16 bits of flags carry the Graphics anchor, and higher bits pick the style:
        // 0x100000 wrap, 0x20000 shadow, 0x40000 flash, 0x80000 interline. They are tested in that
        // order, so only the first bit that is set applies. With none set, nothing is drawn and
        // the previous lineCount is returned.
        int anchor = flags & 0xffff;

        // The color is captured first because the shadow style restores it after its black pass,
        // and the flash style derives its shades from it.
        int tcolor = graphics.getColor(); // Get the color

        // Without TOP, the anchor is forced to TOP and the box moves up one line height, so a y
        // given for the bottom of the line becomes its top.
        if ((anchor & Graphics.TOP) == 0)
        {
            anchor &= ~(Graphics.BOTTOM | Graphics.BASELINE);
            anchor |= Graphics.TOP;
            box_y -= context.lineHeight;
        }

        // Word Wrapping -----------
        if ((flags & 0x100000) != 0)
        {
            // The wrap bit is cleared so the flags handed to context.drawText for each line don't
            // request wrapping again.
            flags &= ~0x100000;

            // fromIndex is the start of the current line, lastIndex is the end of the longest
            // prefix known to fit (-1 while none is known), and at is the space being tested.
            int fromIndex = 0;
            int lastIndex = -1;

            int spaceLen;

            if ((flags & Graphics.RIGHT) != 0) // right-aligned text keeps no trailing space
                spaceLen = 0;
            else
                spaceLen = 1;

            int at = 0;

            // Counts line breaks, so text that fits on one line returns 0 and text split over
            // three lines returns 2.
            lineCount = 0;

            // Two spaces are appended so the last word is followed by a space that indexOf can
            // find. last points at the final padding character, and the scan stops once at reaches
            // it.
            String padded = text + "  ";

            // end of text (skip the padding at the end)
            int last = padded.length() - 1;

            // last is at least 2 only when text has at least one character, so empty text draws
            // nothing.
            if (last > 1)
            {
                // something to print
                do
                {

                    // -- Start drawing

                    at = padded.indexOf(' ', at + 1);

                    // Example "ab cd" (padded length 7, last 6) with both words fitting: at 2 sets
                    // lastIndex 3, at 5 sets lastIndex 6, then at 6 reaches last and padded 0 to 6
                    // is drawn as one line. If "ab cd" is too wide, the test at 5 fails and "ab "
                    // is drawn, then "cd " goes on the next line.
                    if (((at < 0) || (at >= last))
                        || (context.stringWidth(padded.substring(fromIndex, at)) > maxTextWidth))
                    {
                        // .. no spaces or beyond Wrapping width

                        if (lastIndex == -1)
                        {
                            // .. no break position found yet ..
                            lastIndex = 0;

                            // Handles a single word wider than the box: it is cut at the last
                            // index whose prefix still fits, and setting i to at ends the loop
                            // after the first overflow. If no prefix is too wide, lastIndex stays
                            // 0.
                            for (int i = fromIndex; i <= at; ++i)
                            {
                                if (context.stringWidth(padded.substring(fromIndex, i)) > maxTextWidth)
                                {
                                    lastIndex = i - 1;
                                    i = at; // end the loop
                                }
                            }
                        }

                        // last substring?
                        if (at >= last)
                        {

                            // ------ Draw the whole string
                            context.drawText(padded.substring(fromIndex, last), box_x, box_y, flags);

                        }
                        else
                        {

                            // ----------- Split strings

                            // ------ Draw the substring that fits in box

                            context.drawText(padded.substring(fromIndex, lastIndex), box_x, box_y, flags);

                            // next is needed to scan for next substring
                            String remainder = padded.substring(lastIndex, last);

                            lineCount++;

                            // The next line starts at the break, with no break position found
                            // yet. The remainder is drawn at once if narrower than the box,
                            // otherwise scanning resumes here.
                            fromIndex = lastIndex;
                            lastIndex = -1;
                            at = fromIndex;

                            // move down to the next line
                            box_y += context.lineHeight;

                            // draw the remainder at once if it fits
                            if (context.stringWidth(remainder) < maxTextWidth)
                            {
                                context.drawText(remainder, box_x, box_y, flags);
                                // Setting at to last ends the do-while, since the rest of the text
                                // is already drawn.
                                at = last;
                            }
                            //the text will be scanned again for other substrings...

                        }
                    }
                    else
                    {
                        // the text so far fits; remember the break position
                        lastIndex = at + spaceLen;
                    }
                }
                while (at < last);

            }

        }
        else
            // Shadow -----------
            if ((flags & 0x20000) != 0)
            {

                // The text is drawn in black one pixel down and to the right, then in the captured
                // color on top.
                graphics.setColor(0);
                graphics.drawString(text, box_x + 1, box_y + 1, anchor);
                graphics.setColor(tcolor);
                graphics.drawString(text, box_x, box_y, anchor);

            }
            else
                // Background Flash -----------
                if ((flags & 0x40000) != 0)
                {

                    // The flash style draws a black shadow, then redraws the text in horizontal
                    // bands that shrink toward the middle of the line, each band lighter than the
                    // last. The loop reads and changes context.red, green and blue after
                    // unpackRgb.
                    context.pushClip();
                    context.unpackRgb(tcolor);

                    graphics.setColor(0);
                    graphics.drawString(text, box_x + 1, box_y + 1, anchor);

                    // Once i exceeds halfLineHeight shifted right by one, each step moves every
                    // component halfway to 255; for example, red 100 becomes 177, then 216. With
                    // lineHeight 12, the bands cover rows 0 to 10, then 2 to 8, then 4 to 6.
                    for (int i = 0; i < context.halfLineHeight; i += 2)
                    {
                        if (i > context.halfLineHeight >> 1)
                        {

                            context.red += ((255 - context.red) >> 1);
                            context.green += ((255 - context.green) >> 1);
                            context.blue += ((255 - context.blue) >> 1);

                        }

                        graphics.setColor(context.red, context.green, context.blue);
                        graphics.setClip(
                            0,
                            box_y + i,
                            context.width,
                            context.lineHeight - (i << 1) - 1);

                        graphics.drawString(text, box_x, box_y, anchor);
                    }

                    // Restores the clip saved by pushClip, which each band replaced. The graphics
                    // color is left at the last shade.
                    context.popClip();

                }
                else
                    // Background Interline -----------
                    if ((flags & 0x80000) != 0)
                    {

                        // This reads the caller's original anchor bits, not the rewritten anchor.
                        if ((flags & Graphics.TOP) == 0)
                            box_y += context.halfLineHeight;

                        // Each pass clips to a one-pixel row and draws the text shifted by 2i
                        // minus lineHeight, so each row shows a different vertical offset of the
                        // text. With lineHeight 10, i 0 clips row box_y with the text at box_y -
                        // 10, and i 10 clips row box_y + 5 with the text at box_y + 10.
                        // Consecutive values of i share a row.
                        context.pushClip();

                        for (int i = 0; i <= context.lineHeight; ++i)
                        {
                            graphics.setClip(
                                0,
                                box_y + (i >> 1),
                                context.width,
                                1);

                            graphics.drawString(text, box_x, box_y + (i << 1) - context.lineHeight, anchor);
                        }

                        context.popClip();

                    }

        return lineCount;

    }

    public final void initScene()
    {

        // initialize the 3D graphics context
        graphics3D = null;

        // No render target is bound here; getInstance only fetches the shared 3D context.
        graphics3D = Graphics3D.getInstance();

        // create the world
        world = new World();

        camera = new Camera();

        world.addChild(camera);

        // The aspect ratio is width over height in float, for example 0.75 for 240 by 320.
        camera.setPerspective(
            fieldOfView,
            (float) context.width / context.height,
            nearPlane,
            farPlane);

        background = new Background();

        // With color clearing off, rendering draws over whatever the target already holds, and the
        // black background color has no effect.
        background.setColorClearEnable(false);

        background.setColor(0);

        world.setBackground(background);

        world.setActiveCamera(camera);

        world.setAlphaFactor(1.0f);

        world.setPickingEnable(false);

        world.setRenderingEnable(true);

        light.setColor(GraphicsService.packRgb(100, 100, 100));
        light.setMode(Light.AMBIENT);
        light.setIntensity(2.0f);

        world.addChild(light);

    }

    /**
     * Before initScene, world is null and clearGroup returns at once. The slot arrays still
     * reference their meshes and appearances after this.
     */
    public final void dispose()
    {

        clearGroup(world);

        graphics3D = null;

        System.gc();
    }

    /**
     * A depth-first search that detaches the first Mesh it finds from its parent. Repeated calls
     * therefore drain a tree one mesh at a time and return null once none is left. Returning right
     * after removeChild keeps the loop from stepping over shifted child indexes. Groups that
     * become empty stay in the tree.
     */
    private Mesh takeFirstMesh(Group group)
    {
        Mesh mesh = null;

        int count = group.getChildCount();

        Node child = null;

        for (int i = 0; i < count; i++)
        {

            child = group.getChild(i);

            if (child instanceof Mesh)
            {

                mesh = (Mesh) child;

                group.removeChild(mesh);

                return mesh;

            }
            else if (child instanceof Group)
            {

                mesh = takeFirstMesh((Group) child);

                if (mesh != null) return mesh;

            }

        }

        return null;
    }


    public final void setFogColor(int color)
    {

        if (fog == null) fog = new Fog();

        // Sets linear fog from two thirds to four fifths of farPlane, for example 3666.7 to 4400
        // with 5500. The range is recomputed from the current farPlane on each call.
        fog.setLinear(farPlane - farPlane / 3.0f, farPlane - farPlane / 5.0f);

        fog.setColor(color);

    }

    public final void loadTexture(
        int nObj,
        String tex_filename,
        byte[] palette,
        boolean mToonMod,
        boolean alphaPool)
    {

        // appearances[nObj] must already exist, as loadMesh creates it before calling here.
        // Without a palette the image is a resource path, and an IOException leaves image null.
        // With a palette, the context decodes the image using it. If loading fails, only the error
        // line is printed and the slot is left unchanged.
        Image image = null;

        System.out.println("tex_filename:" + tex_filename + " pal:" + palette);

        if (palette == null)
        {
            try
            {
                image = Image.createImage(tex_filename);
            }
            catch (IOException e)
            {
            }

        }
        else
            image = this.context.loadBobImage(tex_filename, palette, 1);

        if (image != null)
        {

            System.out.println("tex_created:" + tex_filename);

            textures[nObj] = null;

            // Toon mode keeps the alpha channel with RGBA; otherwise RGB drops it.
            if (mToonMod)
                textures[nObj] = new Texture2D(new Image2D(Image2D.RGBA, image));
            else
                textures[nObj] = new Texture2D(new Image2D(Image2D.RGB, image));

            textures[nObj].setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            textures[nObj].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);

            if (materials[nObj] != null) materials[nObj] = null;

            materials[nObj] = new Material();

            // Plain textures replace the lit color outright. Toon or alpha textures modulate it
            // with a near-white ambient material, so the ambient light sets their brightness; only
            // in this case is the material attached.
            if ((! alphaPool) && (! mToonMod))
            {
                textures[nObj].setBlending(Texture2D.FUNC_REPLACE);
            }
            else
            {
                textures[nObj].setBlending(Texture2D.FUNC_MODULATE);
                materials[nObj].setColor(Material.AMBIENT, GraphicsService.packRgb(250, 250, 250));
                appearances[nObj].setMaterial(materials[nObj]);
            }

            appearances[nObj].setTexture(0, textures[nObj]);
        }
        else
        {
            System.out.println("ERROR LOADING:" + tex_filename);
        }
    }

    /**
    * Unload the mesh from memory.
    * @param nObj mesh number.
    */
    public final void unloadMesh(int nObj)
    {

        ((Group) meshes[nObj].getParent()).removeChild(meshes[nObj]);

        if (meshes[nObj] != null)
        {
            meshes[nObj].setRenderingEnable(false);
        }

        // Only the mesh, appearance and material slots are cleared. Textures, polygon and
        // compositing modes and file names stay for the next load of this slot.
        if (appearances[nObj] != null) appearances[nObj] = null;
        if (materials[nObj] != null) materials[nObj] = null;

        meshes[nObj] = null;
    }

    /**
     * Load a mesh and prepare it for use.
     * 
     * @return 1 on success, 0 on error
     */
    public final int loadMesh(
        int nObj,
        int sObj,
        int sApp,
        String filename,
        String tex_filename,
        boolean mToonMod,
        boolean alphaPool,
        boolean scalingMod,
        byte[] palette,
        Fog mFog)
    {

        // Fills slot nObj and returns 1 or 0. With sObj above 0, it duplicates the mesh in slot
        // sObj and takes its file names, using the texture name only when an empty one is passed.
        // Otherwise it loads the model resource and later places every Mesh in slots counting up
        // from nObj. An sApp that isn't 0 copies that slot's appearance instead of loading a
        // texture.
        World modelWorld = null;

        // A slot naming itself as its source counts as no source; for example, loadMesh(5, 5, 5,
        // ...) loads from file.
        if (sObj == nObj) sObj = 0; // no sources
        if (sApp == nObj) sApp = 0; // no sources

        System.out.println("nObj:" + nObj + "sObj:" + sObj + " sApp:" + sApp);

        if (meshes[nObj] != null) unloadMesh(nObj);

        if (sObj > 0)
        {

            filename = modelFileNames[sObj]; // Always set
            if ("".equals(tex_filename)) tex_filename = textureFileNames[sObj];

            meshes[nObj] = (Mesh) meshes[sObj].duplicate();

        }
        else
        {

            if (! this.context.hasResource(filename))
            {

                System.out.println("not found:" + filename);

                return 0;

            }

            try
            {
                // A negative sObj skips this read and parses the bytes kept from the previous
                // file.
                if (sObj == 0)
                {
                    // master object .. this is done only once
                    modelData = null;
                    // The sized array is replaced by the array that readFileBytes returns.
                    modelData = new byte[this.context.measureResource(filename)];
                    modelData = this.context.readFileBytes(filename);
                }

                Object3D[] m3gModelGroup = Loader.load(modelData, 0);

                int i = 0;
                // The loop runs over every root, so with several World roots the last one is used.
                for (i = 0; i < m3gModelGroup.length; ++i)
                {

                    if (m3gModelGroup[i] instanceof World)
                    {
                        modelWorld = (World) m3gModelGroup[i];

                    }

                }

                if (modelWorld == null)
                {
                    System.out.println(
                        "ERROR!!!! We haven't found a valid World node!!!");

                    return 0;
                }

            }
            catch (IOException e)
            {
                System.out.println(
                    "ERROR loading m3g file " + filename + " exc:" + e);

                return 0;

            }

        }

        try
        {

            // ************* Appearance creation

            modelFileNames[nObj] = filename;

            textureFileNames[nObj] = tex_filename;

            if (appearances[nObj] != null) appearances[nObj] = null;
            appearances[nObj] = new Appearance();

            // A copied appearance replaces the new one. Either way it then gets this slot's
            // polygon and compositing modes.
            if (sApp != 0)
            {
                appearances[nObj] = (Appearance) appearances[sApp].duplicate();
            }

            // --------- Polymode
            if (pModes[nObj] == null) pModes[nObj] = new PolygonMode();
            appearances[nObj].setPolygonMode(pModes[nObj]);

            // --------- Comp mode
            if (cModes[nObj] == null) cModes[nObj] = new CompositingMode();
            // Fragments with alpha below 0.9 are discarded.
            cModes[nObj].setAlphaThreshold(0.9f);
            cModes[nObj].setBlending(this.blendMode);
            appearances[nObj].setCompositingMode(cModes[nObj]);

            // Instead of spare appeareances
            if (sApp == 0)
                loadTexture(nObj, tex_filename, palette, mToonMod, alphaPool);

            appearances[nObj].setFog(mFog);

            meshes[nObj].setAppearance(0, appearances[nObj]);

        }
        catch (Exception e)
        {
        }

        // Only file loads distribute meshes; a duplicated mesh already sits in its slot.
        if (sObj <= 0)
        {

            int meshCount = 0;
            Mesh mesh = null;

            while ((mesh = takeFirstMesh(modelWorld)) != null)
            {

                System.out.println("nObj:" + meshCount);

                //--- Add Mesh
                try
                {

                    // Meshes from the file fill consecutive slots from nObj, e.g. nObj 10 with
                    // three meshes uses 10, 11 and 12. meshCount advances only when setup succeeds.
                    meshes[nObj + meshCount] = mesh;

                    //--- Add appearance
                    // Every mesh of the file takes the appearance made for nObj above.
                    appearances[nObj + meshCount] = appearances[nObj];
                    // Meshes from the file start hidden and unpickable on layer 1. Because they
                    // share one appearance object, later changes to appearances[nObj] show on
                    // every one of them. They are not added to world here.
                    appearances[nObj + meshCount].setLayer(1);
                    meshes[nObj + meshCount].setRenderingEnable(false);
                    meshes[nObj + meshCount].setPickingEnable(false);
                    meshes[nObj + meshCount].setAppearance(0, appearances[nObj + meshCount]);

                    ++meshCount;
                }
                catch (Exception e)
                {
                    System.out.println("Add OBJ Failed");
                }
            }

            if (meshCount == 0) System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");

        }

        // This is reached whenever no earlier return fired, so 1 is returned even when no mesh was
        // found or appearance setup threw.
        System.out.println("LoadM3G Successful: " + filename);

        return 1;

    }

    /**
     * Removes children from index 0 until the group is empty, clearing nested groups first and
     * disabling rendering of each removed node. A null group is ignored.
     */
    private void clearGroup(Group group)
    {

        if (group == null) return;

        Node child = null;
        while (group.getChildCount() != 0)
        {

            child = group.getChild(0);

            if (child instanceof Group)
            {

                clearGroup((Group) child);

            }

            if (child != null) child.setRenderingEnable(false);

            group.removeChild(child);

        }
    }
}
