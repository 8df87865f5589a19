/*
 * Opens About from the main menu (Up twice from Play wraps to row 4). Its seventh credits line
 * must read "Version " plus the MIDlet-Version from app.jad, and closing it must bring back the
 * menu on row 4.
 */
package TeltaLio;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import unnamed.Phone;

public class AboutTest {
    @Test
    public void aboutShowsTheCreditsWithTheJadsVersion() throws Exception {
        String version = null;
        for (String line : Files.readAllLines(Paths.get("app.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                // "MIDlet-Version:" is 15 characters, so the trimmed rest of the line is the
                // version.
                version = line.substring(15).trim();
            }
        }
        final String expected = "Version " + version;
        final Game game = Game.start(null);
        game.toMainMenu();
        game.key("UP");
        game.key("UP");
        game.key("SELECT");
        assertTrue(Phone.waitFor(5000, () -> game.get("lines") != null
                && expected.equals(((String[]) game.get("lines"))[6])));

        game.key("SELECT");
        assertTrue(game.shows(5, 4));
    }
}
