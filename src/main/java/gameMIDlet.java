import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ============================================================
//  gameMIDlet.java
//  Entry point do jogo — inicializa o Canvas e o loop.
// ============================================================
public final class gameMIDlet extends MIDlet {

    private StreetAngelCanvas canvas;

    /** Chamado pelo MIDP ao iniciar o app. */
    protected void startApp() {
        // startApp runs again after every pause, so the existing canvas is reused and game state
        // survives resuming.
        if (canvas == null) {
            canvas = new StreetAngelCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGameLoop();
    }

    /** Chamado quando o app vai pausar. */
    protected void pauseApp() {
        canvas.stopGameLoop();
    }

    /** Chamado ao destruir o app. */
    protected void destroyApp(boolean unconditional) {
        canvas.stopGameLoop();
    }

    /** Encerra o MIDlet. */
    public void quit() {
        // notifyDestroyed does not call destroyApp, so the game loop is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
