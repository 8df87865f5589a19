/*
 * Reaching the main menu with the first row of the second menu chosen must set musicOn and start
 * sound 1.
 */
package TeltaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicMenuTest {
    @Test
    public void withMusicSetsTheResumeFlagAndStartsTheTheme() throws Exception {
        Game game = Game.start(null);
        game.toMainMenu();

        assertEquals(true, game.get("musicOn"));
        assertTrue(game.midlet.sound.isStarted(1));
    }
}
