import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts MainApp in MicroEmulator's headless host and drives it as a user does. */
public class Phone {
    /** Starts the MIDlet, or starts it again in the same host; fresh drops the save first. */
    public static void start(boolean fresh) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "MainApp"});
        } else {
            if (GameCanvas.instance != null) {
                GameCanvas.midlet.destroyApp(true);
            }
            // the game thread's notifyDestroyed drops the MIDlet's context
            waitFor(() -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
            if (fresh && RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("save");
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> GameCanvas.instance != null && GameCanvas.running && GameCanvas.stage != 0);
    }

    public static void press(int gameAction) {
        hold(gameAction, true);
        hold(gameAction, false);
    }

    public static void hold(int gameAction, boolean down) {
        int code = GameCanvas.instance.getKeyCode(gameAction);
        if (down) {
            GameCanvas.instance.keyPressed(code);
        } else {
            GameCanvas.instance.keyReleased(code);
        }
    }

    /** Starts a game from the screens, waits for level 0's intro to end, and freezes the world. */
    public static Creature startGame() throws Exception {
        start(false);
        if (GameCanvas.stage == 3) {
            press(Canvas.FIRE);
            waitFor(() -> GameCanvas.stage == 19);
        }
        press(Canvas.FIRE);
        waitFor(() -> GameCanvas.stage == 27 && GameEngine.levelPhase == 2);
        freeze(true);
        return GameEngine.sprites[0];
    }

    /** Stops or restarts the game thread's steps (the hidden bit), so that a test steps the world. */
    public static void freeze(boolean on) throws Exception {
        if (on) {
            // the game and paint threads rewrite stateFlags as well, so the bit is set until it holds
            do {
                GameCanvas.stateFlags |= 0x2000;
                Thread.sleep(150);
            } while ((GameCanvas.stateFlags & 0x2000) == 0);
        } else {
            GameCanvas.stateFlags &= ~0x2000;
        }
    }

    /** n world steps, as the game thread takes them. */
    public static void step(int n) {
        while (n-- > 0) {
            Engine.eventCode = Engine.pendingCode;
            Engine.pendingCode = 0;
            GameEngine.updateGame();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on stage " + GameCanvas.stage + ", running " + GameCanvas.running);
            }
            Thread.sleep(20);
        }
    }
}
