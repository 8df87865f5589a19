package TeltaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

public class HighScoreTest {
    /** The default table holds 21000, 19000 ... 3000; a game over at 19000 ties the second. */
    @Test
    public void aTieGoesBelowAndTheTableKeepsTen() throws Exception {
        final Game game = Game.start(null);
        game.toRace();
        String before = Game.settings();
        game.set("score", 19000);
        game.set("timeLeft", 3);  // the clock runs out at its next tick
        assertTrue(Phone.waitFor(10000, () -> game.printed().contains("Updating")));
        game.phone.hold("2", 300);  // A
        Phone.sleep(300);
        game.phone.hold("SELECT", 300);
        assertTrue(Phone.waitFor(5000, () -> game.printed().contains("SaveSettings SAVED")));

        assertEquals(before.substring(0, 62) + "#A  #019000" + before.substring(62, 139),
                Game.settings());
    }
}
