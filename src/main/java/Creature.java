/*
 * Drives one creature per instance through a per-frame cycle chosen by role: role 0 walks from
 * keys and steers along 16-pixel cells, role 2 circles a centre or follows a chain, and role 1
 * only changes stance when hit. initialize must run first to allocate the arrays; Init then places
 * the creature from path[10..11] and the level record at dataTable 209+6*level, and loadDef copies
 * the 11-entry definition row at kind*11. Each update handles energy, the charge and fire phases
 * and movement, then calls ai to pick the animation; on a fire frame it calls emitBurst or
 * emitEffects, which queue events through GameEngine.tryQueueEvent. handleEvent, deactivate and
 * addProgress react to hits and keep score, while render, drawRings and drawHud draw the result.
 * Positions are 8.8 fixed point, angles run 0..255 per turn, and much state is shared through
 * GameEngine statics such as flags words, stateBytes, scores and sprites.
 */
import javax.microedition.lcdui.Graphics;

public class Creature extends Entity {
    /**
     * Selects the definition row (kind*11) and special cases: 7 and 14 behave differently in
     * update and handleEvent, 15 to 18 in the stance and hit code; role 2 lowers it by one per
     * hit.
     */
    public int kind;
    /**
     * Sprite index in a chain: 5 is the head and moves itself, and any other index copies
     * path[8..9] of sprites[chainIndex-1] in moveOrbit.
     */
    public int chainIndex;
    public int defIndex;
    public int ability;
    public int direction;
    public int heading;
    public int targetHeading;
    /**
     * First animTable row of this definition, equal to definition entry 1 times 8 (eight
     * directions per row).
     */
    public int animBlock;
    /**
     * 0 charges or idles, 1 plays the fire animation, and 2 is the armoured stance of role 1 while
     * flag 0x400 is set.
     */
    public int phase;
    public int savedFrame;
    /**
     * Kept in 0..255 by adjustEnergy; reaching 255 sets flag 0x20000, and render draws role 2 as a
     * single dot at 16 or less.
     */
    public int energy;
    public int fireTimer;
    public int fireReload;
    /**
     * Frames of shake left; update counts it down and toggles flag 0x1000 each frame, which render
     * turns into a two-pixel bob up or down.
     */
    public int blink;
    public int pauseTimer;
    /**
     * Rises from 0 to definition entry 2 in advanceStep; it picks the animation row in ai and the
     * reload length.
     */
    public int chargeStep;
    public int auxCounter;
    /**
     * Layout: [0..1] position, [2..9] the last four positions (newest first), [10..11] home,
     * [12..13] orbit centre or a scratch target for stepForward and resolveMove.
     */
    public int[] path;
    /**
     * Orbit radius in 8.8 units from path[12..13] for role 2; moveOrbit updates it on each
     * committed move.
     */
    public int distance;
    /**
     * Four rings of 8 shorts each; slots 0..4 hold centre x, centre y, radius, growth per update
     * and an active marker.
     */
    public short[] rings;
    public int groundCell;
    public int groundValue;
    public int groundFlags;
    /**
     * Speed used by steerAway; it grows by 512 per call up to 4095.
     */
    public int pullSpeed;
    public int[] collisionCache;

    /**
     * params[0] is the loader index and params[3] the role. kind starts at -1, so it must be set
     * before loadDef or Init(true), which index the definition table with it.
     */
    public void initialize(int[] params) {
        this.loaderIndex = params[0];
        this.role = params[3];
        this.category = 2;
        this.kind = -1;
        // Sizes match the layouts used below: 4 rings of 8 shorts and a 14-entry path.
        this.rings = new short[32];
        this.path = new int[14];
        this.collisionCache = new int[8];
    }

    /**
     * Drops the arrays after Entity.destroy; any later update, render or Init would fail on the
     * null arrays.
     */
    public void deinit() {
        super.destroy();
        this.collisionCache = null;
        this.rings = null;
        this.path = null;
    }

    /**
     * With restore true it reloads the definition, sets the sprite image from definition entry 0
     * and runs ai once at the end; with restore false it only sets flag 0x4000. Both paths set
     * 0x100, but loadDef replaces the flag word afterwards.
     */
    public void Init(boolean restore) {
        this.timer = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.hitCount = 1;
        this.pauseTimer = 0;
        // level records are 6 entries each, starting at 209
        int levelRec = 209 + 6 * GameEngine.level;
        this.flags |= 0x100;
        // distance runs from home to the level point at record entries 2 and 3; record values are
        // pixels and are shifted into 8.8 units.
        this.distance = distanceBetween(this.path[10], this.path[11], GameEngine.dataTable[levelRec + 2] << 8, GameEngine.dataTable[levelRec + 3] << 8);
        if (restore) {
            loadDef();
            GameEngine.setSpriteImage(this.loaderIndex, GameEngine.dataTable[this.defIndex + 0]);
        } else {
            this.flags |= 0x4000;
        }
        // Role 2 starts on a circle around that level point: direction points from the centre to
        // home, so centre plus cos/sin of distance lands on home up to rounding. offsetX/offsetY
        // keep the pixel difference between the computed start and home, and render subtracts
        // them.
        if (this.role == 2) {
            this.path[12] = GameEngine.dataTable[levelRec + 2] << 8;
            this.path[13] = GameEngine.dataTable[levelRec + 3] << 8;
            this.direction = Util.angle(this.path[10] - this.path[12], this.path[11] - this.path[13]);
            this.path[0] = this.path[12] + Util.cos(this.distance, this.direction);
            this.path[1] = this.path[13] + Util.sin(this.distance, this.direction);
            this.targetHeading = Util.angle((GameEngine.dataTable[levelRec + 0] << 8) - this.path[0], (GameEngine.dataTable[levelRec + 1] << 8) - this.path[1]);
            this.offsetX = -((this.path[10] >> 8) - (this.path[0] >> 8));
            this.offsetY = -((this.path[11] >> 8) - (this.path[1] >> 8));
            // The whole trail [2..9] starts equal to the start position, so a chain follower
            // reading path[8..9] sees a still history before the first moves.
            int x = this.path[0];
            this.path[4] = x;
            this.path[2] = x;
            this.path[8] = x;
            this.path[6] = x;
            int y = this.path[1];
            this.path[5] = y;
            this.path[3] = y;
            this.path[9] = y;
            this.path[7] = y;
        } else {
            if (this.role == 1) {
                // Role 1 reads stateBytes[50 + kind - 15], so kind must be at least 15 here; a
                // positive byte starts it armoured with phase 2 and hitCount 3.
                if (GameEngine.stateBytes[50 + (this.kind - 15)] > 0) {
                    this.flags |= 1024;
                    this.phase = 2;
                    this.hitCount = 3;
                }
            } else {
                // Role 0 respawns on every level but 27 and 28, then sets a 16x16 box centred on
                // home shifted by Engine.boxOffX/boxOffY.
                if ((GameEngine.level != 27) && (GameEngine.level != 28)) {
                    spawn(false);
                }
                GameEngine.boxX = this.path[10] >> 8;
                GameEngine.boxY = this.path[11] >> 8;
                GameEngine.boxW = 16;
                GameEngine.boxH = 16;
                GameEngine.boxX += Engine.boxOffX - 8;
                GameEngine.boxY += Engine.boxOffY - 8;
            }
            // Setting both angles to 192 means ai sees no turn pending on the first frame.
            this.auxCounter = 0;
            this.direction = 192;
            this.targetHeading = 192;
            int x = this.path[10];
            this.path[0] = x;
            this.path[4] = x;
            this.path[2] = x;
            int y = this.path[11];
            this.path[1] = y;
            this.path[5] = y;
            this.path[3] = y;
        }
        if (restore) {
            ai();
        }
        // The ground cache is taken from the final start position; updateMovement reads these
        // three fields before recomputing them at its end.
        this.groundValue = GameEngine.tileTypeAt(this.path[0], this.path[1], 16);
        this.groundCell = GameEngine.cellIndexAt(this.path[0], this.path[1], 16);
        this.groundFlags = GameEngine.cellFlags(this.groundCell);
    }

    /**
     * Definition row entries used in this class: 0 sprite image, 1 animation block, 2 highest
     * chargeStep, 3 limit for eventCounts[0], 4 projectile type, 5 base reload, 6 projectile
     * parameter, 7 walk step, 9 ring offset distance, 10 ability bits.
     */
    public void loadDef() {
        this.defIndex = this.kind * 11;
        this.energy = 0;
        this.animFrame = 0;
        this.chargeStep = 0;
        this.fireTimer = 0;
        this.ability = GameEngine.dataTable[this.defIndex + 10];
        this.animBlock = GameEngine.dataTable[this.defIndex + 1] * 8;
        this.phase = 0;
        this.chargeStep = 0;
        this.savedFrame = 0;
        this.fireReload = GameEngine.dataTable[this.defIndex + 5];
        // Replaces the whole flag word, dropping anything set before the call. The value 0x148009
        // holds 0x1 (render draws only then), 0x100000 (ready to fire) and 0x40000 with 0x8000, so
        // the next ai re-applies the animation without restoring savedFrame.
        this.flags = 1343497;
        this.flags &= -524289;
    }

    /**
     * Only role 0 turns here; other roles set targetHeading elsewhere and ai just wraps it and
     * picks the animation.
     */
    public void ai() {
        if (this.role == 0) {
            // The first call that finds a mismatch only sets 0x200000 and stops the walk
            // animation; turning starts on the next call and continues until the angles match,
            // which clears 0x200000.
            if (this.targetHeading != this.direction) {
                if ((this.flags & 524288) != 0) {
                    this.flags &= -524289;
                    this.flags |= 32768;
                }
                if ((this.flags & 2097152) != 0) {
                    // turn towards the heading along the shorter way
                    int gapDown = this.targetHeading - this.direction;
                    int gapUp = this.direction - this.targetHeading;
                    if (gapDown < 0) {
                        gapDown += 256;
                    }
                    if (gapUp < 0) {
                        gapUp += 256;
                    }
                    // targetHeading moves 32 at a time toward direction. Example: target 224 and
                    // loop 0 give a gap of 224 one way and 32 the other, so target rises by 32 and
                    // wraps to 0. The two can only meet when they differ by a multiple of 32.
                    if (gapDown < gapUp) {
                        this.targetHeading -= 32;
                    } else {
                        this.targetHeading += 32;
                    }
                } else {
                    this.flags |= 2097152;
                }
            } else {
                this.flags = (this.flags & -2097153);
            }
        }
        this.targetHeading = GameEngine.wrapAngle(this.targetHeading);
        // orientation comes from the first eight animTable entries, one per 32-unit sector of
        // targetHeading.
        this.orientation = GameEngine.animTable[this.targetHeading >> 5];
        updateFrame(true);
        short anim;
        if ((this.flags & 524288) != 0) {
            // While flag 0x80000 (walking) is set, rows 95 and 96 hold walk animations: 95 when
            // heading is 64, 96 otherwise.
            int row = this.heading == 64 ? 95 : 96;
            anim = GameEngine.animTable[row * 8 + (this.targetHeading >> 5)];
        } else {
            // Otherwise the row is chargeStep*2 + phase inside the definition's block. Example:
            // entry 1 = 10 gives block 80, and step 1 with phase 1 reads 80 + 24 + direction.
            anim = GameEngine.animTable[this.animBlock + (this.chargeStep * 2 + this.phase) * 8 + (this.targetHeading >> 5)];
        }
        // The animation is re-applied when it changes or when 0x40000 forces it; savedFrame is
        // restored unless 0x8000 asks to start fresh, and role 1 never restores it.
        if ((currentAnimation(this) != anim) || ((this.flags & 262144) != 0)) {
            setAnimation(anim);
            if (((this.flags & 32768) == 0) && (this.role != 1)) {
                setFrame(this.savedFrame);
            }
            // Clears 0x40000 and 0x8000 together so each request applies once.
            this.flags &= -294913;
        }
    }

    /**
     * Unless kind is 14, or forced, this starts a 70-frame pause (flag 0x800000) with rings; kind
     * 14 unforced instead turns into the kind in stateBytes[43], reloads its definition and clears
     * 0x4.
     */
    public void spawn(boolean forced) {
        if ((this.kind != 14) || forced) {
            this.pauseTimer = 70;
            this.flags |= 8388608;
            resetRings();
        } else {
            this.kind = GameEngine.stateBytes[43];
            loadDef();
            this.flags = (this.flags & -5);
        }
    }

    /**
     * passing is true when update calls it; with false only stateBytes[1] is written and no scene
     * starts.
     */
    public void interact(boolean passing) {
        boolean passed = true;
        // Probes one pixel ahead along direction.
        int x = this.path[0] + Util.cos(256L, this.direction);
        int y = this.path[1] + Util.sin(256L, this.direction);
        // A nonzero queryRegion result leaves the matched switch and exit in Engine.lastSwitch and
        // Engine.lastRegion, which are read below.
        if (Engine.queryRegion(x, y, x, y) != 0) {
            if ((Engine.lastSwitch != -1) && ((GameEngine.worldFlags & 0x10) == 0)) {
                // The low 12 bits plus 192 give the flag number, whose bit switchFlag-192 lives in
                // stateBytes. A bit that is already set makes switchFlag -1. Otherwise the bit is
                // set only if readFlag is true.
                GameEngine.switchFlag = (Engine.lastSwitch & 0xfff) + 192;
                if (Engine.testBits(GameEngine.stateBytes, GameEngine.switchFlag - 192, 0, 1, GameEngine.switchBase)) {
                    GameEngine.switchFlag = -1;
                } else if (GameEngine.readFlag(GameEngine.switchFlag)) {
                    Engine.setBits(GameEngine.stateBytes, GameEngine.switchFlag - 192, 0, 1, GameEngine.switchBase);
                }
            }
            // stateBytes[29] counts live role 2 creatures (deactivate lowers it), so exits work
            // only after all are gone.
            if (GameEngine.stateBytes[29] == 0) {
                short exit = (short) (Engine.lastRegion & 0xffff);
                if (exit != -1) {
                    // With energy left, passing requires the full flag 0x20000 and spends 40; it
                    // passes only if that drains energy to 0. Example: energy 40 goes to 0 and
                    // passes, energy 100 goes to 60 and does not. Energy 0 passes with no cost.
                    if ((this.energy > 0) && passing) {
                        if ((this.flags & 131072) != 0) {
                            passed = adjustEnergy(-40);
                        } else {
                            passed = false;
                        }
                    }
                    if (passed) {
                        if (passing) {
                            if (GameEngine.level == 28) {
                                GameEngine.worldFlags |= 0x4000000;
                            }
                            // The exit's low 9 bits minus 91 are stored in stateBytes[1], and also
                            // in stateBytes[48] when passing.
                            GameEngine.stateBytes[1] = GameEngine.stateBytes[48] = (byte) ((exit & 511) - 91);
                        } else {
                            GameEngine.stateBytes[1] = (byte) ((exit & 511) - 91);
                        }
                        if (passing) {
                            // The high 16 bits of lastRegion index a 5-entry regionData record;
                            // the colour pair depends on whether (record & 511) is below level.
                            int record = (short) (Engine.lastRegion >> 16 & 0xffff) * 5;
                            if ((record & 511) < GameEngine.level) {
                                GameEngine.boxColor = 65535;
                                GameEngine.boxInnerColor = 16777215;
                            } else {
                                GameEngine.boxColor = 16711680;
                                GameEngine.boxInnerColor = 16776960;
                            }
                            // Entry 0 is skipped; entries 1 to 4 are x1, y1, x2, y2, turned into
                            // width and height and then into view coordinates.
                            record++;
                            GameEngine.boxX = Engine.regionData[record++];
                            GameEngine.boxY = Engine.regionData[record++];
                            GameEngine.boxW = Engine.regionData[record++] - GameEngine.boxX;
                            GameEngine.boxH = Engine.regionData[record++] - GameEngine.boxY;
                            GameEngine.boxX = Engine.viewX(0, GameEngine.boxX << 8) >> 8;
                            GameEngine.boxY = Engine.viewY(0, GameEngine.boxY << 8) >> 8;
                            // Level 25 with stateBytes[48] zero starts scene 3; every other pass
                            // starts scene 1.
                            if ((GameEngine.level == 25) && (GameEngine.stateBytes[48] == 0)) {
                                GameEngine.startScene(3);
                            } else {
                                GameEngine.startScene(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the clamp is hit in the direction of delta. Example: 240 + 32 clamps
     * to 255 and returns true; 255 - 40 gives 215 and false; a delta of 0 never returns true.
     */
    public boolean adjustEnergy(int delta) {
        boolean atBound = false;
        this.energy += delta;
        if (this.energy >= 255) {
            this.energy = 255;
            if (delta > 0) {
                atBound = true;
            }
        } else if (this.energy <= 0) {
            this.energy = 0;
            if (delta < 0) {
                atBound = true;
            }
        }
        return atBound;
    }

    /**
     * Always returns 0. Flag 0x200 (deactivated) skips the whole frame, and animation advances
     * only while 0x2 and 0x4 are both clear.
     */
    public int update() {
        if ((this.flags & 512) != 0) {
            return 0;
        }
        if ((this.flags & 6) == 0) {
            animate();
            this.savedFrame = currentFrame(this);
        }
        if (this.blink > 0) {
            this.blink--;
            this.flags = (this.flags ^ 4096);
        }
        // Energy refills by 32 per frame, except for role 1 with rings active or kind 7 already
        // full. Kind 14 below full only runs ai and stops; from 0 it takes 8 frames (8 * 32 = 256,
        // clamped to 255).
        if (((this.flags & 65536) == 0 || this.role != 1) && (this.kind != 7 || (this.flags & 131072) == 0)) {
            if (adjustEnergy(32)) {
                this.flags = (this.flags | 131072);
            } else if ((this.kind == 14) && ((this.flags & 131072) == 0)) {
                ai();
                return 0;
            }
        }
        if (this.role != 1) {
            if (this.role == 0) {
                if (GameEngine.levelPhase == 1) {
                    // introTimer halves each frame, and energy shows 255 minus its share of
                    // deltaTime (introTimer equal to deltaTime gives 0). deltaTime must be nonzero.
                    GameEngine.introTimer >>= 1;
                    this.energy = 255 - (255 * GameEngine.introTimer) / Engine.deltaTime;
                }
                updateMovement();
                // Flag 0x20 is set while none of key bits 0xBF are held.
                if ((Engine.keysHeld & 191) == 0) {
                    this.flags |= 32;
                } else {
                    this.flags = (this.flags & -33);
                }
                // interact runs only after the intro phase and while 0x100 (steering back) is
                // clear.
                if ((GameEngine.levelPhase != 1) && ((this.flags & 256) == 0)) {
                    interact(true);
                }
            } else {
                updateFollow();
            }
            // Fires when both the shot request 0x2000 and the ready flag 0x100000 are set, and
            // either eventCounts[0] is below definition entry 3 or a non-player has charged at
            // least one step. A fresh shot enters phase 1; a request during phase 1 only resets
            // chargeStep.
            if ((this.flags & 1056768) == 1056768
                    && (GameEngine.eventCounts[0] < GameEngine.dataTable[this.defIndex + 3] || this.role != 0 && this.chargeStep > 0)) {
                this.fireTimer = 0;
                this.fireReload = GameEngine.dataTable[this.defIndex + 5];
                if (this.phase == 1) {
                    this.chargeStep = 0;
                } else {
                    this.phase = 1;
                }
                // 0x48000 makes ai restart the fire animation from its first frame; clearing
                // 0x102000 drops the request and readiness until the animation ends.
                this.flags |= 294912;
                this.flags = (this.flags & -1056769);
            } else if (this.phase == 1) {
                // When the fire animation finishes, phase returns to 0 and the creature is ready
                // to fire again.
                if (Entity.isAnimationDone(this)) {
                    this.phase = 0;
                    this.flags |= 32768;
                    this.chargeStep = 0;
                    this.flags |= 1048576;
                }
            } else if (this.phase == 0) {
                // Charging counts fireTimer only below the highest step and, for role 0, only
                // after updateMovement has taken the first step.
                if ((this.chargeStep < GameEngine.dataTable[this.defIndex + 2]) && ((this.chargeStep > 0) || (this.role != 0))) {
                    this.fireTimer++;
                }
                if (this.fireTimer >= this.fireReload) {
                    advanceStep();
                }
            }
        } else {
            updateStance();
        }
        // ai runs after the phase changes above so the animation matches this frame's state.
        ai();
        // Shots leave only on the marked fire frames of phase 1; role 0 uses emitBurst, role 2
        // emitEffects.
        if (this.phase == 1 && isFireFrame(this) && this.role != 1) {
            if (this.role == 0) {
                emitBurst();
            } else {
                emitEffects();
            }
        }
        // Flag 0x800 (hit this frame, set by handleEvent) lasts until the end of the next update,
        // so updateStance can see it.
        this.flags = (this.flags & -2049);
        return 0;
    }

    public void updateMovement() {
        int cell;
        boolean walking = false;
        // The 0x800000 pause counts down only when levelPhase is 2 and worldFlags has none of
        // 0x3000800.
        // It ends only after the rings finish, i.e. once 0x10000 is clear.
        if ((this.flags & 8388608) != 0) {
            if ((GameEngine.levelPhase == 2) && ((GameEngine.worldFlags & 0x3000800) == 0)) {
                this.pauseTimer--;
            }
            if ((this.flags & 65536) != 0) {
                updateRings();
            } else {
                resetRings();
            }
            if (this.pauseTimer <= 0) {
                this.pauseTimer = 0;
                if ((this.flags & 65536) == 0) {
                    this.flags = (this.flags & -8388609);
                }
            }
        }
        // While 0x100 is clear it checks whether the creature must steer back: on ground type 5 or
        // more it tests the cell one pixel behind on each axis, and a type of 5 or more there, or
        // a positive cellStates entry, sets 0x100.
        if ((this.flags & 256) == 0) {
            if (this.groundValue < 5) {
                cell = this.groundCell;
            } else {
                int dirX = Util.cos(256L, this.direction);
                int dirY = Util.sin(256L, this.direction);
                int backX = 0;
                if (dirX > 0) {
                    backX = 256;
                }
                if (dirX < 0) {
                    backX = -256;
                }
                int backY = 0;
                if (dirY > 0) {
                    backY = 256;
                }
                if (dirY < 0) {
                    backY = -256;
                }
                cell = GameEngine.cellIndexAt(this.path[0] - backX, this.path[1] - backY, 16);
                if (GameEngine.tileTypeAt(this.path[0] - backX, this.path[1] - backY, 16) >= 5) {
                    this.flags |= 256;
                }
            }
            if ((cell >= 0) && (GameEngine.cellStates[cell] > 0)) {
                this.flags |= 256;
            }
        }
        // When byte 47 is 2, keys are read as if facing 192; otherwise they are relative to
        // direction. The key table starts at animTable 776 with one entry per direction, and +8
        // holds the opposite turn key.
        int keyAngle = 192;
        if (GameEngine.stateBytes[47] != 2) {
            keyAngle = this.direction;
        }
        int keyIndex = 776 + (keyAngle >> 5);
        short leftKeys = GameEngine.animTable[keyIndex + 0];
        short rightKeys = GameEngine.animTable[keyIndex + 8];
        // Held or just pressed both count; the left keys are checked first, so holding both sides
        // walks left.
        if (((Engine.keysHeld & leftKeys) != 0) || ((Engine.keysPressed & leftKeys) != 0)) {
            // heading is a sideways quarter turn, added to direction to give the way the creature
            // moves.
            this.heading = -64;
            walking = true;
        } else if (((Engine.keysHeld & rightKeys) != 0) || ((Engine.keysPressed & rightKeys) != 0)) {
            this.heading = 64;
            walking = true;
        }
        // With 0x100 set the creature steers back instead of walking, and the walk animation
        // stops.
        if ((this.flags & 256) != 0) {
            steerAway();
            this.flags &= -524289;
            this.flags |= 32768;
        } else if (walking && (this.targetHeading == this.direction)) {
            if (this.kind == 14) {
                if (this.phase == 0) {
                    this.flags |= 557056;
                } else {
                    this.flags &= -524289;
                    this.flags |= 32768;
                }
            }
            stepForward(GameEngine.dataTable[this.defIndex + 7]);
        } else {
            this.flags &= -524289;
            if (this.kind == 14) {
                this.flags |= 32768;
            }
        }
        // A player with chargeStep 0 takes the first charge step at once while eventCounts[0] is
        // below definition entry 3.
        if ((this.chargeStep == 0) && (GameEngine.eventCounts[0] < GameEngine.dataTable[this.defIndex + 3])) {
            advanceStep();
        }
        // Key bit 1 requests a shot, except during levelPhase 1 or while worldFlags has 0x1001000.
        if (((GameEngine.levelPhase != 1) && ((GameEngine.worldFlags & 16779264) == 0)) && ((Engine.keysPressed & 1) != 0)) {
            this.flags = (this.flags | 8192);
        }
        // The ground cache is refreshed after the move, for the next frame and for snapToGrid and
        // stepForward.
        this.groundValue = GameEngine.tileTypeAt(this.path[0], this.path[1], 16);
        this.groundCell = GameEngine.cellIndexAt(this.path[0], this.path[1], 16);
        this.groundFlags = GameEngine.cellFlags(this.groundCell);
    }

    public void updateFollow() {
        int levelRec = 209 + 6 * GameEngine.level;
        // Role 2 always faces the level point at record entries 0 and 1.
        this.targetHeading = Util.angle((GameEngine.dataTable[levelRec + 0] << 8) - this.path[0], (GameEngine.dataTable[levelRec + 1] << 8) - this.path[1]);
        // Kind 7, formationFlags 0x40000 and phase 1 skip the shot roll.
        if ((this.kind == 7) || ((GameEngine.formationFlags & 0x40000) != 0) || (this.phase == 1)) {
            return;
        }
        if (this.phase == 0) {
            // Larger odds make a shot rarer. Example: delay 100, 3 live creatures and byte 28 = 1
            // give (100+252)/2 = 176.
            int odds = (GameEngine.fireDelay + 84 * GameEngine.stateBytes[29]) / (1 + GameEngine.stateBytes[28]);
            if (Engine.random(0, odds) == 0) {
                this.flags = (this.flags | 8192);
            }
        }
    }

    /**
     * Without armour (0x400) it is visible and shows phase 1 in the update after a hit, else phase
     * 0. With armour it stays in phase 2 and, at hitCount 1 or less, toggles flag 0x1 each frame
     * so it flickers.
     */
    public void updateStance() {
        if ((this.flags & 1024) == 0) {
            this.flags = (this.flags | 1);
            if ((this.flags & 2048) == 0) {
                this.phase = 0;
            } else {
                this.phase = 1;
            }
        } else {
            if (this.hitCount <= 1) {
                this.flags = (this.flags ^ 1);
            }
            this.phase = 2;
        }
        // Kind 18 runs its own rings here, since role 1 skips updateMovement.
        if ((this.kind == 18) && ((this.flags & 65536) != 0)) {
            updateRings();
        }
    }

    public void handleEvent(int type, int angle) {
        byte eventClass = 0;
        // Type 17 is fatal; type -1 has no command row, so eventClass stays 0.
        boolean fatal = type == 17;
        if (type != -1) {
            // Command rows are 17 bytes; byte 15 is the class tested in the role 1 branch.
            eventClass = GameEngine.commandData[(type * 17) + 15];
        }
        if (this.role == 0) {
            // Type 6 for role 0 adds one to the int at stateBytes 31 and 10 points. stateBytes[30]
            // counts up to 32, then resets and calls resetActors(false); drawHud shows it as a
            // bar. worldFlags 0x1001000 stops that count.
            if (type == 6) {
                int pickups = Engine.readInt(GameEngine.stateBytes, 31) + 1;
                Engine.writeInt(GameEngine.stateBytes, 31, pickups);
                if ((GameEngine.worldFlags & 16779264) == 0) {
                    GameEngine.stateBytes[30] = (byte) (GameEngine.stateBytes[30] + 1);
                    if (GameEngine.stateBytes[30] >= 32) {
                        GameEngine.stateBytes[30] = 0;
                        GameEngine.resetActors(false);
                    }
                }
                addProgress(true, 1, 10);
            } else if ((this.flags & 8388608) == 0) {
                GameEngine.tryQueueEvent(this.path[0], this.path[1], 0, angle, 4096, 0, 9, 1);
                this.flags |= 2048;
                if ((GameEngine.optionFlags & 2) != 0) {
                    Util.vibrate(GameCanvas.display, 30, 1);
                }
                if (this.kind != 14) {
                    GameEngine.setHoldFrames(true, 1);
                    GameEngine.worldFlags |= 0x40000;
                    this.kind = 14;
                    loadDef();
                    spawn(true);
                    this.flags = (this.flags & -5);
                } else {
                    deactivate(false);
                }
            }
        } else if (this.role == 2) {
            this.flags |= 2048;
            // sprites[0] is the creature whose distance sets the reward.
            Creature him = GameEngine.sprites[0];
            if (this.kind != 7) {
                GameEngine.tryQueueEvent(this.path[0], this.path[1], 0, angle, 4096, 0, 9, 1);
                // Each hit lowers kind by one and reloads the weaker definition. Below 0, or on a
                // fatal hit, it deactivates and earns dist*5/176 + 1. Example: 352 pixels gives 10
                // + 1 = 11, with 1100 points.
                this.kind--;
                this.flags = (this.flags & -5);
                if ((this.kind < 0) || fatal) {
                    this.kind = 0;
                    deactivate(fatal);
                    int dist = distanceBetween(this.path[0], this.path[1], him.path[0], him.path[1]);
                    int amount = (((dist >> 8) * 5) / 176) + 1;
                    addProgress(true, amount, amount * 100);
                } else {
                    addProgress(false, 0, 10);
                    // Ability bit 16 sprays eight events at 32-unit steps from offsets[12..13],
                    // faster by 8 per stateBytes[28].
                    if ((this.ability & 16) != 0) {
                        for (int i = 0; i < 8; i++) {
                            GameEngine.tryQueueEvent(this.path[0] + this.offsets[12], this.path[1] + this.offsets[13], 0, i * 32, 256 + (8 * GameEngine.stateBytes[28]), 0, 3, 1);
                        }
                    }
                    loadDef();
                }
            } else {
                // Kind 7 keeps its kind and loses 32 energy per hit instead, so from 64 energy it
                // lasts two hits; its reward divides by Engine.deltaTime.
                int dist = distanceBetween(this.path[0], this.path[1], him.path[0], him.path[1]);
                int amount = (((dist >> 8) * 5) / Engine.deltaTime) + 1;
                if (GameEngine.tileTypeAt(this.path[0], this.path[1], 16) >= 5) {
                    GameEngine.tryQueueEvent(this.path[0], this.path[1], 0, Engine.random(128, 256), 2048, 0, 6, 1);
                }
                addProgress(true, amount, amount * 100);
                if (adjustEnergy(-32)) {
                    deactivate(fatal);
                }
            }
        } else {
            // Class bit 128 counts hits in hitCount until it reaches 3, which sets 0x400. Kind
            // 17 then gets 10.
            if ((eventClass & 128) != 0) {
                if ((this.flags & 1024) == 0) {
                    this.hitCount++;
                    this.blink = 1;
                } else if (this.phase == 2) {
                    if (this.kind == 17) {
                        // The angle is rounded down to a multiple of 32 and spread one step each
                        // way. Example: 70 gives shots at 32, 64 and 96.
                        int first = angle >> 5 << 5;
                        first -= 32;
                        for (int i = 0; i < 3; i++) {
                            int shotAngle = GameEngine.wrapAngle(first + i * 32);
                            int point = shotAngle / 32;
                            // emitterOffset packs x in its high 16 bits and a signed y in its low
                            // 16 bits, both in pixels and shifted here into 8.8 units.
                            GameEngine.tryQueueEvent(this.path[0] + (emitterOffset(point) >> 16 << 8), this.path[1] + ((short) emitterOffset(point) << 8), 0, shotAngle, 2304, 0, 0, 1);
                        }
                        // Each spread costs kind 17 one of the 10 hits it got on becoming
                        // armoured.
                        this.hitCount--;
                    } else if (this.kind == 18) {
                        // Kind 18 loses armour only while its rings are off, and each such hit
                        // empties energy and starts new rings.
                        if ((this.flags & 65536) == 0) {
                            this.energy = 0;
                            this.flags = (this.flags & -131073);
                            resetRings();
                            this.hitCount--;
                        }
                    } else {
                        this.blink = 1;
                    }
                }
                if ((this.hitCount >= 3) && ((this.flags & 1024) == 0)) {
                    this.flags |= 1024;
                    if (this.kind == 17) {
                        this.hitCount = 10;
                    }
                }
            } else if ((this.flags & 1024) != 0) {
                this.blink = 1;
                if ((eventClass == 45) && ((this.kind == 15) || (this.kind == 16))) {
                    this.hitCount--;
                } else if ((type == -1) && (this.kind == 15)) {
                    this.hitCount = 0;
                }
            }
            // At hitCount 0 or less the armour drops and phase returns to 0; otherwise 0x800 marks
            // the hit for updateStance.
            if (this.hitCount <= 0) {
                this.flags = (this.flags & -1025);
                this.phase = 0;
            } else {
                this.flags |= 2048;
            }
        }
    }

    /**
     * Runs once: flag 0x200 makes repeat calls return at once and makes update skip the creature.
     * Role 2 lowers the live count in stateBytes[29] and calls advanceTurn when it hits 0; role 0
     * calls finishTurn.
     */
    public void deactivate(boolean fatal) {
        if ((this.flags & 512) != 0) {
            return;
        }
        GameEngine.flashColor = 16777215;
        GameEngine.worldFlags |= 0x40000;
        if (this.role == 2) {
            GameEngine.stateBytes[29] = (byte) (GameEngine.stateBytes[29] - 1);
            if (GameEngine.stateBytes[29] == 0) {
                GameEngine.advanceTurn();
            }
        } else if (this.role == 0) {
            GameEngine.finishTurn();
            GameEngine.setHoldFrames(true, 1);
        }
        // Queues event type 8 for a fatal end, 7 otherwise, at the current position.
        GameEngine.tryQueueEvent(this.path[0], this.path[1], 0, 0, 0, 0, fatal ? 8 : 7, 1);
        this.flags |= 512;
    }

    /**
     * Below the highest step it moves up one step and forces the animation to restart. Reload
     * grows with the step: entry 5 = 10 gives 20 at step 1 and 30 at step 2. The final step leaves
     * fireTimer and reload as they are.
     */
    public void advanceStep() {
        if (this.chargeStep < GameEngine.dataTable[this.defIndex + 2]) {
            this.flags |= 294912;
            this.chargeStep++;
            if (this.chargeStep < GameEngine.dataTable[this.defIndex + 2]) {
                this.fireReload = GameEngine.dataTable[this.defIndex + 5] * (this.chargeStep + 1);
                this.fireTimer = 0;
            }
        }
    }

    public void emitBurst() {
        if ((GameEngine.optionFlags & 2) != 0) {
            Util.vibrate(GameCanvas.display, 30, 1);
        }
        // The spread start is moved back by 4 per emitter (or per half the emitters when
        // orientation is 0).
        int count = emitterCount(this);
        int startAngle = this.targetHeading - (4 * ((this.orientation != 0) ? count : (count >> 1)));
        int projType = GameEngine.dataTable[this.defIndex + 4];
        for (int i = 0; i < count; i++) {
            int dx = emitterOffset(i) >> 16 << 8;
            int dy = (short) emitterOffset(i) << 8;
            // Ability 64 fans shots 8 units apart, in reverse when orientation is nonzero.
            // Example: 3 emitters, orientation 0 gives heading -4, +4 and +12; orientation nonzero
            // gives +12, +4 and -4.
            if ((this.ability & 64) != 0) {
                int idx = i;
                if (this.orientation != 0) {
                    idx = count - i;
                }
                GameEngine.tryQueueEvent(this.path[0] + dx, this.path[1] + dy, 0, startAngle + (idx * 8), 2304, 0, projType, GameEngine.dataTable[this.defIndex + 6]);
            } else {
                // Projectile type 16 takes its speed and parameter from chargeStep: step 2 gives
                // speed 6 pixels (1536) and parameter 4.
                if (projType == 16) {
                    int speed = (this.chargeStep * 3) << 8;
                    GameEngine.tryQueueEvent(this.path[0] + dx, this.path[1] + dy, 0, this.targetHeading, speed, 0, projType, this.chargeStep << 1);
                } else {
                    GameEngine.tryQueueEvent(this.path[0] + dx, this.path[1] + dy, 0, this.targetHeading, 2304, 0, projType, GameEngine.dataTable[this.defIndex + 6]);
                }
            }
        }
    }

    public void emitEffects() {
        Creature him = GameEngine.sprites[0];
        int speed = GameEngine.stateBytes[28] * 8;
        int count = emitterCount(this);
        // More than 12 events in eventCounts[1] after this volley blocks it and sets 0x4, which
        // update reads to skip animate; the flag is cleared once a volley fits.
        if (GameEngine.eventCounts[1] + count > 12) {
            this.flags = (this.flags | 4);
        } else {
            this.flags = (this.flags & -5);
            // The do-while uses emitter points count+1 down to 2 and runs at least once, so a
            // count of 0 still tries point 1. Each shot is sent only where the tile type is 5 or
            // more.
            do {
                int x = this.path[0] + (emitterOffset(count + 1) >> 16 << 8);
                int y = this.path[1] + ((short) emitterOffset(count + 1) << 8);
                if (GameEngine.tileTypeAt(x, y, 16) >= 5) {
                    int angle;
                    // The first matching ability bit wins. Bit 1 aims along the larger axis toward
                    // sprites[0]: dx = -50 and dy = 20 give 128.
                    if ((this.ability & 1) != 0) {
                        int dx = him.path[0] - this.path[0];
                        int dy = him.path[1] - this.path[1];
                        if (Math.abs(dx) > Math.abs(dy)) {
                            angle = 0;
                            if (dx < 0) {
                                angle = 128;
                            }
                        } else {
                            angle = dy > 0 ? 64 : 192;
                        }
                        GameEngine.tryQueueEvent(x, y, 0, angle, 256 + speed, 0, 3, GameEngine.dataTable[this.defIndex + 6]);
                    } else if ((this.ability & 2) != 0) {
                        angle = Util.angle(him.path[0] - this.path[0], him.path[1] - this.path[1]);
                        GameEngine.tryQueueEvent(x, y, 0, angle >> 5 << 5, 256 + speed, 0, 3, GameEngine.dataTable[this.defIndex + 6]);
                    } else if ((this.ability & 4) != 0) {
                        angle = Util.angle(him.path[0] - this.path[0], him.path[1] - this.path[1]);
                        GameEngine.tryQueueEvent(x, y, 0, angle, 384 + speed, 0, 3, GameEngine.dataTable[this.defIndex + 6]);
                    } else if ((this.ability & 8) != 0) {
                        // Bit 8 aims away from sprites[0] and uses event type 5 instead of 3.
                        angle = Util.angle(this.path[0] - him.path[0], this.path[1] - him.path[1]);
                        GameEngine.tryQueueEvent(x, y, 0, angle, 384 + speed, 0, 5, GameEngine.dataTable[this.defIndex + 6]);
                    } else if ((this.ability & 128) != 0) {
                        angle = this.targetHeading;
                        GameEngine.tryQueueEvent(x, y, 0, angle, 512 + speed, 0, 4, GameEngine.dataTable[this.defIndex + 6]);
                    }
                }
            } while (--count > 0);
            // Ability 32 adds four shots at targetHeading + 85, 106, 148 and 169 (i = 2 skipped),
            // all from offsets[12..13] and only if that tile type is 5 or more.
            if ((this.ability & 32) != 0) {
                for (int i = 0; i < 5; i++) {
                    if (i != 2) {
                        if (GameEngine.tileTypeAt(this.path[0] + this.offsets[12], this.path[1] + this.offsets[13], 16) >= 5) {
                            int x = GameEngine.wrapAngle(this.targetHeading + 64 + ((1 + i) * 21));
                            GameEngine.tryQueueEvent(this.path[0] + this.offsets[12], this.path[1] + this.offsets[13], 0, x, 1536 + speed, 0, 4, GameEngine.dataTable[this.defIndex + 6]);
                        }
                    }
                }
            }
        }
    }

    /**
     * popup queues an event type 13 at this creature; the points always go to scores[0], and
     * scores[1] follows it whenever it is reached.
     */
    public void addProgress(boolean popup, int amount, int points) {
        Creature him = GameEngine.sprites[0];
        if (popup) {
            // The popup shows amount << 8 and takes the player's heading rounded down to a
            // quarter turn.
            GameEngine.tryQueueEvent(this.path[0], this.path[1], 4, him.targetHeading & -64, amount << 8, 0, 13, 0);
        }
        int old = GameEngine.scores[0];
        GameEngine.scores[0] += points;
        if (GameEngine.scores[0] >= 999999) {
            GameEngine.scores[0] = 999999;
        }
        // Crossing the best score (scores[1]) sets worldFlags 0x40000000 and resets ageTicks only
        // on the call that crosses it. The score is capped at 999999.
        if ((old < GameEngine.scores[1]) && (GameEngine.scores[0] >= GameEngine.scores[1])) {
            GameEngine.ageTicks = 0;
            GameEngine.worldFlags |= 0x40000000;
        }
        if (GameEngine.scores[0] >= GameEngine.scores[1]) {
            GameEngine.scores[1] = GameEngine.scores[0];
        }
    }

    /**
     * Rings start at the current pixel position. Non-players start at radius 8 with growth 8, 6,
     * 4, 2 and flash the screen; players start at radius 1 with growth 4, 2, 1, 1. Sets 0x10000,
     * which keeps updateRings running.
     */
    public void resetRings() {
        int growth;
        if (this.role != 0) {
            GameEngine.flashColor = 16777215;
            GameEngine.worldFlags |= 262144;
            growth = 8;
        } else {
            growth = 4;
        }
        this.flags |= 65536;
        int x = this.path[0] >> 8;
        int y = this.path[1] >> 8;
        // each ring: x, y, radius, growth, active
        for (int ring = 0; ring < 32; ring += 8) {
            this.rings[ring + 0] = (short) x;
            this.rings[ring + 1] = (short) y;
            if (this.role != 0) {
                this.rings[ring + 2] = 8;
            } else {
                this.rings[ring + 2] = 1;
            }
            this.rings[ring + 4] = 1;
            this.rings[ring + 3] = (short) growth;
            growth -= 2;
            if (growth <= 1) {
                growth = 1;
            }
        }
    }

    /**
     * Non-players grow to 160 and hold worldFlags 0x800000 while active; players stop at 16.
     */
    public void updateRings() {
        int maxRadius;
        if (this.role == 0) {
            maxRadius = 16;
        } else {
            maxRadius = 160;
            GameEngine.worldFlags |= 8388608;
        }
        boolean active = false;
        for (int ring = 0; ring < 32; ring += 8) {
            if (this.rings[ring + 4] != 0) {
                // A ring grows before the test, so it expires on the call that passes the limit.
                // Example: a player ring of growth 4 reaches 5, 9, 13, then 17 and ends.
                this.rings[ring + 2] += this.rings[ring + 3];
                if (this.rings[ring + 2] > maxRadius) {
                    this.rings[ring + 4] = 0;
                } else {
                    active = true;
                    // Sprites 5 to 33 that have flag 8 and are not deactivated shake for 2 frames
                    // while inside an active ring.
                    for (int s = 5; s < 34; s++) {
                        Creature creature = GameEngine.sprites[s];
                        if (((creature.flags & 8) != 0) && ((creature.flags & 512) == 0)) {
                            int cx = creature.path[0] >> 8;
                            int cy = creature.path[1] >> 8;
                            int dx = this.rings[ring + 0] - cx;
                            int dy = this.rings[ring + 1] - cy;
                            if ((dx * dx) + (dy * dy) <= this.rings[ring + 2] * this.rings[ring + 2]) {
                                creature.blink = 2;
                            }
                        }
                    }
                }
                // Event slots 3 to 14 inside the ring are removed, even on the ring's last call.
                // Each is replaced by an event type 12 and its category count, from command row
                // byte 1, drops by one.
                for (int slot = 3; slot < 15; slot++) {
                    if (GameEngine.eventTypes[slot] != -1) {
                        int ex = GameEngine.eventPositions[(slot * 2) + 0] >> 8;
                        int ey = GameEngine.eventPositions[(slot * 2) + 1] >> 8;
                        int dx = this.rings[ring + 0] - ex;
                        int dy = this.rings[ring + 1] - ey;
                        if ((dx * dx) + (dy * dy) <= this.rings[ring + 2] * this.rings[ring + 2]) {
                            // Bits 19 to 23 of the slot's value hold its command type.
                            int type = GameEngine.eventTypes[slot] >> 19 & 31;
                            byte category = GameEngine.commandData[(type * 17) + 1];
                            GameEngine.tryQueueEvent(ex << 8, ey << 8, 0, 0, 0, 0, 12, 1);
                            GameEngine.eventTypes[slot] = -1;
                            GameEngine.eventCounts[category]--;
                        }
                    }
                }
            }
        }
        // Rings stop when none are active, or for non-players when worldFlags has 0x1001000.
        // Non-players also stop all blinking.
        if (!active || (((GameEngine.worldFlags & 16779264) != 0) && (this.role != 0))) {
            this.flags = (this.flags & -65537);
            if (this.role != 0) {
                GameEngine.worldFlags = (GameEngine.worldFlags & -8388609);
                for (int s = 5; s < 34; s++) {
                    Creature creature = GameEngine.sprites[s];
                    if ((creature.flags & 8) != 0) {
                        creature.blink = 0;
                    }
                }
            }
        }
    }

    /**
     * Rings are drawn around a point moved by definition entry 9 along targetHeading. Ring 0 gets
     * four one-pixel circles, ring 1 three, ring 2 two and ring 3 one, each inner circle one pixel
     * smaller and blended by line << 8.
     */
    public void drawRings(Graphics graphics) {
        int ring = 0;
        int fade = 0;
        while (ring < 32) {
            if (this.rings[ring + 4] != 0) {
                int radius = this.rings[ring + 2];
                int cx = Engine.viewLeft + Util.cos(GameEngine.dataTable[this.defIndex + 9], this.targetHeading) + Engine.screenX(0, this.path[0] >> 8);
                int cy = Engine.viewTop + Util.sin(GameEngine.dataTable[this.defIndex + 9], this.targetHeading) + Engine.screenY(0, this.path[1] >> 8);
                int line = 0;
                while (line < 4 - fade) {
                    graphics.setColor(Engine.blendColor(16777215, 16776960, line << 8));
                    graphics.drawArc(cx - radius, cy - radius, radius << 1, radius << 1, 0, 360);
                    line++;
                    radius--;
                }
            }
            ring += 8;
            fade++;
        }
    }

    /**
     * With probe true it only tests the next spot and returns false where the tile type is below
     * 5; with probe false it commits the move. Returns false while 0x400 is still shrinking a
     * radius above 0.
     */
    public boolean moveOrbit(int step, boolean probe) {
        boolean result = true;
        int angle = this.direction;
        int radius = this.distance;
        Creature him = GameEngine.sprites[0];
        int centerX = this.path[12];
        int centerY = this.path[13];
        // Formation bit 0x8000 pulls the creature an eighth of the gap toward home each call and
        // snaps within one pixel (256). Example: 4096 away moves 512.
        if ((GameEngine.formationFlags & 0x8000) != 0) {
            // ease back to the home position
            if (Math.abs(this.path[0] - this.path[10]) <= 256) {
                this.path[0] = this.path[10];
            } else {
                this.path[0] -= (this.path[0] - this.path[10]) >> 3;
            }
            if (Math.abs(this.path[1] - this.path[11]) <= 256) {
                this.path[1] = this.path[11];
            } else {
                this.path[1] -= (this.path[1] - this.path[11]) >> 3;
            }
            return true;
        }
        // Bits 1 and 2 move the centre on x, 8 and 4 on y, by step each call; bits 0x200, 0x100
        // and 0x400 change the radius.
        if ((GameEngine.formationFlags & 1) != 0) {
            centerX += step;
        } else if ((GameEngine.formationFlags & 2) != 0) {
            centerX -= step;
        }
        if ((GameEngine.formationFlags & 8) != 0) {
            centerY -= step;
        } else if ((GameEngine.formationFlags & 4) != 0) {
            centerY += step;
        }
        if ((GameEngine.formationFlags & 0x200) != 0) {
            radius = this.distance - step;
        } else if ((GameEngine.formationFlags & 0x100) != 0) {
            radius = this.distance + step;
        } else if ((GameEngine.formationFlags & 0x400) != 0) {
            if (radius > 0) {
                radius -= step;
            }
            if (radius <= 0) {
                radius = 0;
            } else {
                result = false;
            }
        }
        // Bit 0x10000 turns by step >> 8 depending on whether sprites[0] is right or left of half
        // of viewMetrics[4]; bits 0x10 and 0x20 turn one way always.
        if ((GameEngine.formationFlags & 0x10000) != 0) {
            if (him.path[0] >> 8 != Engine.viewMetrics[4] >> 1) {
                if (him.path[0] >> 8 > Engine.viewMetrics[4] >> 1) {
                    angle = GameEngine.wrapAngle(this.direction + (step >> 8));
                } else {
                    angle = GameEngine.wrapAngle(this.direction - (step >> 8));
                }
            }
        } else if ((GameEngine.formationFlags & 0x10) != 0) {
            angle = GameEngine.wrapAngle(this.direction + (step >> 8));
        } else if ((GameEngine.formationFlags & 0x20) != 0) {
            angle = GameEngine.wrapAngle(this.direction - (step >> 8));
        }
        // The chain head (index 5) moves step from its own centre each call.
        if ((GameEngine.formationFlags & 0x80) != 0 && this.chainIndex == 5) {
            radius = step;
        }
        int nextX = centerX + Util.cos(radius, angle);
        int nextY = centerY + Util.sin(radius, angle);
        if (probe) {
            if ((GameEngine.formationFlags & 0x80) != 0 && this.chainIndex == 5) {
                // The chain head gets a random turn from Engine.random(64, -64) on each probe.
                this.direction += Engine.random(64, -64);
                this.direction = GameEngine.wrapAngle(this.direction);
            }
            // Formation bit 0x4000, or a deactivated creature without bit 0x2000, passes the probe
            // without a tile test.
            if ((GameEngine.formationFlags & 0x4000) != 0 || (this.flags & 0x200) != 0 && (GameEngine.formationFlags & 0x2000) == 0) {
                return true;
            }
            if (GameEngine.tileTypeAt(nextX, nextY, 16) < 5) {
                return false;
            }
        } else {
            // shift the trail of previous positions
            this.path[8] = this.path[6];
            this.path[9] = this.path[7];
            this.path[6] = this.path[4];
            this.path[7] = this.path[5];
            this.path[4] = this.path[2];
            this.path[5] = this.path[3];
            this.path[2] = this.path[0];
            this.path[3] = this.path[1];
            if ((GameEngine.formationFlags & 0x80) != 0) {
                if (this.chainIndex == 5) {
                    this.distance = 0;
                    this.direction = angle;
                    this.path[12] = nextX;
                    this.path[0] = nextX;
                    this.path[13] = nextY;
                    this.path[1] = nextY;
                    // A blocked head slides with resolveMove from its last position; on open
                    // ground bit 0x80000 adds a random turn up to step >> 8.
                    if (GameEngine.tileTypeAt(nextX, nextY, 16) < 5) {
                        int slid = GameEngine.resolveMove(this.path, 0, 1, this.path[2], this.path[3], angle, true, false);
                        if (slid != -1) {
                            this.direction = slid;
                        }
                    } else if ((GameEngine.formationFlags & 0x80000) != 0) {
                        this.direction += Engine.random(step >> 8, -(step >> 8));
                        this.direction = GameEngine.wrapAngle(this.direction);
                    }
                } else {
                    int headX = GameEngine.sprites[5].path[0];
                    int headY = GameEngine.sprites[5].path[1];
                    // A follower takes its predecessor's position from four moves back, so links
                    // keep a gap; distance and direction are taken from its old position to the
                    // head before it moves.
                    int trailX = GameEngine.sprites[this.chainIndex - 1].path[8];
                    int trailY = GameEngine.sprites[this.chainIndex - 1].path[9];
                    this.path[12] = headX;
                    this.path[13] = headY;
                    this.distance = distanceBetween(this.path[0], this.path[1], headX, headY);
                    this.direction = Util.angle(this.path[0] - this.path[12], this.path[1] - this.path[13]);
                    this.path[0] = trailX;
                    this.path[1] = trailY;
                }
            } else {
                this.distance = radius;
                this.direction = angle;
                this.path[0] = nextX;
                this.path[1] = nextY;
                this.path[12] = centerX;
                this.path[13] = centerY;
            }
        }
        return result;
    }

    /**
     * A move that stays in the same 16-pixel cell index goes straight by step along
     * direction+heading. Crossing into another cell snaps to the cell edge first, then tries up to
     * three resolveMove targets one pixel away.
     */
    public void stepForward(int step) {
        int turned = GameEngine.wrapAngle(this.direction + this.heading);
        int aheadCell = GameEngine.cellIndexAt(this.path[0] + Util.cos(step, this.direction + this.heading), this.path[1] + Util.sin(step, this.direction + this.heading), 16);
        if (this.groundCell != aheadCell) {
            int remaining = snapToGrid(step);
            int sideX = Util.cos(256L, this.direction + this.heading);
            int sideY = Util.sin(256L, this.direction + this.heading);
            if (sideX > 0) {
                sideX = 256;
            }
            if (sideX < 0) {
                sideX = -256;
            }
            if (sideY > 0) {
                sideY = 256;
            }
            if (sideY < 0) {
                sideY = -256;
            }
            // First target: one pixel sideways on each axis along the sign of the sideways
            // direction.
            this.path[12] = this.path[0] + sideX;
            this.path[13] = this.path[1] + sideY;
            GameEngine.tileTypeAt(this.path[12], this.path[13], 16);
            int forwardX = Util.cos(256L, this.direction);
            int forwardY = Util.sin(256L, this.direction);
            int backX;
            if (forwardX > 0) {
                backX = 256;
            } else if (forwardX < 0) {
                backX = -256;
            } else {
                backX = 0;
            }
            int backY;
            if (forwardY > 0) {
                backY = 256;
            } else if (forwardY < 0) {
                backY = -256;
            } else {
                backY = 0;
            }
            GameEngine.tileTypeAt(this.path[12] - backX, this.path[13] - backY, 16);
            GameEngine.cellFlags(GameEngine.cellIndexAt(this.path[12], this.path[13], 16));
            int firstTry = GameEngine.resolveMove(this.path, 12, 13, this.path[0], this.path[1], turned, false, false);
            int result;
            // If that fails, it retries from a target one pixel back against direction.
            if (firstTry == -1) {
                int fromX = this.path[12];
                int fromY = this.path[13];
                this.path[12] -= backX;
                this.path[13] -= backY;
                result = GameEngine.resolveMove(this.path, 12, 13, fromX, fromY, turned, false, false);
            } else {
                // If it succeeds, it also tries the diagonal midAngle from the old position; if
                // that fails it falls back to the first target and its angle.
                int savedAngle = firstTry;
                int oldX = this.path[0];
                int oldY = this.path[1];
                this.path[0] = this.path[12];
                this.path[1] = this.path[13];
                // Shift binds looser than addition, so this is (2*direction + heading) >> 1.
                // Example: 192 and 64 give 224.
                int midAngle = this.direction + this.direction + this.heading >> 1;
                backX = Util.cos(256L, midAngle);
                backY = Util.sin(256L, midAngle);
                if (backX > 0) {
                    backX = 256;
                }
                if (backX < 0) {
                    backX = -256;
                }
                if (backY > 0) {
                    backY = 256;
                }
                if (backY < 0) {
                    backY = -256;
                }
                this.path[12] = oldX + backX;
                this.path[13] = oldY + backY;
                result = GameEngine.resolveMove(this.path, 12, 13, oldX, oldY, turned, false, false);
                if (result == -1) {
                    this.path[12] = this.path[0];
                    this.path[13] = this.path[1];
                    result = savedAngle;
                }
            }
            // Third try, reached only after both tries of the first branch failed.
            if (result == -1) {
                int fromX = this.path[12];
                int fromY = this.path[13];
                this.path[12] = this.path[0] - backX;
                this.path[13] = this.path[1] - backY;
                result = GameEngine.resolveMove(this.path, 12, 13, fromX, fromY, turned, false, false);
            }
            // On success the creature takes the returned angle, moves to the target and adds one
            // pixel per axis in the sign of the leftover distance; its size only sets the sign. On
            // failure 0x100 makes updateMovement steer back next frame.
            if (result != -1) {
                this.direction = result;
                this.path[0] = this.path[12];
                this.path[1] = this.path[13];
                int pushX = Util.cos(remaining, this.direction + this.heading);
                int pushY = Util.sin(remaining, this.direction + this.heading);
                if (pushX > 0) {
                    pushX = 256;
                }
                if (pushX < 0) {
                    pushX = -256;
                }
                if (pushY > 0) {
                    pushY = 256;
                }
                if (pushY < 0) {
                    pushY = -256;
                }
                this.path[0] += pushX;
                this.path[1] += pushY;
            } else {
                this.flags |= 0x100;
            }
            return;
        }
        this.path[0] += Util.cos(step, this.direction + this.heading);
        this.path[1] += Util.sin(step, this.direction + this.heading);
    }

    /**
     * Returns the part of step the snap did not use, at least 256 (one pixel). Example: step 512
     * and a snap of 384 leave 128, raised to 256.
     */
    public int snapToGrid(int step) {
        int startX = this.path[0];
        int startY = this.path[1];
        // align to the edge of the current 16 pixel cell
        if (this.direction > 128 && this.direction <= 255 && this.heading > 0 || this.direction < 128 && this.direction > 0 && this.heading < 0) {
            this.path[0] = (this.path[0] >> 8) / 16;
            this.path[0]++;
            this.path[0] *= 16;
            this.path[0]--;
            this.path[0] <<= 8;
        } else if (this.direction > 128 && this.direction <= 255 && this.heading < 0 || this.direction < 128 && this.direction > 0 && this.heading > 0) {
            this.path[0] = (this.path[0] >> 8) / 16;
            this.path[0] *= 16;
            this.path[0] <<= 8;
        } else if (this.direction == 0 && this.heading < 0 || this.direction == 128 && this.heading > 0) {
            this.path[1] = (this.path[1] >> 8) / 16;
            this.path[1] *= 16;
            this.path[1] <<= 8;
        } else if (this.direction == 128 && this.heading < 0 || this.direction == 0 && this.heading > 0) {
            this.path[1] = (this.path[1] >> 8) / 16;
            this.path[1]++;
            this.path[1] *= 16;
            this.path[1]--;
            this.path[1] <<= 8;
        }
        // Ground types 3 and 4 also align to a rail and may change direction.
        if (this.groundValue >= 3 && this.groundValue < 5) {
            int aligned = GameEngine.alignToRail(this.path, 0, 1, true, 0);
            if (aligned != -1) {
                this.direction = aligned;
            }
        }
        int remaining = step - distanceBetween(startX, startY, this.path[0], this.path[1]);
        if (remaining < 256) {
            remaining = 256;
        }
        return remaining;
    }

    /**
     * awayAngle points from the level point to the creature, and subtracting it moves the creature
     * toward that point, faster on each call: 512, 1024 and so on up to 4095 after 8 calls.
     */
    public void steerAway() {
        this.pullSpeed += 512;
        if (this.pullSpeed >= 4096) {
            this.pullSpeed = 4095;
        }
        int levelRec = 209 + 6 * GameEngine.level;
        int awayAngle = Util.angle(this.path[0] - (GameEngine.dataTable[levelRec + 0] << 8), this.path[1] - (GameEngine.dataTable[levelRec + 1] << 8));
        int oldX = this.path[0];
        int oldY = this.path[1];
        this.path[0] -= Util.cos(this.pullSpeed, awayAngle);
        this.path[1] -= Util.sin(this.pullSpeed, awayAngle);
        // A successful slide clears 0x100 and ends the steering; a failure keeps 0x100, so
        // updateMovement calls this again next frame.
        int slid = GameEngine.resolveMove(this.path, 0, 1, oldX, oldY, awayAngle, true, false);
        if (slid != -1) {
            this.flags &= ~0x100;
            this.direction = slid;
        } else {
            this.direction = GameEngine.wrapAngle(awayAngle);
        }
    }

    /**
     * Squares are taken in 8.8 units and summed in long, so points any distance apart are measured
     * without wrapping.
     */
    public int distanceBetween(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return Util.sqrt(dx * dx + dy * dy);
    }

    public void render(Graphics graphics) {
        // Drawn only while flag 0x1 is set, which updateStance toggles to make armoured creatures
        // flicker.
        if ((this.flags & 1) == 0) {
            return;
        }
        this.screenX = Engine.viewX(0, this.path[0]) >> 8;
        this.screenY = Engine.viewY(0, this.path[1]) >> 8;
        if (this.blink > 0) {
            int bob = 2;
            if ((this.flags & 4096) == 0) {
                bob = -2;
            }
            this.screenY += bob;
        }
        int drawX = this.screenX - this.offsetX;
        int drawY = this.screenY - this.offsetY;
        // Orientation bit 2 moves the sprite one pixel right, and a clear bit 1 one pixel down.
        if ((this.orientation & 2) != 0) {
            drawX++;
        }
        if ((this.orientation & 1) == 0) {
            drawY++;
        }
        // A deactivated role 2 creature, or one with energy 16 or less, is drawn as one pixel
        // whose colour cycles with distance and ageTicks while worldFlags 0x1000000 is set.
        if ((this.role == 2) && (((this.flags & 512) != 0) || (this.energy <= 16))) {
            if ((GameEngine.worldFlags & 0x1000000) != 0) {
                graphics.setColor(Engine.blendColor(255, 16777215, ((this.distance >> 8) + GameEngine.ageTicks * 32) % 256));
            } else {
                graphics.setColor(Engine.dotColor);
            }
            graphics.drawLine(Engine.viewLeft + drawX, Engine.viewTop + drawY, Engine.viewLeft + drawX, Engine.viewTop + drawY);
            return;
        }
        int max = this.energy;
        if (max <= 16) {
            max = 16;
        }
        // The last argument is energy raised to at least 16, times 4: 255 gives 1020, and 10 gives
        // 64.
        drawSprite(graphics, drawX, drawY, (max & 255) << 2);
        if ((this.flags & 65536) != 0) {
            drawRings(graphics);
        }
    }

    /**
     * hudOrientation picks a 24-entry row of hudLayout by quarter turn and the bar direction,
     * wheel, as the next quarter; both scores are drawn as 6 digits.
     */
    public void drawHud(Graphics graphics) {
        int x = GameEngine.hudOrientation / 64 * 24;
        int y = GameEngine.hudOrientation >> 6;
        int wheel = (GameEngine.hudOrientation & -64) + 64;
        for (int i = 0; i < 2; i++) {
            int num = Engine.formatNumber(null, GameEngine.scores[i], 0, 0, 6, false, -2, 0);
            int tx = 0;
            while (--num >= 0) {
                // Each character minus '0' (48), plus 10 per quarter, picks a glyph, and tx spaces
                // glyphs 6 apart along the layout's step vector.
                Engine.drawGlyph(graphics, GameEngine.hudLayout[x + 2 + i * 2] + GameEngine.hudLayout[x + 0] * tx, GameEngine.hudLayout[x + 3 + i * 2] + GameEngine.hudLayout[x + 1] * tx, 0, Engine.digitBuffer[num] - 48 + y * 10, -1, true, 0, (byte[]) Engine.getResource(GameEngine.iconIndexes[4]));
                tx += 6;
            }
        }
        Engine.drawFrame(graphics, 16777215, 0, GameEngine.hudLayout[x + 10], GameEngine.hudLayout[x + 11], GameEngine.hudLayout[x + 12], GameEngine.hudLayout[x + 13], 1);
        // stateBytes[30] (0..31) becomes 0..27: 16 gives 14. The bar is that long along wheel and
        // 2 wide across it, and a zero component is raised to 1 so a nonzero bar stays visible.
        int slide = (GameEngine.stateBytes[30] * 28) / 32;
        int x2 = Util.cos(slide, wheel) + Util.sin(2L, wheel);
        int y2 = Util.sin(slide, wheel) + Util.cos(2L, wheel);
        if (x2 == 0 && slide != 0) {
            x2 = 1;
        }
        if (y2 == 0 && slide != 0) {
            y2 = 1;
        }
        Engine.fillBar(graphics, 16776960, GameEngine.hudLayout[x + 14], GameEngine.hudLayout[x + 15], x2, y2);
        Engine.drawFrame(graphics, 16777215, 0, GameEngine.hudLayout[x + 16], GameEngine.hudLayout[x + 17], GameEngine.hudLayout[x + 18], GameEngine.hudLayout[x + 19], 1);
        // The fire bar shows fireTimer as a share of fireReload, which must be nonzero; loadDef
        // and advanceStep set it from definition entry 5.
        int bar = (this.fireTimer * 28) / this.fireReload;
        int x3 = Util.cos(bar, wheel) + Util.sin(2L, wheel);
        int y3 = Util.sin(bar, wheel) + Util.cos(2L, wheel);
        if (x3 == 0 && bar != 0) {
            x3 = 1;
        }
        if (y3 == 0 && bar != 0) {
            y3 = 1;
        }
        Engine.fillBar(graphics, 16711680, GameEngine.hudLayout[x + 20], GameEngine.hudLayout[x + 21], x3, y3);
    }
}
