/*
 * Checks the program's end with the project's own ad data: destroyApp brings up a screen with an
 * Exit command showing one cached ad and logging both showings, and pressing Exit then ends the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import adserver.AdServer;

public class ExitAdsTest {
    @Test
    public void theEndShowsTheCachedExitAdAndExitEndsTheMidlet() throws Exception {
        AdServer server = AdServer.start(0, Ads.DATA);
        try {
            final Phone phone = Ads.gotoGame(server);
            final Displayable startupAds = phone.current();

            // as the phone's AMS ends the program
            ((WRAPPER) phone.midlet).destroyApp(true);
            assertTrue(Phone.waitFor(3000, () -> phone.current() != startupAds
                    && phone.commands().contains("Exit")));
            // The exit screen holds exactly one image, 160 pixels wide.
            assertEquals(Arrays.asList(160), Ads.widths(phone));
            // The log lists the startup showing st1 before the exit showing en1.
            assertTrue(Ads.record("AdCacheTOC", 5).matches("a=st1@\\d+ a=en1@\\d+"));

            phone.press("SOFT1");
            assertTrue(Phone.waitFor(3000, phone::destroyed));
        } finally {
            server.stop();
        }
    }
}
