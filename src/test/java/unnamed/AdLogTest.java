/*
 * Checks the log of ad showings across two runs of the program that share record stores in a
 * temporary folder. The first run shows the single "mx" ad at startup and again at exit. The
 * second run must send that log with its ad request, after which the stored log no longer holds
 * the first run's entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;

import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import adserver.AdServer;

public class AdLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An "mx" ad shows at startup (from memory) and at exit (from RMS after Goto Game saved it),
     * taking its TransactionIDs front to back; the next start sends that log, which is then cleared.
     */
    @Test
    public void showingsAreLoggedFrontToBackAndTheLogGoesOutWithTheNextRequest() throws Exception {
        File rms = tmp.newFolder();
        // With ConcurrentAds 1 and only one ad in the folder, each ad screen shows that one ad.
        File dir = Ads.folder(tmp.newFolder(), "ConcurrentAds: 1");
        Ads.ad(dir, "m", 7, "GamePlacement: mx\nCount: 3\nTransactionIDs: m1,m2,m3");
        AdServer server = AdServer.start(0, dir);
        try {
            // Passing rms makes the record stores files, so the second start below reads what this
            // run wrote; in-memory stores would lose the log.
            final Phone first = Phone.start(Ads.url(server), rms);
            assertTrue(Phone.waitFor(5000, () -> first.commands().contains("Goto Game")));
            first.press("SOFT2");
            assertTrue(Phone.waitFor(3000, () -> first.current() instanceof GameMenuCanvas));
            final Displayable menu = first.current();
            ((WRAPPER) first.midlet).destroyApp(true);
            // The destroyApp call above does not end the program at once; it brings up a new
            // screen carrying an Exit command, the exit ad screen.
            assertTrue(Phone.waitFor(3000, () -> first.current() != menu
                    && first.commands().contains("Exit")));
            first.press("SOFT1");
            assertTrue(Phone.waitFor(3000, first::destroyed));
            // Record 5 of AdCacheTOC holds the log as space-separated a=ID@number entries: m1 from
            // startup, then m2 from exit.
            String log = Ads.record("AdCacheTOC", 5);
            assertTrue(log, log.matches("a=m1@\\d+ a=m2@\\d+"));

            final Phone second = Phone.start(Ads.url(server), rms);
            assertTrue(Phone.waitFor(5000, () -> second.commands().contains("Goto Game")));
            // The first run made request 0, so the second run's batch request is request 1; the
            // test expects the log URL-encoded, with spaces as %20 rather than +.
            assertEquals("GET /ads?appkey=YOUR_APP_KEY&log="
                    + URLEncoder.encode(log, "UTF-8").replace("+", "%20")
                    + " Accept: application/vnd.hovr.batch", server.requests()[1]);
            // After that request the stored log matches a single m1 entry, not the two entries
            // sent.
            assertTrue(Ads.record("AdCacheTOC", 5).matches("a=m1@\\d+"));
        } finally {
            server.stop();
        }
    }
}
