import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** The game as MicroEmulator's windowless runner runs it: one per test JVM, keys through the host. */
class Phone {
    /**
     * Arrows and soft keys come as negative codes; 5 and # come as their character codes, 53 and
     * 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, HASH = 35, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The direction keys by the game's lane numbers: 0 up, 1 right, 2 down, 3 left. */
    static final int[] DIRECTION = {UP, RIGHT, DOWN, LEFT};
    static Object canvas;
    static DisplayAccess display;
    /** Each state the game passed through from its start to the title. */
    static final List<Integer> launchStates = new ArrayList<Integer>();

    static void start() {
        Headless.main(new String[] {"gameMIDlet"});
        // The MIDlet sets its canvas some time after start, so display or its current screen may
        // still be null here.
        waitFor("the game's canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = display.getCurrent();
        // Polling every millisecond catches short states; only changes are recorded. If 16 never
        // shows within two minutes, this returns anyway and the next waitForState fails.
        long end = System.currentTimeMillis() + 120000;
        int now = state();
        launchStates.add(now);
        while (now != 16 && System.currentTimeMillis() < end) {
            sleep(1);
            now = state();
            if (now != launchStates.get(launchStates.size() - 1)) {
                launchStates.add(now);
            }
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Each key is pressed and released, and the 50 ms gap lets one be handled before the
            // next arrives.
            display.keyPressed(key);
            display.keyReleased(key);
            sleep(50);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        // The condition is polled every 10 ms for up to two minutes; fail throws, so a timeout
        // ends the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    /** Back to the main menu through the game's keys, from wherever it is. */
    static void toMenu() {
        while (state() != 20) {
            int from = state();
            // 16 is the title, 70 the cleared screen and 88 the confirm screen, all left with 5.
            // -17 is the pause, left with the right soft key. In the menu (80), item 2 returns to
            // the main menu. Every other state is left with the left soft key.
            if (from == 16 || from == 70 || from == 88) {
                press(FIVE);
            } else if (from == -17) {
                press(SOFT_RIGHT);
            } else if (from == 80) {
                while (num("menuCursor") != 2) {
                    press(DOWN);
                }
                press(SOFT_LEFT);
            } else {
                press(SOFT_LEFT);
            }
            // Each step must change the state, or the two-minute wait fails.
            waitFor("a state after " + from, () -> state() != from);
        }
    }

    /** From the main menu, the item at index (0 to 5) chosen with up/down and the left soft key. */
    static void choose(int item) {
        toMenu();
        while (num("mainCursor") != item) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** Level 1 in play: a new game, its story and lesson skipped with the left soft key. */
    static void levelOne() {
        choose(0);
        waitForState(86);
        press(SOFT_LEFT);
        waitForState(58);
        press(SOFT_LEFT);
        waitFor("level 1 in play", () -> state() == 56 && num("level") == 1);
    }

    /** Level 2's story: level 1 in play, then cleared. */
    static void storyTwo() {
        levelOne();
        clearLevel();
        waitForState(87);
    }

    /** Level 2 in play: level 2's story and lesson skipped with the left soft key. */
    static void levelTwo() {
        storyTwo();
        press(SOFT_LEFT);
        waitForState(59);
        press(SOFT_LEFT);
        waitFor("level 2 in play", () -> state() == 57 && num("level") == 2);
    }

    /** The level's clock run down to its last second, then any key on "第N关通过". */
    static void clearLevel() {
        set("timeLeft", 1);
        // With one second left, the clock runs out at once and the game shows its cleared screen,
        // 70.
        waitForState(70);
        press(FIVE);
    }

    static int state() {
        return num("state");
    }

    static int num(String name) {
        Object value = get(name);
        // Booleans read as 1 or 0, so flags compare like the numeric fields. Any Number, including
        // a byte, is narrowed by intValue.
        return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            // Checked reflection errors become AssertionErrors, so they fail the test.
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int soundState(String name) {
        try {
            Object sound = get(name);
            // The sound object is reached by reflection; its getState must return an int, or the
            // cast throws.
            return (Integer) sound.getClass().getMethod("getState").invoke(sound);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // getDeclaredField finds only fields declared on the canvas's own class, not inherited
            // ones; setAccessible opens private ones.
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
