/*
 * Changes three options, checks the settings record, then starts the game again on the same store
 * folder and checks what it prints while reading that record.
 */
package TeltaLio;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Phone;

public class OptionsTest {
    @Test
    public void changedOptionsAreStoredAndReadBackByANewStart() throws Exception {
        // A folder instead of null keeps the record stores on disk across both starts.
        File home = Files.createTempDirectory("rms").toFile();
        Game game = Game.start(home);
        game.toMainMenu();
        game.key("DOWN");
        game.key("SELECT");
        assertTrue(game.shows(4, 1));
        game.key("SELECT");  // detail 1 -> 2
        game.key("DOWN");
        game.key("SELECT");  // difficulty 2 -> 3
        game.key("DOWN");
        game.key("SELECT");  // sound 50 -> 0
        game.key("DOWN");
        game.key("SELECT");  // back
        assertTrue(game.shows(5, 2));
        // Each option takes five characters, "#" and its value padded with spaces. So detail 2,
        // difficulty 3, sound 0 and the unchanged fourth field 4 must start the record.
        assertTrue(Phone.waitFor(3000,
                () -> String.valueOf(Game.settings()).startsWith("#2   #3   #0   #4   ")));

        final Game again = Game.start(home);
        assertTrue(Phone.waitFor(10000, () -> again.printed().contains("Unlocked:")));
        String printed = again.printed();
        assertTrue(printed.contains("lOpt.detailLevel:2"));
        assertTrue(printed.contains("Difficulty:3"));
        assertTrue(printed.contains("lSnd.soundVol:0"));
    }
}
