package TeltaLio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

public class IntroTest {
    /** Left alone the intro runs some 12 s (the fly-in, then 5 s); 5 ends it at once. */
    @Test
    public void fiveSkipsTheIntroToTheLanguageChoice() throws Exception {
        final Game game = Game.start(null);
        game.skipIntro();
        assertTrue(Phone.waitFor(4000, () -> game.row(2) == 1));
    }
}
