package TeltaLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.Phone;

public class RaceTest {
    @Test
    public void playLoadsALevelAndTheCarMovesOnInput() throws Exception {
        final Game game = Game.start(null);
        game.toRace();

        final int[] at = position(game);
        Phone.sleep(500);
        assertArrayEquals(at, position(game));
        game.phone.hold("UP", 1000);
        assertTrue(Phone.waitFor(3000, () -> !Arrays.equals(at, position(game))));
    }

    private static int[] position(Game game) throws Exception {
        return new int[] {((int[]) game.get("carX"))[0], ((int[]) game.get("carWorldOffset"))[0]};
    }
}
