package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import adserver.AdServer;

/** Data folders for the ad-server stand-in, and what the program shows and stores. */
final class Ads {
    static final File DATA = new File("stubs/adserver");

    private Ads() {
    }

    static String url(AdServer server) {
        return "http://127.0.0.1:" + server.port() + "/ads";
    }

    /** Starts the program against the server and waits for a form with Goto Game. */
    static Phone gotoGame(AdServer server) throws Exception {
        final Phone phone = Phone.start(url(server));
        assertTrue(Phone.waitFor(5000, () -> phone.commands().contains("Goto Game")));
        return phone;
    }

    /** The same, then Goto Game: the game menu canvas. */
    static Phone gameMenu(AdServer server) throws Exception {
        final Phone phone = gotoGame(server);
        phone.press("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> phone.current() instanceof GameMenuCanvas));
        return phone;
    }

    /** A data folder with the project's menu items and these menu headers. */
    static File folder(File dir, String menuHeaders) throws IOException {
        Files.copy(new File(DATA, "menu.txt").toPath(), new File(dir, "menu.txt").toPath());
        write(new File(dir, "menu.headers"), menuHeaders);
        return dir;
    }

    /** An image ad NAME.png, width x 1 pixels (the width tells the ads apart), with these headers. */
    static void ad(File dir, String name, int width, String headers) throws IOException {
        write(new File(dir, name + ".headers"), headers);
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png",
                new File(dir, name + ".png"));
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The widths of the images the current screen shows, if it is a form. */
    static List<Integer> widths(Phone phone) {
        List<Integer> widths = new ArrayList<Integer>();
        Displayable d = phone.current();
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof ImageItem) {
                    widths.add(((ImageItem) form.get(i)).getImage().getWidth());
                }
            }
        }
        return widths;
    }

    /** Record id of the store as text ("" when empty), null when the store does not exist. */
    static String record(String store, int id) throws Exception {
        RecordStore r;
        try {
            r = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return AdCache.readRecordString(r, id, "");
        } finally {
            r.closeRecordStore();
        }
    }
}
