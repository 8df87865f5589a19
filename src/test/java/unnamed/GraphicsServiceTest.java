/*
 * Tests GraphicsService through one instance built once for the class on a canvas of the started
 * phone, with the large font selected so text widths are real ones. The tests cover missing
 * images, whole-palette replacement, the clip after mirrored drawing, line reading through a
 * stream that returns at most 100 bytes per read, angleOf beside the axes, and text wrapping that
 * must end when a word is wider than the screen. The tests share this instance and its loaded
 * image slot and font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GraphicsService's rules for images, resources and angles, and SceneRenderer's wrapped text, on a
 * canvas of the running phone.
 */
public class GraphicsServiceTest {
    private static GraphicsService screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(null);
        screen = new GraphicsService(new GameCanvas(null));
        screen.loadFont(0, "/font/large.png");
        screen.selectFont(0);
    }

    @Test
    public void aMissingImageLoadsAsNull() {
        // A missing file gives null, both with and without a replacement palette.
        assertNull(screen.loadBobImage("/data/missing.png", null, 0));
        assertNull(screen.loadBobImage("/data/missing.png", new byte[768], 1));
    }

    /** pal128.png: 2x2 pixels of colour 100 in a 128-entry palette, all black. */
    @Test
    public void aPaletteOf128ColoursIsReplacedWhole() {
        // 384 bytes hold 128 RGB triples, each with only its red byte set to 255.
        byte[] red = new byte[128 * 3];
        for (int i = 0; i < red.length; i += 3) {
            red[i] = (byte) 255;
        }
        Image image = screen.loadBobImage("/pal128.png", red, 1);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The pixel of colour 100 must now read pure red.
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void aMirroredImageLeavesTheCallersClip() {
        screen.loadImageAt(25, "/data/acc/plate/T_64X64.png");
        Graphics g = screen.bufferGraphics;
        // Each of the two mirror flags is tried in turn, each time starting from a full-screen
        // clip.
        for (int mirror : new int[] {256, 512}) {
            g.setClip(0, 0, screen.width, screen.height);
            screen.drawImage(25, 10, 10, Graphics.TOP | Graphics.LEFT | mirror);
            // After drawing, the clip must equal the full-screen clip set just before it.
            assertEquals(0, g.getClipX());
            assertEquals(0, g.getClipY());
            assertEquals(screen.width, g.getClipWidth());
            assertEquals(screen.height, g.getClipHeight());
        }
    }

    /** A stream may hand over fewer bytes than asked for before its end, as a jar entry does. */
    @Test
    public void linesReadTheSameFromShortReads() throws Exception {
        screen.openResource("/help01.txt");
        // Reflection swaps the private stream for a wrapper that returns at most 100 bytes per
        // read, so readLine has to keep reading until it has a whole line.
        Field in = GraphicsService.class.getDeclaredField("inputStream");
        in.setAccessible(true);
        in.set(screen, new FilterInputStream((InputStream) in.get(screen)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        // ISO-8859-1 maps each byte to one character, and readLine must give back each line of the
        // file in order.
        for (String line : Files.readAllLines(Paths.get("src/main/resources/help01.txt"),
                StandardCharsets.ISO_8859_1)) {
            assertEquals(line, screen.readLine());
        }
        screen.closeResource();
    }

    /** The quadrants give about 0.2 + 45 * (the smaller / the larger); the axes agree. */
    @Test
    public void angleOfOnAnAxisMatchesTheAnglesBesideIt() {
        // Each row holds a point on an axis, a point just beside that axis at ratio 1/100, and the
        // axis angle in degrees.
        float[][] axes = {{1, 0, 100, 1, 0}, {0, 1, 1, 100, 90}, {-1, 0, -100, 1, 180},
            {0, -1, -1, -100, 270}};
        for (float[] a : axes) {
            assertEquals(a[4], GraphicsService.angleOf(a[0], a[1]), 0.01f);
            // The point beside the axis must land within one degree of the axis result.
            assertEquals(GraphicsService.angleOf(a[2], a[3]), GraphicsService.angleOf(a[0], a[1]), 1f);
        }
    }

    /** The box is the screen width; the second word alone is wider and is cut. */
    @Test(timeout = 10000)
    public void aWrappedWordWiderThanTheBoxAfterABreakIsCut() {
        // Forty W characters, checked next to be wider than the screen.
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        assertTrue(screen.stringWidth(wide) > screen.width);
        // drawText returns the number of breaks it made; the test's timeout fails a wrap that
        // never gets past the overlong word.
        int breaks = new SceneRenderer(null, screen).drawText("a " + wide + " b", 0, 0,
                0x100000 | Graphics.TOP | Graphics.LEFT);
        // At least two breaks are expected: one before the wide word and one where it is cut.
        assertTrue(breaks >= 2);
    }
}
