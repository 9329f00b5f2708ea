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
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.waitFor("the last page", () -> Phone.num("pageScroll") == 2);
        Phone.sleep(500);
        assertEquals(2, Phone.num("pageScroll"));
        Phone.press(Phone.UP);
        Phone.waitFor("one page up", () -> Phone.num("pageScroll") == 1);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        Phone.waitFor("the first page", () -> Phone.num("pageScroll") == 0);
        Phone.sleep(500);
        Phone.press(Phone.DOWN);
        Phone.waitFor("one page down", () -> Phone.num("pageScroll") == 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }

    @Test
    public void soundOptionTogglesAndTunesInPlayFollowIt() {
        Phone.choose(3);
        Phone.waitForState(34);
        Phone.press(Phone.UP);
        Phone.waitFor("声音关闭", () -> Phone.num("soundOn") == 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.levelOne();
        Phone.waitFor("a few frames of play", () -> Phone.num("frameCounter") > 10);
        assertEquals(1, Phone.soundState("ambientSound"));
        Phone.choose(3);
        Phone.waitForState(34);
        Phone.press(Phone.DOWN);
        Phone.waitFor("声音开启", () -> Phone.num("soundOn") == 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.levelOne();
        Phone.waitFor("the ambient tune", () -> Phone.soundState("ambientSound") == 0);
    }

    @Test
    public void aboutShowsAndLeftSoftKeyReturns() {
        Phone.choose(4);
        Phone.waitForState(37);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }
}
