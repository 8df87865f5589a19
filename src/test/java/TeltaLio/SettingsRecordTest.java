/*
 * Starts the game on an empty store folder to get its default settings record. It then swaps in a
 * hand-made record and checks that a second start reads each field and leaves the record as
 * written.
 */
package TeltaLio;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Phone;

/** parseSettings reads the record at start and buildSettings writes it straight back. */
public class SettingsRecordTest {
    @Test
    public void anEmptyStoreGetsTheDefaultsAndARecordComesBackAsItWas() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        final Game first = Game.start(home);
        assertTrue(Phone.waitFor(10000, () -> first.printed().contains("DefaultSettings:")));
        String printed = first.printed();
        // "DefaultSettings:" is 16 characters, and the record runs from there to the end of the
        // line.
        int at = printed.indexOf("DefaultSettings:") + 16;
        final String defaults = printed.substring(at, printed.indexOf('\n', at));
        assertTrue(defaults.startsWith("#1   #2   #50  #4   #F   #F   #F   #F   "));
        assertTrue(Phone.waitFor(5000, () -> defaults.equals(Game.settings())));
        // what was saved stays the game's current settings
        assertTrue(Phone.waitFor(5000, () -> defaults.equals(first.get("settingsText"))));

        // Four option fields of five characters, then ten high score entries of eleven: "#", a
        // three-character name, "#" and six digits.
        final String mine = "#3   #1   #0   #7   #F   #F   #F   #F   "
                + "#ABC#123456#DE #100000#X  #090000#BOB#080000#ANN#070000"
                + "#TOM#060000#SUE#050000#JIM#040000#KAY#030000#LEE#000042";
        RecordStore.deleteRecordStore("settings");
        RecordStore r = RecordStore.openRecordStore("settings", true);
        r.addRecord(mine.getBytes("ISO-8859-1"), 0, mine.length());
        r.closeRecordStore();

        final Game second = Game.start(home);
        assertTrue(Phone.waitFor(10000, () -> second.printed().contains("LoadSaveSettings:true")));
        assertTrue(Phone.waitFor(5000, () -> mine.equals(Game.settings())));
        printed = second.printed();
        for (String line : new String[] {"lOpt.detailLevel:3", "Difficulty:1", "lSnd.soundVol:0",
                "Unlocked:7", "HighScoreName[0]:ABC123456", "HighScoreName[1]:DE100000",
                "HighScoreName[9]:LEE42"}) {
            // The trailing newline makes each value match in full. Names lose their padding and
            // scores their leading zeros, so "#LEE#000042" prints as LEE42.
            assertTrue(line, printed.contains(line + "\n"));
        }
    }
}
