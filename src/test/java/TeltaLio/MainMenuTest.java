/*
 * Checks that the five-row main menu wraps both ways, and that left idle it drops the highlight
 * and shows the high score lines.
 */
package TeltaLio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

public class MainMenuTest {
    @Test
    public void movesWrapsAndShowsTheHighScoresWhenIdle() throws Exception {
        final Game game = Game.start(null);
        game.toMainMenu();
        // From row 1, Up wraps to row 5 and Down wraps back to row 1.
        game.key("UP");
        assertTrue(game.shows(5, 5));
        game.key("DOWN");
        assertTrue(game.shows(5, 1));
        game.key("DOWN");
        assertTrue(game.shows(5, 2));

        // some 100 passes of 100 ms without a key
        assertTrue(Phone.waitFor(20000, () -> game.row(5) == 0 && game.get("lines") != null
                && "High scores".equals(((String[]) game.get("lines"))[0])));
    }
}
