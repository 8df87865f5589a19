package TeltaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GraphicsService;
import unnamed.KeyHandler;
import unnamed.Phone;

/** GraphicsService's text rules and KeyHandler's, on a canvas of the running phone. */
public class TextAndKeysTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(null);
    }

    @Test
    public void getFieldCountsFromOneAndKeepsTheLastCharacter() {
        assertEquals("a", GraphicsService.getField("a#bc#d", 1, '#'));
        assertEquals("bc", GraphicsService.getField("a#bc#d", 2, '#'));
        assertEquals("d", GraphicsService.getField("a#bc#d", 3, '#'));
        assertEquals("", GraphicsService.getField("a#bc#d", 4, '#'));
        assertEquals("a#bc#d", GraphicsService.getField("a#bc#d", -1, '#'));
        assertEquals("", GraphicsService.getField("", 1, '#'));
        // the settings record starts with its delimiter, so its first value is field 2
        assertEquals("50  ", GraphicsService.getField("#1   #2   #50  #4   ", 4, '#'));
    }

    /** As showText lays out the help on a 176-pixel screen. */
    @Test
    public void wrapTextBreaksAfterASpaceOrPeriodWithinTheWidth() throws Exception {
        GraphicsService screen = new GraphicsService(new GameCanvas(null));
        screen.loadFont(0, "/font/large.png");
        screen.selectFont(0);
        int max = 163;
        String[] out = new String[100];
        screen.wrapText("/help01.txt", -1, -1, out, 0, max);

        List<String> source = Files.readAllLines(Paths.get("src/main/resources/help01.txt"));
        int k = 0;
        for (String line : source) {
            String joined = "";
            while (!joined.equals(line)) {
                String piece = out[k++];
                if (piece.isEmpty()) {
                    continue;  // the row left after a line taken whole
                }
                joined += piece;
                assertTrue(line.startsWith(joined));
                // the piece fits up to its break character, which it keeps
                char end = piece.charAt(piece.length() - 1);
                assertTrue(piece, end == ' ' || end == '.' || joined.equals(line));
                assertTrue(piece, screen.stringWidth(piece.substring(0, piece.length() - 1)) <= max);
            }
        }
        assertTrue(k > source.size());
        while (k < screen.lineCount) {
            assertEquals("", out[k++]);
        }
        assertEquals(screen.lineCount, k);
    }

    /** handleKey(n, true) takes a held action once, with its number key (and fire a soft key). */
    @Test
    public void aHeldKeyIsTakenOnce() {
        GameCanvas canvas = new GameCanvas(null);
        KeyHandler keys = new KeyHandler(canvas);
        canvas.input = keys;
        int[][] cases = {{1, Canvas.LEFT, Canvas.KEY_NUM4}, {2, Canvas.RIGHT, Canvas.KEY_NUM6},
            {3, Canvas.UP, Canvas.KEY_NUM2}, {4, Canvas.DOWN, Canvas.KEY_NUM8},
            {5, Canvas.FIRE, Canvas.KEY_NUM5}};
        for (int[] c : cases) {
            canvas.keyPressed(canvas.getKeyCode(c[1]));
            canvas.keyPressed(c[2]);
            canvas.keyPressed(-21);
            assertTrue(keys.handleKey(c[0], false));
            assertTrue(keys.handleKey(c[0], true));
            assertFalse(keys.handleKey(c[0], true));
            assertFalse(keys.getKeyState(c[2]));
            assertEquals(c[0] != 5, keys.isSoftHeld());
            keys.resetAll();
        }
    }
}
