/*
 * Runs a game loop at a fixed frame time on its own thread and passes canvas callbacks to the
 * shared engine, with all coordination going through the static stateFlags bit set. initGame sizes
 * the screen, builds the renderer and starts the thread. Each frame, run checks for pending
 * actions, steps the current stage, then sleeps out the rest of the frame, while paint draws
 * either the stage or a tiled backdrop. Bit 0x2000 pauses the loop while the canvas is hidden, bit
 * 4096 marks shutdown, and bit 0x4000 is set only after the thread has torn everything down, which
 * stopGame waits for. Stages below 27 and the rest use separate update, paint and teardown
 * routines.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public static Graphics graphics;
    public static MainApp midlet;
    public static GameCanvas instance;
    public static Display display;
    public static boolean running;
    public static int width;
    public static int height;
    public static int stage;
    public static int nextStage;
    public static int frameCount;
    /**
     * Bits shared by the game thread and the UI callbacks: 1 is set at each frame start and
     * cleared after paint, 2 requests a stage change, 4 and 4096 block key input, 16 is checked
     * after a stage load, 32 and 64 are set on hide, 256 marks an overrun frame, 0x2000 means
     * hidden, 0x4000 means the thread has finished and 65536 means media ended.
     */
    public static int stateFlags;
    public static char[] tileMap;
    public static int[] tilePalette;

    public static void initGame(MainApp midlet_, int requestedWidth, int requestedHeight) {
        FixedMath.reset();
        midlet = midlet_;
        stateFlags = 0;
        // Each dimension is raised to at least 176x208, so a 128x160 screen is treated as 176x208.
        width = Math.max(176, instance.getWidth());
        height = Math.max(208, instance.getHeight());
        FixedMath.configure(midlet, width, height, 24, 24, 1);
        FixedMath.canvas = instance;
        // Renderer setup copies width and height into Engine, so it must come after the size
        // calculation; running is set before the thread starts because run exits as soon as it
        // sees false.
        instance.initRenderer();
        instance.loadResources();
        running = true;
        new Thread(instance).start();
    }

    public static void stopGame() {
        running = false;
        // wait until the game thread has finished shutting down
        do {
            if ((stateFlags & 16384) != 0) {
                return;
            }
            Thread.yield();
        } while (true);
    }

    private static void shutdown() {
        // Bits 4 and 4096 are set first so that key handlers and show/hide callbacks ignore events
        // during teardown; bits 32 and 64 are cleared, and the statics are nulled last.
        stateFlags |= 4100;
        stateFlags &= ~0x60;
        GameEngine.leaveStage(0);
        instance.resetState();
        instance.unloadResources();
        FixedMath.release();
        graphics = null;
        FixedMath.directGraphics = null;
        instance = null;
        display = null;
    }

    public void run() {
        // Cleared on start so that stopGame keeps waiting until this run has finished.
        stateFlags &= ~0x4000;
        while (running) {
            // While the canvas is hidden the loop only yields, so no game time passes.
            if ((stateFlags & 8192) != 0) {
                Thread.yield();
            } else {
                long startTime = System.currentTimeMillis();
                stateFlags |= 1;
                stateFlags &= ~256;
                // 0 means step normally; 1 means the stage is frozen and only FixedMath ticks; 2
                // means a queued action was consumed, so the stage steps once and the freeze bit
                // 32 is lifted.
                int action = checkPendingAction();
                if (action != 1) {
                    GameEngine.applyStageRequest();
                    int stepResult = stepGame();
                    if (action == 2) {
                        stateFlags &= ~0x20;
                    }
                    // Result 1 comes only from a pending stage change during shutdown, and it ends
                    // the loop.
                    if (stepResult == 1) {
                        break;
                    }
                    updateState(stepResult);
                    // Result 3 means the stage update returned false; bit 1 then stays set until
                    // paint clears it.
                    if (stepResult == 3) {
                        FixedMath.tick(instance);
                    } else {
                        stateFlags &= ~1;
                    }
                } else {
                    FixedMath.tick(instance);
                }
                ++frameCount;
                // keep a fixed frame time of 71 ms; flag frames that ran over
                long elapsed = System.currentTimeMillis() - startTime;
                try {
                    // Example: a 30 ms frame sleeps 41 ms, an 80 ms frame sets bit 256 and the
                    // next frame starts at once, and exactly 71 ms does neither.
                    if (elapsed < 71) {
                        Thread.sleep(71 - elapsed);
                    } else if (elapsed > 71) {
                        stateFlags |= 256;
                    }
                } catch (InterruptedException ignored) {
                    // An interrupted sleep just starts the next iteration.
                    continue;
                }
            }
        }
        // Shutdown runs on this thread, and 0x6000 is set only after it, marking the canvas hidden
        // and releasing stopGame.
        running = false;
        shutdown();
        stateFlags |= 0x6000;
        midlet.notifyDestroyed();
    }

    private static void updateState(int _unused) {
        // If bit 16 was set and no requested stage was loaded, FixedMath is reset; bit 16 is
        // cleared either way.
        boolean loaded = GameEngine.loadRequestedStage(midlet);
        if ((stateFlags & 16) != 0 && !loaded) {
            FixedMath.reset();
        }
        stateFlags &= ~16;
    }

    public void paint(Graphics graphics) {
        if ((stateFlags & 8192) == 0) {
            // The DirectGraphics wrapper is taken again from each paint's Graphics rather than
            // kept between frames.
            FixedMath.directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(0, 0, width, height);
            // renderFrame returns 0 unless bit 32 is set, so the stage is painted only outside
            // that mode.
            if (renderFrame(graphics) == 0) {
                drawFrame(graphics);
                stateFlags &= ~64;
            }
            stateFlags &= ~1;
        }
    }

    public void keyPressed(int keyCode) {
        // 4100 covers bits 4 and 4096; input is dropped while either is set, and shutdown sets
        // both.
        if ((stateFlags & 4100) == 0) {
            handleKeyPress(FixedMath.mapKey(instance, keyCode), keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if ((stateFlags & 4100) == 0) {
            handleKeyRelease(FixedMath.mapKey(instance, keyCode), keyCode);
        }
    }

    public void showNotify() {
        if ((stateFlags & 4096) == 0) {
            stateFlags &= ~0x2000;
        }
    }

    public void hideNotify() {
        // Stages up to 3 get bit 64 and later ones get bit 32, which freezes stepping in run and
        // switches paint to the backdrop; leaveStage is skipped once the thread has finished.
        if ((stateFlags & 4096) == 0) {
            stateFlags |= 0x2000;
            if (stage <= 3) {
                stateFlags |= 64;
            } else {
                stateFlags |= 0x20;
            }
            if ((stateFlags & 16384) == 0) {
                GameEngine.leaveStage(64);
            }
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            stateFlags |= 65536;
        }
    }

    public static void loadResources() {
        // Tile data is loaded through Engine and kept here so that renderFrame can bind it again
        // later, while Engine points at other tiles.
        Engine.lastSelection = GameEngine.lastSelection;
        Engine.loadTiles(209);
        tileMap = Engine.tileMap;
        tilePalette = Engine.tilePalette;
    }

    public static void unloadResources() {
        tileMap = null;
        tilePalette = null;
    }

    private static int checkPendingAction() {
        Engine.frameCount = frameCount;
        // Outside bit 32 there is nothing pending.
        if ((stateFlags & 32) == 0) {
            return 0;
        }
        if (Engine.actionPending) {
            Engine.actionPending = false;
            // A pending flag with zero code and argument is consumed but leaves the stage frozen.
            if (Engine.actionCode != 0 || Engine.actionArg != 0) {
                // 72 sets bits 8 and 64.
                stateFlags |= 72;
                Engine.clearAction();
                return 2;
            }
        }
        return 1;
    }

    private static int renderFrame(Graphics graphics) {
        if ((stateFlags & 32) == 0) {
            return 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        // Engine's current tiles are saved and bound again after the draw, so the stage keeps its
        // own set.
        char[] savedTiles = Engine.tileMap;
        int[] savedPalette = Engine.tilePalette;
        Engine.bindTiles(tileMap, tilePalette);
        // Camera offsets are halved, so the backdrop scrolls at half speed: a camera at (100, 40)
        // draws from (50, 20).
        Engine.drawLayer(graphics, 0, Engine.cameraX >> 1, Engine.cameraY >> 1, 15, 0, 0, 0);
        Engine.bindTiles(savedTiles, savedPalette);
        return 1;
    }

    private static void initRenderer() {
        Engine.width = width;
        Engine.height = height;
        int[] tableA = Engine.createTable(120);
        int[] tableB = Engine.createTable(134);
        FixedMath.setTables(tableA, Engine.createTable(124), tableB);
        Engine.initView(Engine.width, Engine.height, true, 0, 0);
        // Saved data is read only when a header loads.
        if (GameEngine.loadHeader()) {
            GameEngine.readSlot();
        }
        Engine.setLayerCount(2);
        Engine.setSlot(0, 17, 140);
        Engine.setSlot(1, 16, 139);
        Engine.resetEngine();
        Engine.setSpeed(60);
        GameEngine.initTables();
        GameEngine.loadSpriteSets();
        GameEngine.allocateBuffers();
        GameEngine.slotCount = 0;
        // Bit 0 of the first game variable picks the start stage: 19 when it is set, 3 otherwise.
        if ((GameEngine.gameVars[0] & 1) == 0) {
            setStage(3);
        } else {
            setStage(19);
        }
    }

    private static void resetState() {
        // Progress is written before any teardown; the releases then run in the reverse of the
        // allocation order in initRenderer.
        GameEngine.writeSlot();
        if (stage < 27) {
            GameEngine.enterStage();
        } else {
            GameEngine.releaseGame();
        }
        GameEngine.releaseBuffers();
        GameEngine.releaseSpriteSets();
        GameEngine.releaseTables();
        Engine.flushFrame();
        Engine.resetFrame();
        Engine.syncFrame();
        GameEngine.releaseState();
    }

    private static int stepGame() {
        // The pending event code and argument move into the current slots and are cleared, so each
        // is handed to one step only.
        Engine.eventCode = Engine.pendingCode;
        Engine.eventArg = Engine.pendingArg;
        Engine.pendingCode = 0;
        Engine.pendingArg = 0;
        // Bit 2 requests a switch to nextStage, and the switch replaces this frame's update.
        if ((stateFlags & 2) != 0) {
            stateFlags &= ~2;
            if ((stateFlags & 4096) != 0) {
                return 1;
            }
            setStage(nextStage);
            return 0;
        }
        // stages below 27 and the rest use separate update and paint routines
        boolean ok;
        if (stage < 27) {
            ok = GameEngine.updateStage();
        } else {
            ok = GameEngine.updateGame();
        }
        if (!ok) {
            return 3;
        }
        return 0;
    }

    private static void drawFrame(Graphics graphics) {
        if (stage < 27) {
            GameEngine.paintStage(graphics);
        } else {
            GameEngine.paintGame(graphics);
        }
    }

    private static void handleKeyPress(int action, int _keyCode) {
        Engine.setKey(action, true);
    }

    private static void handleKeyRelease(int action, int _keyCode) {
        Engine.setKey(action, false);
    }

    public static void setStage(int arg) {
        stage = arg;
        // -5 is ~4, so this clears bit 4 and keys are accepted again unless shutdown has set 4096.
        stateFlags &= -5;
        GameEngine.loadImagesFor(stage);
        if (stage < 27) {
            GameEngine.loadStageState();
            stateFlags &= ~16;
        } else {
            GameEngine.resetEffects();
        }
    }
}
