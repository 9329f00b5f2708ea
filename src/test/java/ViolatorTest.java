import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ViolatorTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void clearedLevelOneGoesThroughTheStoryAndEvenLevelsStartTheNextDirectly() {
        Phone.storyTwo();
        assertEquals(2, Phone.num("level"));
        // The first key skips the story (87) to the lesson (59), the second skips the lesson.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        Phone.waitFor("level 2 in play", () -> Phone.state() == 57);
        // Level 2 is even, so clearing it goes straight to level 3 in play, with no story.
        Phone.clearLevel();
        Phone.waitFor("level 3 in play", () -> Phone.state() == 56 && Phone.num("level") == 3);
    }

    @Test
    public void lessonTwoWalksThroughTheViolators() {
        Phone.storyTwo();
        Phone.press(Phone.FIVE, Phone.FIVE);
        Phone.waitFor("page 3", () -> Phone.num("pageIndex") == 2);
        Phone.press(Phone.FIVE);
        Phone.waitForState(59);
        // a car turning where it should go straight, a pedestrian on red, a bicycle carrying a passenger
        catchInLesson(0, 2, Phone.LEFT);
        catchInLesson(2, 4, Phone.RIGHT);
        catchInLesson(3, 6, Phone.LEFT);
        assertEquals(8, Phone.num("tutorialStep"));
        assertEquals(0, Phone.num("strikes"));
    }

    @Test
    public void violatorCaughtWithFiveThenItsDirection() {
        Phone.levelTwo();
        int strikes = callViolator(0);
        assertEquals(1, Phone.num("answerRight"));
        assertEquals(strikes, Phone.num("strikes"));
    }

    @Test
    public void wrongDirectionOrFiveWithNoViolatorAddStrikes() {
        Phone.levelTwo();
        // One quarter off is the wrong direction and adds 4 strikes.
        int strikes = callViolator(1);
        assertEquals(0, Phone.num("answerRight"));
        assertEquals((strikes + 4) % 11, Phone.num("strikes"));

        Phone.waitFor("no violator", () -> Phone.num("phase") == 0 && Phone.num("alertActive") == 0);
        strikes = Phone.num("strikes");
        // 5 with no violator counts as a false call, with 4 strikes.
        Phone.press(Phone.FIVE);
        Phone.waitFor("the call", () -> Phone.num("phase") == 1);
        assertEquals(1, Phone.num("falseCall"));
        assertEquals((strikes + 4) % 11, Phone.num("strikes"));
    }

    @Test
    public void carLeavingOnAnotherLaneLeavesTheBicycleViolatorAlone() {
        Phone.levelTwo();
        Phone.waitFor("no violator", () -> Phone.num("phase") == 0 && Phone.num("alertActive") == 0);
        // a bicycle violator from above, and a car from the left driving off to the right
        Phone.set("alertType", (byte) 1);
        Phone.set("alertLane", (byte) 0);
        Phone.set("alertActive", true);
        int strikes = Phone.num("strikes");
        // Lane 3 is the left side. cars[lane][3] is the lane left for, so 1 drives it off to the
        // right.
        int[] car = ((int[][]) Phone.get("sideCars"))[3];
        car[0] = 60;
        car[1] = 74;
        car[3] = 1;
        car[4] = 2;
        car[5] = 1;
        car[6] = 5;
        // cars[lane][2] != 0 marks a present car, so it is written last, after the other fields.
        car[2] = 11;
        // The car may leave, or an answer may start; either way the violator must stay active with
        // no strikes.
        Phone.waitFor("the car gone", () -> car[2] == 0 || Phone.num("phase") == 1);
        assertEquals(1, Phone.num("alertActive"));
        assertEquals(strikes, Phone.num("strikes"));
    }

    /** Waits for the lesson's violator of the type, then 5 and the key that points where it came from. */
    private static void catchInLesson(int alertType, int step, int key) {
        Phone.waitFor("violator type " + alertType, () -> Phone.num("alertActive") == 1 && Phone.num("phase") == 0
                && Phone.num("alertType") == alertType && Phone.num("tutorialStep") == step);
        Phone.press(Phone.FIVE);
        Phone.waitFor("the direction hint", () -> Phone.num("tutorialStep") == step + 1);
        Phone.press(key);
        Phone.waitFor("the next hint", () -> Phone.num("tutorialStep") == step + 2);
    }

    /**
     * Waits for a violator in play, then 5 and the direction turned the given quarters clockwise from
     * the one it came from; returns the strikes before the call.
     */
    private static int callViolator(int quarters) {
        Phone.waitFor("a violator", () -> Phone.num("alertActive") == 1 && Phone.num("phase") == 0);
        int strikes = Phone.num("strikes");
        Phone.press(Phone.FIVE);
        Phone.waitFor("the direction box", () -> Phone.num("pickingLane") == 1);
        // Lanes run clockwise from up: with alertLane 3 and one quarter, (3 + 1) % 4 = 0 gives UP.
        Phone.press(Phone.DIRECTION[(Phone.num("alertLane") + quarters) % 4]);
        Phone.waitFor("the call", () -> Phone.num("phase") == 1);
        return strikes;
    }
}
