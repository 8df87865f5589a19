/*
 * Makes the local server answer 500 to every request and checks that the program shows an Info
 * form asking for Goto Game, and that Goto Game then reaches the game canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import adserver.AdServer;

public class ServerFailureTest {
    @Test
    public void failedFetchShowsInfoAndGotoGameStillStartsTheGame() throws Exception {
        AdServer server = AdServer.start(0, Ads.DATA);
        try {
            // The status is set before the phone starts, so the first ad request already fails and
            // gets no body.
            server.setStatus(500);
            final Phone phone = Ads.gotoGame(server);
            // The failure screen is a form titled Info whose first item holds the prompt text.
            assertEquals("Info", phone.current().getTitle());
            assertEquals("Please press Goto Game to continue.",
                    ((StringItem) ((Form) phone.current()).get(0)).getText());

            // nothing was cached, so there is no menu: Goto Game starts the game itself
            phone.press("SOFT2");
            assertTrue(Phone.waitFor(5000, () -> phone.current() instanceof GameCanvas));
        } finally {
            server.stop();
        }
    }
}
