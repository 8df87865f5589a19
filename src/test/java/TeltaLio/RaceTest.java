/*
 * Drives races through keys and the game's private fields. The first entries of carX and carZ give
 * the car's place, two vertex tables show damage, and targetX/targetZ give the passenger goal.
 * Arrays returned by Game.get are the game's own, so writing into them changes the running game.
 */
package TeltaLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

import unnamed.Phone;

public class RaceTest {
    @Test
    public void playLoadsALevelAndTheCarMovesOnInput() throws Exception {
        final Game game = Game.start(null);
        game.toRace();

        // With no key held, the car must stay put for 500 ms before Up is tried.
        final int[] at = position(game);
        Phone.sleep(500);
        assertArrayEquals(at, position(game));
        game.phone.hold("UP", 1000);
        assertTrue(Phone.waitFor(3000, () -> !Arrays.equals(at, position(game))));
    }

    /** Roads run along the axes; a car turned off them by some 45 degrees soon meets a wall. */
    @Test
    public void aCrashIntoAWallDentsTheCar() throws Exception {
        final Game game = Game.start(null);
        game.toRace();
        assertFalse(dented(game));

        // A second thread turns left for 1.5 s after 0.8 s. Each check below holds Up for 300 ms,
        // so the car keeps driving through and after the turn.
        new Thread(() -> {
            Phone.sleep(800);
            game.phone.hold("LEFT", 1500);
        }).start();
        assertTrue(Phone.waitFor(20000, () -> {
            game.phone.hold("UP", 300);
            return dented(game);
        }));
    }

    /** The car is put next to the passenger, then next to the drop point. */
    @Test
    public void aPassengerIsPickedUpAndDropped() throws Exception {
        final Game game = Game.start(null);
        game.toRace();
        final int deliveries = (Integer) game.get("deliveries");
        final int score = (Integer) game.get("score");

        // The first goal is the waiting passenger. Once the passenger is picked up the target
        // changes to the drop point, which the second move reaches.
        final int[] stop = target(game);
        moveNextTo(game, stop);
        assertTrue(Phone.waitFor(10000, () -> !Arrays.equals(stop, target(game))));
        moveNextTo(game, target(game));
        assertTrue(Phone.waitFor(10000, () -> (Integer) game.get("deliveries") == deliveries + 1
                && (Integer) game.get("score") > score));
    }

    @Test
    public void starPausesAndSelectResumes() throws Exception {
        final Game game = Game.start(null);
        game.toRace();

        // While the pause menu is open, holding Up for 1 s must leave the car where it was; Select
        // then closes the menu.
        game.phone.press("ASTERISK");
        assertTrue(Phone.waitFor(3000, () -> Boolean.TRUE.equals(game.get("pauseMenuOpen"))));
        final int[] at = position(game);
        game.phone.hold("UP", 1000);
        assertArrayEquals(at, position(game));
        game.key("SELECT");
        game.phone.hold("UP", 1000);
        assertTrue(Phone.waitFor(3000, () -> !Arrays.equals(at, position(game))));
    }

    /** Road up to the map's last column and row: those cells, like the first ones, are no road. */
    @Test
    public void roadOnTheLastColumnOrRowOfTheMapIsABorderCell() throws Exception {
        final Game game = Game.start(null);
        game.toMainMenu();
        byte[][] map = (byte[][]) game.get("tileTypes");
        int last = map.length - 1;
        // Uses map.length for both indexes, so this takes the map as square. Row 5 and column 5
        // become road out to both edges.
        for (int i = 0; i <= last; i++) {
            map[i][5] = 1;
            map[5][i] = 1;
        }
        Method classify = MainPRG.class.getDeclaredMethod("classifyTile", int.class, int.class);
        classify.setAccessible(true);
        // Cells (last, 5), (5, last) and (0, 5) of that road must each classify as -1.
        assertEquals(-1, classify.invoke(game.midlet, last, 5));
        assertEquals(-1, classify.invoke(game.midlet, 5, last));
        assertEquals(-1, classify.invoke(game.midlet, 0, 5));
    }

    private static int[] position(Game game) throws Exception {
        return new int[] {((int[]) game.get("carX"))[0], ((int[]) game.get("carZ"))[0]};
    }

    private static boolean dented(Game game) throws Exception {
        return !Arrays.equals(((short[][]) game.get("carVertices"))[0],
                ((short[][]) game.get("carDentedVertices"))[0]);
    }

    /** Where the passenger waits, or where the passenger on board goes. */
    private static int[] target(Game game) throws Exception {
        return new int[] {(Integer) game.get("targetX"), (Integer) game.get("targetZ")};
    }

    /**
     * Puts the car 150 units short on both axes; a goal at (1000, 2000) puts it at (850, 1850).
     */
    private static void moveNextTo(Game game, int[] place) throws Exception {
        ((int[]) game.get("carX"))[0] = place[0] - 150;
        ((int[]) game.get("carZ"))[0] = place[1] - 150;
    }
}
