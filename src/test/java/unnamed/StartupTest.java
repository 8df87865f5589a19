/*
 * Runs a first start against the project's ad data. It checks the startup screen, the single
 * request sent, and what the record stores hold before and after Goto Game. It then checks that
 * the game menu paints its item text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import adserver.AdServer;

public class StartupTest {
    @Test
    public void fetchesCachesAndShowsTheStartupAdThenGotoGameOpensTheGameMenu() throws Exception {
        AdServer server = AdServer.start(0, Ads.DATA);
        try {
            final Phone phone = Ads.gotoGame(server);
            assertEquals(Arrays.asList(160), Ads.widths(phone));
            // A first start sends only the one batch request, with an empty log.
            assertArrayEquals(new String[] {
                "GET /ads?appkey=YOUR_APP_KEY&log= Accept: application/vnd.hovr.batch"},
                server.requests());
            // the batch is exit.png (AdCache1, "en": stored at once), startup.png (AdCache2, "st":
            // held in memory until Goto Game)
            assertEquals("en", Ads.record("AdCache1", 3));
            assertNull(Ads.record("AdCache2", 3));
            // Record 8 of AdCacheTOC reads "1" while AdCache2 does not exist yet.
            assertEquals("1", Ads.record("AdCacheTOC", 8));

            phone.press("SOFT2");
            assertTrue(Phone.waitFor(3000, () -> phone.current() instanceof GameMenuCanvas));
            // Goto Game writes the held startup ad into AdCache2, with "st" in record 3 and "2" in
            // record 4.
            assertEquals("st", Ads.record("AdCache2", 3));
            assertEquals("2", Ads.record("AdCache2", 4));
            // the item labels are painted in the menu's text colour below the logo
            BufferedImage screen = phone.screen();
            int text = 0;
            // Rows from 70 down are searched for pixels of exactly the menu's text colour; finding
            // any one passes.
            for (int y = 70; y < screen.getHeight(); y++) {
                for (int x = 0; x < screen.getWidth(); x++) {
                    if ((screen.getRGB(x, y) & 0xffffff) == 0x499BD5) {
                        text++;
                    }
                }
            }
            assertTrue(text > 0);
        } finally {
            server.stop();
        }
    }
}
