/*
 * Walks the game menu reached through Goto Game. Selecting its second item fetches a page from the
 * local server and shows it as one text item on a form. Going back and selecting the third item
 * ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import adserver.AdServer;

public class GameMenuTest {
    /** The menu is New Game (cmd:start), News (news), Exit (cmd:exit). */
    @Test
    public void aLinkShowsTheServersAnswerAndExitEndsTheMidlet() throws Exception {
        AdServer server = AdServer.start(0, Ads.DATA);
        try {
            final Phone phone = Ads.gameMenu(server);

            // One DOWN from New Game reaches News, whose link is fetched from the server.
            phone.press("DOWN");
            phone.press("SELECT");
            assertTrue(Phone.waitFor(3000, () -> phone.current() instanceof Form
                    && ((Form) phone.current()).size() == 1
                    && ((Form) phone.current()).get(0) instanceof StringItem));
            // Request 0 was the startup ad batch, so the news fetch is request 1, asking for the
            // page type and images.
            assertEquals("GET /news Accept: application/vnd.hovr.binary+xhtml, image/*",
                    server.requests()[1]);
            // The form's text must equal the server's file, decoded as UTF-8, unchanged.
            assertEquals(new String(Files.readAllBytes(new File(Ads.DATA, "news.xhtml").toPath()),
                    StandardCharsets.UTF_8),
                    ((StringItem) ((Form) phone.current()).get(0)).getText());

            // SOFT2 on the news form leads back to the game menu canvas.
            phone.press("SOFT2");
            assertTrue(Phone.waitFor(3000, () -> phone.current() instanceof GameMenuCanvas));
            // The menu opens again on New Game, so two DOWN presses reach Exit.
            phone.press("DOWN");
            phone.press("DOWN");
            phone.press("SELECT");
            assertTrue(Phone.waitFor(3000, phone::destroyed));
        } finally {
            server.stop();
        }
    }
}
