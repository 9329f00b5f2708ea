/*
 * Checks the launch on one game shared by the class: the states Phone.start recorded up to the
 * title, then the title's images and the main menu cursor wrapping past both ends.
 */
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LaunchTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void launchShowsSplashScreensLoadingBarAndTitle() {
        List<Integer> states = Phone.launchStates;
        // subList from the first -3 drops whatever was recorded before it; the list ends at 16
        // because start stops recording there.
        assertEquals(Arrays.asList(-3, -2, -1, 0, 16), states.subList(states.indexOf(-3), states.size()));
    }

    @Test
    public void anyKeyOnTitleOpensMenuWhoseCursorWrapsBothWays() {
        Phone.waitForState(16);
        for (Object image : (Object[]) Phone.get("titleImages")) {
            assertNotNull(image);
        }
        Phone.press(Phone.HASH);
        Phone.waitForState(20);
        Phone.press(Phone.UP);
        Phone.waitFor("cursor on 退出游戏", () -> Phone.num("mainCursor") == 5);
        Phone.press(Phone.DOWN);
        Phone.waitFor("cursor back on 从头开始", () -> Phone.num("mainCursor") == 0);
        // From item 0, two UPs wrap to item 5 and then reach item 4, which opens state 37 as in
        // MenuTest's about test.
        Phone.press(Phone.UP, Phone.UP, Phone.SOFT_LEFT);
        Phone.waitForState(37);
    }
}
