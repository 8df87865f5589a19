/*
 * Drawing, text, resource loading, frame pacing, math helpers and record storage for a MIDP game
 * screen. All drawing goes into the off-screen image buffer through bufferGraphics. Text uses
 * either a system font or a bitmap glyph sheet with accent marks drawn on top, and image drawing
 * adds its own mirror and clip flags. The clip stack is shared by both. Resource reading runs
 * openResource, then readByte or readLine, then closeResource; these share inputStream, readBuffer
 * and their counters, so only one resource can be read at a time. limitFrameRate is meant to be
 * called once per frame after resetFrameTimer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * None of the methods synchronize, so the shared read, clip and timing state assumes one caller at
 * a time.
 */
public final class GraphicsService
{
    /**
     * Used only by the constructor, to size the buffers.
     */
    private GameCanvas canvas = null;
// buffer+tools
    public Graphics bufferGraphics = null;
    /**
     * Created with altBuffer, but no method in this class draws into it.
     */
    public Graphics altBufferGraphics = null;
    /**
     * drawText hands over any call whose anchor has a bit set in the upper 16 bits. It is never
     * assigned in this class, so it must be set before such a call.
     */
    public SceneRenderer overlay = null; // Recibe el texto que usa flags por encima de 0xffff

    /**
     * Off-screen image the size of the canvas. Every drawing method here paints into it through
     * bufferGraphics.
     */
    public Image buffer = null;
    public Image altBuffer = null;
// color-transform
    public int red, green, blue;// niveles de rojo, verde y azul

// fonts
    private Font[] fonts = new Font[7];
    /**
     * Glyph sheet for a bitmap font slot: 8 glyphs per row, one row per fontHeights entry, drawn
     * through a clip window one glyph wide.
     */
    private Image[] fontImages = new Image[7];
    /**
     * 112 widths per slot, indexed by character code minus 32, so a space is entry 0.
     */
    private short[][] charWidths = new short[7][];
    /**
     * X position of each glyph inside its sheet row; loadFont restarts it at 0 for every row of 8.
     */
    private short[][] charOffsets = new short[7][];
    /**
     * Pixel height of one glyph row for a bitmap font, or the system font height set by
     * createFont.
     */
    private short[] fontHeights = new short[7];
    /**
     * Only selectFont assigns it, and always to 0, so drawText and stringWidth always work on slot
     * 0.
     */
    private int fontIndex = 0; // fuente actual;
    /**
     * Copied from fontHeights[0] by selectFont. drawText uses the half value to turn vertical
     * centering into a top anchor.
     */
    public int lineHeight;
    public int halfLineHeight;

    // var clipStack
    private int clipStackDepth = 0;
    /**
     * Six-entry ring of saved clip rectangles, filled by pushClip and restored by popClip.
     */
    private int[] clipXStack = new int[6];
    private int[] clipYStack = new int[6];
    private int[] clipWidthStack = new int[6];
    private int[] clipHeightStack = new int[6];

    // var resource
    private byte[] readBuffer = null;
    /**
     * Bytes of the PNG being recoloured. decodeImageData reuses them as they stand when its mode
     * has bit 2 set.
     */
    private byte[] imageBytes = null;
    /**
     * Chunk size for every stream read. readByte's index arithmetic relies on readBuffer having
     * exactly this length.
     */
    private int readBufferSize = 1024;
    /**
     * One stream shared by measureResource, hasResource, openResource, readByte and closeResource;
     * each of them replaces or closes it.
     */
    private InputStream inputStream;
    /**
     * Set by readLine when readByte signals the end. wrapText stops reading on it.
     */
    public boolean endOfInput = false;
    /**
     * Reset to ISO-LATIN-1 by openResource; readLine switches it to UTF8 when a line starts with a
     * UTF-8 byte order mark, and it stays UTF8 for the rest of that resource.
     */
    private String encoding;
    private int readPos = 0; // Posición de lectura
    /**
     * Byte count measured by openResource. readFileBytes allocates exactly this many bytes.
     */
    private int dataLength = 0;
    private int bufferFilled = 0;
    private int bufferBase = 0;
    /**
     * Number of result entries filled by the last wrapText call.
     */
    public int lineCount;

    // Var FPS control
    private long frameDebt;
    /**
     * Time at which the current frame began; limitFrameRate resets it at its end.
     */
    private long frameStart;
    /**
     * False while frames overrun their budget. Frames are only counted for fpsValue while it is
     * true.
     */
    public boolean onSchedule;
    private Random random = new Random();

    // Var del grafico
    public int width, height, halfWidth, halfHeight; // Ancho y Alto del grafico


    /**
     * Slots indexed by imageId 0..255. drawImage ignores empty slots; imageWidth and imageHeight
     * need a filled one.
     */
    public Image[] images = new Image[256];// Es la matrix de imagenes
// no se usan
    private int reserved = 0;
    private short[] unusedTableA = new short[256];
    private short[] unusedTableB = new short[256];
    private short[] unusedTableC = new short[256];
    private short[] unusedTableD = new short[256];
    private short[] unusedTableE = new short[64];
// medicion de FPS
    private int frameCounter = 0;
    /**
     * Milliseconds gathered since fpsValue was last updated; 1000 is taken off each time a second
     * passes.
     */
    private int msAccumulator = 0;
//
    public int fpsValue = 0;

// tabla CRC para los PNG
    private static long[] crcTable = new long[256];
    /**
     * The table is static but this flag belongs to the instance, so each new instance rebuilds the
     * table once.
     */
    private boolean crcTableReady = false;


    public GraphicsService(GameCanvas canvas)
    {
            // Both buffers match the canvas size at construction; a later canvas resize is not
            // picked up.
            System.out.println("Init Serv....");
            this.canvas = canvas;

            width = this.canvas.getWidth();
            this.height = this.canvas.getHeight();
            this.halfWidth = this.width >> 1;
            this.halfHeight = this.height >> 1;

            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = this.buffer.getGraphics();

            this.altBuffer = Image.createImage(this.width, this.height);
            this.altBufferGraphics = this.altBuffer.getGraphics();

            System.out.println("MAXX: " + this.width + " - MAXY: " + this.height);
//

            resetFrameTimer();
            // Slot 0 starts as a small plain system font, so text is drawn with drawString until
            // loadFont clears that slot.
            createFont(0, 0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            
            // Only the main buffer is cleared to black; altBuffer keeps whatever createImage gives
            // it.
            bufferGraphics.setColor(0x00000000); // Apago la pantalla
            bufferGraphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

    }

    public final void selectFont(int param)
    {
        // Slot 0 is used whatever param holds. With no system font in the slot, drawing falls back
        // to the glyph sheet and tables.
        if (this.fonts[0] != null)
        {
            this.bufferGraphics.setFont(this.fonts[0]);
        }
        this.lineHeight = this.fontHeights[0];
        this.halfLineHeight = this.lineHeight >> 1;
        this.fontIndex = 0;
    }

    /**
     * Sets up slot 0 as a bitmap font: the glyph sheet comes from fileName, and its widths come
     * from a file with the same name whose last three characters are replaced by "fnt".
     */
    public final void loadFont(int param, String fileName)
    {
        // Clearing the system font makes drawText and stringWidth use the bitmap tables.
        this.fonts[0] = null;
        //Le paso la imagen de la fuente
        this.fontImages[0] = loadBobImage(fileName, null, 0);
        //Charge font width and offsets from file
        this.charWidths[0] = new short[112];
        this.charOffsets[0] = new short[112];
        // The sheet is taken to hold 15 glyph rows, so an image 150 pixels high gives 10-pixel
        // rows.
        this.fontHeights[0] = (short) (this.fontImages[0].getHeight() / 15);
        //Comienzo a cargar los chars width de la fuente
        fileName = new StringBuffer().append(fileName.substring(0, fileName.length() - 3)).append("fnt").toString();
        openResource(fileName);
        //Seteo el pitch de las fuentes desde el texto alineado.
        int font = 0;
        int charIndex = 0;
        // Reads 14 rows of 8 width bytes, 112 glyphs in all, in sheet order. Offsets add up within
        // a row and restart at each row, so widths 3, 4 and 5 give offsets 0, 3 and 7.
        for (int  row = 0;row<14;row++){
            int offset = 0;
            for (int j = 0;j < 8;j++){
                // readByte sign-extends, so a width byte above 127 is stored as a negative number.
                this.charWidths[font][charIndex]=(short)readByte();
                this.charOffsets[font][charIndex]= (short)offset;
                offset+=this.charWidths[font][charIndex];
                charIndex++;
            }
        }
        closeResource();
    }
//
//Search para las fuentes
    private static int stripAccent(int charCode) //Saco el accento de la letra reemplaciando
    {
        // Maps a Latin-1 code to the glyph code drawn in its place: accented letters become their
        // base letter (233 gives 101, 'e'), a few other symbols move to glyph codes 128..133, and
        // every other code comes back unchanged. The branches are tested in order, so the first
        // range that matches wins.
        int result = (char) charCode;
		// A
        if (result >= 192 && result <= 197) {
            result = 65;
        } else if (result <= 199 && result >= 199) {
            result = 67;
        } else if (result >= 200 && result <= 203) {
            result = 69;
        } else if (result >= 204 && result <= 207) {
            result = 73;
        } else if (result >= 209 && result <= 209) {
            result = 78;
        } else if (result >= 210 && result <= 214) {
            result = 79;
        } else if (result >= 217 && result <= 220) {
            result = 85;
        } else if (result >= 221 && result <= 221) {
            result = 89;
        } else if (result >= 224 && result <= 229) {
            result = 97;
        } else if (result >= 231 && result <= 231) {
            result = 99;
        } else if (result >= 232 && result <= 235) {
            result = 101;
        } else if (result >= 236 && result <= 239) {
            result = 105;
        } else if (result >= 241 && result <= 241) {
            result = 110;
        } else if (result >= 242 && result <= 246) {
            result = 111;
        } else if (result >= 249 && result <= 252) {
            result = 117;
        } else if (result >= 253 && result <= 255) {
            result = 121;
        } else if (result == 161) {
            result = 128;
        } else if (result == 181) {
            result = 129;
        } else if (result == 198) {
            result = 130;
        } else if (result == 230) {
            result = 131;
        } else if (result == 191) {
            result = 132;
        } else if (result == 223) {
            result = 133;
        }
        return result;
    }
//Indice del glifo del acento que va sobre la letra
    private static int accentCode(int charCode)
    {
     // Gives the glyph code, 136..142, of the mark drawn above an accented Latin-1 letter, or 0
     // for any other code. 233 falls in the second group and gives 137. The groups are tested in
     // order, so a code listed twice, such as 234, takes the first group (138).
     int code = 0 ;
		if ((charCode == 192) | (charCode == 200) | (charCode == 204) | (charCode == 210) | (charCode == 217) | (charCode == 224) | (charCode == 232) | (charCode == 236) | (charCode == 242) | (charCode == 249))
			code = 136;
		else  if ((charCode == 193) | (charCode == 201) | (charCode == 205) | (charCode == 211) | (charCode == 218) | (charCode == 221) | (charCode == 225) | (charCode == 233) | (charCode == 237) | (charCode == 243) | (charCode == 250) | (charCode == 253))
			code = 137;
		else  if ((charCode == 194) | (charCode == 202) | (charCode == 206) | (charCode == 212) | (charCode == 219) | (charCode == 226) | (charCode == 234) | (charCode == 238) | (charCode == 244) | (charCode == 251))
			code = 138;
		else  if ((charCode == 199) | (charCode == 231))
			code = 139;
		else  if ((charCode == 196) | (charCode == 203) | (charCode == 207) | (charCode == 214) | (charCode == 220) | (charCode == 228) | (charCode == 235) | (charCode == 239) | (charCode == 246) | (charCode == 252) | (charCode == 255))
			code = 140;
		else  if ((charCode == 197) | (charCode == 229))
			code = 141;
		else  if ((charCode == 195) | (charCode == 209) | (charCode == 213) | (charCode == 227) | (charCode == 241) | (charCode == 245) | (charCode == 234) | (charCode == 238) | (charCode == 244) | (charCode == 251))
			code = 142;
		
        return code;
    }
//////////////////////////////////

///Font Create por fin
    public final void createFont(int slot, int param, int fontType, int size)
    {
        // fontType is the Font style argument; slot must be 0..6.
        this.fonts[slot] = Font.getFont(Font.FACE_SYSTEM, fontType, size);
        // A Font.getFont result is stored together with its height, which selectFont later copies
        // into lineHeight.
        this.fontHeights[slot] = (short) this.fonts[slot].getHeight();
    }
//Escrtor
    public final void drawText(String str, int horizontal, int vertical, int modoLetra)
    {
            // MIDP text anchors do not accept VCENTER, so it is replaced by TOP and the text is
            // moved up half a line.
            if ((modoLetra & Graphics.VCENTER) != 0)// centrado vertical: paso a TOP y subo media linea
            {
                modoLetra = (modoLetra & ~Graphics.VCENTER) | Graphics.TOP;
                vertical -= this.halfLineHeight;
            }
            // The mask keeps the upper 16 bits; any set bit there sends the call to overlay.
            if ((modoLetra & -65536) != 0)
            {
                this.overlay.drawText(str, horizontal, vertical, modoLetra);
                return;
            }
            // A system font in the current slot takes over completely and gets the caller's anchor
            // as it stands.
            if (this.fonts[this.fontIndex] != null) { // Dibujo con la fuente del sistema
                this.bufferGraphics.drawString(str, horizontal, vertical, modoLetra);
                return;
            }
            int fontHeight =this.fontHeights[this.fontIndex];
            int cursorX = 0;
            int len = str.length();
            int topY = vertical;
            int centerOffset = 0;
            // For a baseline anchor, the width entry of the last glyph slot, 111, is used as the
            // distance from the top to the baseline.
            if ((modoLetra & Graphics.BASELINE) != 0) { // alineado a la linea base
                topY -= this.charWidths[this.fontIndex][111];
            } else if ((modoLetra & Graphics.BOTTOM) != 0) { // alineado abajo
                topY -= fontHeight;
            }
            // HCENTER moves the start left by half the summed glyph width, for both drawing
            // directions.
            if ((modoLetra & Graphics.HCENTER) != 0) { // aca opcional para centrado
                centerOffset -= stringWidth(str) >> 1; // y despues al centro.
            }
            cursorX = horizontal + centerOffset;
            // Each glyph narrows the clip to its own cell, so the caller's clip is saved here and
            // put back at the end.
            pushClip();
            int c;
            // A RIGHT anchor walks the string from its last character and subtracts each width
            // before drawing, so the text ends at horizontal.
            if ((modoLetra & Graphics.RIGHT) != 0) {
                for (int i = len - 1; i >= 0; i--)
                {
                    c = str.charAt(i);
                    // Codes above 128 may get a separate mark glyph. accentCode returns 0 for
                    // plain codes, giving -32, so no mark is drawn.
                    if (c > 128)
                    {
                        int accentIndex = accentCode(c) - 32;
                        c = stripAccent(c) - 32;
                        cursorX -= this.charWidths[this.fontIndex][c];
                        if (accentIndex > 0)
                        {
                            // The mark is drawn half a line above the letter, in a clip twice the
                            // line height so that it is not cut off.
                            this.bufferGraphics.setClip(cursorX, topY - (fontHeight >> 1), this.charWidths[this.fontIndex][accentIndex], fontHeight << 1);
                            this.bufferGraphics.drawImage(this.fontImages[this.fontIndex], cursorX - this.charOffsets[this.fontIndex][accentIndex], topY - ((accentIndex >> 3) * fontHeight) - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                    } else
                    {
                        c -= 32;
                        cursorX -= this.charWidths[this.fontIndex][c];
                    }
                    // The sheet is moved so the wanted glyph lands at cursorX,topY. For 'A', index
                    // 33, that is row 4 (33 >> 3), shifted up by 4 rows and left by
                    // charOffsets[33].
                    this.bufferGraphics.setClip(cursorX, topY, this.charWidths[this.fontIndex][c], fontHeight);
                    this.bufferGraphics.drawImage(this.fontImages[this.fontIndex], cursorX - this.charOffsets[this.fontIndex][c], topY - ((c >> 3) * fontHeight), Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                // Left-to-right path: draw first, then move right by the glyph width.
                for (int i = 0; i < len; i++)
                {
                    c = str.charAt(i);
                    if (c > 128)
                    {
                        int accentIndex = accentCode(c) - 32;
                        // Unlike the right-aligned path, the 32 is taken off below, for plain and
                        // accented codes alike.
                        c = stripAccent(c);
                        if (accentIndex > 0)
                        {
                            this.bufferGraphics.setClip(cursorX, topY - (fontHeight >> 1), this.charWidths[this.fontIndex][accentIndex], fontHeight << 1);
                            this.bufferGraphics.drawImage(this.fontImages[this.fontIndex], cursorX - this.charOffsets[this.fontIndex][accentIndex], topY - ((accentIndex >> 3) * fontHeight) - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    c -= 32;
                    this.bufferGraphics.setClip(cursorX, topY, this.charWidths[this.fontIndex][c], fontHeight);
                    this.bufferGraphics.drawImage(this.fontImages[this.fontIndex], cursorX - this.charOffsets[this.fontIndex][c], topY - ((c >> 3) * fontHeight), Graphics.TOP | Graphics.LEFT);
                    cursorX += this.charWidths[this.fontIndex][c];
                }
            }
            popClip();
    }
// fin de la escribidora...

//////////////////////////////////////

////Pal loader (ej *.act)
    public final void loadPalette(String fileName, byte[] palette)
    {
        // A name that does not end in "act" is read as a PNG: mode 9 (bits 1 and 8) makes
        // decodeImageData copy that image's palette into palette and return nothing.
        if (fileName.substring(fileName.length() - 3, fileName.length()).compareTo("act") != 0)
        {
            loadBobImage(fileName, palette, 9); // cargo desde el BOB
            return;
        }
        openResource(fileName);
        int colorIndex = 0;
        try
        {
            // An .act file is read as 256 RGB triples, so palette needs 768 bytes. Past the end,
            // readByte returns -1, which is stored as the byte -1.
            while (colorIndex < 256)
            {
                int r = readByte();
                int g = readByte();
                int b = readByte();
                palette[colorIndex * 3] = (byte) r;
                palette[(colorIndex * 3) + 1] = (byte) g;
                palette[(colorIndex * 3) + 2] = (byte) b;
                colorIndex++;
            }
        } catch (NumberFormatException error)
        {
        }
        closeResource();
    }
//
//Image Loader's
    public final void loadImageAt(int imageId, String fileName)
    {
        // The old image is dropped and collected first, so its memory can be reused before the new
        // one is created.
        this.images[imageId] = null;
        System.gc();
        this.images[imageId] = loadBobImage(fileName, null, 0);
    }

//mi loader
    public final Image loadBobImage(String fileName, byte[] palette, int switcher)
    {
        // With switcher bit 1 set, the PNG's palette is replaced from palette; otherwise the image
        // is loaded as it stands. Returns null when every attempt fails.
        Image image = null;
        try
        {
            if ((switcher & 1) != 0) // si es un bob
            {
                image = decodeImageData(fileName, palette, switcher);
            } else // si es que no es bob loader como siempre
            {
                image = Image.createImage(fileName);
            }
            System.out.println(new StringBuffer().append("LoadBob Successful: ").append(fileName).toString());
        } catch (IOException error) {
            // An IOException falls back to the packed resource table; failures there are only
            // logged.
            byte[] bobData;
            if ((bobData = readResourceBytes(fileName)) != null){
                try
                {
                    image = Image.createImage(bobData, 0, bobData.length);
                    System.out.println(new StringBuffer().append("LoadBob Successful From Res: ").append(fileName).toString());
                } catch (Exception error2) {
                    System.out.println(new StringBuffer().append("LoadBob Failed From Res: ").append(fileName).toString());
                }
            } else {
                System.out.println(new StringBuffer().append("LoadBob Failed From Res: ").append(fileName).toString());
            }
        }
        return image;
    }
//
//Get Image data
    public final int imageHeight(int imageId)
    {
        return this.images[imageId].getHeight();
    }

    public final int imageWidth(int imageId)
    {
        return this.images[imageId].getWidth();
    }
//

////Que dibuje la imagen
    public final void drawImage(int imageId, int horizontal, int vertical, int anchor)
    {
        // Empty slots draw nothing.
        if (this.images[imageId] == null)
        {
            return;
        }
        // Without bits 256 or 512 the anchor goes to Graphics unchanged, so a plain call costs one
        // drawImage.
        if ((anchor & 768) == 0) // primero fijjo si es un simple dibijo
        {
            this.bufferGraphics.drawImage(this.images[imageId], horizontal, vertical, anchor);
            return;
        }
        
        int xOffset = 0;
        int yOffset = 0;
        int imgW = imageWidth(imageId);
        int imgH = imageHeight(imageId);

        // With a mirror flag the anchor is worked out here, turning horizontal and vertical into
        // the top-left corner of the image.
        if ((anchor & Graphics.HCENTER) != 0) { // Dibuje en x pero centrado.
            horizontal -= imgW >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) { //Dibuje en x pero alineado a la derecha.
            horizontal -= imgW;
        }
        if ((anchor & Graphics.VCENTER) != 0) { // Dibuje en Y pero centrado.
            vertical -= imgH >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {//Dibuje en Y pero alineado abajo.
            vertical -= imgH;
        }
// hasta aca la alineacion de la imagen
            // The caller's clip, put back once the image is drawn.
            int callerClipX = this.bufferGraphics.getClipX();
            int callerClipY = this.bufferGraphics.getClipY();
            int callerClipWidth = this.bufferGraphics.getClipWidth();
            int callerClipHeight = this.bufferGraphics.getClipHeight();
            if ((anchor & 768) != 0)
            {
                // Bit 1024 keeps the caller's clip and intersects it with the image. xOffset and
                // yOffset record how far that clip starts inside the image, at least 0, so
                // mirroring starts from the right column.
                if ((anchor & 1024) != 0)
                {
                    xOffset = this.bufferGraphics.getClipX() - horizontal;
                    yOffset = this.bufferGraphics.getClipY() - vertical;
                    if (xOffset < 0)
                    {
                        xOffset = 0;
                    }
                    if (yOffset < 0)
                    {
                        yOffset = 0;
                    }
                    this.bufferGraphics.clipRect(horizontal, vertical, imgW, imgH);
                } else
                {
                    // Without bit 1024 the clip is simply the image rectangle, and the caller's
                    // clip is ignored while drawing.
                    this.bufferGraphics.setClip(horizontal, vertical, imgW, imgH);
                }

            }
            if ((anchor & 768) == 0){
                this.bufferGraphics.drawImage(this.images[imageId], horizontal, vertical, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                int clipX = this.bufferGraphics.getClipX();
                int clipY = this.bufferGraphics.getClipY();
                int clipWidth = this.bufferGraphics.getClipWidth();
                int clipHeight = this.bufferGraphics.getClipHeight();
                Image img = this.images[imageId];
                // Bit 256 mirrors left to right, one pixel column at a time. With clipX at
                // horizontal, offsetX starts at horizontal - imgW + 1, so column clipX shows image
                // column imgW-1. Each step moves offsetX by 2, so the next column shows imgW-2.
                // When bits 256 and 512 are both set, only this branch runs.
                if ((anchor & 256) != 0)
                {
                    int maxX = clipX + clipWidth;
                    int offsetX = (horizontal - imgW) + 1 + (xOffset << 1);
                    int offsetY = vertical;
                    for (int x = clipX; x < maxX; x++)
                    {
                        this.bufferGraphics.setClip(x, clipY, 1, clipHeight);
                        this.bufferGraphics.drawImage(img, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                        offsetX += 2;
                    }
                } else if ((anchor & 512) != 0)
                {
                    int maxY = clipY + clipHeight;
                    int offsetX = horizontal;
                    int offsetY = (vertical - imgH) + 1 + (yOffset << 1);
                    for (int y = clipY; y < maxY; y++)
                    {
                        this.bufferGraphics.setClip(clipX, y, clipWidth, 1);
                        this.bufferGraphics.drawImage(img, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                        offsetY += 2;
                    }
                }
                // Puts back the clip saved before the flags changed it.
                this.bufferGraphics.setClip(callerClipX, callerClipY, callerClipWidth, callerClipHeight);
            }
    }
    ////////////////////////
// Loader desde el archivo de recursos empaquetado
    private byte[] readResourceBytes(String path)
    {
        int index = -1;
        int lastSlash = 0;
        // Keeps what follows the last '/': "/img/a.png" gives "a.png".
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/'){
                lastSlash = i + 1;
            }
        }
        String filename = path.substring(lastSlash);
        // La tabla de recursos empaquetados es nula: la busqueda falla con NullPointerException y
        // no hay recurso.
        try
        {
            for (int i = 0; i < ((Object[]) null).length; i++)
            {
                if (((String) null).equals(filename))
                {
                    index = i;
                }
            }
        } catch (NullPointerException error)
        {
            return null;
        }
        if (index < 0)//hay?
        {
            return null;
        }
        this.readBuffer = new byte[((int[]) null)[index]];
        DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream(null));
        int bufferOffset = 0;
        int bytesToRead = this.readBuffer.length;
        try
        {
            dataIn.skip(((int[]) null)[index]);
            int bytesRead;
            while ((bytesRead = dataIn.read(this.readBuffer, bufferOffset, bytesToRead)) != bytesToRead)
            {
                bytesToRead -= bytesRead;
                bufferOffset += bytesRead;
            }
            dataIn.close();
        } catch (Exception error)
        {
            try
            {
                dataIn.close();
            } catch (Exception error2)
            {
            }
        }
        return this.readBuffer;
    }
//

//Aca mates
    public static float angleOf(float dx, float dy)
    {

        // Approximates the direction of (dx, dy) in degrees, 0..360, by scaling the
        // smaller-over-larger ratio linearly instead of using atan. For dx=2, dy=1: 0.2 + 0.79 *
        // toDegrees(0.5) = 0.2 + 0.79 * 28.65, about 22.8. Each quadrant is split at its diagonal
        // so the ratio stays within -1..1.
        if (dx > 0.0F && dy > 0.0F)
        {
            if (dx > dy)
            {
                return (float) (0.2D + (0.79D * Math.toDegrees(dy / dx)));
            }
            return (float) (90.2D - (0.79D * Math.toDegrees(dx / dy)));
        } else if (dx < 0.0F && dy > 0.0F)
        {
            if ((-dx) < dy)
            {
                return (float) (90.2D - (0.79D * Math.toDegrees(dx / dy)));
            }
            return (float) (180.2D + (0.79D * Math.toDegrees(dy / dx)));
        } else if (dx > 0.0F && dy < 0.0F)
        {
            if (dx < (-dy))
            {
                return (float) (270.2D - (0.79D * Math.toDegrees(dx / dy)));
            }
            return (float) (360.2D + (0.79D * Math.toDegrees(dy / dx)));
        } else if (dx < 0.0F && dy < 0.0F)
        {
            if (dx < dy)
            {
                return (float) (180.2D + (0.79D * Math.toDegrees(dy / dx)));
            }
            return (float) (270.2D - (0.79D * Math.toDegrees(dx / dy)));
        } else if (dx == 0.0F && dy == 0.0F)
        {
            return 0.0F;
        } else if (dx == 0.0F && dy > 0.0F)
        {
            return 90.0F;
        } else if (dy == 0.0F)
        {
            if (dx > 0.0F)
            {
                return 0.0F;
            }
            return 180.0F;
        } else
        {
            return 270.0F;
        }
    }
//

//isqrt
    public static int isqrt(long number)
    {
        // Integer square root, rounded down, using a Newton step on number-1 that stops when the
        // value repeats. For 10: 9, 5, 3, 3, which returns 3. For 16: 15, 8, 5, 4, 4, which
        // returns 4. Below 1 gives 0; 1 and 2 give 1.
        if (number < 1)
        {
            return 0;
        } else if (number < 3)
        {
            return 1;
        }
        long radicand = number - 1;
        long previous = 0;
        long result = radicand;
        //Repito el calculo 
        while (result != previous) {
            previous = result;
            result = (result + radicand / result + 1) >> 1;
        }
        return (int) result;
    }
//

//Bloque StringToInt-------------------
    public static int parseIntSafe(String string)
    {
        // Gives -1 when the text is not a valid integer, so a real -1 cannot be told apart from a
        // failure.
        int value = -1;
        try
        {
            value = Integer.parseInt(string);
        } catch (NumberFormatException error)
        {
        }
        return value;
    }
//

    public static int positiveMod(int number, int modulo)
    {
        // Remainder folded into 0..modulo-1 for a positive modulo: -7 and 3 give -7 - (-6) = -1,
        // then -1 + 3 = 2. A zero modulo throws ArithmeticException.
        int result = number - ((number / modulo) * modulo);
        if (result < 0)
        {
            result += modulo;
        }
        return result;
    }

    public static int sign(int number)
    {
        if (number > 0)
            return 1;
        else if (number < 0)
            return -1;
        else
            return 0;
    }

    public static int abs(int number)
    {
        if (number > 0)
        return number;
        else
            return -number;
    }

    public final void resetFrameTimer()
    {
        // Starts a new timing run: no debt, on schedule, and a starting fpsValue of 10 that is
        // shown until the first full second is measured.
        this.frameStart = System.currentTimeMillis();
        this.frameDebt = 0L;
        this.onSchedule = true;
        fpsValue = 10; // valor inicial hasta la primera medicion
    }

    /**
     * frameMillis is compared with elapsed milliseconds, so it is a frame time: 66 gives about 15
     * frames per second. frameDebt adds up spare time (positive) or overrun (negative) frame after
     * frame.
     */
    public final void limitFrameRate(int frameMillis)
    {
        // frameDebt gains the unused part of the budget. With 66 ms and 40 ms spent it becomes
        // +26, and the loop below waits out the rest. With 80 ms spent it becomes -14, and the
        // timer drops off schedule.
        long now = System.currentTimeMillis();
        this.frameDebt = this.frameDebt + ((long) frameMillis - (now - this.frameStart));
        if (this.onSchedule)
        {
            this.frameCounter++;
            if (this.frameDebt > 0)
            { //Si sobra tiempo en el frame, espero:
                // Waiting yields the thread instead of sleeping, so the wait ends as soon as the
                // frame time is reached.
                while (System.currentTimeMillis() - this.frameStart < (long) frameMillis) {
                    Thread.yield();
                }
                this.frameDebt = 0;
            } else if ((this.frameDebt < 0) | this.onSchedule)
            {
                this.onSchedule = false;
            }
        } else if (0 < this.frameDebt)
        {
            this.onSchedule = true;
            this.frameDebt = 0L;
        } else if (this.frameDebt < -frameMillis)
        {
            this.onSchedule = true;
            this.frameDebt = 0L;
        }

        // fps measuris
            this.msAccumulator += System.currentTimeMillis() - this.frameStart;
            if (this.msAccumulator > 1000)
            {
                this.msAccumulator -= 1000;
                this.fpsValue = this.frameCounter;
                this.frameCounter = 0;
            }
        this.frameStart = System.currentTimeMillis();
    }

    /**
     * Gives the byte length of a resource by reading it through in readBufferSize chunks. Returns
     * 0 when the resource is missing or a read fails. It replaces readBuffer and inputStream, and
     * it leaves the stream it used at end of input.
     */
    public final int measureResource(String filename)
    {
        int bytesRead = -2;
        int totalBytesRead = 0;
        try
        {
            // e.g. the stream hasResource left open
            if (this.inputStream != null) this.inputStream.close();
        } catch (IOException error)
        {
        }
        this.readBuffer = null;
        this.inputStream = null;
        System.gc();
        this.readBuffer = new byte[this.readBufferSize];
        this.inputStream = getClass().getResourceAsStream(filename);
        if (this.inputStream == null)
        {
            return 0;
        }
        try
        {
            // bytesRead starts at -2 so the loop runs at least once; it stops on -1 (end) or on a
            // read of 0 bytes.
            while ((bytesRead != -1) & (bytesRead != 0))
            {
                if ((bytesRead = this.inputStream.read(this.readBuffer)) != -1)
                {
                    totalBytesRead += bytesRead;
                }
            }
            this.inputStream.close();
        } catch (IOException error)
        {
            this.inputStream = null;
            return 0;
        }
        return totalBytesRead;
    }

    /**
     * Only tests that the resource exists. The stream it opens stays in inputStream until
     * measureResource or closeResource closes it.
     */
    public final boolean hasResource(String filename)
    {
        this.readBuffer = null;
        this.inputStream = null;
        System.gc();
	this.readBuffer = new byte[this.readBufferSize];
        this.inputStream = getClass().getResourceAsStream(filename);
        if (this.inputStream == null)
        {
            return false;
        }
        return true;
    }


/**
 * Loads a PNG, finds its PLTE chunk, then either copies its palette out (mode bit 8) or writes
 * palette into it and fixes the chunk CRC before decoding. Mode bit 2 skips loading and reuses
 * imageBytes. Returns null on failure or in mode 8.
 */
private Image decodeImageData(String baseFileName, byte[] palette, int mode)
    {
        int i = 0;
        int pngEnd;
        if ((mode & 2) == 0)
        {
            // A name that getResourceAsStream cannot find is looked up in the packed resource
            // table instead.
            if (!hasResource(baseFileName))
            {
                this.imageBytes = readResourceBytes(baseFileName);
                if (this.imageBytes == null)
                {
                    return null;
                }
            } else if ((pngEnd = measureResource(baseFileName)) == 0)
            {
                return null;
            } else
            {
                this.imageBytes = new byte[pngEnd];
                this.inputStream = getClass().getResourceAsStream(baseFileName);
                int bytesRead = 0;
                try
                {
                    for (int bytesNewRead = 0; bytesRead < pngEnd; bytesRead += bytesNewRead)
                    {
                        bytesNewRead = this.inputStream.read(this.imageBytes, bytesRead, pngEnd - bytesRead);
                    }
                } catch (IOException error)
                {
                    return null;
                } finally
                {
                    closeResource();
                }
            }
        }
        pngEnd = this.imageBytes.length;

        int colorMarker = 0;
        int scanIndex = 0;
        int colorCount = 0;
        // Looks for the bytes 80, 76, 84 and 69 in a row. On each pass the two bytes before
        // scanIndex are read as a big-endian count divided by 3; when the 80 is found, those are
        // the low bytes of the chunk length, so a length of 48 gives 16 colours.
        while ((scanIndex < this.imageBytes.length) && (colorMarker < 4))
        {
            if (scanIndex > 1) {
                colorCount = ((this.imageBytes[scanIndex - 1] & 255) + ((this.imageBytes[scanIndex - 2] & 255) << 8)) / 3;
            }
            // 80, 76, 84 and 69 are the ASCII codes of 'P', 'L', 'T' and 'E'. After the final
            // increment, scanIndex points at the first palette byte.
            if (this.imageBytes[scanIndex] == 80)//PLTE
            {
                colorMarker = 1;
                scanIndex++;
                if (this.imageBytes[scanIndex] == 76) {
                colorMarker++;
                scanIndex++;
                    if (this.imageBytes[scanIndex] == 84) {
                    colorMarker++;
                    scanIndex++;
                        if (this.imageBytes[scanIndex] == 69) {
                        colorMarker++;
                        }
                    }
                }
            }
            scanIndex++;
        }
        int paletteOffset = scanIndex;
        int paletteLength = palette.length;//put the palet to the image
        // Never copies more bytes than palette holds, nor more than the chunk's colour count times
        // 3.
        int copyCount = colorCount * 3; // num de chanles
        if (paletteLength < copyCount)
        {
            copyCount = paletteLength;
        }
        if ((mode & 8) != 0)//mode 8 is for get the palet
        {
            for (i = 0; i < copyCount; i++) {
                palette[i] = this.imageBytes[paletteOffset + i];
            }
            return null;
        }
        for (i = 0; i < copyCount; i++)
        {
            this.imageBytes[paletteOffset + i] = palette[i];
        }
        //Recalculo el CRC del chunk PLTE por el cambio de paleta.
        int endIndex = paletteOffset + (colorCount * 3);
        byte[] crcData = this.imageBytes;
        long crc = 4294967295L;
        if (!this.crcTableReady)//armo la tabla del crc si es necesario
        {
            // Builds the standard CRC-32 table used by PNG, with the reflected polynomial
            // 0xEDB88320, once per instance.
            for (i = 0; i < 256; i++)
            {
                long value = i;
                int bit = 0;
                while (bit < 8)
                {
                    if ((value & 1) != 0)
                    {
                        value = 3988292384L ^ (value >> 1);
                    } else
                    {
                        value >>= 1;
                    }
                    bit++;
                }
                crcTable[i] = value;
            }
            this.crcTableReady = true;
        }
        for (i = paletteOffset - 4; i < endIndex; i++)
        {
            // crcData[i] is sign-extended to long, but the mask keeps only the low 8 bits, so a
            // negative byte gives the same index as its unsigned value.
            crc = crcTable[(int) ((crc ^ ((long) crcData[i])) & 255L)] ^ (crc >> 8);
        }
        long finalCrc = crc ^ 4294967295L;
        int crcOffset = paletteOffset + (colorCount * 3);
        // The CRC is stored big-endian, as PNG requires.
        this.imageBytes[crcOffset] = (byte) ((finalCrc & -16777216) >> 24);
        this.imageBytes[crcOffset + 1] = (byte) ((finalCrc & 16711680) >> 16);
        this.imageBytes[crcOffset + 2] = (byte) ((finalCrc & 65280) >> 8);
        this.imageBytes[crcOffset + 3] = (byte) (finalCrc & 255);


        Image result;
        try
        {
            result = Image.createImage(this.imageBytes, 0, pngEnd);
        } catch (Exception error)
        {
            result = null;
        }

        return result;
    }

    /**
     * Returns the whole resource as an array sized from openResource's measured length, or null
     * when it is missing or empty.
     */
    public final byte[] readFileBytes(String fileName)
    {
        int bytesRead = -2;
        int totalBytesRead = 0;
        if (!openResource(fileName))
        {
            return null;
        }
        byte[] fileData = new byte[this.dataLength];
        try
        {
            // Once the array is full, the next read asks for 0 bytes and gets 0, which ends the
            // loop. A read error keeps whatever was read so far.
            while ((bytesRead != -1) & (bytesRead != 0))
            {
                if ((bytesRead = this.inputStream.read(fileData, totalBytesRead, this.dataLength - totalBytesRead)) != -1)
                {
                    totalBytesRead += bytesRead;
                }
            }
        } catch (IOException error)
        {
        }
        closeResource();
        return fileData;
    }


    /**
     * Resets the cursor, encoding and end flag for readByte and readLine. The resource is measured
     * first, which uses up one stream, and then opened again. Returns false when it is missing or
     * empty.
     */
    public final boolean openResource(String filename)
    {
        this.endOfInput = false;
        this.encoding = "ISO-LATIN-1";
        this.bufferFilled = 0;
        this.readPos = 0;
        this.bufferBase = 0;
        this.inputStream = null;
        this.dataLength = measureResource(filename);

        if (this.dataLength == 0)
        {
            return false;
        }
        this.inputStream = getClass().getResourceAsStream(filename);
        if (this.inputStream == null)
        {
            return false;
        }
        this.readBuffer = null;
        this.readBuffer = new byte[this.readBufferSize];
        if (this.inputStream == null)
        {
            return false;
        }
        return true;
    }

//Cierra el pedido de recursos.
    public final void closeResource()
    {
        // Closing an already closed stream is allowed. The counters and buffer are reset whether
        // or not close succeeds.
        try
        {
            this.inputStream.close();
            this.endOfInput = false;
        } catch (IOException error)
        {
        }
        this.endOfInput = false;
        this.readBuffer = null;
        this.readPos = 0;
        this.bufferFilled = 0;
        this.bufferBase = 0;
        System.gc();
    }
//

//--name: readByte
    private int readByte()
    {
        // readPos counts bytes consumed since openResource, bufferFilled is the total read from
        // the stream, and each refill sets bufferBase to the bytes read before it plus one buffer
        // size. With a 1024-byte buffer the first byte has readPos 1 and bufferBase 1024, so its
        // index is 1 - 1024 + 1023 = 0. The first byte of the next refill maps to index 0 again.
        this.readPos++;
        // Returns the next byte as a signed value, so 128..255 come back as -128..-1. A read of -1
        // or 0 bytes gives -1, and an exception gives 0; readLine treats both as the end.
        if (this.readPos > this.bufferFilled)
        {
            int bytesRead = 0;
            try
            {
                if (((bytesRead = this.inputStream.read(this.readBuffer)) == -1) | (bytesRead == 0))
                {
                    return -1;
                }
            } catch (Exception error) {
                return 0;
            }
            this.bufferFilled += bytesRead;
            // Fixes the mapping so that readPos for the first byte of this refill points at index
            // 0.
            this.bufferBase = this.bufferFilled - bytesRead + this.readBufferSize;
        }
        return this.readBuffer[this.readPos - this.bufferBase + this.readBufferSize - 1];
    }
//-
    public final String wrapText(String fileName, int resourceId, int move, String[] result, int resultSize, int maxWidth)
    {
        // Reads the resource named fileName line by line and splits each line wider than
        // maxWidth into result entries. The entry count is stored in lineCount. result must have
        // room for every wrapped line.
        int lineCount = 0;
        fileName.indexOf("about");
        openResource(fileName);
        // Each line read before the end is wrapped; a line read when the end is reached is
        // dropped.
        while (!this.endOfInput)
        {
            String line = readLine();
            if (!this.endOfInput)
            {
                while (stringWidth(line) > maxWidth)
                {
                    int wrapIndex = lineCount;
                    int widthLimit = maxWidth; // anchura max
                    String inputText = line; // texto en c
                    int firstBreak = 0;
                    int trialCount = 0;
                    String consumedText;
                    while (true)
                    {
                        if (trialCount >= inputText.length())
                        {
                            // When no prefix gets too wide, the rest of the line is taken as one
                            // entry, which leaves an empty remainder and ends the wrapping.
                            consumedText = inputText;
                            break;
                        }
                        // Break candidates are spaces, periods and the last character. The prefix
                        // before each candidate is measured, and when it gets too wide, text up to
                        // and including the last candidate that fit is taken. With room for "hello
                        // wor", the line "hello world foo" gives "hello " and then "world foo".
                        if (((inputText.charAt(trialCount) == ' ' ? 1 : 0) | (inputText.charAt(trialCount) == '.' ? 1 : 0) | (trialCount == inputText.length() - 1 ? 1 : 0)) != 0)
                        {
                            int width = stringWidth(inputText.substring(0, trialCount));
                            if (width > widthLimit)
                            {
                                consumedText = inputText.substring(0, firstBreak + 1);
                                break;
                            }
                            firstBreak = trialCount;
                        }
                        trialCount++;
                    }
                    result[wrapIndex] = consumedText;
                    // The taken text, including its trailing space or period, is cut from the
                    // front of the line, and the rest is tested again.
                    line = line.substring(result[lineCount].length(), line.length());
                    lineCount++;
                }
                result[lineCount] = line;
                if (-1 == lineCount)
                {
                    closeResource();
                    this.lineCount = lineCount;
                    return getField(result[lineCount], -1, '#');
                }
                lineCount++;
            }
        }
        closeResource();
        this.lineCount = lineCount;
        return "";
    }

//--name:readLine
    public final String readLine()
    {
        char character = 0;
        byte[]buf = new byte[2048];
        int i = 0;
        int data = -2;
        // Collects bytes until CR, LF or the end; CR and LF are not kept. The buffer holds 2048
        // bytes, so no line may be longer than that.
        while ((character != '\n') & (character != '\r') & (data != -1) & (data != 0))
        {
            if (((data = readByte()) == -1) | (data == 0))
            {
                this.endOfInput = true;
            }
            if ((character = (char) data) != '\n')
            {
                if ((character != '\r') & (data != -1) & (data != 0))
                {
                    buf[i] = (byte) data;
                    i++;
                }
            }
        }
        // Consumes one more byte after the terminator, which for CRLF endings is the LF after the
        // CR.
        readByte();
        String line;
        try
        {
            // The three signed values are the UTF-8 byte order mark; it is skipped, and the rest
            // of the resource is decoded as UTF8.
            if (((buf[0] == -17 ? 1 : 0) & (buf[1] == -69 ? 1 : 0) & (buf[2] == -65 ? 1 : 0)) != 0) {
                this.encoding = "UTF8";
                line = new String(buf, 3, i - 3, this.encoding);
            } else 	if (this.encoding.equals("UTF8"))
            {
                line = new String(buf, 0, i, "UTF8");
            } else {
                // With no mark seen, the platform's default encoding is used.
                line = new String(buf, 0, i);
            }
        } catch (UnsupportedEncodingException error) {
            line = new String(buf, 0, i);
        }
        return line;
    }
//--

//
    public static String getField(String string, int fieldIndex, char delimiter)
    {
        // Returns the 1-based field between delimiters, or the whole string when fieldIndex is -1.
        // getField("a#bc#d", 2, '#') reaches its second delimiter at index 4 with start 2 and
        // returns "bc". An index past the last field gives "".
        int counter = 0;
        int i = 0;
        int start = 0;
        if (fieldIndex == -1)
        {
            return string;
        }
        for (i = 0; i < string.length(); i++)
        {
            if (((string.charAt(i) == delimiter ? 1 : 0) | (i == string.length() - 1 ? 1 : 0)) != 0)
            {
                counter++;
                if (fieldIndex == counter) {
                    // At the last character the field runs to the end, so that character is kept.
                    if (i == string.length() - 1) {
                        return string.substring(start, i + 1);
                    }
                    return string.substring(start, i);
                }
                start = i + 1;
            }
        }
        return "";
    }
//
//--name:stringWidth
    public final int stringWidth(String string)
    {
        // Bitmap width is the sum of the table widths of each character after stripAccent; accent
        // marks add nothing because they are drawn above the letter.
        if (this.fonts[this.fontIndex] == null)//fuente de mapa de bits
        {
            int width = 0;
            int length = string.length();
            int index = 0;
            for (int i = 0; i < length; i++)
            {
                index = stripAccent(string.charAt(i)) - 32;
                width += this.charWidths[this.fontIndex][index];
            }
            return width;
        } else
        {
            return this.fonts[this.fontIndex].stringWidth(string);// fuente del sistema
        }
    }
//
    public final void pushClip()
    {
        // Saves the current clip in the next ring slot. After six pushes the index wraps to 0, so
        // nesting deeper than six overwrites the oldest entry.
        this.clipXStack[this.clipStackDepth] = this.bufferGraphics.getClipX();
        this.clipYStack[this.clipStackDepth] = this.bufferGraphics.getClipY();
        this.clipWidthStack[this.clipStackDepth] = this.bufferGraphics.getClipWidth();
        this.clipHeightStack[this.clipStackDepth] = this.bufferGraphics.getClipHeight();
        this.clipStackDepth++;
        if (this.clipStackDepth > 5)
        {
            this.clipStackDepth = 0;
        }
    }

    public final void popClip()
    {
        // Steps back one slot, wrapping from 0 to 5, and restores that clip; pushes and pops must
        // pair up.
        this.clipStackDepth--;
        if (this.clipStackDepth < 0)
        {
            this.clipStackDepth = 5;
        }
        this.bufferGraphics.setClip(this.clipXStack[this.clipStackDepth], this.clipYStack[this.clipStackDepth], this.clipWidthStack[this.clipStackDepth], this.clipHeightStack[this.clipStackDepth]);
    }

    /**
     * Packs 8-bit channels as 0xRRGGBB: 0x12, 0x34, 0x56 give 0x123456. The channels are added
     * rather than ORed, so each must already be within 0..255.
     */
    public static int packRgb(int red, int green, int blue)
    {
        return blue + (green << 8) + (red << 8 << 8);
    }

    /**
     * Splits 0xRRGGBB into the red, green and blue fields, each masked to 0..255; 0x123456 gives
     * 0x12, 0x34, 0x56.
     */
    public final void unpackRgb(int rgb)
    {
        this.red = rgb >> 8 >> 8;
        rgb -= (this.red << 8) << 8;
        this.green = rgb >> 8;
        this.blue = rgb - (this.green << 8);
        this.red &= 255;
        this.green &= 255;
        this.blue &= 255;
    }

    public final int randomInt(int range)
    {
        // A negative value is negated before taking the remainder, so range must be positive.
        int random = this.random.nextInt();
        if (random < 0)
        {
            random = -random;
        }
        return random % range;
    }
//
////Acceso a los datos 
    private RecordStore recordStore;

    public final void openRecordStore(String key)
    {
        try
        {
            // Creates the store if it does not exist. On failure the error is swallowed and
            // recordStore keeps its old value, which may be null.
            recordStore = RecordStore.openRecordStore(key, true);
        } catch (Exception error)
        {
        }
    }

    public final void addRecord(String value)
    {
        // Stored with the platform's default encoding, and any error is swallowed.
        byte bytes[] = value.getBytes();
        try
        {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception error)
        {
        }
    }

    public final String readRecord(int index)
    {
        String value = "";
        int j = 0;
        byte bytes[] = null;
        try
        {
            // Reads record ID 1 and turns each byte into a char on its own, so only single-byte
            // text comes back unchanged. Any failure gives the text "null".
            bytes = recordStore.getRecord(1);
            for (j = 0; j < bytes.length; j++)
            {
                value = new StringBuffer().append(value).append((char) bytes[j]).toString();
            }
            return value;
        } catch (Exception error)
        {
        }
        return "null";
    }

    public static void deleteRecordStore(String key)
    {
        try
        {
            // Errors, including a store that does not exist, are swallowed.
            RecordStore.deleteRecordStore(key);
        } catch (Exception error)
        {
        }
    }

    public final void closeRecordStore()
    {
        try
        {
            // Errors, including a store that was never opened, are swallowed.
            recordStore.closeRecordStore();
        } catch (Exception error)
        {
        }
    }
    //
}
