/*
 * Runs the program against a local ad server loaded with hand-made ads and checks which of them
 * appear on the startup and exit screens. Each ad is a PNG one pixel high whose width is its
 * number, so the widths of a form's images name the ads it shows. The first test covers count,
 * expiry and placement; the second covers the ConcurrentAds limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import adserver.AdServer;

public class AdSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits for a screen other than before that carries the command, then returns its image
     * widths; passing null for before accepts the first such screen.
     */
    private static List<Integer> waitForAds(final Phone phone, final String command,
            final Displayable before) throws Exception {
        assertTrue(Phone.waitFor(5000, () -> phone.current() != before
                && phone.commands().contains(command)));
        return Ads.widths(phone);
    }

    /** Ads are told apart by their widths; ConcurrentAds 5 lets every eligible ad show. */
    @Test
    public void spentExpiredAndMisplacedAdsAreNotShown() throws Exception {
        File dir = Ads.folder(tmp.newFolder(), "ConcurrentAds: 5");
        Ads.ad(dir, "a", 1, "GamePlacement: st\nCount: 2\nTransactionIDs: a1,a2");
        // Count 0 leaves b with no showings, and the assertions expect it to be left out.
        Ads.ad(dir, "b", 2, "GamePlacement: st\nCount: 0\nTransactionIDs: b1");
        // c carries an ExpiryDate, and the assertions expect it to be left out on both screens.
        Ads.ad(dir, "c", 3, "GamePlacement: st\nCount: 2\nTransactionIDs: c1,c2\nExpiryDate: 1000");
        Ads.ad(dir, "d", 4, "GamePlacement: en\nCount: 2\nTransactionIDs: d1,d2");
        // The assertions below expect e, with placement xx, on both the startup and the exit
        // screen.
        Ads.ad(dir, "e", 5, "GamePlacement: xx\nCount: 2\nTransactionIDs: e1,e2");
        AdServer server = AdServer.start(0, dir);
        try {
            final Phone phone = Phone.start(Ads.url(server));
            // Startup shows a (st) and e; b, c and the "en" ad d are absent.
            assertEquals(Arrays.asList(1, 5), waitForAds(phone, "Goto Game", null));
            phone.press("SOFT2");
            assertTrue(Phone.waitFor(3000, () -> phone.current() instanceof GameMenuCanvas));

            Displayable menu = phone.current();
            ((WRAPPER) phone.midlet).destroyApp(true);
            // The exit screen shows the "en" ad d plus e; startup's a is not among them.
            assertEquals(Arrays.asList(4, 5), waitForAds(phone, "Exit", menu));
        } finally {
            server.stop();
        }
    }

    /**
     * Two eligible "st" ads under ConcurrentAds 1 must give a startup form holding only one image.
     */
    @Test
    public void concurrentAdsCapsTheAdsShownAtOnce() throws Exception {
        File dir = Ads.folder(tmp.newFolder(), "ConcurrentAds: 1");
        Ads.ad(dir, "a", 1, "GamePlacement: st\nCount: 2\nTransactionIDs: a1,a2");
        Ads.ad(dir, "b", 2, "GamePlacement: st\nCount: 2\nTransactionIDs: b1,b2");
        AdServer server = AdServer.start(0, dir);
        try {
            assertEquals(1, waitForAds(Phone.start(Ads.url(server)), "Goto Game", null).size());
        } finally {
            server.stop();
        }
    }
}
