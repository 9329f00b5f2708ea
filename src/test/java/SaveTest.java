/*
 * Covers pausing, the in-game menu and saving on one game shared by the class. Each test reaches
 * play through Phone's helpers, then presses keys and waits on the canvas's state field: 56 or 57
 * in play, -17 paused, 80 the in-game menu and 88 the save confirm screen. Because the game
 * persists across tests, each one begins from a helper that first walks back to the main menu.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SaveTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void rightSoftKeyOrTheHostHidingTheGamePausesUntilRightSoftKey() throws Exception {
        Phone.levelOne();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(-17);
        // The frame count is read once the pause is reached, so any later change would mean the
        // loop kept running.
        int frame = Phone.num("frameCounter");
        Phone.press(Phone.FIVE, Phone.SOFT_LEFT);
        Phone.sleep(500);
        assertEquals(-17, Phone.state());
        assertEquals(frame, Phone.num("frameCounter"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(56);

        // Showing another Displayable hides the canvas, and the game must answer by pausing just
        // as with the right soft key.
        Phone.display.setCurrent(new Form("host"));
        Phone.waitForState(-17);
        Phone.display.setCurrent((Displayable) Phone.canvas);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(56);

        // the host pausing the MIDlet and starting it again: the same game, one loop running again
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        host.startApp();
        // After pauseApp and startApp the host must still show the very same canvas object.
        assertSame(Phone.canvas, Phone.display.getCurrent());
        Phone.waitForState(-17);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(56);
        frame = Phone.num("frameCounter");
        Phone.sleep(2000);
        // Fewer than 30 frames in 2000 ms is how the test checks that only one loop is running
        // after the restart.
        assertTrue(Phone.num("frameCounter") - frame < 30);
    }

    @Test
    public void inGameMenuResumesShowsHelpAndLeavesForTheMainMenu() {
        Phone.levelOne();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(80);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(56);
        // The left soft key opens the in-game menu, DOWN moves its cursor, and the left soft key
        // opens help (state 31, the same as from the main menu).
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
        Phone.waitForState(31);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(80);
        Phone.press(Phone.UP, Phone.UP);
        // The wait, rather than the count of keys, confirms the cursor reached item 2 before the
        // left soft key goes back to the main menu.
        Phone.waitFor("返回菜单", () -> Phone.num("menuCursor") == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }

    @Test
    public void yesStoresTheLevelNoStoresNothingAndLoadBringsItBack() {
        Phone.levelTwo();
        // LEFT sets confirmChoice to 0, the no answer, before 5; save() with no keys leaves it at
        // 1.
        save(Phone.LEFT);
        assertEquals(0, Phone.num("confirmChoice"));
        // The left soft key on the in-game menu resumes play in level 2.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(57);
        // Clearing level 2 goes straight into level 3 play, with no story screen between.
        Phone.clearLevel();
        Phone.waitFor("level 3 in play", () -> Phone.state() == 56 && Phone.num("level") == 3);
        save();
        assertEquals(1, Phone.num("confirmChoice"));
        Phone.choose(1);
        Phone.waitFor("the saved level", () -> Phone.state() == 57);
        assertEquals(2, Phone.num("level"));
    }

    /** In play: the in-game menu's 存储游戏, the keys on its confirm screen, then 5. */
    private static void save(int... keys) {
        // Waiting on the cursor after UP makes a menu that opens at another item fail here instead
        // of on the wrong screen.
        Phone.press(Phone.SOFT_LEFT, Phone.UP);
        Phone.waitFor("存储游戏", () -> Phone.num("menuCursor") == 3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(88);
        Phone.press(keys);
        Phone.press(Phone.FIVE);
        // After 5 the game returns to the in-game menu, and save leaves it open for the caller.
        Phone.waitForState(80);
    }
}
