/*
 * Opens each main menu item after the first on one game shared by the class, and checks the state
 * it reaches and the canvas fields it sets. choose first walks back to the main menu through
 * toMenu, so each test starts there whatever the one before it left.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void loadWithNoSaveStartsLevelOne() {
        Phone.choose(1);
        Phone.waitForState(56);
        assertEquals(1, Phone.num("level"));
    }

    @Test
    public void helpScrollsAndStopsAtBothEnds() {
        Phone.choose(2);
        Phone.waitForState(31);
        // Five DOWNs ask for more pages than there are; pageScroll stops at 2, and the half-second
        // sleep then shows that it stays there instead of wrapping.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.waitFor("the last page", () -> Phone.num("pageScroll") == 2);
        Phone.sleep(500);
        assertEquals(2, Phone.num("pageScroll"));
        Phone.press(Phone.UP);
        Phone.waitFor("one page up", () -> Phone.num("pageScroll") == 1);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        Phone.waitFor("the first page", () -> Phone.num("pageScroll") == 0);
        // The same pause at the top shows pageScroll holding at 0 before DOWN moves it again.
        Phone.sleep(500);
        Phone.press(Phone.DOWN);
        Phone.waitFor("one page down", () -> Phone.num("pageScroll") == 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }

    @Test
    public void soundOptionTogglesAndTunesInPlayFollowIt() {
        playWithSound(Phone.UP, 0);
        Phone.waitFor("a few frames of play", () -> Phone.num("frameCounter") > 10);
        // 1 is the sound stub's stopped state, so with sound off the ambient tune has not been
        // played after more than ten frames.
        assertEquals(1, Phone.soundState("ambientSound"));
        playWithSound(Phone.DOWN, 1);
        // With sound on, the wait passes once the stub reads 0, which it only does after play().
        Phone.waitFor("the ambient tune", () -> Phone.soundState("ambientSound") == 0);
    }

    /** 游戏选项, the key that toggles the sound to the setting, back with the left soft key, then level 1. */
    private static void playWithSound(int key, int soundOn) {
        Phone.choose(3);
        Phone.waitForState(34);
        Phone.press(key);
        // The wait fails after Phone's two-minute limit if this key leaves soundOn at the other
        // value.
        Phone.waitFor("sound setting " + soundOn, () -> Phone.num("soundOn") == soundOn);
        Phone.press(Phone.SOFT_LEFT);
        Phone.levelOne();
    }

    @Test
    public void aboutShowsAndLeftSoftKeyReturns() {
        Phone.choose(4);
        Phone.waitForState(37);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }
}
