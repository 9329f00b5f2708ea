/*
 * Quits from the main menu on a freshly started game, then waits until the host runs another
 * MIDlet and the game loop's thread has ended.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitEndsTheGame() {
        Phone.start();
        Thread loop = (Thread) Phone.get("gameThread");
        Phone.choose(5);
        Phone.waitFor("the host to leave the game",
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("gameMIDlet"));
        Phone.waitFor("the game's loop to end", () -> !loop.isAlive());
    }
}
