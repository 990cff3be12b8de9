/*
 * Keeps one canvas across lifecycle calls: the constructor creates it if absent, the first
 * startApp shows it and starts the game, later starts only call showNotify, pause hides it, and
 * destroy blocks until the game thread finishes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
    public MainApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
            GameCanvas.display = null;
        }
    }

    public void startApp() {
        if (GameCanvas.display == null) {
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.instance);
            GameCanvas.initGame(this, 176, 176);
        }
        GameCanvas.instance.showNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }

    public void pauseApp() {
        GameCanvas.instance.hideNotify();
    }
}
