/*
 * Up from Play wraps to the fifth and last main menu row, and selecting that row must end the
 * midlet within 5 s.
 */
package TeltaLio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.start(null);
        game.toMainMenu();
        game.key("UP");
        assertTrue(game.shows(5, 5));
        game.key("SELECT");
        assertTrue(Phone.waitFor(5000, game.phone::destroyed));
    }
}
