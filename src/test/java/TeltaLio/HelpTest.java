/*
 * Opens help from the third main menu row and checks that it starts with "HOW TO PLAY" and that
 * select returns to row 3 with the lines cleared.
 */
package TeltaLio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

public class HelpTest {
    @Test
    public void helpScrollsAndCloses() throws Exception {
        final Game game = Game.start(null);
        game.toMainMenu();
        game.key("DOWN");
        game.key("DOWN");
        game.key("SELECT");
        assertTrue(Phone.waitFor(3000, () -> game.get("lines") != null
                && "HOW TO PLAY".equals(((String[]) game.get("lines"))[0])));
        final int first = (Integer) game.get("topLine");
        // No key is pressed here, so topLine must grow on its own within 3 s.
        assertTrue(Phone.waitFor(3000, () -> (Integer) game.get("topLine") > first));

        game.key("SELECT");
        assertTrue(game.shows(5, 3));
        assertNull(game.get("lines"));
    }
}
