/*
 * Steps the running level one world step at a time while Phone keeps the game thread frozen. It
 * checks movement, firing, hits, kills, pickups, scoring and painting against the sprites, event
 * counters and state bytes. Positions in path are 8.8 fixed point, so x << 8 is x pixels. The
 * helpers queue an event at a creature's position and step once, or read a single pixel without
 * alpha. quietGame is the common start for tests that must not be hit by enemy shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    /**
     * Level 0 with enemy fire off (formation flag 0x40000), the world stepped by the test until the
     * player's protective pause is over and the shots fired before are gone.
     */
    static Creature quietGame() throws Exception {
        // startGame returns sprite 0 frozen after level 0's intro, so every later step is taken by
        // the test.
        Creature player = Phone.startGame();
        // With enemy fire off, eventCounts[1] holds only what a test adds.
        GameEngine.formationFlags |= 0x40000;
        stepPastPause(player, 120);
        return player;
    }

    /** At least n steps, and on until the player's protective pause is over. */
    private static void stepPastPause(Creature player, int n) {
        // The 250 cap ends the loop even if the pause bit stays set; with n at 0 the loop only
        // waits out the pause.
        for (int i = 0; i < 250 && (i < n || (player.flags & 0x800000) != 0); i++) {
            Phone.step(1);
        }
    }

    static Creature sprite(int slot) {
        return GameEngine.sprites[slot];
    }

    /** An event of the type on the creature, then one step. */
    private static void hit(Creature c, int type) {
        // The event is placed on the creature's own position, so the next step applies it to that
        // creature.
        GameEngine.tryQueueEvent(c.path[0], c.path[1], 0, 70, 0, 0, type, 1);
        Phone.step(1);
    }

    static int pixel(Image screen, int x, int y) {
        int[] pixel = new int[1];
        // getRGB returns ARGB; the mask drops alpha so that plain RGB values compare.
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 16777215;
    }

    @Test
    public void leftWalksTheRingFacingTheCentreAndTurnsAtCorners() throws Exception {
        Creature player = Phone.startGame();
        int x = player.path[0];
        int turns = 0;
        Phone.hold(Canvas.LEFT, true);
        for (int i = 0; i < 60; i++) {
            int facing = player.direction;
            Phone.step(1);
            // At every step the tile type stays below 5 and the direction stays a multiple of 32,
            // an eighth of the 256-unit turn.
            assertTrue(GameEngine.tileTypeAt(player.path[0], player.path[1], 16) < 5);
            assertEquals(0, player.direction & 31);
            if (player.direction != facing) {
                turns++;
                // Each turn adds 32, and two turns end at 0, so the walk starts facing 192: 192 →
                // 224 → 0.
                assertEquals((facing + 32) & 255, player.direction);
            }
        }
        assertTrue(player.path[0] < x - (60 << 8));
        assertEquals(2, turns);
        assertEquals(0, player.direction);
    }

    @Test
    public void thePullCellPullsThePlayerBackTowardTheAimPoint() throws Exception {
        Creature player = quietGame();
        Phone.hold(Canvas.RIGHT, true);
        // RIGHT is held until the player's ground cell has a nonzero state, for at most 300 steps.
        for (int i = 0; i < 300 && GameEngine.cellStates[player.groundCell] == 0; i++) {
            Phone.step(1);
        }
        Phone.hold(Canvas.RIGHT, false);
        // The distance is taken after release, so the shrink of more than 2 pixels over two steps
        // comes from the cell and not from input.
        int far = player.distanceBetween(player.path[0], player.path[1], 88 << 8, 168 << 8);
        Phone.step(2);
        assertTrue(player.distanceBetween(player.path[0], player.path[1], 88 << 8, 168 << 8) < far - (2 << 8));
    }

    @Test
    public void fireBurstsFromTheChargedEmittersUpToTheCapAndTheBarFollows() throws Exception {
        Creature player = quietGame();
        assertEquals(3, player.chargeStep);
        assertEquals(GameEngine.dataTable[player.defIndex + 5] * 3, player.fireReload);
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        GameEngine.paintGame(screen.getGraphics());
        // The bar pixel at (170, 30) has this colour while charged and loses it after the burst.
        assertEquals(16711680, pixel(screen, 170, 30));
        Phone.press(Canvas.FIRE);
        Phone.step(3);
        // One press fires once from each of the three charged emitters.
        assertEquals(3, GameEngine.eventCounts[0]);
        GameEngine.paintGame(screen.getGraphics());
        assertFalse(pixel(screen, 170, 30) == 16711680);
        for (int i = 0; i < 40; i++) {
            Phone.press(Canvas.FIRE);
            Phone.step(1);
            // Repeated presses never raise live player shots above the cap at defIndex + 3.
            assertTrue(GameEngine.eventCounts[0] <= GameEngine.dataTable[player.defIndex + 3]);
        }
    }

    @Test
    public void level0OrbitsTheCentreAndLevel1MovesAsAChain() throws Exception {
        Phone.startGame();
        Creature c = sprite(5);
        int angle = c.direction;
        int radius = c.distance;
        Phone.step(10);
        // Ten steps add 10 to the angle, with a wrap at 256, while the radius stays fixed.
        assertEquals((angle + 10) & 255, c.direction);
        assertEquals(radius, c.distance);
        GameEngine.stateBytes[1] = 1;
        GameEngine.startScene(1);
        Phone.freeze(false);
        Phone.waitFor(() -> GameCanvas.stage == 1);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.stage == 27 && GameEngine.levelPhase == 2);
        // Freezing again means the chain check sees only steps taken by the test.
        Phone.freeze(true);
        int headX = sprite(5).path[0];
        int headY = sprite(5).path[1];
        for (int i = 0; i < 20; i++) {
            Phone.step(1);
            for (int s = 6; s < 11; s++) {
                // Each of sprites 6 to 10 takes its predecessor's path[8] and path[9] as its
                // position, so the five trail sprite 5.
                assertEquals(sprite(s - 1).path[8], sprite(s).path[0]);
                assertEquals(sprite(s - 1).path[9], sprite(s).path[1]);
            }
        }
        assertTrue(sprite(5).path[0] != headX || sprite(5).path[1] != headY);
    }

    @Test
    public void enemiesFireByTheirAbilitiesAtMost12ShotsAtOnce() throws Exception {
        Phone.startGame();
        // These two settings let all three shot types appear within 300 steps.
        GameEngine.fireDelay = 0;
        GameEngine.stateBytes[28] = 50;
        boolean[] seen = new boolean[32];
        for (int i = 0; i < 300; i++) {
            Phone.step(1);
            // The 12 scanned slots, 3 to 14, match this cap.
            assertTrue(GameEngine.eventCounts[1] <= 12);
            for (int s = 3; s < 15; s++) {
                if (GameEngine.eventTypes[s] != -1) {
                    // The type sits from bit 19 up, so the shift gives seen's index; -1 marks a
                    // free slot.
                    seen[GameEngine.eventTypes[s] >> 19] = true;
                }
            }
        }
        // abilities 1, 2 and 4 shoot type 3, 128 type 4 and 8 type 5
        assertTrue(seen[3] && seen[4] && seen[5]);
    }

    @Test
    public void playerShotsStepKindsDownAndKillsPayByDistance() throws Exception {
        Creature player = quietGame();
        Creature c = sprite(6);
        assertEquals(1, c.kind);
        int score = GameEngine.scores[0];
        // The first hit drops kind 1 to kind 0 and pays a flat 10.
        hit(c, 1);
        assertEquals(0, c.kind);
        assertEquals(score + 10, GameEngine.scores[0]);
        // Pay is (pixels × 5 / 176 + 1) × 100: at 100 pixels, 500 / 176 is 2, so the pay is 300.
        int pay = ((player.distanceBetween(c.path[0], c.path[1], player.path[0], player.path[1]) >> 8) * 5 / 176 + 1) * 100;
        int effects = GameEngine.eventCounts[2];
        hit(c, 1);
        assertTrue((c.flags & 0x200) != 0);
        assertEquals(score + 10 + pay, GameEngine.scores[0]);
        // the death effect and the popup
        assertTrue(GameEngine.eventCounts[2] >= effects + 2);
        // This byte is 8 at the level's start; the kind 7 test sees it reach 0 with the last
        // creature.
        assertEquals(7, GameEngine.stateBytes[29]);
    }

    @Test
    public void kind7LosesEnergyPerHitAndTheLastKillClearsTheLevel() throws Exception {
        quietGame();
        Creature c = sprite(9);
        assertEquals(7, c.kind);
        hit(c, 1);
        // Each hit takes 32 from a start of 255.
        assertEquals(255 - 32, c.energy);
        // Sprite 9 is left as the only live creature.
        for (int s = 5; s < 13; s++) {
            if (s != 9) {
                sprite(s).deactivate(false);
            }
        }
        assertEquals(0, GameEngine.worldFlags & 0x1000000);
        // After seven hits 255 − 224 = 31 remains; the eighth, the last in this loop, takes the
        // energy below zero and clears the level.
        for (int i = 0; i < 7; i++) {
            hit(c, 1);
        }
        assertTrue((c.flags & 0x200) != 0);
        assertEquals(0, GameEngine.stateBytes[29]);
        assertTrue((GameEngine.worldFlags & 0x1000000) != 0);
    }

    @Test
    public void aHitTurnsThePlayerToKind14WithRingsAndASecondHitEndsTheGame() throws Exception {
        Creature player = quietGame();
        assertEquals(0, player.flags & 0x800000);
        // On the player, type 3 sets kind 14, the pause bit 0x800000 and the ring bit 0x10000.
        hit(player, 3);
        assertEquals(14, player.kind);
        assertTrue((player.flags & 0x800000) != 0);
        assertTrue((player.flags & 0x10000) != 0);
        // an enemy shot 12 pixels away is cleared by the growing rings
        GameEngine.tryQueueEvent(player.path[0] + (12 << 8), player.path[1], 0, 0, 0, 0, 3, 1);
        // Within 12 steps the rings reach the shot; with enemy fire off it is the only entry in
        // group 1.
        Phone.step(12);
        assertEquals(0, GameEngine.eventCounts[1]);
        // A hit during the pause changes nothing.
        hit(player, 3);
        assertEquals(14, player.kind);
        // With n at 0 this only waits out the pause, so the next hit lands.
        stepPastPause(player, 0);
        GameEngine.scores[1] = GameEngine.scores[0] = 777;
        hit(player, 3);
        assertTrue((player.flags & 0x200) != 0);
        Phone.freeze(false);
        // Stage 19 is reached only on the game thread, so the thread is unfrozen.
        Phone.waitFor(() -> GameCanvas.stage == 19);
        // Zeroing scores[1] shows that readSlot brings 777 back from the save.
        GameEngine.scores[1] = 0;
        GameEngine.readSlot();
        assertEquals(777, GameEngine.scores[1]);
    }

    @Test
    public void contactWithARole2CreatureHitsItAndThePlayer() throws Exception {
        Creature player = quietGame();
        Creature c = sprite(6);
        // an orbit of radius 0 about a point on the floor: the probe keeps it there
        c.path[0] = c.path[12] = player.path[0];
        c.path[1] = c.path[13] = player.path[1];
        c.distance = 0;
        Phone.step(1);
        // One step of contact takes the creature to kind 0 and the player to kind 14.
        assertEquals(0, c.kind);
        assertEquals(14, player.kind);
    }

    @Test
    public void role1ObjectsArmourSplitShotsAndThrowRings() throws Exception {
        quietGame();
        Creature plain = sprite(1);
        hit(plain, 1);
        assertEquals(0, plain.flags & 0x400);
        hit(plain, 1);
        assertTrue((plain.flags & 0x400) != 0);
        Creature thrower = sprite(4);
        assertEquals(18, thrower.kind);
        hit(thrower, 1);
        // The hit on kind 18 sets its ring bit, and the next step sets world flag 0x800000.
        assertTrue((thrower.flags & 0x10000) != 0);
        Phone.step(1);
        assertTrue((GameEngine.worldFlags & 0x800000) != 0);
        Creature splitter = sprite(3);
        assertEquals(17, splitter.kind);
        assertEquals(2, splitter.phase);
        hit(splitter, 1);
        assertEquals(3, GameEngine.eventCounts[0]);
    }

    @Test
    public void kind7ThrowsPickupsThatFillTheBarAndResetTheActorsAt32() throws Exception {
        Creature player = quietGame();
        int thrown = GameEngine.eventCounts[1];
        hit(sprite(9), 1);
        // With enemy fire off, the new entry in group 1 is sprite 9's thrown pickup.
        assertEquals(thrown + 1, GameEngine.eventCounts[1]);
        int total = Engine.readInt(GameEngine.stateBytes, 31);
        // Type 6 on the player collects the pickup, raising the bar byte and the int stored from
        // byte 31.
        hit(player, 6);
        assertEquals(1, GameEngine.stateBytes[30]);
        assertEquals(total + 1, Engine.readInt(GameEngine.stateBytes, 31));
        Creature c = sprite(5);
        Phone.step(20);
        // Twenty steps take sprite 5 more than 4 pixels from path[10], path[11], so the reset
        // below can be seen.
        assertTrue(Math.abs(c.path[0] - c.path[10]) > 256 * 4);
        GameEngine.stateBytes[30] = 31;
        // From 31 the next pickup makes 32, which sets the bar back to 0 and returns sprite 5 to
        // within a pixel of that point.
        hit(player, 6);
        assertEquals(0, GameEngine.stateBytes[30]);
        assertTrue(Math.abs(c.path[0] - c.path[10]) <= 256 && Math.abs(c.path[1] - c.path[11]) <= 256);
    }

    @Test
    public void theSwitchSetsItsBitOnceAndTheClearedExitLeadsToLevel1() throws Exception {
        Creature player = quietGame();
        for (int s = 5; s < 13; s++) {
            sprite(s).deactivate(false);
        }
        Phone.hold(Canvas.LEFT, true);
        // LEFT is held until the player is past x 80 and above y 48 pixels, for at most 200 steps.
        for (int i = 0; i < 200 && !(player.path[0] > 80 << 8 && player.path[1] < 48 << 8); i++) {
            Phone.step(1);
        }
        Phone.hold(Canvas.LEFT, false);
        assertEquals(1, GameEngine.stateBytes[GameEngine.switchBase] & 1);
        assertEquals(-1, GameEngine.switchFlag);
        Phone.step(40);
        // Forty steps later the exit byte is set and the player's energy is 0, and the thread then
        // reaches stage 1.
        assertEquals(1, GameEngine.stateBytes[1]);
        assertEquals(0, player.energy);
        Phone.freeze(false);
        Phone.waitFor(() -> GameCanvas.stage == 1);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> GameCanvas.stage == 27 && GameEngine.level == 1);
    }

    @Test
    public void scoreCrossingTheBestFlagsItAndIsCappedAt999999() throws Exception {
        quietGame();
        GameEngine.scores[0] = 100;
        GameEngine.scores[1] = 105;
        // The hit pays 10, so 100 becomes 110 and passes the best of 105; the best follows and bit
        // 0x40000000 is set.
        hit(sprite(6), 1);
        assertEquals(110, GameEngine.scores[0]);
        assertEquals(110, GameEngine.scores[1]);
        assertTrue((GameEngine.worldFlags & 0x40000000) != 0);
        GameEngine.scores[0] = 999995;
        hit(sprite(7), 1);
        // 999995 + 10 would be 1000005, so both scores stop at 999999.
        assertEquals(999999, GameEngine.scores[0]);
        assertEquals(999999, GameEngine.scores[1]);
    }

    @Test
    public void paintDrawsMapCreaturesDotsHudAndTheFlash() throws Exception {
        Creature player = quietGame();
        sprite(6).deactivate(false);
        Phone.step(10);
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        // the first paint shows the death's flash
        GameEngine.paintGame(screen.getGraphics());
        GameEngine.paintGame(screen.getGraphics());
        // a floor cell, the player's box, a dead creature's dot beside the void, the score's digits
        assertEquals(4210816, pixel(screen, 8, 72));
        // The player's box covers its centre, so that pixel differs from the floor colour.
        assertTrue(pixel(screen, player.path[0] >> 8, player.path[1] >> 8) != 4210816);
        int lit = 0;
        // Exactly one pixel in the 7 × 7 square around the dead creature is non-black: its dot.
        for (int i = 0; i < 49; i++) {
            lit += pixel(screen, (sprite(6).path[0] >> 8) + i % 7 - 3, (sprite(6).path[1] >> 8) + i / 7 - 3) != 0 ? 1 : 0;
        }
        assertEquals(1, lit);
        assertEquals(16777215, pixel(screen, 54, 212));
        GameEngine.flashColor = 65280;
        GameEngine.worldFlags |= 0x40000;
        // With bit 0x40000 set, the paint shows the flash colour, seen at (1, 1), and clears the
        // bit.
        GameEngine.paintGame(screen.getGraphics());
        assertEquals(65280, pixel(screen, 1, 1));
        assertEquals(0, GameEngine.worldFlags & 0x40000);
    }
}
