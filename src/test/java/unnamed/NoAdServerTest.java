/*
 * With no Ad-Server-URL in the JAD, the program skips the ad screens and shows the game canvas
 * within five seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoAdServerTest {
    @Test
    public void withoutTheSettingTheGameStartsAtOnce() throws Exception {
        final Phone phone = Phone.start(null);
        assertTrue(Phone.waitFor(5000, () -> phone.current() instanceof GameCanvas));
    }
}
