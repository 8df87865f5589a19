/*
 * Opens the game menu through Goto Game and selects New Game, expecting the game canvas within
 * five seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import adserver.AdServer;

public class GameStartTest {
    @Test
    public void newGameInTheMenuStartsTheGame() throws Exception {
        AdServer server = AdServer.start(0, Ads.DATA);
        try {
            final Phone phone = Ads.gameMenu(server);

            // DOWN then UP brings the cursor back to New Game before SELECT.
            phone.press("DOWN");
            phone.press("UP");
            phone.press("SELECT");
            assertTrue(Phone.waitFor(5000, () -> phone.current() instanceof GameCanvas));
        } finally {
            server.stop();
        }
    }
}
