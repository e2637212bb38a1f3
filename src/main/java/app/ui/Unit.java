/*
 * Runs and draws one actor on the tile map: the player (type 0), an enemy, a boss (types 11 to
 * 15), a summoned minion or a frameless script object. Its data lives in the short arrays state
 * and attrs and the int row stats. update advances the animation, then runs the behaviour chosen
 * by the state code in attrs[9]; setState is the one place where a state change picks its
 * animation index. Hits travel from attackAll through inRange and calcDamage to takeHit, which may
 * enter death state 3 and later onDeath. init or placeAt must set the position before update,
 * paint and paintOverlay use it.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Player, monsters and summons share this class; which branches run is chosen mostly by getType()
 * and by whether frames is null.
 */
public class Unit implements Actor {
    /**
     * Frame of the hurt spark drawn over the unit in state 2, or -1 for none; setState starts it
     * at 0 and paint advances it once per paint until it equals textLength.
     */
    byte textFrame = -1;
    byte textLength = 0;
    private byte overlayKind = -1;
    private boolean wasBlocked = false;
    /**
     * Cleared while a type 12 unit retreats in state 8 and set again when that animation ends.
     * inRange never picks a target whose flag is clear, and a unit with the flag clear never
     * starts a strike from the walk probe.
     */
    boolean aggressive = true;
    /**
     * Floating damage numbers, each a short[] of {life, rise, value, crit flag}. setState adds one
     * on entering state 2 or 3 and the freeze skill adds another; paint ages and removes them.
     */
    private Vector floatTexts = new Vector();
    /**
     * Set by setState when a hurt unit qualifies for knockback; state 2 pushes the unit each tick
     * while it is set and clears it when the hurt animation ends.
     */
    private boolean knockedBack = false;
    /**
     * Set on the player when an enemy attack is dodged. While set, attackAll skips every enemy
     * hit; paint clears it once attrs[12] counts below 1 in a paint with no float texts.
     */
    private boolean dodging = false;
    /**
     * Hits taken by a type 12 unit since its last retreat; once it exceeds retreatLimit, the idle
     * state resets it and sends the unit into retreat state 8.
     */
    private byte hitCount = 0;
    /**
     * Starts at 5 and drops to 3 once hp falls below 30% of the maximum, so the unit retreats
     * after 4 hits instead of 6; nothing here raises it again.
     */
    private byte retreatLimit = 5;
    /**
     * Divisor for the post-attack wait stats[5]. The boss summon roll sets it to 2, which halves
     * every later wait: a stats[5] of 30 gives 15 ticks.
     */
    private byte speedMul = 1;
    /**
     * Position and animation data: [0] and [1] pixel position, [2] hidden countdown, [3] and [4]
     * animation and overlay tick counters, [5] animation index (-1 hidden), [6] frame set, [7]
     * last damage shown, [8] crit flag, [9] frame index. It needs at least 10 entries.
     */
    protected short[] state;
    /**
     * Cell and behaviour data: [0] and [1] current cell, [2] and [3] home cell, [4] wait ticks,
     * [7] script id, [8] facing direction, [9] behaviour state, [10] idle count for act, [12]
     * dodge countdown and text offset, [16] hp percent that fires event 13, [17] overlay frame,
     * [18] monster table row. Most writes cast to byte.
     */
    protected short[] attrs;
    /**
     * Combat row from the monster table, null until loadStats: [0] hp, [1] attack power, [3]
     * defence subtracted twice in calcDamage, [4] near range in cells, [5] wait after attacking,
     * [6] step length, [7] drop table row, [12] base of the exp reward, [13] amount added to
     * player stat 10, [17] maximum hp.
     */
    protected int[] stats = null;
    protected World world;
    /**
     * Result of the previous updateVisible call; a change sets dirty bit 4.
     */
    private boolean lastVisible;
    /**
     * frames[anim][frame] lists sprite ids per animation. Null marks a frameless unit: setState
     * keeps it hidden at -1, act returns at once for it, and updateVisible tests it by cell
     * instead of by sprite bounds.
     */
    protected short[][] frames;
    /**
     * The low 4 bits are the base animation period in ticks; bits 4 to 9 are the type that getType
     * reads.
     */
    protected int typeBits;
    /**
     * Looping sprite list drawn by paintOverlay and chosen by setOverlayKind; update advances its
     * frame every (overlayRate & 15) * overlayMul ticks.
     */
    protected short[] overlay;
    protected int overlayRate;
    protected byte overlayMul;
    /**
     * Per-frame multiplier on the animation period, read from the sprite tag by loadHitBox and
     * loadFrameBox; loadFrameBox resets it to 1 before reading a frame's tag.
     */
    protected byte animMul;
    /**
     * Attack box of the current frame relative to state[0] and state[1], set by loadFrameBox;
     * inRange tests it against the other unit's hit box.
     */
    protected short clipLeft;
    protected short clipRight;
    protected short clipTop;
    protected short clipBottom;
    /**
     * Body box from the first sprite of animation 0, set by loadHitBox. Attackers hit this box,
     * and the hurt spark and centre point are placed on it.
     */
    protected short hitLeft;
    protected short hitRight;
    protected short hitTop;
    protected short hitBottom;
    /**
     * Set by the freeze skill in attackAll; while set, setState turns every state except 7 into
     * another wait, and paint runs the effect phases.
     */
    private boolean frozen;
    private byte effectPhase = 0;
    /**
     * Counts up to 3000 and wraps in update; setState resets it to time the effect phases, whose
     * frame is effectTick / 4.
     */
    private int effectTick = 0;
    /**
     * 0, or 1 after a type 15 unit falls below 90% hp; each tier adds 28 to the animation index,
     * one block of 7 states times 4 directions.
     */
    private int tier = 0;
    /**
     * Path following state for move: index of the next waypoint, calls spent on it (at most 5),
     * and the facing after the last waypoint. path holds byte[]{col, row} entries.
     */
    public int pathIndex = 0;
    public int pathStep = 0;
    public int lastDir = 0;
    public Vector path = new Vector();
    /**
     * State code that was in attrs[9] before the latest setState.
     */
    int prevState = 0;
    boolean dead = false;
    /**
     * Skill code passed to attackAll from states 4 and 6; it also decides which boss state follows
     * an attack. setState resets it to -1.
     */
    private byte pendingAction = -1;

    /**
     * Sizes of 0 or less fall back to 10 and 20, which fit the highest indices used, state[9] and
     * attrs[18]. state[5] starts at -1, so the unit stays hidden and unanimated until setState
     * gives it an animation.
     */
    public Unit(World world, int stateSize, int attrSize) {
        this.world = world;
        if (stateSize <= 0) {
            stateSize = 10;
        }

        if (attrSize <= 0) {
            attrSize = 20;
        }

        this.state = new short[stateSize];
        this.attrs = new short[attrSize];
        this.state[5] = -1;
        this.animMul = 1;
        this.overlayMul = 1;
    }

    /**
     * A unit counts as dead when it is hidden (state[5] < 0) or in death state 3, so a unit hidden
     * by onDeath stays dead.
     */
    boolean isDead(boolean flag) {
        if (this.state[5] < 0) {
            return true;
        }
        if (this.attrs[9] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Framed units that are hidden or dying never touch; frameless ones are always tested. The
     * unit is a 16 by 16 box centred on the point that world.locate returns for its pixel
     * position.
     */
    boolean touches(short[] rect) {
        if (this.frames != null && this.isDead(false)) {
            return false;
        }
        short[] pos = this.world.locate(this.state[0], this.state[1], null, false);
        return MainCanvas.rectsOverlap(rect,
                new short[]{(short) (pos[0] - 8), (short) (pos[1] - 8), (short) (pos[0] + 8), (short) (pos[1] + 8)});
    }

    /**
     * A dir above 3 becomes a random direction. For framed units the animation index is dir + 4 *
     * state + 28 * tier: dir 1, attack state 4 and tier 1 give 1 + 16 + 28 = 45. Wait state 7 uses
     * index dir, the first four animations.
     */
    void setState(int dir, int newState) {
        if (dir > 3) {
            dir = this.world.nextInt(4);
        }
        // Every state change drops the pending skill and clears the animation tick; prevState
        // keeps the old code.
        this.pendingAction = -1;
        this.prevState = this.attrs[9];
        this.state[3] = 0;
        this.attrs[8] = (byte) dir;
        this.attrs[9] = (byte) newState;
        // Frameless units only record the state and stay hidden; the frame, hurt text and
        // knockback steps below need frames.
        if (this.frames == null) {
            this.state[5] = -1;
            return;
        }
        this.state[9] = 0;
        if (this.attrs[9] == 7) {
            this.state[5] = this.attrs[8];
        } else {
            // While the freeze effect runs, any state change becomes an 8 tick wait in state 7,
            // and the effect moves to phase 3. The nested call cannot recurse again because state
            // 7 takes the branch above. The unit keeps repeating these waits until paint finishes
            // phase 3 and clears frozen.
            if (this.frozen) {
                this.effectPhase = 3;
                this.effectTick = 8;
                this.setState(this.attrs[8], 7);
                this.attrs[4] = 8;
                return;
            }
            this.frozen = false;
            this.state[5] = (short) (this.attrs[8] + 4 * this.attrs[9] + this.tier * 28);
        }
        // Loading the attack box of frame 0 lets inRange match the new animation at once.
        this.loadFrameBox(this.state[5], this.state[9]);
        // Hurt and dying units get a floating number entry of {life 5, rise 0, value, crit flag}.
        // Knockback applies only to types outside 11 to 15, and only while the player's
        // animation is 20 to 23, the tier 0 block of state 5.
        if (this.attrs[9] == 2 || this.attrs[9] == 3) {
            if (this.getType() != 14 && this.getType() != 15 && this.getType() != 13 && this.getType() != 12 && this.getType() != 11
                    && this.world.player.state[5] >= 20 && this.world.player.state[5] <= 23) {
                this.knockedBack = true;
            }
            short[] text = {5, 0, this.state[7], this.state[8]};
            this.floatTexts.addElement(text);
        }
        // State 2 starts the hurt spark, taking its length from the normal or the crit spark set
        // chosen by state[8]; any other state stops a running spark.
        if (newState == 2) {
            this.textLength = (byte) MainCanvas.frameCount(this.state[8] == 0 ? this.world.canvas.hurtFrames : this.world.canvas.hurtFramesAlt);
            this.textFrame = 0;
            return;
        }
        this.textFrame = -1;
    }

    /**
     * Puts the unit on cell (col, row), which also becomes its home for reset, and assigns the
     * script id, tag and frame set. A frameSet of -1 leaves frames, typeBits and the hit box
     * unchanged. attrs[10] = 2 makes the first two act calls only count down. The unit stays
     * hidden until setState.
     */
    final void init(int col, int row, int frameSet, int scriptId, int tag) {
        this.attrs[0] = this.attrs[2] = (byte) col;
        this.attrs[1] = this.attrs[3] = (byte) row;
        this.lastVisible = false;
        this.overlay = null;
        this.world.fillCoords(this.attrs[2], this.attrs[3], this.state);
        this.attrs[7] = (byte) scriptId;
        this.state[5] = -1;
        this.attrs[11] = (byte) tag;
        this.state[6] = (short) frameSet;
        if (frameSet != -1) {
            this.typeBits = MainCanvas.frameGroupTypes[frameSet];
            this.frames = MainCanvas.frameGroups[frameSet];
            this.attrs[10] = 2;
            this.loadHitBox();
        }
        this.state[2] = 0;
        // A boss that already has stats and is not dying shows its hp in the player's target bar;
        // loadStats does the same when the stats arrive later.
        if ((this.getType() == 14 || this.getType() == 15 || this.getType() == 13 || this.getType() == 12 || this.getType() == 11)
                && this.stats != null && this.attrs[9] != 3) {
            this.world.player.hasTarget = true;
            this.world.player.targetHp = this.stats[0];
            this.world.player.targetMaxHp = this.stats[17];
        }
    }

    /**
     * Moves the current cell, the home cell and the pixel position, and leaves the behaviour state
     * untouched.
     */
    final void placeAt(int col, int row, boolean snap) {
        this.attrs[0] = this.attrs[2] = (byte) col;
        this.attrs[1] = this.attrs[3] = (byte) row;
        this.world.fillCoords(this.attrs[2], this.attrs[3], this.state);
    }

    /**
     * Does nothing for a negative row. Columns 2 up to the second to last go to stats[col - 2],
     * with text columns skipped; the column count comes from entry 1 of the table.
     */
    final void loadStats(int row) {
        if (row < 0) {
            return;
        }
        this.attrs[18] = (byte) row;
        int length = ((int[]) Main.game.monsterTable.elementAt(1)).length;
        this.stats = new int[18];
        for (int col = 2; col < length - 1; col++) {
            if (!MainCanvas.isTextColumn(Main.game.monsterTable, col)) {
                this.stats[col - 2] = MainCanvas.accessBits(Main.game.monsterTable, row, col, 0, null, false);
            }
        }
        String[] text = {""};
        MainCanvas.accessBits(Main.game.monsterTable, row, 1, 0, text, false);
        // Column 1's text, when longer than 2 characters, gives three one-digit values: "325" sets
        // stats[14] to 3, stats[15] to 2 (then times 10, so 20) and stats[16] to 5. A non-digit
        // there throws NumberFormatException.
        if (text[0].length() > 2) {
            for (int i = 0; i < 3; i++) {
                this.stats[i + 14] = Integer.parseInt(text[0].substring(i, i + 1));
            }
        }
        this.stats[15] *= 10;
        // The maximum hp is the starting hp; reset and the hp percentages in update read it.
        this.stats[17] = this.stats[0];
        if (this.getType() == 14 || this.getType() == 15 || this.getType() == 13 || this.getType() == 12 || this.getType() == 11) {
            this.world.player.hasTarget = true;
            this.world.player.targetHp = this.stats[0];
            this.world.player.targetMaxHp = this.stats[17];
        }
    }

    /**
     * Draw order key. Modes below 2 sort by pixel y. Other modes use row * 100 + 100 - col: row 3,
     * col 5 gives 395, so a larger row gives a larger key and, within a row, a larger column gives
     * a smaller one while col stays below 100.
     */
    final int sortKey(int mode) {
        if (mode < 2) {
            return this.state[1];
        }
        return this.attrs[1] * 100 + 100 - this.attrs[0];
    }

    /**
     * Advances the animation, runs the behaviour for the state in attrs[9], then counts down
     * timers. Returns true when it stopped at a blocker in front of a type 0 unit, or when an event
     * 8 countdown started a task. An early return also skips the tick counters for that call.
     */
    boolean update(int key) {
        // effectTick wraps from 3000 to 0, so the effect frames computed from it stay bounded.
        if (this.effectTick < 3000) {
            ++this.effectTick;
        } else {
            this.effectTick = 0;
        }
        int type = this.getType();
        // attrs[16] is an hp percent threshold: with 40 of 100 hp left and attrs[16] = 50, 50 >=
        // 40, so script event 13 is queued once and the threshold cleared. stats must be loaded
        // whenever attrs[16] is positive.
        if (this.attrs[16] > 0 && this.attrs[16] >= this.stats[0] * 100 / this.stats[17]) {
            ActionTask task = new ActionTask(this.attrs[7], 13, this.world.scriptPage(-1, this.attrs[7], 0, false), this, false);
            this.world.tasks.addElement(task);
            this.world.register(0, 13, true);
            this.attrs[16] = 0;
            return false;
        }
        boolean animated = false;
        boolean cycleDone = false;
        // Only shown, framed units animate. A period below 2 advances every tick; otherwise the
        // frame advances when state[3] is a multiple of the period, so base 3 times animMul 2
        // advances every 6 ticks. cycleDone marks the wrap to frame 0 that most states wait for.
        if (this.state[5] >= 0 && this.frames != null) {
            int rate;
            if ((rate = (this.typeBits & 15) * this.animMul) < 2 || this.state[3] % rate == 0) {
                this.state[3] = 0;
                int length = this.frames[this.state[5]].length;
                if (this.state[9] + 1 < length) {
                    this.state[9]++;
                } else {
                    this.state[9] = 0;
                    cycleDone = true;
                }
                this.loadFrameBox(this.state[5], this.state[9]);
                this.world.dirtyFlags |= 5;
                animated = true;
            }
            // The overlay loops on its own counter state[4] and frame attrs[17], and only for
            // shown framed units.
            int overlayPeriod = (this.overlayRate & 15) * this.overlayMul;
            if (this.overlay != null && (overlayPeriod < 2 || this.state[4] % overlayPeriod == 0)) {
                this.state[4] = 0;
                int length = this.overlay.length;
                if (this.attrs[17] + 1 < length) {
                    this.attrs[17]++;
                } else {
                    this.attrs[17] = 0;
                }
                this.world.dirtyFlags |= 5;
            }
        }

        switch (this.attrs[9]) {
            // Idle. The wait in attrs[4] counts down here; on the type 12 path below it drops
            // again, so that unit's wait falls by two per tick.
            case 0:
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                }
                // Type 12 runs this each tick while the player is not in state 8 or 10. It
                // retreats after too many hits, waits, or acts when near; otherwise it summons
                // model 31 one row below the player's cell, casts in state 5 facing the player,
                // then waits stats[5] / speedMul ticks.
                if (type == 12 && this.world.player.attrs[9] != 8 && this.world.player.attrs[9] != 10) {
                    if (this.stats[0] < this.stats[17] * 30 / 100) {
                        this.retreatLimit = 3;
                    }
                    if (this.hitCount > this.retreatLimit) {
                        this.hitCount = 0;
                        this.aggressive = false;
                        this.setState(this.attrs[8], 8);
                        break;
                    }
                    if (this.attrs[4] > 0) {
                        this.attrs[4]--;
                        break;
                    }
                    if (this.isNear(this.world.player)) {
                        this.act(type);
                        this.setState(this.attrs[8], 1);
                        break;
                    }
                    for (int i = 0; i < 1; i++) {
                        if (i == 0) {
                            ((Summon) this.spawnMinionAt(31, 51, 0, false, this.world.player.attrs[0], this.world.player.attrs[1] + 1)).power = this.stats[1];
                        } else {
                            ((Summon) this.spawnMinionAt(31, 51, 0, false,
                                    this.world.nextRange(this.world.player.attrs[0] - 3, this.world.player.attrs[0] + 3),
                                    this.world.nextRange(this.world.player.attrs[1] - 15, this.world.player.attrs[1] + 15))).power = this.stats[1];
                        }
                    }
                    byte[] dirs = {0, 0, 0, 0};
                    this.shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                    this.setState(dirs[0], 5);
                    this.attrs[4] = (byte) (this.stats[5] / this.speedMul);
                    break;
                }
                // Other types choose their next move only when the idle animation completes: a
                // pending wait moves them to state 7, otherwise act decides for types above 0.
                if (cycleDone) {
                    if (this.attrs[4] > 0) {
                        this.setState(this.attrs[8], 7);
                        break;
                    }
                    if (type > 0) {
                        this.act(type);
                    }
                }
                break;
            case 1:
                // Walk. Frameless walkers stay in place.
                if (this.frames != null) {
                    // Bosses 11, 13, 14 and 15 summon here while the player is not in state 8 or
                    // 10.
                    if ((type == 11 || type == 14 || type == 13 || type == 15) && this.world.player.attrs[9] != 8 && this.world.player.attrs[9] != 10) {
                        // Type 15 enters transform state 14 once it is below 90% hp. setState runs
                        // before tier changes, so the transform plays from index 0 + 4 * 14 = 56,
                        // and later animations come from the tier 1 block.
                        if (type == 15 && this.stats[0] < this.stats[17] * 90 / 100 && this.tier == 0) {
                            this.setState(0, 14);
                            this.tier = 1;
                            break;
                        }
                        // When the boss is near and its wait is over, the minion model is 33 by
                        // default, 32 for type 15 and 31 for type 14.
                        if (this.isNear(this.world.player)) {
                            if (this.attrs[4] > 0) {
                                this.attrs[4]--;
                            } else {
                                int minionType = 33;
                                if (type == 13) {
                                    minionType = 33;
                                }
                                if (type == 15) {
                                    minionType = 32;
                                }
                                if (type == 14) {
                                    minionType = 31;
                                }
                                // When the player is more than 50 pixels away on both axes, three
                                // minions appear: one a row below the player's cell, two at
                                // nextRange over the player's column ±3 and row ±15. Otherwise,
                                // once the boss has lost any hp, a 40% roll sets speedMul to 2 and
                                // spawns three within ±3 on both axes. Both paths lead to cast
                                // state 5.
                                if (Math.abs(this.state[0] - this.world.player.state[0]) > 50 && Math.abs(this.state[1] - this.world.player.state[1]) > 50) {
                                    for (int i = 0; i < 3; i++) {
                                        if (i == 0) {
                                            ((Summon) this.spawnMinionAt(minionType, 51, 0, false, this.world.player.attrs[0], this.world.player.attrs[1] + 1)).power = this.stats[1];
                                        } else {
                                            ((Summon) this.spawnMinionAt(minionType, 51, 0, false,
                                                    this.world.nextRange(this.world.player.attrs[0] - 3, this.world.player.attrs[0] + 3),
                                                    this.world.nextRange(this.world.player.attrs[1] - 15, this.world.player.attrs[1] + 15))).power = this.stats[1];
                                        }
                                    }
                                    this.setState(this.attrs[8], 5);
                                    this.attrs[4] = (byte) (this.stats[5] / this.speedMul);
                                } else if (this.stats[0] < this.stats[17] * 100 / 100 && this.world.nextInt(100) < 40) {
                                    this.speedMul = 2;
                                    for (int i = 0; i < 3; i++) {
                                        if (i == 0) {
                                            ((Summon) this.spawnMinionAt(minionType, 51, 0, false, this.world.player.attrs[0], this.world.player.attrs[1] + 1)).power = this.stats[1];
                                        } else {
                                            ((Summon) this.spawnMinionAt(minionType, 51, 0, false,
                                                    this.world.nextRange(this.world.player.attrs[0] - 3, this.world.player.attrs[0] + 3),
                                                    this.world.nextRange(this.world.player.attrs[1] - 3, this.world.player.attrs[1] + 3))).power = this.stats[1];
                                        }
                                    }
                                    this.setState(this.attrs[8], 5);
                                    this.attrs[4] = (byte) (this.stats[5] / this.speedMul);
                                }
                            }
                        }
                    }

                    // Probe the attack animation towards the player to see whether any frame reaches it
                    // The probe borrows the tier 0 attack block (dir + 4 * 4) and tests each
                    // frame's clip box against the player.
                    int dir = this.dirTowards(this.world.player);
                    short savedAnim = this.state[5];
                    short savedFrame = this.state[9];
                    short savedDir = this.attrs[8];
                    this.attrs[8] = (byte) dir;
                    this.state[5] = (byte) (dir + 16);
                    this.state[9] = 0;
                    boolean reachable = false;
                    boolean canStrike;
                    // The probe runs only while the player's attrs[13] is 0 or less; otherwise no
                    // strike is possible this tick. The saved animation, frame and direction are
                    // put back either way, and the frame box is reloaded, so the probe leaves no
                    // trace.
                    if (this.world.player.attrs[13] <= 0) {
                        for (int i = 0; i < this.frames[this.state[5]].length; i++) {
                            this.loadFrameBox(this.state[5], i);
                            if (reachable = this.inRange(this.world.player)) {
                                break;
                            }
                        }
                        this.state[5] = savedAnim;
                        this.state[9] = savedFrame;
                        this.attrs[8] = savedDir;
                        this.loadFrameBox(this.state[5], this.state[9]);
                        canStrike = this.aggressive && reachable;
                    } else {
                        this.state[5] = savedAnim;
                        this.state[9] = savedFrame;
                        this.attrs[8] = savedDir;
                        canStrike = false;
                    }

                    // A strike needs an aggressive unit and a reachable player who is not in state
                    // 8 or 10; types 0 and 12 never strike from here. The unit faces the player
                    // and attacks in state 4.
                    if (canStrike && this.world.player.attrs[9] != 8 && this.world.player.attrs[9] != 10 && type != 0 && type != 12) {
                        int strikeDir = this.dirTowards(this.world.player);
                        int roll = this.world.nextInt(100);
                        switch (this.getType()) {
                            case 11:
                            case 13:
                            case 16:
                            case 17:
                                break;
                            default:
                                roll = 100;
                                break;
                        }
                        if (this.stats[0] < this.stats[17] * 20 / 100 && roll < 40
                                || this.stats[0] > this.stats[17] * 20 / 100 && this.stats[0] < this.stats[17] * 80 / 100 && roll < 15
                                || this.stats[0] > this.stats[17] * 80 / 100 && roll < 10) {
                            this.setState(strikeDir, 4);
                            break;
                        }
                        this.setState(strikeDir, 4);
                        break;
                    }

                    // The next pixel position comes from world.probe along the facing, stepping
                    // stats[6] pixels, or 4 when stats is null.
                    int range = this.getStepLength();
                    short[] next = this.world.probe(this.state[0], this.state[1], range, this.attrs[8]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Unit blocker;
                    // For type 0 units, a frameless blocker or a blocker with an event 4 script
                    // ends the update at once. Other types turn towards the player and attack,
                    // unless the player is in state 8 or 10. Frameless blockers never stop the
                    // move itself.
                    if ((blocker = this.world.unitAt(nextX, nextY, 8, 8, this, true)) != null && blocker != this) {
                        if (type == 0) {
                            if (blocker.frames == null) {
                                return true;
                            }
                            if (blocker.hasBumpEvent(4)) {
                                ActionTask task = new ActionTask(blocker.attrs[7], 4, this.world.scriptPage(-1, blocker.attrs[7], 0, false), blocker);
                                this.world.tasks.addElement(task);
                                this.world.register(0, 13, true);
                                return true;
                            }
                        } else if (this.world.player.attrs[9] != 8 && this.world.player.attrs[9] != 10) {
                            byte[] dirs = {0, 0, 0, 0};
                            this.shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                            this.setState(dirs[0], 4);
                        }
                        if (blocker.frames == null) {
                            blocker = null;
                        }
                    }
                    // The move commits only when no framed unit blocks; the cell follows from the
                    // new pixel position, and type 0 pulls the camera along.
                    if (blocker == null) {
                        this.state[0] = nextX;
                        this.state[1] = nextY;
                        short[] cell = this.world.locate(this.state[0], this.state[1], null, true);
                        this.attrs[0] = (byte) cell[0];
                        this.attrs[1] = (byte) cell[1];
                        if (type == 0) {
                            this.world.focusCamera(this.state[0], this.state[1], false, false);
                        }
                        this.world.dirtyFlags |= 6;
                    }
                }
                // At each completed walk cycle a non-player unit decides again through act, so
                // walking lasts whole animation cycles.
                if (cycleDone && type != 0) {
                    this.act(type);
                }
                break;
            case 2:
                // takeHit turned the unit opposite its attacker, so backDir equals the attacker's
                // facing: hit by an attacker facing 1, the unit faces 3 and slides towards 1.
                if (this.knockedBack) {
                    // Knocked back opposite to the facing direction
                    int backDir = (this.attrs[8] + 2) % 4;
                    // While knocked back, the unit is pushed 8 to 13 pixels per update. Frameless units
                    // in the way do not stop it.
                    int distance = this.world.nextRange(8, 13);
                    int nextX = this.state[0] + World.dirOffsets[backDir][0] * distance;
                    int nextY = this.state[1] + World.dirOffsets[backDir][1] * distance;
                    Unit blocker;
                    if ((blocker = this.world.unitAt(nextX, nextY, 8, 8, this, true)) != null && blocker != this && blocker.frames == null) {
                        blocker = null;
                    }
                    if (blocker == null) {
                        this.state[0] += World.dirOffsets[backDir][0] * distance;
                        this.state[1] += World.dirOffsets[backDir][1] * distance;
                        short[] cell = this.world.locate(this.state[0], this.state[1], null, true);
                        this.attrs[0] = (byte) cell[0];
                        this.attrs[1] = (byte) cell[1];
                        if (this.getType() == 0) {
                            this.world.focusCamera(this.state[0], this.state[1], false, false);
                        }
                        this.world.dirtyFlags |= 2;
                    }
                }
                // attrs[10] = 1 makes act, for types other than 0, spend this call counting down,
                // so the hurt animation plays once more before a new move.
                if (cycleDone) {
                    if (this.knockedBack) {
                        this.attrs[10] = 1;
                        this.knockedBack = false;
                    }
                    this.act(type);
                }
                break;
            case 3:
                // Death: onDeath runs only after the full death animation.
                if (cycleDone) {
                    this.onDeath();
                }
                break;
            case 4:
                // Hits land on every tick of the attack. takeHit puts a surviving target in state
                // 2, which inRange excludes, so each target is hit once until it leaves state 2.
                this.attackAll(this == this.world.player, this.stats[1], this.pendingAction);
                if (cycleDone) {
                    // After the attack, ordinary types wait in state 7. Bosses with no pending
                    // skill also wait, except type 15, which charges in state 6; a pending skill
                    // sends a boss back to walking.
                    if (type != 11 && type != 14 && type != 13 && type != 15) {
                        this.setState(this.attrs[8], 7);
                    } else {
                        switch (this.pendingAction) {
                            case -1:
                                if (type == 15) {
                                    this.setState(this.attrs[8], 6);
                                    break;
                                }
                                this.setState(this.attrs[8], 7);
                                break;
                            default:
                                this.setState(this.attrs[8], 1);
                                break;
                        }
                    }
                    // Type 15 gets its wait when the charge ends instead.
                    if (type != 15) {
                        this.attrs[4] = (byte) (this.stats[5] / this.speedMul);
                    }
                }
                break;
            case 5:
                if (cycleDone) {
                    this.act(type);
                }
                break;
            case 6: {
                // Charge: the unit attacks each tick while moving 10 pixels per tick along its
                // facing, with the same blocker rules as walking; at the end it waits stats[5] /
                // speedMul ticks in state 7.
                this.attackAll(this == this.world.player, this.stats[1], this.pendingAction);
                short[] next = this.world.probe(this.state[0], this.state[1], 10, this.attrs[8]);
                short nextX = next[0];
                short nextY = next[1];
                Unit blocker;
                if ((blocker = this.world.unitAt(nextX, nextY, 8, 8, this, true)) != null && blocker != this) {
                    if (type == 0) {
                        if (blocker.frames == null) {
                            return true;
                        }
                        if (blocker.hasBumpEvent(4)) {
                            ActionTask task = new ActionTask(blocker.attrs[7], 4, this.world.scriptPage(-1, blocker.attrs[7], 0, false), blocker);
                            this.world.tasks.addElement(task);
                            this.world.register(0, 13, true);
                            return true;
                        }
                    } else if (this.world.player.attrs[9] != 8 && this.world.player.attrs[9] != 10) {
                        byte[] dirs = {0, 0, 0, 0};
                        this.shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                        this.setState(dirs[0], 4);
                    }
                    if (blocker.frames == null) {
                        blocker = null;
                    }
                }
                if (blocker == null) {
                    this.state[0] = nextX;
                    this.state[1] = nextY;
                    short[] cell = this.world.locate(this.state[0], this.state[1], null, true);
                    this.attrs[0] = (byte) cell[0];
                    this.attrs[1] = (byte) cell[1];
                    if (type == 0) {
                        this.world.focusCamera(this.state[0], this.state[1], false, false);
                    }
                    this.world.dirtyFlags |= 6;
                }
                if (cycleDone) {
                    this.setState(this.attrs[8], 7);
                    this.attrs[4] = (byte) (this.stats[5] / this.speedMul);
                }
                break;
            }
            case 7:
                // Wait: counts attrs[4] down, then returns to idle.
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                    break;
                }
                this.setState(this.attrs[8], 0);
                break;
            case 8:
                // Retreat: once the vanishing animation ends, the unit becomes aggressive again,
                // reappears in a random quarter of the view, plays appear state 9 and then idles.
                if (cycleDone) {
                    this.aggressive = true;
                    int corner = this.world.nextInt(4);
                    // viewport[2] and [3] are the view's first column and row; shifting by 4
                    // multiplies by 16 to reach pixel units. Each quarter is scanned in 10 pixel
                    // steps for a spot where unitAt finds no unit in an 8 by 8 area: 0 from the
                    // origin outwards, 1 from the far x edge, 2 from the far y edge, 3 from the
                    // far corner.
                    int originX = this.world.viewport[2] << 4;
                    int originY = this.world.viewport[3] << 4;
                    // Reappear at a free spot in a random quarter of the screen
                    switch (corner) {
                        case 0:
                            for (int dx = 0; dx < MainCanvas.screenWidth / 2; dx += 10) {
                                for (int dy = 0; dy < MainCanvas.screenHeight / 2; dy += 10) {
                                    if (this.world.unitAt(originX + dx, originY + dy, 8, 8, this, true) == null) {
                                        this.state[0] = (short) (originX + dx);
                                        this.state[1] = (short) (originY + dy);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (int dx = MainCanvas.screenWidth; dx > MainCanvas.screenWidth / 2; dx -= 10) {
                                for (int dy = 0; dy < MainCanvas.screenHeight / 2; dy += 10) {
                                    if (this.world.unitAt(originX + dx, originY + dy, 8, 8, this, true) == null) {
                                        this.state[0] = (short) (originX + dx);
                                        this.state[1] = (short) (originY + dy);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            for (int dx = 0; dx < MainCanvas.screenWidth / 2; dx += 10) {
                                for (int dy = MainCanvas.screenHeight; dy > MainCanvas.screenHeight / 2; dy -= 10) {
                                    if (this.world.unitAt(originX + dx, originY + dy, 8, 8, this, true) == null) {
                                        this.state[0] = (short) (originX + dx);
                                        this.state[1] = (short) (originY + dy);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 3:
                            for (int dx = MainCanvas.screenWidth; dx > MainCanvas.screenWidth / 2; dx -= 10) {
                                for (int dy = MainCanvas.screenHeight; dy > MainCanvas.screenHeight / 2; dy -= 10) {
                                    if (this.world.unitAt(originX + dx, originY + dy, 8, 8, this, true) == null) {
                                        this.state[0] = (short) (originX + dx);
                                        this.state[1] = (short) (originY + dy);
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    this.setState(this.attrs[8], 9);
                }
                break;
            case 9:
                if (cycleDone) {
                    this.setState(this.attrs[8], 0);
                }
                break;
            case 14:
                // Transform: the wait counts down while the animation plays; at its end the boss
                // walks.
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                }
                if (cycleDone) {
                    this.setState(this.attrs[8], 1);
                }
                break;
            default:
                break;
        }

        // Overridable hook that receives the input key and whether a frame advanced; it is called
        // only in idle and walk and is empty here.
        if (this.attrs[9] < 2) {
            this.noop(key, animated);
        }

        // Both tick counters rise on every call that reaches this point, hidden units included.
        this.state[3]++;
        this.state[4]++;
        // A hidden unit with frames counts state[2] down and fires event 8 once when it reaches 0.
        // A shown unit counts down its script's entry in World.scriptTimers and fires event 8 when
        // that entry reaches 0.
        if (this.state[5] < 0 && this.frames != null) {
            if (this.state[2] > 0) {
                this.state[2]--;
                if (this.state[2] <= 0) {
                    return this.triggerEvent(8);
                }
            }
        } else if (this.attrs[7] != 0 && World.scriptTimers[this.world.register(2, 0, false)][this.attrs[7]] > 0) {
            World.scriptTimers[this.world.register(2, 0, false)][this.attrs[7]]--;
            if (World.scriptTimers[this.world.register(2, 0, false)][this.attrs[7]] <= 0) {
                return this.triggerEvent(8);
            }
        }
        return false;
    }

    /**
     * Hidden framed units are invisible. Frameless units count as visible within one cell outside
     * the viewport's cell range [2] to [5]. An animation of 255 takes its bounds from frame 12 of
     * the digit sprites; other units use their current frame, clamped to the last one.
     */
    final boolean updateVisible(short[] rect) {
        boolean visible;
        if (visible = this.state[5] >= 0 || this.frames == null) {
            if (this.frames == null) {
                visible = this.attrs[0] >= this.world.viewport[2] - 1 && this.attrs[0] < this.world.viewport[4] + 1 && this.attrs[1] >= this.world.viewport[3] - 1 && this.attrs[1] < this.world.viewport[5] + 1;
            } else if (this.state[5] == 255) {
                short[] hitbox = {0, 0, 0, 0};
                int x = this.state[0] + this.world.viewport[6];
                int y = this.state[1] + this.world.viewport[7];
                this.world.canvas.computeBounds(x, y, this.world.canvas.digitSprites, 12, hitbox, 0);
                visible = MainCanvas.rectsOverlap(rect, hitbox);
            } else {
                short[] hitbox = {0, 0, 0, 0};
                int x = this.state[0] + this.world.viewport[6];
                int y = this.state[1] + this.world.viewport[7];
                short[] frameList = this.frames[this.state[5]];
                int idx = Math.min(this.state[9], frameList.length - 1);
                this.world.canvas.computeHitBox(x, y, frameList[idx], hitbox, -1);
                visible = MainCanvas.rectsOverlap(rect, hitbox);
            }
        }

        if (this.lastVisible != visible) {
            this.world.dirtyFlags |= 4;
            this.lastVisible = visible;
        }

        return visible;
    }

    /**
     * Draws the body at its pixel position plus the viewport offset [6], [7], then the hurt spark,
     * the health bar with the float texts or the dodge sprite, the freeze effect and, for the
     * player, status icons. frames must be set whenever state[5] is 0 or more.
     */
    void paint(Graphics graphics, short[] clip) {
        if (this.state[5] < 0) {
            return;
        }
        int absX = this.state[0] + this.world.viewport[6];
        int absY = this.state[1] + this.world.viewport[7];
        this.world.canvas.drawSprite(graphics, this.frames[this.state[5]], absX, absY, Math.min(this.state[9], this.frames[this.state[5]].length - 1), -1, clip);

        // The spark is centred on the hit box. Normal hits pick one of two spark sets at random on
        // each paint; crits use critSprite. textFrame advances once per paint, not once per tick.
        if (this.textFrame != -1 && this.attrs[9] == 2) {
            if (this.state[8] == 0) {
                this.world.canvas.drawSpriteVec(graphics, this.world.nextInt(2) == 0 ? this.world.canvas.hurtFrames : this.world.canvas.hurtFramesAlt, this.hitLeft + absX + (this.hitRight - this.hitLeft) / 2, this.hitTop + absY + (this.hitBottom - this.hitTop) / 2, this.textFrame, -1);
            } else {
                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.critSprite, this.hitLeft + absX + (this.hitRight - this.hitLeft) / 2, this.hitTop + absY + (this.hitBottom - this.hitTop) / 2, this.textFrame, -1);
            }

            ++this.textFrame;
            if (this.textFrame == this.textLength) {
                this.textFrame = -1;
            }
        }

        graphics.setColor(255, 0, 0);
        short[] bounds = {0, 0, 0, 0};
        // bounds starts from the first frame of animation 0, and the hit box replaces its
        // horizontal extents when both are nonzero. Its width places the float texts and its top
        // places the bar.
        this.world.canvas.computeHitBox(0, 0, this.frames[0][0], bounds, -1);
        if (this.hitLeft != 0 && this.hitRight != 0) {
            bounds[0] = this.hitLeft;
            bounds[2] = this.hitRight;
        }

        // The bar shows only while float texts exist, so shortly after a hit, and never for type
        // 0. Width is hp * 20 / max: 30 of 120 hp gives 5 of 20 pixels. setClip opens the whole
        // screen for everything drawn after it. Any exception, such as from null stats or a zero
        // maximum, is printed and the bar skipped.
        if (this.floatTexts.size() > 0) {
            if (this.getType() != 0) {
                // health bar above the unit
                try {
                    int barWidth = this.stats[0] * 20 / this.stats[17];
                    int baseX = this.state[0] + this.world.viewport[6];
                    int baseY = this.state[1] + this.world.viewport[7];
                    int height = -bounds[1];
                    int barX = baseX - 10;
                    int barY = baseY - (height + 2);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(barX, barY, 20, 4);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(barX, barY, barWidth, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Non-crit entries rise faster as life drops: at life 5 and 4 they rise 2 per paint at
            // size 30, at life 3 they rise 4 at size 40, at life 2 they rise 6 at size 50, and at
            // life 1 and 0 they stay put at size 60. Crit entries keep size 60 throughout.
            for (int i = 0; i < this.floatTexts.size(); i++) {
                short[] text = (short[]) this.floatTexts.elementAt(i);
                int size = 60;
                int offset = 3;
                if (text[3] == 0) {
                    if (text[0] > 3) {
                        text[1] += 2;
                        size = 30;
                    } else if (text[0] > 3) {
                        text[1] += 4;
                        size = 40;
                    } else if (text[0] > 2) {
                        text[1] += 4;
                        size = 40;
                        offset = 1;
                    } else if (text[0] > 1) {
                        text[1] += 6;
                        size = 50;
                        offset = -2;
                    }
                }

                this.world.canvas.drawDamageNumber(graphics, new short[]{(short) (absX - (bounds[2] - bounds[0])),
                        (short) (this.hitTop + absY + (this.hitBottom - this.hitTop) / 2 + text[0] - 5 - 12 - text[1] - 30),
                        (short) (absX + (bounds[2] - bounds[0])), (short) (absY + this.attrs[12] - 5 - 12)}, text[2], 1, size, offset);
                // Each entry is drawn for life 5 down to 0, six paints, and removed when life goes
                // negative; i-- keeps the next entry from being skipped.
                text[0]--;
                if (text[0] < 0) {
                    this.floatTexts.removeElementAt(i);
                    i--;
                }

                if (size < this.floatTexts.size()) {
                    this.floatTexts.setElementAt(text, size);
                }
            }
        } else if (this.dodging) {
            this.attrs[12]--;
            this.world.canvas.drawSpriteVec(graphics, this.world.canvas.digitSprites, (short) (absX - (bounds[2] - bounds[0])), (short) (absY + this.attrs[12] - (bounds[3] - bounds[1]) - 5 - 24), 12, 50);
            if (this.attrs[12] < 1) {
                this.dodging = false;
            }
        }

        // frozen marks the freeze effect from skill 3. Phase 0 plays hitEffect at 4 ticks per
        // frame. Phase 1 shows the first two frames of deathEffect. Phase 2 holds frame 1 until
        // setState starts phase 3. Phase 3 plays deathEffect to its end and clears frozen.
        if (this.frozen) {
            if (this.effectPhase == 0) {
                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.hitEffect, absX, absY - (bounds[3] - bounds[1]), this.effectTick / 4 % ((short[]) this.world.canvas.hitEffect.elementAt(1)).length, -1);
                if (this.effectTick / 4 % ((short[]) this.world.canvas.hitEffect.elementAt(1)).length >= ((short[]) this.world.canvas.hitEffect.elementAt(1)).length - 1) {
                    this.effectPhase = 1;
                    this.effectTick = 0;
                }
            } else if (this.effectPhase == 1) {
                if (this.effectTick / 4 < 2) {
                    this.world.canvas.drawSpriteVec(graphics, this.world.canvas.deathEffect, absX, absY, this.effectTick / 4, -1);
                } else {
                    this.effectPhase = 2;
                }
            }

            if (this.effectPhase == 2) {
                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.deathEffect, absX, absY, 1, -1);
            } else if (this.effectPhase == 3) {
                if (this.effectTick / 4 < ((short[]) this.world.canvas.deathEffect.elementAt(1)).length - 1) {
                    this.world.canvas.drawSpriteVec(graphics, this.world.canvas.deathEffect, absX, absY, this.effectTick / 4 % ((short[]) this.world.canvas.deathEffect.elementAt(1)).length, -1);
                } else {
                    this.frozen = false;
                    this.effectPhase = 0;
                }
            }
        }

        // Player status icons: bits 0 to 20 of World.statusBits draw the icon with the same index,
        // and bits 21 to 25 reuse icons 5, 2, 8, 4 and 6, so bit 22 draws icon 2. All icons share
        // the player's position.
        if (this.getType() == 0 && World.statusBits != 0 && this.world.mapId != -1) {
            for (int i = 0; i < 26; i++) {
                if ((World.statusBits >> i & 1) == 1) {
                    if (i < 21) {
                        this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, i, -1);
                    } else {
                        switch (i) {
                            case 21:
                                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, 5, -1);
                                break;
                            case 22:
                                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, 2, -1);
                                break;
                            case 23:
                                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, 8, -1);
                                break;
                            case 24:
                                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, 4, -1);
                                break;
                            case 25:
                                this.world.canvas.drawSpriteVec(graphics, this.world.canvas.statusIcons, absX, absY, 6, -1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the current overlay frame, clamped to the last one, at the same screen point as the
     * body.
     */
    void paintOverlay(Graphics graphics, short[] clip) {
        if (this.overlay != null) {
            this.world.canvas.drawSprite(graphics, this.overlay, this.state[0] + this.world.viewport[6], this.state[1] + this.world.viewport[7], Math.min(this.attrs[17], this.overlay.length - 1), -1, clip);
        }
    }

    void noop(int key, boolean animated) {
    }

    /**
     * Removes the overlay, hides the unit and queues its script task 2. It leaves attrs[9] at 3,
     * so isDead and hasBumpEvent treat the unit as gone.
     */
    void onDeath() {
        overlayRate = 0;
        overlay = null;
        attrs[9] = 3;
        // The script runs only if the unit was still shown and its script id lies inside
        // World.mapScripts. state[5] is cleared first, so a second call skips this block.
        if (state[5] >= 0 && attrs[7] != 0 && attrs[7] < World.mapScripts.length) {
            state[5] = -1;
            ActionTask task = new ActionTask(attrs[7], 2, world.scriptPage(-1, attrs[7], 0, false), this);
            world.startTask(task);
            if (World.mapScripts[attrs[7]] != null && task.stepIndex != World.mapScripts[attrs[7]].length) {
                world.tasks.addElement(task);
                world.register(0, 13, true);
            }
        }

        // dirtyFlags 7 sets all three dirty bits. Ten particles burst from the hit box centre for
        // units that are not type 0, not bosses 11, 13, 14 or 15 (type 12 still gets them), below
        // type 40 and not summons.
        world.dirtyFlags = 7;
        attrs[9] = 3;
        attrs[12] = 0;
        floatTexts.removeAllElements();
        state[5] = -1;
        if (getType() != 0 && getType() != 11 && getType() != 14 && getType() != 13 && getType() != 15 && getType() < 40 && !(this instanceof Summon)) {
            for (int i = 0; i < 10; i++) {
                world.particles.addElement(new Particle(world.canvas, world, (byte) 3, getCenterX(), getCenterY(), 0, 0));
            }
        }
        // Bosses, type 12 included, remove the player's target bar.
        if (getType() == 14 || getType() == 15 || getType() == 13 || getType() == 12 || getType() == 11) {
            world.player.hasTarget = false;
        }
    }

    /**
     * Screen x of the hit box centre, viewport offset included: hitLeft -8 and hitRight 8 at pixel
     * x 100 with offset 20 give -8 + 120 + 8 = 120.
     */
    final int getCenterX() {
        return hitLeft + (state[0] + world.viewport[6]) + (hitRight - hitLeft) / 2;
    }

    final int getCenterY() {
        return hitTop + (state[1] + world.viewport[7]) + (hitBottom - hitTop) / 2;
    }

    /**
     * Reads state, attrs, stats, overlay and overlayRate in the order save writes them; the second
     * readArray argument follows the cast, 2 for short[] and 1 for int[]. frames, typeBits and
     * other fields keep their values.
     */
    void load(DataInputStream stream) throws IOException {
        this.state = (short[]) MainCanvas.readArray(stream, 0, 2);
        this.attrs = (short[]) MainCanvas.readArray(stream, 0, 2);
        this.stats = (int[]) MainCanvas.readArray(stream, 0, 1);
        this.overlay = (short[]) MainCanvas.readArray(stream, 0, 2);
        this.overlayRate = stream.readInt();
    }

    void save(DataOutputStream stream) throws IOException {
        MainCanvas.writeArray(stream, this.state, 2);
        MainCanvas.writeArray(stream, this.attrs, 2);
        MainCanvas.writeArray(stream, this.stats, 1);
        MainCanvas.writeArray(stream, this.overlay, 2);
        stream.writeInt(this.overlayRate);
    }

    /**
     * Orders the four directions with those towards the target first: dx > 0 prefers 1, dx < 0
     * prefers 3, dy > 0 prefers 0, dy < 0 prefers 2, each only when its axis is at least as long
     * as the other. From (0,0) to (10,3) only 1 qualifies: [1,0,2,3], then a coin flip may swap
     * places 1 and 3. Towards (5,5) both 1 and 0 qualify, giving [0,1,2,3] with the first two
     * perhaps swapped.
     */
    final void shuffleDirs(byte[] dirs, int targetX, int targetY) {
        for (byte i = 0; i < dirs.length; ++i) {
            dirs[i] = i;
        }

        int preferred = 0;
        if (targetX - this.state[0] > 0 && targetX - this.state[0] >= Math.abs(targetY - this.state[1])) {
            byte swap = dirs[0];
            dirs[0] = dirs[1];
            dirs[1] = swap;
            ++preferred;
        }

        if (targetX - this.state[0] < 0 && targetX - this.state[0] <= -Math.abs(targetY - this.state[1])) {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[3];
            dirs[3] = swap;
            ++preferred;
        }

        if (targetY - this.state[1] > 0 && targetY - this.state[1] >= Math.abs(targetX - this.state[0])) {
            // A target down and to the left has already moved direction 0 to the last place.
            int at = dirs[3] == 0 ? 3 : 0;
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[at];
            dirs[at] = swap;
            ++preferred;
        }

        if (targetY - this.state[1] < 0 && targetY - this.state[1] <= -Math.abs(targetX - this.state[0])) {
            byte swap = dirs[preferred];
            dirs[preferred] = dirs[2];
            dirs[2] = swap;
            ++preferred;
        }

        // Coin flips swap mirrored pairs inside the preferred part, then inside the rest, so order
        // varies between calls while preferred directions stay in front.
        for (int i = 0; i < preferred / 2; ++i) {
            if (this.world.nextInt(2) > 0) {
                byte swap = dirs[i];
                dirs[i] = dirs[preferred - 1 - i];
                dirs[preferred - 1 - i] = swap;
            }
        }

        for (int i = 0; i < (4 - preferred) / 2; ++i) {
            if (this.world.nextInt(2) > 0) {
                byte swap = dirs[i + preferred];
                dirs[i + preferred] = dirs[3 - i];
                dirs[3 - i] = swap;
            }
        }
    }

    /**
     * Damage is kept between 1 and the remaining hp: 0 becomes 1, and 50 against 30 hp becomes 30,
     * so hp never drops below 0.
     */
    void takeHit(int damage, Unit attacker) {
        if (damage <= 0) {
            damage = 1;
        }
        if (damage > this.stats[0]) {
            damage = this.stats[0];
        }
        this.stats[0] -= damage;
        if (this.getType() == 14 || this.getType() == 15 || this.getType() == 13 || this.getType() == 12 || this.getType() == 11) {
            this.world.player.targetHp = this.stats[0];
            this.world.player.targetMaxHp = this.stats[17];
        }
        if (this.stats[0] <= 0) {
            // A killing blow ends the freeze effect, so that setState gives the death state and
            // not another wait.
            this.frozen = false;
            this.setState(this.attrs[8], 3);
            // Exp is stats[12] raised by the percentage in PlayerState.bonuses[2]: 50 with a bonus
            // of 20 gives 120 * 50 / 100 = 60. The stats[13] amount goes to player stat 10 and exp
            // to stat 4, and each is shown in a notice.
            int exp = (100 + PlayerState.bonuses[2]) * this.stats[12] / 100;
            this.world.player.addStat(this.stats[13], 10);
            this.world.player.addStat(exp, 4);
            Notice.show(new StringBuffer().append("\u91d1\u94b1+").append(this.stats[13]).toString());
            Notice.show(new StringBuffer().append("\u7ecf\u9a8c+").append(exp).toString());
            if (this.attrs[9] == 3) {
                // The counter for this monster table row rises; non-player units then roll a drop
                // from stats[7] and place it on their cell.
                PlayerState.incrementCounter(this.attrs[18]);
                int drop;
                if (this.getType() != 0 && (drop = this.rollWeighted(this.stats[7])) != 0) {
                    Loot loot = new Loot(this.world, 0, 0, drop);
                    loot.placeAt(this.attrs[0], this.attrs[1], true);
                    this.world.drops.addElement(loot);
                }
            }
            // Non-player kills count in menu stats[0] and, when slot 2 holds an item, in that
            // slot's counter [14].
            if (this.getType() != 0) {
                this.world.menu.stats[0]++;
                if (PlayerState.slots[2][0] != 0) {
                    PlayerState.slots[2][14]++;
                }
            }
            // The item in slots[2] rises one level, up to 10, once its kill counter [14]
            // reaches levelThresholds for the current level. applyLevelStats is called with the old level
            // and true, then with the raised level and false, so the level must change between the
            // two calls.
            if (PlayerState.slots[2][0] != 0 && PlayerState.slots[2][1] < 10
                    && PlayerState.slots[2][14] >= this.world.player.levelThresholds[PlayerState.slots[2][1]]) {
                this.world.player.applyLevelStats(PlayerState.slots[2][0], PlayerState.slots[2][1], true);
                Notice.show("\u9b54\u5251\u89e3\u5c01\u589e\u52a010%");
                PlayerState.slots[2][1]++;
                if (this.world.menu.stats[1] < PlayerState.slots[2][1]) {
                    this.world.menu.stats[1] = PlayerState.slots[2][1];
                }
                this.world.player.applyLevelStats(PlayerState.slots[2][0], PlayerState.slots[2][1], false);
            }
            return;
        }
        // A surviving unit faces opposite to the attacker's facing, so attacker must be non-null
        // here, and enters hurt state 2. Type 12 counts the hit and at once returns to idle with
        // no wait; the float text queued on entering the hurt state stays.
        this.attrs[8] = (byte) ((attacker.attrs[8] + 2) % 4);
        this.setState(this.attrs[8], 2);
        if (this.getType() == 12) {
            this.attrs[4] = 0;
            this.hitCount++;
            this.setState(this.attrs[8], 0);
        }
    }

    /**
     * Picks the next move for a framed unit. Type 0 goes idle. Others first spend attrs[10] idle
     * counts. Near the player, type 12 tries directions away from it and the others towards it;
     * otherwise the others pick a random first direction half the time and rest for 4 counts the
     * other half. The first direction whose probed spot holds no unit, the player or a hidden unit
     * starts a walk.
     */
    public final void act(int type) {
        if (this.frames == null) {
            return;
        }
        byte[] dirs = {0, 1, 2, 3};
        boolean moving = true;
        switch (type) {
            case 0:
                this.setState(this.attrs[8], 0);
                return;
            case 12:
                if (this.attrs[10] > 0) {
                    this.attrs[10]--;
                    return;
                }
                if (this.isNear(this.world.player)) {
                    this.shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                    // flee: turn every preferred direction around
                    for (int i = 0; i < dirs.length; i++) {
                        switch (dirs[i]) {
                            case 0:
                                dirs[i] = 2;
                                break;
                            case 1:
                                dirs[i] = 3;
                                break;
                            case 2:
                                dirs[i] = 0;
                                break;
                            case 3:
                                dirs[i] = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    int range = this.getStepLength();
                    for (int i = 0; i < dirs.length; i++) {
                        short[] next = this.world.probe(this.state[0], this.state[1], range, dirs[i]);
                        short nextX = next[0];
                        short nextY = next[1];
                        Unit other;
                        if ((other = this.world.unitAt(nextX, nextY, 8, 8, this, true)) == null || other == this.world.player || other.state[5] < 0) {
                            this.setState(dirs[i], 1);
                            return;
                        }
                    }
                    // All four probed spots were blocked, so the unit keeps its current state
                    // until the next act.
                    return;
                }
                // Away from the player, type 12 idles and skips one act call.
                this.setState(this.attrs[8], 0);
                this.attrs[10] = 1;
                return;
            default:
                if (this.attrs[10] > 0) {
                    this.attrs[10]--;
                    return;
                }
                if (this.isNear(this.world.player)) {
                    this.shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                } else if (this.world.nextInt(100) < 50) {
                    // Half the time a random direction swaps into first place; the rest keep the
                    // order 0 to 3 as fallbacks.
                    int pick = this.world.nextInt(dirs.length);
                    byte swap = dirs[pick];
                    dirs[pick] = dirs[0];
                    dirs[0] = swap;
                } else {
                    moving = false;
                }
                if (moving) {
                    int range = this.getStepLength();
                    for (int i = 0; i < dirs.length; i++) {
                        short[] next = this.world.probe(this.state[0], this.state[1], range, dirs[i]);
                        short nextX = next[0];
                        short nextY = next[1];
                        Unit other;
                        if ((other = this.world.unitAt(nextX, nextY, 8, 8, this, true)) == null || other == this.world.player || other.state[5] < 0) {
                            this.setState(dirs[i], 1);
                            return;
                        }
                    }
                    return;
                }
                this.setState(this.attrs[8], 0);
                this.attrs[10] = 4;
                break;
        }
    }

    /**
     * Near means within stats[4] cells on both axes: with stats[4] = 3, a player 2 columns and 3
     * rows off is near, and one 4 columns off is not.
     */
    private boolean isNear(Unit other) {
        if (Math.abs(this.attrs[0] - other.attrs[0]) <= this.stats[4] && Math.abs(this.attrs[1] - other.attrs[1]) <= this.stats[4]) {
            return true;
        }
        return false;
    }

    /**
     * Reads column 0 of the drop table row as id^bound pairs with cumulative bounds and rolls
     * world.nextInt(1000). For "5^300^9^350" a roll below 300 gives 5, 300 to 349 gives 9 and
     * anything higher gives 0. An odd number of parts or a single part gives 0.
     */
    public final int rollWeighted(int row) {
        String[] text = new String[]{""};
        MainCanvas.accessBits(this.world.canvas.dropTable, row, 0, 0, text, false);
        String[] parts = MainCanvas.splitByChar(text[0], '^');
        int roll = this.world.nextInt(1000);
        int lower = 0;
        if (parts.length > 1 && parts.length % 2 == 0) {
            for (int i = 0; i < parts.length / 2; ++i) {
                if (roll >= lower && roll < Integer.parseInt(parts[(i << 1) + 1])) {
                    return Integer.parseInt(parts[i << 1]);
                }

                lower = Integer.parseInt(parts[(i << 1) + 1]);
            }
            return 0;
        }

        return 0;
    }

    /**
     * Reads column 16 of the item table row as group^column; empty text gives all zeros. Otherwise
     * base comes from the loot table at (group, column), and nextInt(100) picks grade loot[0]:
     * below 40 grade 0 with no bonus, 40 to 69 grade 1 adding nextInt(base), 70 to 89 grade 2
     * adding nextRange(base, 2 * base), the rest grade 3 adding nextRange(2 * base, 3 * base),
     * into loot[column + 1]. column must lie in 0 to 5.
     */
    public final int[] rollLoot(int row) {
        String[] text = new String[]{""};
        MainCanvas.accessBits(this.world.canvas.itemTable, row, 16, 0, text, false);
        int[] loot = new int[7];
        if (text[0].equals("")) {
            return loot;
        } else {
            String[] parts = MainCanvas.splitByChar(text[0], '^');
            int group = Integer.parseInt(parts[0]);
            int column = Integer.parseInt(parts[1]);
            int roll = this.world.nextInt(100);
            int base = MainCanvas.accessBits(this.world.canvas.lootTable, group, column, 0, null, false);
            if (roll < 40) {
                loot[0] = 0;
            } else if (roll >= 40 && roll < 70) {
                loot[0] = 1;
                loot[column + 1] += this.world.nextInt(base);
            } else if (roll >= 70 && roll < 90) {
                loot[0] = 2;
                loot[column + 1] += this.world.nextRange(base, base * 2);
            } else {
                loot[0] = 3;
                loot[column + 1] += this.world.nextRange(base * 2, base * 3);
            }

            return loot;
        }
    }

    /**
     * Bits 4 to 9 of typeBits: typeBits 0xC3 gives type 12 with base period 3.
     */
    final int getType() {
        return this.typeBits >> 4 & 63;
    }

    /**
     * Distance passed to world.probe for one walk step: stats[6], or 4 for units without stats.
     */
    int getStepLength() {
        return this.stats == null ? 4 : this.stats[6];
    }

    /**
     * Framed units of type 0 or below, dead units and units without a script id never qualify. For
     * the rest, World.hasHandler decides.
     */
    final boolean hasBumpEvent(int kind) {
        if (this.getType() <= 0 && this.frames != null) {
            return false;
        } else if (this.attrs[9] == 3) {
            return false;
        } else if (this.attrs[7] > 0) {
            return World.hasHandler(World.mapScripts[this.attrs[7]], 4, this.world.scriptPage(-1, this.attrs[7], 0, false));
        } else {
            return false;
        }
    }

    /**
     * Queues script task kind for this unit and returns what World.startTask returned. Kind 8 is
     * allowed even for a dead unit because the countdowns in update fire it. Negative kinds do
     * nothing.
     */
    final boolean triggerEvent(int kind) {
        boolean started = false;
        if (kind >= 0) {
            if (this.getType() <= 0 && this.frames != null) {
                return false;
            }
            if (this.attrs[9] == 3 && kind != 8) {
                return false;
            }
            if (this.attrs[7] <= 0) {
                return false;
            }
            ActionTask task = new ActionTask(this.attrs[7], kind, this.world.scriptPage(-1, this.attrs[7], 0, false), this, false);
            // startTask runs the task at once; when it stops before the last step of its script,
            // the task is queued in world.tasks to continue later.
            started = this.world.startTask(task);
            if (World.mapScripts[this.attrs[7]] != null && task.stepIndex != World.mapScripts[this.attrs[7]].length) {
                this.world.tasks.addElement(task);
                this.world.register(0, 13, true);
            }
        }
        return started;
    }

    /**
     * The longer axis wins and ties go vertical: dx 5, dy -5 gives 2, and dx 6, dy -5 gives 1. A
     * null other keeps the current facing.
     */
    private int dirTowards(Unit other) {
        if (other == null) {
            return this.attrs[8];
        }
        short otherX = other.state[0];
        short otherY = other.state[1];
        int dir;
        if (otherY < this.state[1]) {
            dir = 2;
        } else {
            dir = 0;
        }
        if (Math.abs(otherX - this.state[0]) > Math.abs(otherY - this.state[1])) {
            if (otherX > this.state[0]) {
                dir = 1;
            } else {
                dir = 3;
            }
        }
        return dir;
    }

    /**
     * For the player, a plain attack deals power minus twice the target's stats[3], plus 0 to 9,
     * falling back to 0 to 9 if negative. Skills read PlayerState.itemData at base + level - 1,
     * with the level from stageInfo; skill 3 at level 2 reads row 28. Skills 5 and 6 share one row
     * block.
     */
    private int calcDamage(boolean byPlayer, int power, Unit target, int skill) {
        int damage;
        if (byPlayer) {
            switch (skill) {
                case -1:
                    // Example: power 100 against stats[3] 20 gives 100 - 40 plus 0 to 9.
                    if ((damage = power - (target.stats[3] << 1) + this.world.nextInt(10)) < 0) {
                        damage = this.world.nextInt(10);
                    }
                    break;
                case 0:
                    damage = PlayerState.itemData[0 + PlayerState.stageInfo[0][2] - 1][0] * power / 100 + 50 + PlayerState.stageInfo[0][2] * 30 - (target.stats[3] << 1);
                    break;
                case 3:
                    damage = PlayerState.itemData[27 + PlayerState.stageInfo[3][2] - 1][0] * power / 100 + 50 + PlayerState.stageInfo[3][2] * 30 - (target.stats[3] << 1);
                    break;
                case 5:
                    damage = PlayerState.itemData[45 + PlayerState.stageInfo[5][2] - 1][0] * power / 100 + 10 + PlayerState.stageInfo[5][2] * 10 - (target.stats[3] << 1);
                    break;
                case 6:
                    damage = PlayerState.itemData[45 + PlayerState.stageInfo[5][2] - 1][0] * power / 100 + 10 + PlayerState.stageInfo[5][2] * 10 - (target.stats[3] << 1);
                    break;
                case 8:
                    damage = PlayerState.itemData[72 + PlayerState.stageInfo[8][2] - 1][0] * power / 100 + 50 + PlayerState.stageInfo[8][2] * 30 - (target.stats[3] << 1);
                    break;
                case 9:
                    damage = PlayerState.itemData[81 + PlayerState.stageInfo[9][2] - 1][0] * power / 100 + 50 + PlayerState.stageInfo[9][2] * 30 - (target.stats[3] << 1);
                    break;
                default:
                    damage = 60;
                    break;
            }
            // The crit chance in percent is player stat 13 / (155 * stat 11 + 380) in integer
            // division, plus getValue of slot 9's item at key 5: stat 13 of 1000 with stat 11 of 4
            // gives 1000 / 1000 = 1%. A crit multiplies by 100 + bonuses[4] percent, or by 1.5
            // without a bonus, so 80 becomes 104 with bonus 30 and 120 without.
            if (this.world.nextInt(100) < this.world.player.getStat(13) / (155 * this.world.player.getStat(11) + 380)
                    + this.world.player.getValue(PlayerState.slots[9][0], 5, null)) {
                // critical hit
                target.state[8] = 1;
                this.world.critFlash = true;
                if (!this.world.critSeen) {
                    this.world.critSeen = true;
                }
                this.world.critShown = true;
                if (PlayerState.bonuses[4] > 0) {
                    damage = damage * (100 + PlayerState.bonuses[4]) / 100;
                } else {
                    damage += damage / 2;
                }
            } else {
                target.state[8] = 0;
                this.world.nextInt(2);
            }
            // state[7] keeps the damage for the float text that setState queues; it stays
            // unchanged while the target's attrs[12] is positive.
            if (target.attrs[12] <= 0) {
                target.state[7] = (short) damage;
            }
        } else {
            // Enemy damage ignores target and is always reduced by the player's stats: power minus
            // stat 3 times (stat 7 + stat 6) * 1000 / (20 + stat 11 * 5 / 2), in thousandths.
            // Power 50, stat 3 of 10, stats 7 and 6 summing to 4 and stat 11 of 4 give 4000 / 30 =
            // 133, then 50000 - 1330 = 48670, so 48. takeHit raises any result below 1 to 1.
            damage = (power * 1000 - this.world.player.getStat(3) * ((this.world.player.getStat(7) + this.world.player.getStat(6)) * 1000 / (20 + this.world.player.getStat(11) * 5 / 2))) / 1000;
        }
        return damage;
    }

    /**
     * Hits only the player, and only in fastMode or once Progress.elapsed(17) exceeds 3000, while
     * the player is not in state 7 and this unit's attack box reaches it.
     */
    final void attack(boolean byPlayer, int power, int skill, Unit source) {
        if ((this.world.fastMode || Progress.elapsed(17) > 3000L) && this.world.player.attrs[9] != 7 && this.inRange(this.world.player)) {
            int damage = this.calcDamage(byPlayer, power, this.world.player, skill);
            this.world.player.takeHit(damage, this);
            if (skill != -1 && skill == 50) {
                ((Summon) source).onDeath();
            }
        }
    }

    /**
     * Player attacks hit every other unit whose hit box meets this unit's attack box. A power of
     * -1 is replaced by player stat 2 once and reused for later targets.
     */
    final void attackAll(boolean byPlayer, int power, int skill) {
        if (byPlayer) {
            for (int i = 0; i < this.world.units.size(); ++i) {
                Unit other;
                if ((other = (Unit) this.world.units.elementAt(i)) != this.world.player && other != this && this.inRange(other)) {
                    if (power == -1) {
                        power = this.world.player.getStat(2);
                    }

                    int damage = this.calcDamage(byPlayer, power, other, skill);
                    // Skill 3 freezes survivors after the hit: they wait 30 ticks per skill level,
                    // so 60 at level 2, and get a second float text. On a first freeze, frozen is
                    // set only after takeHit, so the hurt state goes in normally and this wait
                    // then replaces it.
                    if (skill == 3) {
                        other.takeHit(damage, this.world.player);
                        if (other.attrs[9] != 3) {
                            other.frozen = true;
                            other.setState(other.attrs[8], 7);
                            other.attrs[4] = (short) (30 * PlayerState.stageInfo[3][2]);
                            short[] text = {5, 0, other.state[7], other.state[8]};
                            other.floatTexts.addElement(text);
                            other.effectPhase = 0;
                        }
                    } else {
                        other.takeHit(damage, this.world.player);
                    }
                }
            }
            return;
        }
        // This is the dodge chance for enemy attacks. On success the player shows the dodge sprite
        // for 5 paints and takes no damage. While dodging stays set, later enemy attacks are
        // skipped as well.
        if (this.world.nextInt(100) < this.world.player.getStat(12) * 1000 / ((146 + 24 * this.world.player.getStat(11)) * 10) / ((7000 - 44 * this.world.player.getStat(11)) / 1000)) {
            ((Unit) this.world.player).dodging = true;
            // Dodge chance example: stat 12 of 50 and stat 11 of 5 give 50000 / 2660 = 18, divided
            // by (7000 - 220) / 1000 = 6, so 3%.
            this.world.player.attrs[12] = 5;
            return;
        }
        if (((Unit) this.world.player).dodging) {
            return;
        }
        if ((this.world.fastMode || Progress.elapsed(17) > 3000L) && this.world.player.attrs[9] != 7 && this.inRange(this.world.player)) {
            int damage = this.calcDamage(byPlayer, power, this.world.player, skill);
            this.world.player.takeHit(damage, this);
            if (skill == -1 && skill == 50) {
                this.onDeath();
            }
        }
    }

    /**
     * Tests whether this unit's attack box, from loadFrameBox, overlaps other's hit box in screen
     * space. It excludes the unit itself, frameless or hidden units, animation 255, types 40 and
     * up, a player in state 16, other units in death state 3, anyone in hurt state 2,
     * non-aggressive units and summons.
     */
    private boolean inRange(Unit other) {
        int x = state[0] + world.viewport[6];
        int y = state[1] + world.viewport[7];
        if (other != this && other.frames != null && other.state[5] != -1 && other.state[5] != 255 && other.getType() < 40
                && (other == this.world.player ? other.attrs[9] != 16 : other.attrs[9] != 3) && other.attrs[9] != 2 && other.aggressive && !(other instanceof Summon)
                && MainCanvas.rectsOverlap(new short[]{(short) (clipLeft + x), (short) (clipTop + y), (short) (clipRight + x), (short) (clipBottom + y)},
                new short[]{(short) (other.hitLeft + other.state[0] + world.viewport[6]), (short) (other.hitTop + other.state[1] + world.viewport[7]),
                        (short) (other.hitRight + other.state[0] + world.viewport[6]), (short) (other.hitBottom + other.state[1] + world.viewport[7])})) {
            return true;
        }
        return false;
    }

    /**
     * Moves the unit one step along path for a script task and drops it from task.queue when the
     * path ends. Each waypoint cell becomes a pixel target. The segment towards it, stretched
     * tenfold, gives a far cell whose larger offset picks the main direction dirs[0]. Only dirs[0]
     * moves the unit, 6 pixels per call, clamped at the target.
     */
    final void move(ActionTask task) {
        byte[] dirs = new byte[]{0, 0, 0, 0};
        if (pathIndex == path.size()) {
            state[9] = 0;
            task.queue.removeElement(this);
            return;
        }
        byte[] cell = (byte[]) this.path.elementAt(this.pathIndex);
        short[] dest = new short[]{(short) (cell[0] << 4), (short) (cell[1] << 4)};
        this.world.fillCoords(cell[0], cell[1], dest);
        short destX = dest[0];
        short destY = dest[1];
        // look far ahead along the segment to pick the main direction
        int aheadX = (destX - this.state[0]) * 10 + this.state[0];
        int aheadY = (destY - this.state[1]) * 10 + this.state[1];
        short[] aheadCell = this.world.locate(aheadX, aheadY, null, true);
        int dx = aheadCell[0] - this.attrs[0];
        int dy = aheadCell[1] - this.attrs[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[3] = 0;
            }

            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
            }
        } else {
            if (dx > 0) {
                dirs[0] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[3] = 1;
            }

            if (dy > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            } else {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }

        // A new segment whose direction differs from the last one starts the walk animation facing
        // it.
        if (this.pathStep == 0 && this.lastDir != dirs[0]) {
            this.setState(dirs[0], 1);
        }

        ++this.pathStep;
        int rate;
        // The frame advances on the same period rule as in update, but wraps without ending a
        // cycle.
        if ((rate = (this.typeBits & 15) * this.animMul) < 2 || this.state[3] % rate == 0) {
            this.state[9]++;
            this.state[9] %= this.frames[this.state[5]].length;
        }

        this.state[3]++;
        switch (dirs[0]) {
            case 0:
                if (this.state[1] < dest[1]) {
                    this.state[1] += 6;
                    if (this.state[1] > dest[1]) {
                        this.state[1] = dest[1];
                    }
                }
                break;
            case 1:
                if (this.state[0] < dest[0]) {
                    this.state[0] += 6;
                    if (this.state[0] > dest[0]) {
                        this.state[0] = dest[0];
                    }
                }
                break;
            case 2:
                if (this.state[1] > dest[1]) {
                    this.state[1] -= 6;
                    if (this.state[1] < dest[1]) {
                        this.state[1] = dest[1];
                    }
                }
                break;
            case 3:
                if (this.state[0] > dest[0]) {
                    this.state[0] -= 6;
                    if (this.state[0] < dest[0]) {
                        this.state[0] = dest[0];
                    }
                }
                break;
            default:
                break;
        }
        short[] here = this.world.locate(this.state[0], this.state[1], null, true);
        this.attrs[0] = (byte) here[0];
        this.attrs[1] = (byte) here[1];
        this.world.focusCamera(this.state[0], this.state[1], false, true);
        // world.units is rebuilt on every step from the player, World.actors and World.minions, in
        // that order.
        this.world.units.removeAllElements();
        this.world.addUnit(this.world.player);
        for (int i = 0; i < World.actors.size(); ++i) {
            this.world.addUnit((Unit) World.actors.elementAt(i));
        }

        for (int i = 0; i < World.minions.size(); ++i) {
            this.world.addUnit((Unit) World.minions.elementAt(i));
        }
        this.world.dirtyFlags = 3;
        // A waypoint is left after 5 calls or on arrival. At 6 pixels per call that allows 30
        // pixels, and a target 16 pixels away is reached on the third call (6, 12, 16).
        if (this.pathStep >= 5 || this.state[0] == dest[0] && this.state[1] == dest[1]) {
            this.pathStep = 0;
            this.lastDir = this.attrs[8];
            ++this.pathIndex;
            if (this.pathIndex == this.path.size()) {
                this.state[9] = 0;
                task.queue.removeElement(this);
            }
        }

        if (this.getType() == 0) {
            this.world.player.updateScroll();
        }
    }

    /**
     * Reads the body box from the first sprite's tag: bits 26 to 29 set animMul, and the box data
     * is looked up from the tag's low bits. Each of the four packed bytes holds an edge plus 128,
     * so a byte of 120 means -8. Without a tag or box data, the hit box stays zero.
     */
    final void loadHitBox() {
        this.hitBottom = 0;
        this.hitTop = 0;
        this.hitRight = 0;
        this.hitLeft = 0;
        int tag;
        if ((tag = MainCanvas.getSpriteTag(this.frames[0][0])) != -1) {
            this.animMul = (byte) (tag >> 26 & 15);
            short box;
            if ((box = (byte) (tag & 8191)) != -1) {
                box = (short) (tag & 8191);
            }

            int packed;
            if ((packed = MainCanvas.getBoxData(box)) != 0) {
                this.hitLeft = (byte) ((byte) (packed >>> 24) - 128);
                this.hitTop = (byte) ((byte) (packed >> 16) - 128);
                this.hitRight = (byte) ((byte) (packed >> 8) - 128);
                this.hitBottom = (byte) ((byte) packed - 128);
            }
        }
    }

    /**
     * Sets the attack box for one frame and returns true when the frame's tag exists and its box
     * is either absent or usable. animMul is reset to 1 first and then taken from each frame's
     * tag, so the animation period can change from frame to frame. anim -1 just clears the box.
     */
    final boolean loadFrameBox(int anim, int frame) {
        this.clipBottom = 0;
        this.clipTop = 0;
        this.clipRight = 0;
        this.clipLeft = 0;
        if (anim == -1) {
            return false;
        }
        this.animMul = 1;
        int tag;
        if ((tag = MainCanvas.getSpriteTag(this.frames[anim][frame])) != -1) {
            this.animMul = (byte) (tag >> 26 & 15);
            short box;
            if ((box = (byte) (tag >> 13 & 511)) != -1) {
                box = (short) (tag >> 13 & 8191);
            }

            int packed;
            if ((packed = MainCanvas.getBoxData(box)) != 0) {
                this.clipLeft = (byte) ((byte) (packed >>> 24) - 128);
                this.clipTop = (byte) ((byte) (packed >> 16) - 128);
                this.clipRight = (byte) ((byte) (packed >> 8) - 128);
                this.clipBottom = (byte) ((byte) packed - 128);
                // edges at the byte limits are open: mirror the opposite extent
                if (this.clipLeft == -128) {
                    // Left -128 with right 20 becomes -128 - 148 = -276.
                    this.clipLeft -= this.clipRight - this.clipLeft;
                }

                if (this.clipTop == -128) {
                    this.clipTop -= this.clipBottom - this.clipTop;
                }

                if (this.clipRight == 127) {
                    this.clipRight += this.clipRight - this.clipLeft;
                }

                if (this.clipBottom == 127) {
                    this.clipBottom += this.clipBottom - this.clipTop;
                }

                // A box with zero width or height after mirroring is cleared and reported as
                // false.
                if (this.clipLeft == this.clipRight || this.clipTop == this.clipBottom) {
                    this.clipBottom = 0;
                    this.clipTop = 0;
                    this.clipRight = 0;
                    this.clipLeft = 0;
                    return false;
                }
            }

            return true;
        }
        return false;
    }

	/**
	 * Restores full hp, returns the unit to its home cell and idles it; stats must be loaded.
	 */
	public final void reset() {
		this.stats[0] = this.stats[17];
		this.placeAt(this.attrs[2], this.attrs[3], true);
		this.setState(this.attrs[8], 0);
		this.world.dirtyFlags = 7;
	}

	/**
	 * Summons a minion at this unit's cell. The frame set is the first entry of
	 * World.summonTable[1] whose type bits equal modelId, or else modelId itself. The minion is
	 * added to World.minions and to the world's unit list.
	 */
	final Unit spawnMinion(int modelId, int kind, int dir, boolean flag) {
		int frameSet = modelId;

		for (int i = 0; i < World.summonTable[1].length; ++i) {
			if ((MainCanvas.frameGroupTypes[World.summonTable[1][i]] >> 4 & 63) == modelId) {
				frameSet = World.summonTable[1][i];
				break;
			}
		}

		Summon minion = new Summon(this.world, 0, 0, true);
		minion.setKind(kind);
		minion.init(this.attrs[0], this.attrs[1], frameSet, 0, 2);
		minion.setState(dir, 0);
		World.minions.addElement(minion);
		this.world.addUnit(minion);
		return minion;
	}

    /**
     * Uses the same frame set lookup as spawnMinion, but places the minion at cell (col, row),
     * facing 0, with kind 51.
     */
    private Unit spawnMinionAt(int modelId, int kind, int dir, boolean flag, int col, int row) {
        int frameSet = modelId;

        for (int i = 0; i < World.summonTable[1].length; ++i) {
            if ((MainCanvas.frameGroupTypes[World.summonTable[1][i]] >> 4 & 63) == modelId) {
                frameSet = World.summonTable[1][i];
                break;
            }
        }

        Summon minion = new Summon(this.world, 0, 0, false);
        minion.setKind(51);
        minion.init(col, row, frameSet, 0, 2);
        minion.setState(0, 0);
        World.minions.addElement(minion);
        this.world.addUnit(minion);
        return minion;
    }

	/**
	 * -1 and 7 remove the overlay, 0 and 1 pick auraA and auraB, and 2 to 6 share auraC, using
	 * element 1 of each sprite vector as the frame list. Other kinds only store overlayKind and
	 * keep the current overlay.
	 */
	public final void setOverlayKind(int kind) {
		this.overlayKind = (byte) kind;
		switch (this.overlayKind) {
		case -1:
		case 7:
			this.overlay = null;
			break;
		case 0:
			this.overlay = (short[]) this.world.canvas.auraA.elementAt(1);
			return;
		case 1:
			this.overlay = (short[]) this.world.canvas.auraB.elementAt(1);
			return;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			this.overlay = (short[]) this.world.canvas.auraC.elementAt(1);
			return;
		default:
			break;
		}
	}

    static {
        int[] crystalTable = new int[]{15, 10, 6, 5, 4};
        int[] expTable = new int[]{150, 130, 100, 60, 50, 50, 150, 100, 70, 50};
    }
}
