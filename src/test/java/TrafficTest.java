/*
 * Plays level 1's traffic rounds and its lesson by reading and writing the canvas's arrays:
 * cars[lane] holds one car's fields by index, and laneStates holds each lane's light code. Lanes
 * are numbered 0 up, 1 right, 2 down, 3 left. A car waiting in lane n is answered with the key for
 * the opposite lane, (n + 2) % 4. waitingCar polls until a car stops at its line; the tests then
 * press # to clear the keys, the direction keys and 5, and read phase, answerRight and strikes.
 * Strike counts wrap modulo 11.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class TrafficTest {
    /** The second key of a turn, by the light's code (checkGoodPress): 0 left, 1 up, 5 right, 6 down. */
    private static final int[] TURN = {3, 0, -1, -1, -1, 1, 2};

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void newGameTurnsStoryPagesThenStartsTheLesson() {
        Phone.choose(0);
        Phone.waitForState(86);
        for (Object sprite : (Object[]) Phone.get("sprites")) {
            assertNotNull(sprite);
        }
        Phone.press(Phone.FIVE);
        Phone.waitFor("page 2", () -> Phone.num("pageIndex") == 1);
        assertEquals(86, Phone.state());
        Phone.press(Phone.FIVE, Phone.FIVE, Phone.FIVE);
        Phone.waitForState(58);
        assertEquals(1, Phone.num("level"));
    }

    @Test
    public void lessonSendsTheWaitingCarAndHashClearsTheKeys() {
        Phone.choose(0);
        Phone.waitForState(86);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(58);
        // cars[3][4] == 1 is the same stopped-at-line flag that waitingCar reads, here for the car
        // in lane 3.
        Phone.waitFor("the first hint and a car at the line", () -> Phone.num("tutorialStep") == 1
                && ((int[][]) Phone.get("cars"))[3][4] == 1);
        Phone.press(Phone.UP);
        // pressedLanes[0] records lane 0 for UP, and # must reset it to -1.
        Phone.waitFor("the key shown", () -> ((byte[]) Phone.get("pressedLanes"))[0] == 0);
        Phone.press(Phone.HASH);
        Phone.waitFor("the keys cleared", () -> ((byte[]) Phone.get("pressedLanes"))[0] == -1);
        Phone.press(Phone.RIGHT, Phone.FIVE);
        Phone.waitFor("the next hint", () -> Phone.num("tutorialStep") == 2);
        assertEquals(0, Phone.num("strikes"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(56);
        assertEquals(1, Phone.num("level"));
    }

    @Test
    public void straightCarGoesOnOneKeyAndFive() {
        Phone.levelOne();
        int lane = waitingCar(2);
        int strikes = Phone.num("strikes");
        // For example, a car in lane 3 under light code 2 takes DIRECTION[1], the right key, and
        // cars[3][3] must then read 1.
        Phone.press(Phone.HASH, Phone.DIRECTION[(lane + 2) % 4], Phone.FIVE);
        Phone.waitFor("the answer", () -> Phone.num("phase") == 1);
        assertEquals(1, Phone.num("answerRight"));
        assertEquals(strikes, Phone.num("strikes"));
        assertEquals((lane + 2) % 4, ((int[][]) Phone.get("cars"))[lane][3]);
    }

    @Test
    public void turnGoesOnTwoKeysInOrderAndTheWrongPairAddsStrikes() {
        Phone.levelOne();
        int lane = waitingTurn();
        int first = (lane + 2) % 4;
        int second = TURN[((byte[]) Phone.get("laneStates"))[first]];
        int strikes = Phone.num("strikes");
        // The wrong pair keeps the right first key but turns the second to its opposite lane.
        // Strikes grow by 4 modulo 11, so 8 reads 1 afterwards.
        Phone.press(Phone.HASH, Phone.DIRECTION[first], Phone.DIRECTION[(second + 2) % 4], Phone.FIVE);
        Phone.waitFor("the answer", () -> Phone.num("phase") == 1);
        assertEquals(0, Phone.num("answerRight"));
        assertEquals((strikes + 4) % 11, Phone.num("strikes"));

        lane = waitingTurn();
        first = (lane + 2) % 4;
        second = TURN[((byte[]) Phone.get("laneStates"))[first]];
        strikes = Phone.num("strikes");
        Phone.press(Phone.HASH, Phone.DIRECTION[first], Phone.DIRECTION[second], Phone.FIVE);
        Phone.waitFor("the answer", () -> Phone.num("phase") == 1);
        assertEquals(1, Phone.num("answerRight"));
        assertEquals(strikes, Phone.num("strikes"));
    }

    @Test
    public void elevenStrikesCostACreditAndTheLastCreditEndsTheGame() {
        Phone.levelOne();
        // From 8, a late answer's strikes wrap to 1, as 12 % 11 = 1, and cost a credit. From 10,
        // the next strikes wrap again and the last credit ends the game in state 85.
        Phone.set("strikes", (byte) 8);
        Phone.waitFor("a late answer", () -> Phone.num("livesLeft") == 1);
        assertEquals(1, Phone.num("strikes"));
        Phone.set("strikes", (byte) 10);
        Phone.waitForState(85);
        assertEquals(0, Phone.num("livesLeft"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(20);
    }

    @Test
    public void timedRoundRunOutCostsTenStrikes() {
        Phone.levelOne();
        // Setting level to 4 before clearLevel moves straight to level 5 play, skipping the levels
        // between.
        Phone.set("level", 4);
        Phone.clearLevel();
        Phone.waitFor("level 5 in play", () -> Phone.state() == 56 && Phone.num("level") == 5);
        // Setting timeLeft just above alarmTime brings the clock close to the safety car round
        // instead of waiting out the level.
        Phone.set("timeLeft", Phone.num("alarmTime") + 1);
        Phone.waitFor("the safety car round", () -> Phone.num("alarmActive") == 1);
        int strikes = Phone.num("strikes");
        // Shortening the countdown to 2 lets the round run out unanswered; it costs 10 strikes
        // modulo 11, so 3 would read 2.
        Phone.set("countdownSeconds", 2);
        Phone.waitFor("the round's end", () -> Phone.num("alarmActive") == 0);
        assertEquals((strikes + 10) % 11, Phone.num("strikes"));
    }

    /** Sends the straight cars on their way until one waits before a turn light; returns its lane. */
    private static int waitingTurn() {
        while (true) {
            // Codes 0, 1, 5 and 6 are the turn lights in TURN. Code 2 is the straight light: such
            // cars are sent on with one key and 5, and the loop waits for phase 1 before looking
            // again.
            int lane = waitingCar(0, 1, 2, 5, 6);
            int first = (lane + 2) % 4;
            if (((byte[]) Phone.get("laneStates"))[first] != 2) {
                return lane;
            }
            Phone.press(Phone.HASH, Phone.DIRECTION[first], Phone.FIVE);
            Phone.waitFor("the answer", () -> Phone.num("phase") == 1);
        }
    }

    /** Waits for a car just stopped at its line before a light of one of the codes; returns its lane. */
    private static int waitingCar(int... codes) {
        // The lambda cannot assign a local, so the lane leaves through a one-element array. It
        // stays -1 only if the wait times out, and then fail has already ended the test.
        int[] found = {-1};
        Phone.waitFor("a waiting car", () -> {
            int[][] cars = (int[][]) Phone.get("cars");
            byte[] lights = (byte[]) Phone.get("laneStates");
            // Lanes are only taken while phase is 0, so a scan that sees an answer start partway
            // through takes no lane.
            for (int lane = 0; lane < 4 && Phone.num("phase") == 0; lane++) {
                for (int code : codes) {
                    if (cars[lane][2] != 0 && cars[lane][4] == 1 && cars[lane][5] == 1 && cars[lane][7] < 5
                            && lights[(lane + 2) % 4] == code) {
                        found[0] = lane;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
