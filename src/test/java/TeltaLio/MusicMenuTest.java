package TeltaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicMenuTest {
    @Test
    public void withMusicSetsTheResumeFlagAndStartsTheTheme() throws Exception {
        Game game = Game.start(null);
        game.toMainMenu();

        assertEquals(true, game.get("autoResume"));
        assertTrue(game.midlet.renderer.isStarted(1));
    }
}
