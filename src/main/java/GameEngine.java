/*
 * Loads the game's tables from numbered data sections, owns 34 creatures and 32 event slots, and
 * runs the screens and the level loop. A stage change is asked for with startScene and takes
 * effect only when applyStageRequest hands it to GameCanvas. On stage 27, loadRequestedStage
 * builds the level's map, regions, pull cells and creatures once per entry. updateGame then moves
 * the creatures and updates them, advances the event slots through updateEvents, and ticks the
 * canvas, while paintGame draws the map, events, creatures, HUD and overlays. Progress, the best
 * score and the options go to one record-store record through writeSlot and readSlot.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Tables, stages, levels and the world. */
public class GameEngine {
    // sections of the data file
    private static final int DATA_TABLE = 1;
    private static final int ANIM_TABLE = 2;
    private static final int COMMANDS = 3;
    private static final int HUD_LAYOUT = 4;
    private static final int ICONS = 5;
    private static final int START_BYTES = 6;
    private static final int START_VARS = 7;
    private static final int IMAGES = 8;
    private static final int TUNE = 9;
    private static final int LEVEL_MAPS = 210;
    private static final int LEVELS = 300;
    private static final int ANIMATIONS = 400;
    // event slots: 0..2 player shots, 3..14 enemy shots and pickups, 15 on effects
    private static final int SLOTS = 32;
    private static final String SAVE = "save";

    public static int[] dataTable;
    public static short[] animTable;
    public static byte[] commandData;
    public static short[] hudLayout;
    public static int[] iconIndexes;
    static int[][] animations;

    public static Creature[] sprites;
    public static byte[] stateBytes;
    public static int switchBase = 56;
    public static int[] gameVars;
    public static int optionFlags = 2;
    public static int level;
    public static int levelPhase;
    public static int introTimer;
    public static int fireDelay = 100;
    public static int hudOrientation;
    public static int ageTicks;
    public static int[] scores = new int[2];
    public static int worldFlags;
    public static int formationFlags;
    public static int[] eventCounts;
    public static byte[] cellStates;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static int boxColor;
    public static int boxInnerColor;
    public static int flashColor;
    public static int switchFlag = -1;
    public static int lastSelection;
    public static int slotCount;
    /** Event slots: x, y (8.8) in eventPositions, type << 19 in eventTypes (-1 is free). */
    public static int[] eventPositions;
    public static int[] eventTypes;
    // angle, speed, arg and life of each event slot
    private static int[] eventData;
    private static int[] imageColors;
    private static int[] spriteImages;
    /**
     * -1 means no stage change is waiting.
     */
    private static int requestedStage = -1;
    /**
     * Makes loadRequestedStage build a level only once; resetEffects and releaseState clear it.
     */
    private static boolean levelLoaded;
    /**
     * Frames left in which updateGame returns at once, moving nothing.
     */
    private static int holdFrames;
    private static Player tune;

    /**
     * The tables are the shared section arrays, except gameVars, which is copied because play
     * writes it and it is saved; a gameVars already set, for example by readSlot, is kept.
     */
    public static void initTables() {
        dataTable = Engine.section(DATA_TABLE);
        animTable = shorts(Engine.section(ANIM_TABLE));
        commandData = (byte[]) Engine.getResource(COMMANDS);
        hudLayout = shorts(Engine.section(HUD_LAYOUT));
        iconIndexes = Engine.section(ICONS);
        if (gameVars == null) {
            int[] start = Engine.section(START_VARS);
            gameVars = new int[start.length];
            System.arraycopy(start, 0, gameVars, 0, start.length);
        }
    }

    /**
     * Keeps the low 16 bits of each value, so values above 32767 come out negative.
     */
    private static short[] shorts(int[] values) {
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (short) values[i];
        }
        return result;
    }

    public static void releaseTables() {
        dataTable = null;
        animTable = null;
        commandData = null;
        hudLayout = null;
        iconIndexes = null;
    }

    /**
     * Animation sections are numbered upward from 400; counting stops at the first missing id, so
     * any sections after a gap are not loaded.
     */
    public static void loadSpriteSets() {
        int count = 0;
        while (Engine.section(ANIMATIONS + count) != null) {
            count++;
        }
        animations = new int[count][];
        for (int i = 0; i < count; i++) {
            animations[i] = Engine.section(ANIMATIONS + i);
        }
    }

    public static void releaseSpriteSets() {
        animations = null;
    }

    /** Sprite 0 is the player, 1..4 role-1 objects, 5..33 role 2; all start deactivated. */
    public static void allocateBuffers() {
        sprites = new Creature[34];
        for (int s = 0; s < 34; s++) {
            Creature c = new Creature();
            // Each creature's init array is its slot, 0, 0 and its role; flag 0x200 marks it
            // inactive, and isAlive rejects that.
            c.initialize(new int[] {s, 0, 0, s == 0 ? 0 : s < 5 ? 1 : 2});
            c.flags = 0x200;
            sprites[s] = c;
        }
        spriteImages = new int[34];
        stateBytes = new byte[64];
        eventPositions = new int[SLOTS * 2];
        eventTypes = new int[SLOTS];
        eventData = new int[SLOTS * 4];
        eventCounts = new int[3];
    }

    public static void releaseBuffers() {
        sprites = null;
        spriteImages = null;
        stateBytes = null;
        eventPositions = null;
        eventTypes = null;
        eventData = null;
        eventCounts = null;
    }

    public static void releaseGame() {
        // allocateBuffers must have run, since every one of the 34 slots is dereferenced.
        for (int s = 0; s < 34; s++) {
            sprites[s].deinit();
        }
    }

    public static void releaseState() {
        gameVars = null;
        cellStates = null;
        requestedStage = -1;
        levelLoaded = false;
    }

    public static boolean readFlag(int n) {
        // Flag n is bit n % 32 of word n / 32, so flag 37 is bit 5 of gameVars[1].
        return (gameVars[n >> 5] >> (n & 31) & 1) != 0;
    }

    // The save slot: the gameVars words, the best score and optionFlags, 4 bytes each.

    public static boolean loadHeader() {
        try {
            // Opening without create fails when no store exists, and any failure counts as no
            // save.
            RecordStore store = RecordStore.openRecordStore(SAVE, false);
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    public static void readSlot() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // The word count comes from the record length: 24 bytes give 6 words, of which the
            // last two are the score and options, leaving 4. On any failure gameVars is left null,
            // so initTables copies the start values again.
            gameVars = new int[data.length / 4 - 2];
            for (int i = 0; i < gameVars.length; i++) {
                gameVars[i] = Engine.readInt(data, i * 4);
            }
            scores[1] = Engine.readInt(data, data.length - 8);
            optionFlags = Engine.readInt(data, data.length - 4);
        } catch (Exception e) {
            gameVars = null;
        }
    }

    public static void writeSlot() {
        // Same layout as readSlot: word i at byte 4i, then the best score and optionFlags in the
        // last 8 bytes.
        byte[] data = new byte[gameVars.length * 4 + 8];
        for (int i = 0; i < gameVars.length; i++) {
            Engine.writeInt(data, i * 4, gameVars[i]);
        }
        Engine.writeInt(data, data.length - 8, scores[1]);
        Engine.writeInt(data, data.length - 4, optionFlags);
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE, true);
            // The first save adds record 1 and later saves overwrite it, so the store keeps one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the game goes on unsaved
        }
    }

    // Stages: below 27 a screen, 27 the game.

    public static void startScene(int stage) {
        // Only recorded here; the switch happens when applyStageRequest runs, and a second request
        // before then replaces the first.
        requestedStage = stage;
    }

    public static void applyStageRequest() {
        if (requestedStage != -1) {
            GameCanvas.nextStage = requestedStage;
            // Setting 2 in GameCanvas.stateFlags tells the canvas that nextStage is waiting.
            GameCanvas.stateFlags |= 2;
            requestedStage = -1;
        }
    }

    /** The stage's placeholder images and its tune; with no audio device play goes on silent. */
    public static void loadImagesFor(int stage) {
        // The previous stage's tune is closed first, so at most one player stays open.
        leaveStage(0);
        // Image colours are loaded only for stage 27, so imageColor works only there.
        imageColors = stage == 27 ? Engine.section(IMAGES) : null;
        try {
            tune = Manager.createPlayer(new ByteArrayInputStream((byte[]) Engine.getResource(TUNE)), "audio/x-wav");
            // GameCanvas.instance receives the player's events.
            tune.addPlayerListener(GameCanvas.instance);
            tune.start();
        } catch (Exception e) {
            // no audio device: play goes on silent
            tune = null;
        }
    }

    public static void leaveStage(int reason) {
        if (tune != null) {
            tune.close();
            tune = null;
        }
    }

    public static void loadStageState() {
        Engine.bindTiles(GameCanvas.tileMap, GameCanvas.tilePalette);
        ageTicks = 0;
    }

    public static void enterStage() {
        Engine.bindTiles(null, null);
    }

    public static boolean updateStage() {
        // Bit 1 of eventCode, FIRE in mapKey's encoding, moves on. Stage 3 sets bit 0 of
        // gameVars[0], saves and opens stage 19. Stage 19 resets the start bytes, score and level
        // and starts stage 27. Stage 1 resumes at the level held in stateBytes[1].
        if ((Engine.eventCode & 1) != 0) {
            if (GameCanvas.stage == 3) {
                gameVars[0] |= 1;
                writeSlot();
                startScene(19);
            } else if (GameCanvas.stage == 19) {
                byte[] start = (byte[]) Engine.getResource(START_BYTES);
                // The start bytes overwrite only the front of stateBytes; later bytes keep their
                // values.
                System.arraycopy(start, 0, stateBytes, 0, start.length);
                scores[0] = 0;
                level = 0;
                startScene(27);
            } else if (GameCanvas.stage == 1) {
                level = stateBytes[1];
                startScene(27);
            }
        }
        ageTicks++;
        FixedMath.tick(GameCanvas.instance);
        return true;
    }

    public static void paintStage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.width, Engine.height);
        // a paint can come before the tiles are loaded
        if (Engine.tileMap != null) {
            Engine.drawLayer(g, 0, 0, 0, 15, 0, 0, 0);
        }
        String text = "FIRE: start";
        if (GameCanvas.stage == 19) {
            text = "FIRE: play  best " + scores[1];
        } else if (GameCanvas.stage == 1) {
            // Stage 1 also draws the double-bordered box.
            drawBox(g);
            text = "FIRE: level " + stateBytes[1];
        }
        g.setColor(16777215);
        g.drawString(text, Engine.width / 2, Engine.height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    private static void drawBox(Graphics g) {
        // Two 1-pixel outlines, the inner one inset by a pixel, give a border in boxColor with
        // boxInnerColor inside it.
        Engine.drawFrame(g, boxColor, 0, boxX, boxY, boxW, boxH, 1);
        Engine.drawFrame(g, boxInnerColor, 0, boxX + 1, boxY + 1, boxW - 2, boxH - 2, 1);
    }

    public static void resetEffects() {
        // Frees every event slot, zeroes the counters and lets the next loadRequestedStage call
        // build the level again.
        for (int s = 0; s < SLOTS; s++) {
            eventTypes[s] = -1;
        }
        eventCounts[0] = eventCounts[1] = eventCounts[2] = 0;
        holdFrames = 0;
        levelLoaded = false;
    }

    /**
     * Level section: the region count and records of 5, the pull-cell count and cell indexes, then
     * a creature per 4 entries: slot, kind, home x and y in pixels.
     */
    public static boolean loadRequestedStage(MIDlet midlet) {
        // Returns true only on the call that builds the level.
        if (GameCanvas.stage != 27 || levelLoaded) {
            return false;
        }
        levelLoaded = true;
        Engine.loadTiles(LEVEL_MAPS + level);
        int[] data = Engine.section(LEVELS + level);
        // i walks through the section: the region count at [0], then the region records, then the
        // pull-cell list; with 2 regions the records take data[1..10] and the pull count is
        // data[11].
        int i = 1;
        Engine.regionData = new int[data[0] * 5];
        System.arraycopy(data, i, Engine.regionData, 0, data[0] * 5);
        i += data[0] * 5;
        // One byte per map cell, so loadTiles must run first; each listed cell is set to 1.
        cellStates = new byte[Engine.tileMap[0] * Engine.tileMap[1]];
        for (int n = data[i++]; n > 0; n--) {
            cellStates[data[i++]] = 1;
        }
        // Every creature is cleared and made inactive before the level's entries set theirs, so
        // unlisted slots stay at kind -1.
        for (int s = 0; s < 34; s++) {
            sprites[s].kind = -1;
            sprites[s].flags = 0x200;
        }
        worldFlags = 0;
        stateBytes[29] = 0;
        // Entries 4 and 5 of the level's six-int record in dataTable are read here and in
        // updateGame; entries 2 and 3 are the orbit centre used by facing.
        formationFlags = dataTable[209 + 6 * level + 4];
        for (; i < data.length; i += 4) {
            Creature c = sprites[data[i]];
            c.kind = data[i + 1];
            // The home position is stored in 8.8 in path[10] and path[11], so 40 pixels becomes
            // 10240.
            c.path[10] = data[i + 2] << 8;
            c.path[11] = data[i + 3] << 8;
            c.chainIndex = data[i];
            c.Init(true);
            // stateBytes[29] counts the level's role-2 creatures; the role is read only after
            // Init.
            if (c.role == 2) {
                stateBytes[29]++;
            }
        }
        // Phase 1 is the intro, whose box paintGame shows; updateGame moves to phase 2 once
        // introTimer is 0.
        levelPhase = 1;
        introTimer = Engine.deltaTime;
        return true;
    }

    public static boolean updateGame() {
        if (holdFrames > 0) {
            // While holding, the whole frame is skipped, the canvas tick included.
            holdFrames--;
            return false;
        }
        // Creatures see this frame's key events as keysPressed.
        Engine.keysPressed = Engine.eventCode;
        int step = dataTable[209 + 6 * level + 5];
        for (int s = 5; s < 34; s++) {
            Creature c = sprites[s];
            // Creatures 5..33 get an orbit step, and a second call with false follows whenever the
            // first returns true.
            if (c.kind >= 0 && c.moveOrbit(step, true)) {
                c.moveOrbit(step, false);
            }
        }
        // Every slot with a kind, the player included, updates after the orbit moves and before
        // the events.
        for (int s = 0; s < 34; s++) {
            if (sprites[s].kind >= 0) {
                sprites[s].update();
            }
        }
        updateEvents();
        if (levelPhase == 1 && introTimer == 0) {
            levelPhase = 2;
        }
        ageTicks++;
        FixedMath.tick(GameCanvas.instance);
        return true;
    }

    private static void updateEvents() {
        for (int s = 0; s < SLOTS; s++) {
            if (eventTypes[s] == -1) {
                continue;
            }
            // The type is bits 19..23 of the slot word. Each type has a 17-byte record in
            // commandData: category at byte 1, life at 2, hit size at 3 and colour at 4..6.
            int type = eventTypes[s] >> 19 & 31;
            int e = s * 4;
            // a popup's speed is its amount
            if (type != 13) {
                // The position advances by Util.cos and Util.sin of the slot's speed and angle.
                eventPositions[s * 2] += Util.cos(eventData[e + 1], eventData[e]);
                eventPositions[s * 2 + 1] += Util.sin(eventData[e + 1], eventData[e]);
            }
            int category = commandData[type * 17 + 1];
            // A slot ends when its life counts down to 0 or its point is on a type-7 cell, and
            // tileTypeAt returns 7 anywhere off the map.
            boolean gone = --eventData[e + 3] <= 0 || tileTypeAt(eventPositions[s * 2], eventPositions[s * 2 + 1], 16) == 7;
            Creature hit = null;
            // Player shots hit role-1 and role-2 creatures; the others hit the player and role-1 objects.
            for (int t = category == 0 ? 1 : 0; category < 2 && !gone && hit == null && t < (category == 0 ? 34 : 5); t++) {
                Creature c = sprites[t];
                if (isAlive(c) && touches(c, eventPositions[s * 2], eventPositions[s * 2 + 1], commandData[type * 17 + 3])) {
                    hit = c;
                }
            }
            // The slot is freed first, so that what the hit throws can take it.
            if (gone || hit != null) {
                eventTypes[s] = -1;
                // eventCounts[category] tracks how many slots of each category are live.
                eventCounts[category]--;
            }
            if (hit != null) {
                hit.handleEvent(type, eventData[e]);
            }
        }
        // Body contact: every live creature touching the player's point, within half the player's
        // animation width, gets handleEvent(-1, angle), and the player gets the same call only
        // from role-2 creatures.
        Creature him = sprites[0];
        // The loop ends early once the player is no longer alive.
        for (int t = 1; t < 34 && isAlive(him); t++) {
            Creature c = sprites[t];
            if (isAlive(c) && touches(c, him.path[0], him.path[1], animations[Entity.currentAnimation(him)][3] / 2)) {
                int angle = Util.angle(c.path[0] - him.path[0], c.path[1] - him.path[1]);
                c.handleEvent(-1, angle);
                if (c.role == 2) {
                    him.handleEvent(-1, angle);
                }
            }
        }
    }

    private static boolean isAlive(Creature c) {
        // Alive needs flag 8 set, flag 0x200 clear and a kind of 0 or more.
        return (c.flags & 8) != 0 && (c.flags & 0x200) == 0 && c.kind >= 0;
    }

    /** Whether the 8.8 point, grown by size pixels, meets the creature's box. */
    private static boolean touches(Creature c, int x, int y, int size) {
        int[] record = animations[Entity.currentAnimation(c)];
        // The half sizes are pixels and are shifted into 8.8; a 16-wide animation with size 2
        // reaches under 10 pixels, 2560.
        return Math.abs(x - c.path[0]) < (record[3] / 2 + size) << 8 && Math.abs(y - c.path[1]) < (record[4] / 2 + size) << 8;
    }

    public static boolean tryQueueEvent(int x, int y, int z, int angle, int speed, int unused, int type, int arg) {
        // The category picks the slot range: 0 uses 0..2, 1 uses 3..14 and any other 15..31. The
        // first free slot is taken, with its life from the type's byte 2, and false means the
        // range is full.
        int category = commandData[type * 17 + 1];
        int last = category == 0 ? 3 : category == 1 ? 15 : SLOTS;
        for (int s = category == 0 ? 0 : category == 1 ? 3 : 15; s < last; s++) {
            if (eventTypes[s] == -1) {
                eventPositions[s * 2] = x;
                eventPositions[s * 2 + 1] = y;
                eventTypes[s] = type << 19;
                eventData[s * 4] = angle;
                eventData[s * 4 + 1] = speed;
                eventData[s * 4 + 2] = arg;
                eventData[s * 4 + 3] = commandData[type * 17 + 2];
                eventCounts[category]++;
                return true;
            }
        }
        return false;
    }

    /** The last role-2 creature went: exits open, dots shimmer and firing stops. */
    public static void advanceTurn() {
        worldFlags |= 0x1000000;
    }

    /** The player died: the best score is saved and the menu follows. */
    public static void finishTurn() {
        writeSlot();
        startScene(19);
    }

    public static void setHoldFrames(boolean on, int n) {
        // n is ignored when on is false, and a new call replaces any hold still running.
        holdFrames = on ? n : 0;
    }

    public static void resetActors(boolean restore) {
        // Creatures 1..33 that have a kind are re-initialised; the player in slot 0 is left as it
        // is.
        for (int s = 1; s < 34; s++) {
            if (sprites[s].kind >= 0) {
                sprites[s].Init(restore);
            }
        }
    }

    // The map: a cell's low 4 bits are its type (0..2 floor, 3..4 rail, 5 and up void).

    public static int tileTypeAt(int x, int y, int cell) {
        // cell is the cell size in pixels, and callers here pass 16 to match drawLayer; off-map
        // points read as type 7.
        int index = cellIndexAt(x, y, cell);
        return index < 0 ? 7 : Engine.tileMap[2 + index] & 15;
    }

    public static int cellIndexAt(int x, int y, int cell) {
        // Negative coordinates are tested on the 8.8 value because integer division rounds toward
        // zero, which would put x -100 in column 0.
        int col = (x >> 8) / cell;
        int row = (y >> 8) / cell;
        if (x < 0 || y < 0 || col >= Engine.tileMap[0] || row >= Engine.tileMap[1]) {
            return -1;
        }
        return row * Engine.tileMap[0] + col;
    }

    public static int cellFlags(int cell) {
        // Flags are the bits above the type, and an index of -1 gives 0.
        return cell < 0 ? 0 : Engine.tileMap[2 + cell] >> 4;
    }

    /** On floor, the facing there: the angle to the orbit centre rounded to a multiple of 32; else -1. */
    public static int resolveMove(int[] p, int ix, int iy, int fromX, int fromY, int angle, boolean b, boolean b2) {
        return tileTypeAt(p[ix], p[iy], 16) < 5 ? facing(p[ix], p[iy]) : -1;
    }

    public static int alignToRail(int[] p, int ix, int iy, boolean b, int n) {
        // On a rail cell (types 3 and 4) returns the same facing as resolveMove, else -1.
        int type = tileTypeAt(p[ix], p[iy], 16);
        return type >= 3 && type < 5 ? facing(p[ix], p[iy]) : -1;
    }

    private static int facing(int x, int y) {
        int levelRec = 209 + 6 * level;
        // Adding 16 before clearing the low 5 bits rounds to the nearest multiple of 32: 47
        // becomes 32, 48 becomes 64 and 255 wraps to 0.
        return wrapAngle(Util.angle((dataTable[levelRec + 2] << 8) - x, (dataTable[levelRec + 3] << 8) - y) + 16 & ~31);
    }

    public static int wrapAngle(int angle) {
        // Angles wrap modulo 256, so -1 becomes 255.
        return angle & 255;
    }

    public static void setSpriteImage(int loader, int image) {
        spriteImages[loader] = image;
    }

    static int imageColor(int loader) {
        return imageColors[spriteImages[loader]];
    }

    public static void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Engine.width, Engine.height);
        Engine.drawLayer(g, 0, Engine.cameraX, Engine.cameraY, 15, 0, 0, 0);
        // iconIndexes[4] names the font section, and its bytes are rebuilt from the section on
        // each paint.
        byte[] font = (byte[]) Engine.getResource(iconIndexes[4]);
        for (int s = 0; s < SLOTS; s++) {
            if (eventTypes[s] != -1) {
                int record = (eventTypes[s] >> 19 & 31) * 17;
                // Slot positions are 8.8; viewX and viewY add the box offset and the sum is turned
                // into pixels.
                int x = Engine.viewLeft + (Engine.viewX(0, eventPositions[s * 2]) >> 8);
                int y = Engine.viewTop + (Engine.viewY(0, eventPositions[s * 2 + 1]) >> 8);
                // The type's bytes 4..6 give red, green and blue, masked so that values above 127
                // stay positive.
                int color = (commandData[record + 4] & 255) << 16 | (commandData[record + 5] & 255) << 8 | commandData[record + 6] & 255;
                // Type 13, the popup, is drawn as its amount: speed >> 8 as digits 6 pixels apart,
                // centred on x.
                if (record == 13 * 17) {
                    int count = Engine.formatNumber(null, eventData[s * 4 + 1] >> 8, 0, 0, 1, false, 0, 0);
                    for (int i = 0; i < count; i++) {
                        Engine.drawGlyph(g, x + i * 6 - count * 3, y - 3, 0, Engine.digitBuffer[i] - 48, color, true, 0, font);
                    }
                } else {
                    g.setColor(color);
                    g.fillRect(x - commandData[record + 3], y - commandData[record + 3], commandData[record + 3] * 2, commandData[record + 3] * 2);
                }
            }
        }
        // Drawn from slot 33 down, so the player in slot 0 is painted last, on top.
        for (int s = 33; s >= 0; s--) {
            sprites[s].render(g);
        }
        sprites[0].drawHud(g);
        // The flash covers the screen for one frame, and its bit is cleared after drawing.
        if ((worldFlags & 0x40000) != 0) {
            g.setColor(flashColor);
            g.fillRect(0, 0, Engine.width, Engine.height);
            worldFlags &= ~0x40000;
        }
        // The box shows during the level intro.
        if (levelPhase == 1) {
            drawBox(g);
        }
    }
}
