/*
 * Runs the whole MIDlet through its stages in the emulator by way of Phone, and checks the saved
 * header, the values a new game starts from, the exit scene, pause and resume, destroy with its
 * save, and the end of a tune. Most tests unfreeze the game thread and poll with Phone.waitFor,
 * because stages change on that thread rather than during the test's own call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StageTest {
    @Test
    public void firstStartSavesAndLaterStartsOpenTheMenu() throws Exception {
        // A fresh start drops the "save" record store first, so the MIDlet opens at stage 3 and
        // loadHeader finds no header yet.
        Phone.start(true);
        assertEquals(3, GameCanvas.stage);
        assertFalse(GameEngine.loadHeader());
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.stage == 19);
        assertEquals(1, GameEngine.gameVars[0] & 1);
        assertTrue(GameEngine.loadHeader());
        // Without dropping the save, the header written after FIRE is found and the start lands on
        // stage 19.
        Phone.start(false);
        assertEquals(19, GameCanvas.stage);
    }

    @Test
    public void menuFireStartsLevel0FromTheStartValues() throws Exception {
        Phone.startGame();
        Phone.freeze(false);
        // The thread is unfrozen so it can carry out the switch; the values below are then dirtied
        // so that each assert shows FIRE resetting it.
        GameEngine.startScene(19);
        Phone.waitFor(() -> GameCanvas.stage == 19);
        GameEngine.scores[0] = 500;
        GameEngine.level = 1;
        GameEngine.stateBytes[43] = 0;
        // Zeroing levelPhase makes the wait below end only when starting the level writes a
        // nonzero phase.
        GameEngine.levelPhase = 0;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameEngine.levelPhase != 0);
        assertEquals(0, GameEngine.scores[0]);
        assertEquals(0, GameEngine.level);
        assertEquals(8, GameEngine.stateBytes[43]);
        assertEquals(8, GameEngine.sprites[0].kind);
        assertEquals(8, GameEngine.stateBytes[29]);
        assertEquals(16, GameEngine.formationFlags);
    }

    @Test
    public void exitSceneShowsTheBoxAndFireLoadsTheNextLevel() throws Exception {
        Phone.startGame();
        // The byte the switch test sees set before the exit scene is set by hand here, together
        // with the box colour.
        GameEngine.stateBytes[1] = 1;
        GameEngine.boxColor = 16711680;
        GameEngine.startScene(1);
        Phone.freeze(false);
        Phone.waitFor(() -> GameCanvas.stage == 1);
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        // Painting into an offscreen image lets the test read the box's colour at its stored
        // corner.
        GameCanvas.instance.paint(screen.getGraphics());
        assertEquals(16711680, WorldTest.pixel(screen, GameEngine.boxX, GameEngine.boxY));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.stage == 27 && GameEngine.levelPhase == 1);
        assertEquals(1, GameEngine.level);
        assertEquals(0x80, GameEngine.formationFlags);
    }

    @Test
    public void pauseHoldsTheWorldUntilAKeyAfterResume() throws Exception {
        Phone.startGame();
        Phone.freeze(false);
        // The pause bit 0x20 is set within pauseApp itself, before any thread step.
        GameCanvas.midlet.pauseApp();
        assertTrue((GameCanvas.stateFlags & 0x20) != 0);
        Thread.sleep(150);
        GameCanvas.midlet.startApp();
        int ticks = GameEngine.ageTicks;
        int frames = GameCanvas.frameCount;
        // Frames go on after startApp while ageTicks stays put until a key; LEFT below is that
        // key.
        Phone.waitFor(() -> GameCanvas.frameCount > frames + 4);
        assertEquals(ticks, GameEngine.ageTicks);
        Phone.press(Canvas.LEFT);
        Phone.waitFor(() -> GameEngine.ageTicks > ticks + 2);
        assertEquals(0, GameCanvas.stateFlags & 0x20);
    }

    @Test
    public void destroySavesAndReleasesEverything() throws Exception {
        Phone.startGame();
        GameEngine.scores[1] = 4321;
        GameEngine.optionFlags = 0;
        Phone.freeze(false);
        // running drops at once, but the statics are released only after the game thread's
        // notifyDestroyed, hence the wait on the context.
        GameCanvas.midlet.destroyApp(true);
        assertFalse(GameCanvas.running);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
        assertNull(GameCanvas.instance);
        assertNull(GameEngine.dataTable);
        assertNull(GameEngine.sprites);
        assertNull(GameEngine.animations);
        assertNull(GameEngine.gameVars);
        // Overwriting the in-memory values proves the restart reads 4321 and 0 back from the saved
        // record.
        GameEngine.scores[1] = 0;
        GameEngine.optionFlags = 2;
        Phone.start(false);
        assertEquals(4321, GameEngine.scores[1]);
        assertEquals(0, GameEngine.optionFlags);
        assertEquals(19, GameCanvas.stage);
    }

    @Test
    public void tuneEndSetsItsBitAndPlayGoesOnSilent() throws Exception {
        Phone.start(true);
        // A null player is enough: END_OF_MEDIA sets bit 65536, and FIRE still leaves stage 3 for
        // 19.
        GameCanvas.instance.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        assertTrue((GameCanvas.stateFlags & 65536) != 0);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.stage == 19);
    }
}
