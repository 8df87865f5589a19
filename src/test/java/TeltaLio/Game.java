package TeltaLio;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.Phone;

/**
 * The game as a user reaches it: unnamed.WRAPPER started without an ad server, so the ad layer
 * hands over to the game at once. Keeps what the game prints from this start on.
 */
final class Game {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    final Phone phone;
    final MainPRG midlet;

    private Game(Phone phone) {
        this.phone = phone;
        this.midlet = (MainPRG) phone.midlet;
    }

    /** rmsHome as in Phone.start: null keeps the record stores in memory. */
    static Game start(File rmsHome) throws Exception {
        synchronized (OUT) {
            OUT.reset();
        }
        System.setOut(new PrintStream(OUT, true));
        return new Game(Phone.start(null, rmsHome));
    }

    String printed() {
        synchronized (OUT) {
            return OUT.toString();
        }
    }

    /** A private field of the running game, where nothing else shows its state. */
    Object get(String name) throws Exception {
        Field f = MainPRG.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    void set(String name, Object value) throws Exception {
        Field f = MainPRG.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    /** Presses the key, then gives the game's loop (100 ms a pass) time to take it. */
    void key(String name) {
        phone.press(name);
        Phone.sleep(250);
    }

    /**
     * The row (1..count) of a menu of count rows that shows the black highlight box, 0 when none
     * does. The rows are placed as selectMenuItem places them.
     */
    int row(int count) {
        BufferedImage s = phone.screen();
        int lh = midlet.screen == null ? 0 : midlet.screen.lineHeight;
        int half = s.getHeight() >> 1;
        int y = half + (half >> 1) - (((lh + 6) * (count + 2)) >> 1);
        int found = 0;
        for (int k = 1; k <= count && lh > 0; k++) {
            y += lh + 6;
            if ((s.getRGB(5, y + (lh >> 1)) & 0xffffff) == 0) {
                found = found == 0 ? k : -1;
            }
        }
        return Math.max(found, 0);
    }

    boolean shows(final int count, final int row) throws Exception {
        return Phone.waitFor(5000, () -> row(count) == row);
    }

    /** Waits for the intro (its first frame is not black) and skips it with 5. */
    void skipIntro() throws Exception {
        assertTrue(Phone.waitFor(10000, () -> phone.current() instanceof GameCanvas
                && (phone.screen().getRGB(0, 0) & 0xffffff) != 0));
        phone.hold("5", 300);
    }

    /** Intro, English, with music: the main menu with Play highlighted. */
    void toMainMenu() throws Exception {
        skipIntro();
        assertTrue(shows(2, 1));
        key("SELECT");
        assertTrue(shows(2, 1));
        key("SELECT");
        assertTrue(shows(5, 1));
    }

    /** Play, then Start with car 1: waits until the race loop runs. */
    void toRace() throws Exception {
        toMainMenu();
        key("SELECT");
        assertTrue(shows(2, 1));
        key("DOWN");
        key("SELECT");
        assertTrue(Phone.waitFor(20000, () -> Boolean.TRUE.equals(get("inRace"))));
    }

    /** The "settings" record as the game wrote it; null when there is none, or while written. */
    static String settings() {
        try {
            RecordStore r = RecordStore.openRecordStore("settings", false);
            try {
                return new String(r.getRecord(1), StandardCharsets.ISO_8859_1);
            } finally {
                r.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
