/*
 * Picks the second of the two language rows after the intro. The game's text table must then hold
 * the Italian labels at indexes 1 and 60.
 */
package TeltaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void italianoReloadsTheTextTable() throws Exception {
        Game game = Game.start(null);
        game.skipIntro();
        assertTrue(game.shows(2, 1));
        game.key("DOWN");
        assertTrue(game.shows(2, 2));
        game.key("SELECT");
        assertTrue(game.shows(2, 1));

        String[] labels = (String[]) game.get("texts");
        assertEquals("Gioca", labels[1]);
        assertEquals("Con musica", labels[60]);
    }
}
