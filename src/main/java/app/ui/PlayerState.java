/*
 * Keeps the player character's progress and drives its on-screen behaviour. loadStage fills the
 * static bag, equipment, skill and quest tables and the stats array from the game's data tables.
 * setStat handles most stat changes, capping current HP and MP and passing attribute points and
 * level-ups on to derived stats. Equipping, unequipping and skill switches go through
 * applyLevelStats, applyBonus and applySkill, which add an item's share and later subtract the
 * same amount, so stats stay the sum of base values and gear. Each tick update advances animation,
 * movement and casting and passes input to handleKey, while endBattle checks death, automatic
 * potions, cooldowns and quest completion; save and load must handle fields in the same order.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bag, equipment, skill, quest and kill tables are static, so one copy is shared with other
 * classes such as the menu, and loadStage replaces them whole rather than clearing them.
 */
public final class PlayerState extends Unit {
    private MainCanvas game;
    /**
     * One row per main quest entry: byte 0 holds the flag bits tested by isAvailable, isCompleted
     * and isClosed, byte 1 the map and byte 2 the script id written by setFlagData. loadStage
     * sizes it from questTable and leaves the bytes at 0.
     */
    public static byte[][] pageFlags;
    /**
     * Camera follow position moved by updateScroll; with scrollY it trails the player by up to 5
     * pixels per tick.
     */
    public int scrollX = -1;
    private int scrollY;
    /**
     * How close, in pixels, updateScroll brings the cross axis to its target before it stops
     * scrolling.
     */
    private int scrollMargin = 30;
    /**
     * 1 while updateScroll is still moving the camera, 0 once it has caught up.
     */
    private byte scrolling = 0;
    /**
     * Main quest entry currently tracked, or -1 for none; setFlagBit sets it, tryUnlock(0) checks
     * only this entry and refreshPages prefers its overlay.
     */
    static int selectedIndex = -1;
    /**
     * Same layout as pageFlags for side entries, sized from sideQuestTable; loadStage fills every
     * byte with -1 to mark entries as unset.
     */
    public static byte[][] itemFlags;
    /**
     * Integer indices of side entries that tryUnlock(1) checks: setFlagBit adds an index when bit
     * 0 is set and removes it when bit 2 is set, and load rebuilds it from itemFlags.
     */
    private static Vector activeItems;
    /**
     * Row count of the bag; slotCount is how many of those rows the search and store methods look
     * at, and it is saved and loaded.
     */
    static int gridRows = 36;
    static int slotCount = 36;
    private static int skillCount = 5;
    /**
     * Bag rows: column 0 item id (0 for empty), 1 stack count, 2 enhancement level, 3 onward
     * per-item bonus values.
     */
    public static short[][] units = new short[gridRows][15];
    /**
     * One row per skill item: column 0 the item id, 1 a count, and columns 5 to 10 the stat
     * amounts applySkill last added, kept so they can be taken off exactly.
     */
    public static short[][] skills = new short[skillCount][11];
    public static byte[] tempBuf = new byte[18];
    /**
     * Equipped rows: column 0 item id, 1 enhancement level and bonus values from column 2, one
     * column left of the bag layout. Row 2 sets rank, rows 7 and 8 are timed buffs, row 9 holds
     * the active skill item and a change to row 6 reloads the animation.
     */
    public static short[][] slots = new short[12][14];
    public static String[][] labels;
    /**
     * Per skill-tree entry: [0] prerequisite entry or -1, [1] prerequisite level needed, [2]
     * current level with 0 meaning unlearned, [3] to [7] table columns of which [4] is the
     * cooldown in seconds and [5] a counter raised by upgradeSkill.
     */
    public static int[][] stageInfo;
    /**
     * Mana cost per skill and level, nine levels per skill, read at skill * 9 + level - 1; skill 3
     * at level 2 costs costs[28].
     */
    private static short[] costs;
    /**
     * Value lists per skill and level, same index as costs; upgradeSkill reads element 0 of the
     * entry for the level being reached.
     */
    public static short[][] itemData;
    /**
     * True while a skill is cooling down: handleKey sets it on a cast, endBattle clears it once
     * its timer passes the cooldown, and paint darkens the icon meanwhile.
     */
    private static boolean[] done;
    /**
     * Read from item column 11 of what sits in equipped row 2; releaseSlot on row 2 resets it to
     * 0.
     */
    public static int rank = 0;
    /**
     * Index into the canvas's potion effects (0 after an HP refill, 1 after MP) that paint plays
     * over the player, -1 when none.
     */
    private byte pendingEffect = -1;
    static boolean dirty = false;
    static boolean locked = false;
    static boolean hidden = false;
    /**
     * Skill id whose effect update runs while in state 7, -1 afterwards.
     */
    private byte pendingAction2 = -1;
    /**
     * Entries 0 to 3 hold the skills bound to keys 1, 3, 7 and 9; entries 4 and 5 hold the bag
     * rows of the automatic HP and MP potions. -1 means unbound.
     */
    public static int[] equipped = {-1, -1, -1, -1, -1, -1};
    /**
     * Amounts that load takes back out of stats 7, 2 and 3 (entries 5, 0 and 1) before it reads a
     * saved game.
     */
    protected static int[] bonuses = new int[6];
    /**
     * True while the level-up animation is playing; set in the stat 11 branch of setStat and
     * cleared by paint when state[7] reaches 0.
     */
    private boolean effectPlaying = false;
    /**
     * Kill count per monster kind, indexed by the kind column of a quest entry.
     */
    private static int[] killCounts;
    /**
     * Percentage added to an item's values per enhancement level: at level 3 a value of 40 becomes
     * 40 * 130 / 100 = 52.
     */
    int[] levelBonus = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Kills needed for each seal level of a type 3 item; describeSlot shows the threshold minus
     * the kills so far.
     */
    int[] levelThresholds = {10, 30, 70, 150, 310, 630, 1270, 2550, 5110, 10230};
    /**
     * Drive the target health bar drawn by paint; the bar is skipped unless hasTarget is true.
     */
    boolean hasTarget = false;
    int targetHp = 0;
    int targetMaxHp = 0;
    public boolean active = false;
    /**
     * Set by update to whether the animation just wrapped, except while returning is set.
     */
    boolean pageEnded = false;
    /**
     * When set, casting skill 3, 5 or 6 turns on returning, which makes handleKey ignore input
     * until update's skill 3 branch clears it.
     */
    boolean pendingReturn = false;
    boolean returning = false;
    /**
     * Attack combo counter: each attack key press adds one, setState picks one of three attack
     * animations by streak % 3, and update resets it after three animation periods without
     * attacking.
     */
    private int streak = 0;
    /**
     * Ticks since the last attack press, counted by update.
     */
    private int ticks = 0;

    /**
     * Creating the player loads player record 0 at once, so the canvas's data tables must already
     * be present.
     */
    public PlayerState(World world) {
        super(world, 0, 0);
        this.game = world.canvas;
        loadStage(0);
    }

    /**
     * Resets all player tables and fills them from record i of the player table, the skill table
     * and the quest tables. Column order in the player record matters: base stats first, then one
     * column per equipped slot, then the starting skill levels and the key bindings in the last
     * two columns.
     */
    final void loadStage(int i) {
        selectedIndex = -1;
        // The record count of each data table is taken as its size minus two, halved: a table of
        // 42 elements gives 20 entries. The same formula sizes pageFlags, itemFlags and the skill
        // tables below.
        killCounts = new int[(this.game.monsterTable.size() - 2) / 2];
        // Rebuilt with 16 columns, one more than the field's first allocation, since addRecordFull
        // fills columns 0 to 15.
        units = new short[gridRows][16];
        skills = new short[skillCount][11];
        slots = new short[12][16];
        bonuses = new int[6];
        equipped = new int[]{-1, -1, -1, -1, -1, -1};
        pageFlags = new byte[(this.game.questTable.size() - 2) / 2][3];
        itemFlags = new byte[(this.game.sideQuestTable.size() - 2) / 2][3];
        for (int i2 = 0; i2 < itemFlags.length; i2++) {
            for (int i3 = 0; i3 < itemFlags[i2].length; i3++) {
                itemFlags[i2][i3] = (byte) -1;
            }
        }
        activeItems = new Vector();
        // Number of columns in a player record, read from the width of element 1.
        int length = ((int[]) this.game.playerTable.elementAt(1)).length;
        // Fresh stats start at zero, so the additive setStat calls below set each stat to its
        // table value.
        this.stats = new int[30];
        // Base stat columns: every column before the equipped slots and the two trailing text
        // columns.
        for (int i2 = 0; i2 < length - slots.length - 2; i2++) {
            // Columns 0 and 1 also seed max HP (19) and max MP (20) before current HP and MP are
            // set; otherwise the caps in setStat would clip them to zero. Columns that cascade in
            // setStat, such as 5 to 8 and 11, also raise their derived stats here.
            if (i2 == 0) {
                setStat(MainCanvas.accessBits(this.game.playerTable, i, i2, 0, null, false), 19, false);
            } else if (i2 == 1) {
                setStat(MainCanvas.accessBits(this.game.playerTable, i, i2, 0, null, false), 20, false);
            }
            setStat(MainCanvas.accessBits(this.game.playerTable, i, i2, 0, null, false), i2, false);
        }
        // Experience needed for the next level: level 10 needs (1000 + 600) / 2 = 800.
        this.stats[21] = cubicThreshold(this.stats[11]);
        this.stats[22] = 0;
        // the last entries of the player record hold the equipped slots, slot 9 being the skill slot
        for (int i2 = length - slots.length - 2; i2 < length - 2; i2++) {
            // Equipped slot index, 0 for the first slot column.
            int slot = i2 - (length - slots.length - 2);
            if (slot != 9) {
                slots[slot][0] = (short) MainCanvas.accessBits(this.game.playerTable, i, i2, 0, null, false);
                // Slot level is still 0 in the freshly made array, so levelBonus[0] = 0 adds the
                // item's plain values.
                applyLevelStats(slots[slot][0], slots[slot][1], false);
                // An item of type 3 in any slot sets rank from its column 11.
                if (getValue(slots[slot][0], 1, null) == 3) {
                    rank = getValue(slots[slot][0], 11, null);
                }
            } else {
                // The skill slot adds no item stats here; its item is copied into the skills row
                // chosen by item type minus 14 (type 16 goes to row 2) and applySkill adds its
                // percentages.
                slots[slot][0] = (short) MainCanvas.accessBits(this.game.playerTable, i, i2, 0, null, false);
                if (slots[slot][0] != 0) {
                    int type = getValue(slots[slot][0], 1, null);
                    storeItem(skills, slots[slot][0], 0, type - 14);
                    applySkill(type - 14, false);
                }
            }
        }
        // Column 14 of the skill item becomes the step length getStepLength uses in state 10.
        this.world.menu.selectedItem = getValue(slots[9][0], 14, null);
        // Start at full HP once all gear is applied.
        this.stats[0] = this.stats[19];
        // Skill-tree tables, nine cost and value entries per skill.
        int count = (this.game.skillTable.size() - 2) / 2;
        labels = new String[count][2];
        stageInfo = new int[count][8];
        costs = new short[count * 9];
        itemData = new short[count * 9][];
        done = new boolean[count];
        for (int i2 = 0; i2 < count; i2++) {
            String[] strArr = {""};
            // Columns 0 and 9 of a skill record are kept as its two label strings.
            MainCanvas.accessBits(this.game.skillTable, i2, 0, 0, strArr, false);
            labels[i2][0] = strArr[0];
            MainCanvas.accessBits(this.game.skillTable, i2, 9, 0, strArr, false);
            labels[i2][1] = strArr[0];
            MainCanvas.accessBits(this.game.skillTable, i2, 1, 0, strArr, false);
            // Column 1 holds 'prerequisite^level', so '2^3' requires entry 2 at level 3. Without a
            // '^' the entry has no prerequisite and [1] stays 0, which makes upgradeSkill skip the
            // check.
            String[] splitByChar = MainCanvas.splitByChar(strArr[0], '^');
            if (splitByChar.length > 1) {
                stageInfo[i2][0] = Integer.parseInt(splitByChar[0]);
                stageInfo[i2][1] = Integer.parseInt(splitByChar[1]);
            } else {
                stageInfo[i2][0] = -1;
            }
            // Column 2 is the starting level; the player record may override it below.
            stageInfo[i2][2] = MainCanvas.accessBits(this.game.skillTable, i2, 2, 0, null, false);
            stageInfo[i2][3] = MainCanvas.accessBits(this.game.skillTable, i2, 3, 0, null, false);
            stageInfo[i2][4] = MainCanvas.accessBits(this.game.skillTable, i2, 4, 0, null, false);
            stageInfo[i2][5] = MainCanvas.accessBits(this.game.skillTable, i2, 5, 0, null, false);
            stageInfo[i2][6] = MainCanvas.accessBits(this.game.skillTable, i2, 6, 0, null, false);
            stageInfo[i2][7] = MainCanvas.accessBits(this.game.skillTable, i2, 7, 0, null, false);
            String[] strArr2 = {""};
            MainCanvas.accessBits(this.game.skillTable, i2, 8, 0, strArr2, false);
            // Column 8 holds one '@'-separated entry per level, which splitEntry splits into a
            // cost and a '^' list of values. Entry k serves level k + 1, and an empty column
            // leaves the skill with zero costs and no value lists.
            String[] entries = MainCanvas.splitByChar(strArr2[0], '@');
            if (entries[0].length() > 0) {
                for (int i5 = 0; i5 < entries.length; i5++) {
                    String[] entry = this.game.splitEntry(entries[i5]);
                    costs[(i2 * 9) + i5] = (short) Integer.parseInt(entry[0]);
                    String[] values = MainCanvas.splitByChar(entry[1], '^');
                    itemData[(i2 * 9) + i5] = new short[values.length];
                    for (int i6 = 0; i6 < values.length; i6++) {
                        itemData[(i2 * 9) + i5][i6] = (short) Integer.parseInt(values[i6]);
                    }
                }
            }
        }
        // Clear all six bindings before the key column is read.
        for (int i3 = 0; i3 < equipped.length; i3++) {
            equipped[i3] = -1;
        }
        // Second-last column: pairs 'entry^level' that override starting levels, e.g. '0^2^3^1'
        // sets entry 0 to level 2 and entry 3 to level 1. A list with an odd count or a single
        // item is ignored.
        String[] levelText = {""};
        MainCanvas.accessBits(this.game.playerTable, i, length - 2, 0, levelText, false);
        String[] levelPairs = MainCanvas.splitByChar(levelText[0], '^');
        if (levelPairs.length > 1 && levelPairs.length % 2 == 0) {
            for (int i2 = 0; i2 < levelPairs.length / 2; i2++) {
                stageInfo[Integer.parseInt(levelPairs[i2 << 1])][2] = Integer.parseInt(levelPairs[(i2 << 1) + 1]);
            }
        }
        // Last column: pairs 'skill^key' binding skills to keys 1, 3, 7 and 9 (quick slots 0 to
        // 3), e.g. '5^3' puts skill 5 on slot 1; other key numbers are dropped.
        String[] keyText = {""};
        MainCanvas.accessBits(this.game.playerTable, i, length - 1, 0, keyText, false);
        String[] keyPairs = MainCanvas.splitByChar(keyText[0], '^');
        if (keyPairs.length > 1 && keyPairs.length % 2 == 0) {
            for (int i7 = 0; i7 < keyPairs.length / 2; i7++) {
                switch (Integer.parseInt(keyPairs[(i7 << 1) + 1])) {
                    case 1:
                        equipped[0] = Integer.parseInt(keyPairs[i7 << 1]);
                        break;
                    case 3:
                        equipped[1] = Integer.parseInt(keyPairs[i7 << 1]);
                        break;
                    case 7:
                        equipped[2] = Integer.parseInt(keyPairs[i7 << 1]);
                        break;
                    case 9:
                        equipped[3] = Integer.parseInt(keyPairs[i7 << 1]);
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i2 = 0; i2 < bonuses.length; i2++) {
            bonuses[i2] = 0;
        }
        // Cancel any level-up animation counted while the stat columns above went through setStat.
        this.effectPlaying = false;
        this.state[7] = 0;
        this.state[8] = 0;
        // Refresh the animation row for the current direction and action.
        setState(this.attrs[8], this.attrs[9]);
    }

    /**
     * Reloads player record 0, discarding the progress held in the static tables.
     */
    final void restart() {
        loadStage(0);
    }

    /**
     * Rebuilds the world's unit list with the player first, followed by each actor, after dropping
     * minions and releasing input.
     */
    final void clearState() {
        dirty = false;
        locked = false;
        this.world.inputLocked = false;
        World.minions.removeAllElements();
        this.world.units.removeAllElements();
        this.world.addUnit(this.world.player);
        for (int i = 0; i < World.actors.size(); i++) {
            this.world.addUnit((Unit) World.actors.elementAt(i));
        }
    }

    /**
     * Runs after combat steps. At HP 0 with no continues left a dialog is shown after a 200 ms
     * pause, otherwise the world respawns the player. While alive it refills from bound potions,
     * ends finished cooldowns and rechecks main then side quests.
     */
    final void endBattle() {
        if (getStat(0) <= 0) {
            this.world.inputLocked = false;
            if (this.game.continues == 0) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.game.clearKeys();
                this.game.showDialog(MainCanvas.textAt(MainCanvas.texts[4], 15), null, 1, 16);
                return;
            }
            this.game.clearKeys();
            this.world.respawn();
            return;
        }
        // automatic potions once health or mana drops below the threshold
        if (equipped[4] != -1 && this.stats[0] <= this.stats[19] * Actor.autoRefill[0] / 100) {
            // A binding to a row that has run out is dropped instead of used. With max HP 400 and
            // a refill level of 30 the potion fires at 120 HP or less.
            if (units[equipped[4]][1] > 0) {
                useItem(equipped[4]);
                // Queues the HP refill effect drawn by paint.
                this.pendingEffect = 0;
            } else {
                equipped[4] = -1;
            }
        }
        if (equipped[5] != -1 && this.stats[1] <= this.stats[20] * Actor.autoRefill[1] / 100) {
            if (units[equipped[5]][1] > 0) {
                useItem(equipped[5]);
                this.pendingEffect = 1;
            } else {
                equipped[5] = -1;
            }
        }
        // Only the first 14 skills are checked; a skill leaves cooldown once its timer exceeds
        // stageInfo[i][4] seconds, so 5 s becomes 5000 ms.
        for (int i = 0; i < 14; i++) {
            if (done[i] && Progress.elapsed(i) > stageInfo[i][4] * 1000) {
                done[i] = false;
            }
        }
        // Main quest first, then the side entries.
        tryUnlock(0);
        tryUnlock(1);
    }

    /**
     * Reads the compact unit state in the order writeFields writes it.
     */
    final void readFields(DataInputStream dataInputStream) throws IOException {
        this.state = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
        this.attrs = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
        this.overlay = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
        selectedIndex = dataInputStream.readInt();
    }

    /**
     * Mirror of readFields; changing the order here requires the same change there.
     */
    final void writeFields(DataOutputStream dataOutputStream) throws IOException {
        MainCanvas.writeArray(dataOutputStream, this.state, 2);
        MainCanvas.writeArray(dataOutputStream, this.attrs, 2);
        MainCanvas.writeArray(dataOutputStream, this.overlay, 2);
        dataOutputStream.writeInt(selectedIndex);
    }

    /**
     * Restores a save written by save, field for field in the same order. The bonus parts of stats
     * 7, 2 and 3 are taken out first, and since stat 7 cascades, removing it also lowers stats 2,
     * 19 and 0.
     */
    final void load(DataInputStream dataInputStream) throws IOException {
        setStat(-bonuses[5], 7, false);
        setStat(-bonuses[0], 2, false);
        setStat(-bonuses[1], 3, false);
        bonuses[5] = 0;
        bonuses[0] = 0;
        bonuses[1] = 0;
        super.load(dataInputStream);
        selectedIndex = dataInputStream.readInt();
        // No count is stored for pageFlags, so its length from loadStage must match the save's.
        for (int i = 0; i < pageFlags.length; i++) {
            pageFlags[i] = (byte[]) MainCanvas.readArray(dataInputStream, 0, 3);
        }
        // Side entries carry their own count; at most itemFlags.length of them are read.
        int count = dataInputStream.readInt();
        for (int i2 = 0; i2 < count && i2 < itemFlags.length; i2++) {
            itemFlags[i2] = (byte[]) MainCanvas.readArray(dataInputStream, 0, 3);
        }
        try {
            activeItems.removeAllElements();
            // activeItems is rebuilt from entries whose flag byte lies between 1 and 6, so unset
            // entries (-1 or 0) and those with all three bits set are left out.
            for (int i = 0; i < count && i < itemFlags.length; i++) {
                if (itemFlags[i][0] > 0 && itemFlags[i][0] < 7) {
                    activeItems.addElement(new Integer(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From here the order must stay that of save: kill counts, slotCount, bag, skills,
        // equipped rows, skill tree, bonuses, bindings.
        killCounts = (int[]) MainCanvas.readArray(dataInputStream, 0, 1);
        slotCount = dataInputStream.readInt();
        for (int i = 0; i < units.length; i++) {
            units[i] = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i] = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
        }
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (short[]) MainCanvas.readArray(dataInputStream, 0, 2);
            for (int i3 = 0; i3 < 6; i3++) {
                if (slots[i][i3 + 5 - 1] != 0) {
                    MainCanvas.accessBits(this.world.canvas.itemTable, slots[i][0], i + 4,
                            MainCanvas.accessBits(this.world.canvas.itemTable, slots[i][0], i + 4, 0, null, false), null, true);
                }
            }
        }
        for (int i = 0; i < stageInfo.length; i++) {
            stageInfo[i] = (int[]) MainCanvas.readArray(dataInputStream, 0, 1);
        }
        bonuses = (int[]) MainCanvas.readArray(dataInputStream, 0, 1);
        equipped = (int[]) MainCanvas.readArray(dataInputStream, 0, 1);
    }

    /**
     * Writes the player in the order load reads it; a new field has to be added at the same point
     * in both.
     */
    final void save(DataOutputStream dataOutputStream) throws IOException {
        super.save(dataOutputStream);
        dataOutputStream.writeInt(selectedIndex);
        for (int i = 0; i < pageFlags.length; i++) {
            MainCanvas.writeArray(dataOutputStream, pageFlags[i], 3);
        }
        // Count of side entries, so load can bound how many it reads.
        dataOutputStream.writeInt(itemFlags.length);
        for (int i2 = 0; i2 < itemFlags.length; i2++) {
            MainCanvas.writeArray(dataOutputStream, itemFlags[i2], 3);
        }
        MainCanvas.writeArray(dataOutputStream, killCounts, 1);
        dataOutputStream.writeInt(slotCount);
        for (int i3 = 0; i3 < units.length; i3++) {
            MainCanvas.writeArray(dataOutputStream, units[i3], 2);
        }
        for (int i4 = 0; i4 < skills.length; i4++) {
            MainCanvas.writeArray(dataOutputStream, skills[i4], 2);
        }
        for (int i5 = 0; i5 < slots.length; i5++) {
            MainCanvas.writeArray(dataOutputStream, slots[i5], 2);
        }
        for (int i6 = 0; i6 < stageInfo.length; i6++) {
            MainCanvas.writeArray(dataOutputStream, stageInfo[i6], 1);
        }
        MainCanvas.writeArray(dataOutputStream, bonuses, 1);
        MainCanvas.writeArray(dataOutputStream, equipped, 1);
    }

    /**
     * Reads one entry of stats; each case returns the same entry.
     */
    final int getStat(int stat) {
        switch (stat) {
            case 12:
            case 14:
                return this.stats[stat];
            case 13:
                return this.stats[stat];
            default:
                return this.stats[stat];
        }
    }

    /**
     * Adds to a stat through setStat, so caps and cascades apply.
     */
    final void addStat(int value, int stat) {
        setStat(value, stat, false);
    }

    /**
     * Sets (absolute) or adds to stats[stat] and then keeps dependent stats in line: current HP
     * and MP are capped by their maxima, experience rolls into levels, and attribute stats 5 to 8
     * push their gains into derived stats. A negative value on stats 5 to 8 takes the derived
     * gains back by the same amounts.
     */
    private void setStat(int value, int stat, boolean absolute) {
        int oldLevel = 0;
        // Level before the change, which the level-up branch uses to work out growth from the old
        // level.
        if (stat == 11) {
            oldLevel = getStat(11);
        }
        if (absolute) {
            this.stats[stat] = value;
        } else {
            this.stats[stat] += value;
        }
        switch (stat) {
            case 0:
            case 19:
                // Caps current HP at max HP, also when max HP is lowered: with max 450 and HP 500,
                // HP becomes 450.
                if (this.stats[0] > this.stats[19]) {
                    this.stats[0] = this.stats[19];
                }
                break;
            case 1:
            case 20:
                if (this.stats[1] > this.stats[20]) {
                    this.stats[1] = this.stats[20];
                }
                break;
            case 4:
                // Each pass that reaches the threshold zeros experience and adds one level through
                // the stat 11 branch, so any excess is lost: at level 10 (threshold 800), 850
                // experience gives level 11 with 0. Zero experience never loops.
                while (this.stats[4] > 0 && this.stats[4] >= cubicThreshold(this.stats[11])) {
                    this.stats[4] = 0;
                    setStat(1, 11, false);
                }
                break;
            case 5:
                // One point of stat 5 adds 5 max HP, 5 HP and 1 to stat 3.
                setStat(value * 5, 19, false);
                setStat(value * 5, 0, false);
                setStat(value, 3, false);
                break;
            case 6:
                // One point of stat 6 adds 3 to stat 13 and 2 to stat 12.
                setStat(value * 3, 13, false);
                setStat(value << 1, 12, false);
                break;
            case 7:
                // One point of stat 7 adds 4 to stat 2 and 2 each to max HP and HP.
                setStat(value << 2, 2, false);
                setStat(value << 1, 19, false);
                setStat(value << 1, 0, false);
                break;
            case 8:
                // One point of stat 8 adds 5 to max MP and MP.
                setStat(value * 5, 20, false);
                setStat(value * 5, 1, false);
                break;
            case 11:
                // level up: bring the base attributes to the values of the new level
                this.stats[21] = cubicThreshold(this.stats[11]);
                // Level up brings the base of stat 7 to 10 + (level - 1) * 17 / 10 by adding the
                // growth from the old level's base (the first level from the current value), so
                // gear gains stay and the case 7 cascade also raises stats 2, 19 and 0.
                // Level 11 gives 10 + 17 = 27.
                setStat(10 + (this.stats[stat] - 1) * 17 / 10 - (oldLevel > 0 ? 10 + (oldLevel - 1) * 17 / 10 : getStat(7)), 7, false);
                // Same scheme for stat 6 with base 8 and growth 7 per ten levels: level 11 gives 8
                // + 7 = 15.
                setStat(8 + (this.stats[stat] - 1) * 7 / 10 - (oldLevel > 0 ? 8 + (oldLevel - 1) * 7 / 10 : getStat(6)), 6, false);
                // Stat 5 uses base 9 and growth 6 per ten levels, level 11 giving 15; its cascade
                // also raises HP and stat 3.
                setStat(9 + (this.stats[stat] - 1) * 6 / 10 - (oldLevel > 0 ? 9 + (oldLevel - 1) * 6 / 10 : getStat(5)), 5, false);
                // Stat 3 gains 8 each time the level passes a multiple of five: from level 5 to 6
                // it is (5 / 5) * 8 - (4 / 5) * 8 = 8. With oldLevel 0, (0 - 1) / 5 truncates to
                // 0.
                setStat((((this.stats[stat] - 1) / 5) << 3) - (((oldLevel - 1) / 5) << 3), 3, false);
                setStat(2, 0, false);
                // Moves MP toward 110 + (level - 1) * 4, 150 at level 11, subject to the max MP
                // cap.
                setStat(110 + ((this.stats[stat] - 1) << 2) - getStat(1), 1, false);
                setStat(1, 13, false);
                setStat(1, 12, false);
                // A level-up refills HP and MP.
                this.stats[0] = this.stats[19];
                this.stats[1] = this.stats[20];
                // The animation is not started while the world's screen state is 13.
                if (this.world.register(0, 0, false) != 13) {
                    this.effectPlaying = true;
                }
                // state[7] counts level-ups whose animation is still pending. paint() decrements it
                // once per played animation.
                this.state[7]++;
                // Repaints up to 10 times, 20 ms apart, while the animation plays, giving paint
                // about 200 ms for the level-up frames before returning; fastMode marks fewer
                // layers dirty (3 instead of 127).
                int tries = 0;
                while (value > 0 && tries < 10 && this.effectPlaying) {
                    tries++;
                    if (this.world.fastMode) {
                        this.world.dirtyFlags = 3;
                    } else {
                        this.world.dirtyFlags = 127;
                    }
                    this.game.repaintNow();
                    MainCanvas.sleep(20L);
                }
                break;
            default:
                break;
        }
        // A change of stat 18 reloads the current animation through setState.
        if (stat == 18) {
            setState(this.attrs[8], this.attrs[9]);
        }
    }

    /**
     * Cost grows with the square of the level: level 4 costs 4 * 4 * 50 = 800.
     */
    public static int levelCost(int level) {
        return level * level * 50;
    }

    /**
     * Bonus added to columns 12 to 15 in describe for an enhancement level. Up to 9 the level is
     * returned as is; above it each block of nine adds more: for 20, with 2 full blocks and 2 left
     * over, the result is 20 + 2 * 2 + 1 * 10 = 34.
     */
    private static int scaleValue(int i) {
        int i2 = i;
        int i3 = i / 9;
        if (i <= 9) {
            return i;
        }
        int i4 = i % 9;
        for (int i5 = i3; i5 > 0; i5--) {
            if (i5 == i3) {
                i2 += i4 * i5;
            } else {
                i2 += i5 * 10;
            }
        }
        return i2;
    }

    /**
     * Experience for the next level: level 1 needs 300, level 10 needs 800.
     */
    private static int cubicThreshold(int level) {
        return (level * level * level + 600) / 2;
    }

    /**
     * Starts all 18 Progress timers; disableAll pauses and resetAll resets the same 18.
     */
    final void enableAll() {
        for (int i = 0; i < 18; i++) {
            Progress.start(i);
        }
    }

    final void disableAll() {
        for (int i = 0; i < 18; i++) {
            Progress.pause(i);
        }
    }

    final void resetAll() {
        for (int i = 0; i < 18; i++) {
            Progress.reset(i);
        }
    }

    /**
     * A side item's counter is kept while any active item uses the same kind. If item index is still
     * in activeItems it counts as sharing, so its active bit should be cleared first.
     */
    public final void resetCounter(int index, int table) {
        // Main quests clear the counter of their kind whenever they need kills (column 2 above 0);
        // column 1 gives the kind.
        if (table == 0) {
            if (MainCanvas.accessBits(this.game.questTable, index, 2, 0, null, false) > 0) {
                int kind = MainCanvas.accessBits(this.game.questTable, index, 1, 0, null, false);
                killCounts[kind] = 0;
            }
            return;
        }
        if (table == 1 && MainCanvas.accessBits(this.game.sideQuestTable, index, 2, 0, null, false) > 0) {
            int kind = MainCanvas.accessBits(this.game.sideQuestTable, index, 1, 0, null, false);
            // Side entries keep the counter if any active entry, the given one included, hunts the
            // same kind.
            int shared = 0;
            for (int i4 = 0; i4 < activeItems.size(); i4++) {
                if (kind == MainCanvas.accessBits(this.game.sideQuestTable, ((Integer) activeItems.elementAt(i4)).intValue(), 1, 0, null, false)) {
                    shared = 1;
                }
            }
            if (shared == 0) {
                killCounts[kind] = 0;
            }
        }
    }

    /**
     * table selects the table: 0 for pages, 1 for items. Bit 0 means available, bit 1 completed
     * and bit 2 closed. Setting ORs in value << bit, while clearing always removes a single bit.
     */
    public final void setFlagBit(int index, int bit, int value, int table) {
        // Any main-page change except closing makes that entry the tracked one.
        if (table == 0 && bit != 2) {
            selectedIndex = index;
        }
        if (value != 0) {
            if (table == 0) {
                // An unset byte of -1 has every bit set, so it is zeroed first; otherwise OR-ing
                // would leave it at -1.
                if (pageFlags[index][0] < 0) {
                    pageFlags[index][0] = 0;
                }
                pageFlags[index][0] |= value << bit;
            } else {
                if (itemFlags[index][0] < 0) {
                    itemFlags[index][0] = 0;
                }
                itemFlags[index][0] |= value << bit;
            }
        } else if (table == 0) {
            if (pageFlags[index][0] < 0) {
                pageFlags[index][0] = 0;
            }
            pageFlags[index][0] &= ~(1 << bit);
        } else {
            if (itemFlags[index][0] < 0) {
                itemFlags[index][0] = 0;
            }
            itemFlags[index][0] &= ~(1 << bit);
        }
        // Side entries join activeItems when made available and leave it when closed; completing
        // does not change the list.
        if (table == 1) {
            switch (bit) {
                case 0:
                    if (value == 1) {
                        activeItems.addElement(new Integer(index));
                    }
                    break;
                case 2:
                    if (value == 1) {
                        activeItems.removeElement(new Integer(index));
                    }
                    break;
                default:
                    break;
            }
        }
        // Overlays of units on the map are recalculated after each flag change.
        refreshPages();
    }

    /**
     * Records which map (byte 1) and which script id (byte 2) the entry belongs to; refreshPages
     * matches units on that map by attrs[7] against the script id. Values are truncated to a byte.
     */
    public final void setFlagData(int index, int map, int scriptId, int table) {
        if (table == 0) {
            pageFlags[index][1] = (byte) map;
            pageFlags[index][2] = (byte) scriptId;
        } else {
            itemFlags[index][1] = (byte) map;
            itemFlags[index][2] = (byte) scriptId;
        }
        refreshPages();
    }

    /**
     * table selects the table as in setFlagBit. The completed bit is rewritten whenever it differs
     * from the current affordability, so it can also fall back when items are spent. Becoming
     * completable queues action 14 for every member from index 1 and switches to screen state 13.
     */
    private boolean tryUnlock(int table) {
        // Set when a completed bit was rewritten, which triggers refreshPages and is returned.
        boolean changed = false;
        if (table == 0) {
            if (selectedIndex >= 0 && selectedIndex < pageFlags.length) {
                int index = selectedIndex;
                boolean unlocked;
                // An entry is rechecked only when available, not closed, with some requirement,
                // and with affordability different from its completed bit, so unchanged entries do
                // no work.
                if (isAvailable(index, pageFlags) && !isClosed(index, pageFlags)
                        && hasRequirements(index, this.world.canvas.questTable)
                        && canAfford(index, this.world.canvas.questTable) != isCompleted(index, pageFlags)) {
                    setFlagBit(index, 1, canAfford(index, this.world.canvas.questTable) ? 1 : 0, 0);
                    if (canAfford(index, this.world.canvas.questTable)) {
                        // Action 14 is queued for each map script from index 1, and the screen
                        // state switches to 13 to run them.
                        for (int i3 = 1; i3 < World.mapScripts.length; i3++) {
                            ActionTask task = new ActionTask(i3, 14, this.world.scriptPage(-1, i3, 0, false), null, false);
                            this.world.tasks.addElement(task);
                        }
                        if (this.world.tasks.size() > 0) {
                            this.world.register(0, 13, true);
                        }
                        // A waiting prompt (0) is consumed here, so the else branch does not queue
                        // the scripts again.
                        if (this.world.questPrompt == 0) {
                            this.world.questPrompt = -1;
                        }
                    }
                    unlocked = true;
                } else {
                    // When nothing changed but a prompt of 0 is waiting, the same scripts are
                    // queued once and the prompt set to -1.
                    if (this.world.questPrompt == 0) {
                        for (int i3 = 1; i3 < World.mapScripts.length; i3++) {
                            ActionTask task = new ActionTask(i3, 14, this.world.scriptPage(-1, i3, 0, false), null, false);
                            this.world.tasks.addElement(task);
                        }
                        if (this.world.tasks.size() > 0) {
                            this.world.register(0, 13, true);
                        }
                        this.world.questPrompt = -1;
                    }
                    unlocked = false;
                }
                if (unlocked) {
                    changed = true;
                }
            }
        } else {
            // Side entries: each index in activeItems is checked, and the prompt is not involved.
            for (int i2 = 0; i2 < activeItems.size(); i2++) {
                int index = ((Integer) activeItems.elementAt(i2)).intValue();
                boolean unlocked;
                if (isAvailable(index, itemFlags) && !isClosed(index, itemFlags)
                        && hasRequirements(index, this.world.canvas.sideQuestTable)
                        && canAfford(index, this.world.canvas.sideQuestTable) != isCompleted(index, itemFlags)) {
                    setFlagBit(index, 1, canAfford(index, this.world.canvas.sideQuestTable) ? 1 : 0, 1);
                    if (canAfford(index, this.world.canvas.sideQuestTable)) {
                        for (int i4 = 1; i4 < World.mapScripts.length; i4++) {
                            ActionTask task = new ActionTask(i4, 14, this.world.scriptPage(-1, i4, 0, false), null, false);
                            this.world.tasks.addElement(task);
                        }
                        if (this.world.tasks.size() > 0) {
                            this.world.register(0, 13, true);
                        }
                    }
                    unlocked = true;
                } else {
                    unlocked = false;
                }
                if (unlocked) {
                    changed = true;
                }
            }
        }
        if (changed) {
            refreshPages();
        }
        return changed;
    }

    /**
     * Sets the overlay of each actor: the tracked main entry wins when it is on the current map
     * and its script id matches the actor's attrs[7]; otherwise the first matching side entry is
     * used, and with none the overlay is -1. Actors without frames get -1.
     */
    final void refreshPages() {
        for (int i2 = 0; i2 < World.actors.size(); i2++) {
            Unit unit = (Unit) World.actors.elementAt(i2);
            int i = 0;
            if (selectedIndex == -1 || pageFlags[selectedIndex][1] != this.world.register(2, 0, false) || unit.frames == null
                    || unit.attrs[7] != pageFlags[selectedIndex][2]) {
                for (; i < itemFlags.length; i++) {
                    if (itemFlags[i][1] == this.world.register(2, 0, false) && unit.frames != null && unit.attrs[7] == itemFlags[i][2]) {
                        unit.setOverlayKind(itemFlags[i][0]);
                        break;
                    }
                }
                if (i == itemFlags.length) {
                    unit.setOverlayKind(-1);
                }
            } else {
                unit.setOverlayKind(pageFlags[selectedIndex][0]);
            }
        }
    }

    /**
     * A byte of -1, as loadStage leaves side entries, has every bit set, so it tests true here and
     * in isClosed and isCompleted.
     */
    static boolean isAvailable(int index, byte[][] flags) {
        if ((flags[index][0] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isClosed(int index, byte[][] flags) {
        if (((flags[index][0] >> 2) & 1) != 0) {
            return true;
        }
        return false;
    }

    static boolean isCompleted(int index, byte[][] flags) {
        if (((flags[index][0] >> 1) & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * An entry has requirements unless it names neither a monster kind nor an item, or both its
     * kill and item targets are zero.
     */
    private boolean hasRequirements(int index, Vector table) {
        int monster = MainCanvas.accessBits(table, index, 1, 0, null, false);
        int kills = MainCanvas.accessBits(table, index, 2, 0, null, false);
        int item = MainCanvas.accessBits(table, index, 3, 0, null, false);
        int count = MainCanvas.accessBits(table, index, 4, 0, null, false);
        if ((monster == -1 && item == -1) || (kills == 0 && count == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the summed count of the item across all bag stacks and the kill count
     * for the kind both reach their targets. An item or kind of -1 asks for nothing.
     */
    private boolean canAfford(int index, Vector table) {
        boolean hasItems = false;
        boolean hasKills = false;
        int monster = MainCanvas.accessBits(table, index, 1, 0, null, false);
        int kills = MainCanvas.accessBits(table, index, 2, 0, null, false);
        int item = MainCanvas.accessBits(table, index, 3, 0, null, false);
        int count = MainCanvas.accessBits(table, index, 4, 0, null, false);
        // Stacks of the same item across bag rows are summed: rows holding 5 and 4 meet a target
        // of 9.
        if (item >= 0) {
            int total = 0;
            for (int i3 = 0; i3 < slotCount; i3++) {
                if (units[i3][0] == item) {
                    total += units[i3][1];
                }
            }
            if (total >= count) {
                hasItems = true;
            }
        } else {
            hasItems = true;
        }
        // A kind below 0 needs no kills; otherwise its counter must reach column 2.
        if (monster < 0 || killCounts[monster] >= kills) {
            hasKills = true;
        }
        if (hasItems && hasKills) {
            return true;
        }
        return false;
    }

    /**
     * Adds one kill for kind i; i must lie within killCounts.
     */
    static void incrementCounter(int i) {
        killCounts[i]++;
    }

    /**
     * Moves occupied bag rows forward over empty ones, keeping their order. current walks the rows
     * and scan looks ahead for the next occupied row to swap in; with counts 0, 3, 0, 5 and
     * slotCount 4 the rows become 3, 5, 0, 0. Rows are judged empty by count (column 1).
     */
    public final void compactSlots() {
        int current = 0;
        int scan = 0;
        // move each occupied slot found after an empty one into the empty one
        for (int i = 0; i < slotCount && scan < slotCount; i = current) {
            if (units[i][1] == 0) {
                boolean checking;
                // A fresh search starts just after current; otherwise scan resumes after the row
                // it last handed over.
                if (scan < current) {
                    scan = current + 1;
                    checking = true;
                } else {
                    checking = false;
                }
                while (true) {
                    if (checking) {
                        if (scan < slotCount && units[scan][1] == 0) {
                            checking = false;
                            continue;
                        }
                        if (scan < slotCount) {
                            // Potion bindings follow a potion row moved from scan to i, so
                            // automatic refills keep pointing at it.
                            if (getItemType(units[scan][0]) >= 9 && getItemType(units[scan][0]) <= 12) {
                                if (equipped[4] == scan) {
                                    equipped[4] = i;
                                }
                                if (equipped[5] == scan) {
                                    equipped[5] = i;
                                }
                            }
                            // Swapping rather than copying leaves the emptied row at scan, behind
                            // the rows still to be searched.
                            short[] sArr = units[scan];
                            units[scan] = units[current];
                            units[current] = sArr;
                        }
                        break;
                    }
                    scan++;
                    checking = true;
                }
            }
            current++;
        }
    }

    /**
     * Empty rows have item id 0; only the first slotCount rows count.
     */
    public static boolean isFull() {
        for (int i = 0; i < slotCount; i++) {
            if (units[i][0] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the last use goes the whole row is zeroed, so it reads as empty to isFull and
     * storeItem; -1 is ignored.
     */
    public static void decrementUse(int i) {
        if (i == -1) {
            return;
        }
        units[i][1]--;
        if (units[i][1] == 0) {
            for (int i2 = 0; i2 < units[i].length; i2++) {
                units[i][i2] = 0;
            }
        }
    }

    /**
     * First bag row holding the item, or -1.
     */
    public static int findItem(int itemId) {
        int i2 = -1;
        for (int i3 = 0; i3 < slotCount; i3++) {
            if (units[i3][0] == itemId) {
                i2 = i3;
                break;
            }
        }
        return i2;
    }

    /**
     * First bag row whose item has the given type, or -1; useItem uses it to rebind a potion.
     */
    private int findByType(int type) {
        int i2 = -1;
        for (int i3 = 0; i3 < slotCount; i3++) {
            if (getItemType(units[i3][0]) == type) {
                i2 = i3;
                break;
            }
        }
        return i2;
    }

    /**
     * Lists up to i2 bag rows whose item is of type 12, in row order, padding the rest with -1;
     * row numbers are stored as bytes.
     */
    public final byte[] collectType(int i, int i2) {
        int i3 = 0;
        byte[] bArr = new byte[i2];
        for (int i4 = 0; i4 < i2; i4++) {
            bArr[i4] = (byte) -1;
        }
        for (int i5 = 0; i5 < slotCount; i5++) {
            if (getValue(units[i5][0], 1, null) == 12) {
                bArr[i3] = (byte) i5;
                if (++i3 >= i2) {
                    return bArr;
                }
            }
        }
        return bArr;
    }

    /**
     * Adds one item to the bag with level and column 4 forced to 0 and nothing past column 10.
     */
    final boolean addRecord(short s, short s2, short s3, short s4, short s5, short s6, short s7, short s8, short s9, short s10) {
        return addRecordFull(s, (short) 0, s3, (short) 0, s5, s6, s7, s8, s9, s10, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
    }

    /**
     * Puts an item into the bag: a stack with room takes it by raising its count, ignoring the
     * other values; otherwise the first empty row gets count 1, level s2 and values s3 to s15 in
     * columns 3 to 15. Returns false when every row has an item, even if a stack has room.
     */
    private boolean addRecordFull(short s, short s2, short s3, short s4, short s5, short s6, short s7, short s8, short s9, short s10, short s11, short s12, short s13, short s14, short s15) {
        if (isFull()) {
            return false;
        }
        int found = findSlot(s);
        int i = 0;
        if (found == -1) {
            for (; i < slotCount; i++) {
                if (units[i][0] == 0) {
                    units[i][0] = s;
                    units[i][1] = 1;
                    units[i][2] = s2;
                    units[i][3] = s3;
                    units[i][4] = s4;
                    units[i][5] = s5;
                    units[i][6] = s6;
                    units[i][7] = s7;
                    units[i][8] = s8;
                    units[i][9] = s9;
                    units[i][10] = s10;
                    units[i][11] = s11;
                    units[i][12] = s12;
                    units[i][13] = s13;
                    units[i][14] = s14;
                    units[i][15] = s15;
                    // The first HP (type 9) or MP (type 10) potion to arrive is bound for
                    // automatic use when nothing is bound.
                    if (getItemType(units[i][0]) == 9) {
                        if (equipped[4] == -1) {
                            equipped[4] = i;
                        }
                    } else if (getItemType(units[i][0]) == 10 && equipped[5] == -1) {
                        equipped[5] = i;
                    }
                    return true;
                }
            }
            return false;
        }
        // Stacking also binds the row if its potion kind is unbound.
        units[found][1]++;
        if (getItemType(units[found][0]) == 9) {
            if (equipped[4] == -1) {
                equipped[4] = found;
            }
        } else if (getItemType(units[found][0]) == 10 && equipped[5] == -1) {
            equipped[5] = found;
        }
        return true;
    }

    /**
     * Stores item i in the bag or in another table such as skills. In the bag it stacks when
     * possible, else fills the first empty row with level 0 and column 3 from item column 17. For
     * other tables a row index i3 other than -1 is written directly, replacing what was there;
     * otherwise it stacks or takes the first row with id 0. Returns false when there is no room.
     */
    final boolean storeItem(short[][] sArr, int i, int i2, int i3) {
        if (sArr == units) {
            int found = findSlot(i);
            if (found != -1) {
                units[found][1]++;
                return true;
            }
            for (int i4 = 0; i4 < slotCount; i4++) {
                if (units[i4][0] == 0) {
                    units[i4][0] = (short) i;
                    units[i4][1] = 1;
                    units[i4][2] = 0;
                    units[i4][3] = (short) getValue(i, 17, null);
                    if (getItemType(units[i4][0]) == 9) {
                        if (equipped[4] == -1) {
                            equipped[4] = i4;
                        }
                    } else if (getItemType(units[i4][0]) == 10 && equipped[5] == -1) {
                        equipped[5] = i4;
                    }
                    return true;
                }
            }
        } else {
            if (i3 != -1) {
                sArr[i3][0] = (short) i;
                sArr[i3][1] = 1;
                return true;
            }
            int found = findSlot(i);
            if (found != -1) {
                sArr[found][1]++;
                return true;
            }
            for (int i4 = 0; i4 < sArr.length; i4++) {
                if (sArr[i4][0] == 0) {
                    sArr[i4][0] = (short) i;
                    sArr[i4][1] = 1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds a bag stack that can take one more: same id, a stackable type 7 to 18, and fewer than
     * 9 already, the same limit stackSize reports.
     */
    public final int findSlot(int i) {
        int i2 = -1;
        for (int i3 = 0; i3 < slotCount; i3++) {
            if (units[i3][0] == i && getItemType(units[i3][0]) > 6 && getItemType(units[i3][0]) <= 18 && units[i3][1] < 9) {
                i2 = i3;
                break;
            }
        }
        return i2;
    }

    /**
     * Item type is column 1 of the item table; type 0 means no item.
     */
    private int getItemType(int itemId) {
        return MainCanvas.accessBits(this.world.canvas.itemTable, itemId, 1, 0, null, false);
    }

    /**
     * Reads column `column` of item itemId; for text columns the string goes into text[0].
     */
    final int getValue(int itemId, int column, String[] text) {
        return MainCanvas.accessBits(this.world.canvas.itemTable, itemId, column, 0, text, false);
    }

    /**
     * Builds the info text for item i at enhancement level i2: name, optional column 10 text, a
     * level line for gear, then columns 12 to 15 plus scaleValue(i2), then columns 3 to 10 scaled
     * by levelBonus. Types 14 and above get only name and text, and type 0 gives an empty string.
     */
    final String describe(int i, int i2) {
        StringBuffer stringBuffer = new StringBuffer();
        int itemType = getItemType(i);
        if (itemType == 0) {
            return stringBuffer.toString().trim();
        }
        String[] strArr = {""};
        getValue(i, 0, strArr);
        stringBuffer.append(strArr[0]);
        strArr[0] = "";
        getValue(i, 10, strArr);
        if (!strArr[0].equals("")) {
            stringBuffer.append(":");
            stringBuffer.append("\n");
            stringBuffer.append(strArr[0]);
        }
        if (itemType < 14) {
            stringBuffer.append("\n");
        }
        // Gear is type 6 or below; the level line appears only once it has been enhanced.
        if (itemType <= 6 && i2 > 0) {
            stringBuffer.append(new StringBuffer().append("$6强化等级$:$1\n").append(i2).append("$\n").toString());
        }
        int i3 = 0;
        if (itemType < 14) {
            for (int i4 = 12; i4 <= 15; i4++) {
                int value = getValue(i, i4, null);
                if (value > 0) {
                    // A base of 5 at level 3 shows 5 + 3 = 8.
                    int total = value + scaleValue(i2);
                    stringBuffer.append(MainCanvas.textAt(MainCanvas.texts[13], i4));
                    stringBuffer.append("+");
                    stringBuffer.append(total);
                    stringBuffer.append("\n");
                }
            }
            for (int i4 = 3; i4 <= 10; i4++) {
                int value;
                // Column 9 is hidden when the menu's infoKind is 0, type 8 items list only column
                // 9, and a value that scales to 0 or below is left out. A value of 40 at level 3
                // shows 52.
                if ((this.world.menu.infoKind != 0 || i4 != 9) && (itemType != 8 || i4 == 9)
                        && (value = getValue(i, i4, null) * (100 + this.levelBonus[i2]) / 100) > 0) {
                    // Entries are comma-separated, except column 9, which starts a new line.
                    if (i3 > 0) {
                        if (i4 == 9) {
                            stringBuffer.append("\n");
                        } else {
                            stringBuffer.append(",");
                        }
                    }
                    i3++;
                    if (i4 == 9) {
                        stringBuffer.append("$6");
                    }
                    stringBuffer.append(MainCanvas.textAt(MainCanvas.texts[13], i4));
                    if (i4 == 9) {
                        stringBuffer.append("$");
                    }
                    stringBuffer.append(":");
                    if (i4 == 9) {
                        stringBuffer.append("$1");
                        // Column 9 is shown divided by 5 unless the menu's column is 0.
                        stringBuffer.append(this.world.menu.column == 0 ? value : value / 5);
                        stringBuffer.append("$");
                    } else {
                        stringBuffer.append(value);
                    }
                }
            }
        }
        return stringBuffer.toString().trim();
    }

    /**
     * Same kind of text for row i of sArr, with the row's stored bonuses added. z picks the
     * layout: true for bag rows (level in column 2, bonuses from column 5), false for equipped
     * rows (level in column 1, bonuses from column 4).
     */
    final String describeSlot(short[][] sArr, int i, boolean z) {
        StringBuffer stringBuffer = new StringBuffer();
        int itemType = getItemType(sArr[i][0]);
        if (itemType == 0) {
            return stringBuffer.toString().trim();
        }
        String[] strArr = {""};
        getValue(sArr[i][0], 0, strArr);
        // Gear names are tinted by this column taking values 1 to 3; other values leave the name
        // plain, and non-gear items show no name here.
        short s = sArr[i][z ? 3 : 2];
        if (itemType <= 6) {
            switch (s) {
                case 1:
                    stringBuffer.append(new StringBuffer().append("$6").append(strArr[0]).append("$").toString());
                    break;
                case 2:
                    stringBuffer.append(new StringBuffer().append("$5").append(strArr[0]).append("$").toString());
                    break;
                case 3:
                    stringBuffer.append(new StringBuffer().append("$1").append(strArr[0]).append("$").toString());
                    break;
                default:
                    stringBuffer.append(strArr[0]);
                    break;
            }
        }
        strArr[0] = "";
        getValue(sArr[i][0], 10, strArr);
        if (!strArr[0].equals("")) {
            stringBuffer.append(":");
            stringBuffer.append(strArr[0]);
        }
        stringBuffer.append("\n");
        // Type 3 items show their seal progress from column 2 with kills in 15 for bag rows, or 1
        // and 14 for equipped rows. Level 0 or below is sealed, 10 fully open, anything between
        // shows ten percent per level; at level 2 with 50 kills the next level needs 70 - 50 = 20
        // more.
        if (itemType == 3) {
            if (z) {
                if (sArr[i][2] <= 0) {
                    stringBuffer.append("$1解封状态$:\n$1封印中$\n");
                } else if (sArr[i][2] == 10) {
                    stringBuffer.append("$1解封状态$:$1完全解封$\n");
                } else {
                    stringBuffer.append(new StringBuffer().append("$1解封状态$:$1").append(sArr[i][2] * 10).append("%$").append("\n").toString());
                }
                if (sArr[i][2] < 10) {
                    stringBuffer.append(new StringBuffer().append("距下次解封需杀怪数:").append(this.levelThresholds[sArr[i][2]] - sArr[i][15]).append("\n").toString());
                }
            } else {
                if (sArr[i][1] <= 0) {
                    stringBuffer.append("$1解封状态$:\n$1封印中$\n");
                } else if (sArr[i][1] == 10) {
                    stringBuffer.append("$1解封状态$:$1完全解封$\n");
                } else {
                    stringBuffer.append(new StringBuffer().append("$1解封状态$:$1").append(sArr[i][1] * 10).append("%$").append("\n").toString());
                }
                if (sArr[i][1] < 10) {
                    stringBuffer.append(new StringBuffer().append("距下次解封需杀怪数:").append(this.levelThresholds[sArr[i][1]] - sArr[i][14]).append("\n").toString());
                }
            }
        }
        int count = 0;
        for (int i3 = 3; i3 <= 10; i3++) {
            if ((this.world.menu.infoKind != 0 || i3 != 9) && (itemType != 8 || i3 == 9)) {
                // Same scaling as describe, then columns 3 to 8 add the row's own bonus (columns 5
                // to 10 in bag rows, 4 to 9 in equipped rows). Unlike describe, entries are
                // separated by new lines.
                int value = getValue(sArr[i][0], i3, null) * (100 + this.levelBonus[sArr[i][z ? 2 : 1]]) / 100;
                if (i3 <= 8) {
                    value += sArr[i][(z ? 5 : 4) + i3 - 3];
                }
                if (value > 0) {
                    if (count > 0) {
                        if (i3 == 9) {
                            stringBuffer.append("\n");
                        } else {
                            stringBuffer.append("\n");
                        }
                    }
                    count++;
                    if (i3 == 9) {
                        stringBuffer.append("$6");
                    }
                    stringBuffer.append(MainCanvas.textAt(MainCanvas.texts[13], i3));
                    if (i3 == 9) {
                        stringBuffer.append("$");
                    }
                    stringBuffer.append(":");
                    if (i3 == 9) {
                        stringBuffer.append("$1");
                        stringBuffer.append(this.world.menu.column == 0 ? value : value / 5);
                        stringBuffer.append("$");
                    } else {
                        stringBuffer.append(value);
                    }
                }
            }
        }
        // For types 1 to 9, columns 12 to 15 add the row bonus from columns 11 to 14 in bag rows
        // or 10 to 13 in equipped rows.
        if (itemType > 0 && itemType < 10) {
            for (int i5 = 12; i5 < 16; i5++) {
                int value2 = getValue(sArr[i][0], i5, null);
                if (z) {
                    value2 += sArr[i][i5 - 1];
                } else {
                    value2 += sArr[i][i5 - 2];
                }
                if (value2 > 0) {
                    stringBuffer.append("\n");
                    stringBuffer.append(MainCanvas.textAt(MainCanvas.texts[13], i5));
                    stringBuffer.append(":");
                    stringBuffer.append(value2);
                }
            }
        }
        return stringBuffer.toString().trim();
    }

    /**
     * Applies a consumable: column 3 is added to HP and column 4 to MP, both capped by setStat,
     * then one use is taken. When the last of a bound HP (9) or MP (10) potion stack goes, the
     * binding moves to the next row of that type or is cleared; decrementUse runs first, so the
     * emptied row cannot be found again.
     */
    public final void useItem(int i) {
        int type = getValue(units[i][0], 1, null);
        setStat(getValue(units[i][0], 3, null), 0, false);
        setStat(getValue(units[i][0], 4, null), 1, false);
        if (units[i][1] == 1 && type == 9 && equipped[4] != -1) {
            String[] strArr = {""};
            getValue(units[i][0], 0, strArr);
            Console.show(new StringBuffer().append("消耗").append(strArr[0]).toString());
            decrementUse(i);
            int next = findByType(9);
            if (next == -1) {
                setEquipped(4, -1);
                return;
            }
            setEquipped(4, next);
        } else if (units[i][1] == 1 && type == 10 && equipped[5] != -1) {
            String[] strArr = {""};
            getValue(units[i][0], 0, strArr);
            Console.show(new StringBuffer().append("消耗").append(strArr[0]).toString());
            decrementUse(i);
            int next = findByType(10);
            if (next == -1) {
                setEquipped(5, -1);
                return;
            }
            setEquipped(5, next);
        } else {
            String[] strArr2 = {""};
            getValue(units[i][0], 0, strArr2);
            Console.show(new StringBuffer().append("消耗").append(strArr2[0]).toString());
            decrementUse(i);
        }
    }

    /**
     * Puts bag row i2 into buff row 7: the old buff's stats come off, the new item's stats at its
     * level go on, the bag row is emptied and the buff timer is set to 600. The old row 7 item is
     * overwritten, not returned to the bag.
     */
    public final void storeSlot(int i, int i2) {
        if (i2 >= 0 && i2 < slotCount) {
            applyLevelStats(slots[7][0], slots[7][1], true);
            applyLevelStats(units[i2][0], units[i2][2], false);
            units[i2][1] = 0;
            short id = units[i2][0];
            units[i2][0] = 0;
            slots[7][0] = id;
            short level = units[i2][2];
            units[i2][2] = 0;
            slots[7][1] = level;
            Actor.buffTimers[0] = 600;
            System.currentTimeMillis();
        }
    }

    /**
     * Takes skills row i's stat share off, provided a skill item is in row 9.
     */
    public final void removeSkill(int i, boolean z) {
        if (slots[9][0] != 0) {
            applySkill(i, true);
        }
    }

    /**
     * The old skill comes off while row 9 still holds its item, since applySkill reads the flat
     * bonuses from row 9; only then is the new item written and applied.
     */
    public final void switchSkill(int skill, int oldSkill) {
        if (oldSkill != -1) {
            applySkill(oldSkill, true);
        }
        slots[9][0] = skills[skill][0];
        applySkill(skill, false);
    }

    /**
     * Swaps bag row i2 with equipped row i: the old item's level stats and bonuses come off and
     * the new one's go on before the rows are exchanged, because those methods read the rows. Rows
     * above 8 change stats only when they are the selected skill's row, and their bonuses are not
     * applied.
     */
    public final void swapSlot(int i, int i2) {
        if (i2 >= 0 && i2 < slotCount) {
            if (i == 2) {
                rank = getValue(units[i2][0], 11, null);
            }
            if (i > 8) {
                if (i == 9 + GameMenuScreen.selectedSkill) {
                    applyLevelStats(slots[i][0], slots[i][1], true);
                    applyLevelStats(units[i2][0], units[i2][2], false);
                }
            } else {
                applyLevelStats(slots[i][0], slots[i][1], true);
                applyBonus(slots, i, true);
                applyLevelStats(units[i2][0], units[i2][2], false);
                applyBonus(units, i2, false);
            }
            // Equipping into an empty slot leaves id 0 in the bag row; its count is zeroed so the
            // row reads empty.
            if (slots[i][0] == 0) {
                units[i2][1] = 0;
            }
            short s = units[i2][0];
            units[i2][0] = slots[i][0];
            slots[i][0] = s;
            s = units[i2][2];
            units[i2][2] = slots[i][1];
            slots[i][1] = s;
            // bag rows keep their bonus values one column further right than the equipped rows
            for (int i3 = 0; i3 < 13; i3++) {
                s = units[i2][i3 + 3];
                units[i2][i3 + 3] = slots[i][i3 + 3 - 1];
                slots[i][i3 + 3 - 1] = s;
            }
            // Row 6 affects the animation, so the current action is reloaded.
            if (i == 6) {
                setState(this.attrs[8], this.attrs[9]);
            }
        }
    }

    /**
     * Unequips row i. Stats come off as in swapSlot; rows 7 and 8 are buffs whose timer is stopped
     * and whose item is dropped, while other rows go back to the bag through addRecordFull, with
     * row columns 2 onward landing one column further right. The row is then zeroed.
     */
    public final void releaseSlot(int i) {
        if (i == 2) {
            // Row 2 carries the rank.
            rank = 0;
        }
        if (i > 8) {
            if (i == 9 + GameMenuScreen.selectedSkill) {
                applyLevelStats(slots[i][0], slots[i][1], true);
            }
        } else {
            applyLevelStats(slots[i][0], slots[i][1], true);
            applyBonus(slots, i, true);
        }
        if (i != 7 && i != 8) {
            addRecordFull(slots[i][0], slots[i][1], slots[i][2], slots[i][3], slots[i][4], slots[i][5], slots[i][6], slots[i][7],
                    slots[i][8], slots[i][9], slots[i][10], slots[i][11], slots[i][12], slots[i][13], slots[i][14]);
        } else {
            Actor.buffTimers[i == 7 ? 0 : 1] = 0;
        }
        for (int i2 = 0; i2 < slots[i].length; i2++) {
            slots[i][i2] = 0;
        }
        if (i == 6) {
            setState(this.attrs[8], this.attrs[9]);
        }
    }

    /**
     * Adds (z false) or removes (z true) the per-item bonus columns of row i. The ten values go to
     * max HP and HP, max MP and MP, then stats 13, 12, 2, 3, 5, 7, 6 and 8, the last four
     * cascading in setStat. Adding reads from column 5 in bag rows and 4 in equipped rows; removal
     * reads from column 4, the equipped layout, which swapSlot and releaseSlot pass.
     */
    public final void applyBonus(short[][] sArr, int i, boolean z) {
        short id = sArr[i][0];
        int i2 = 0;
        if (sArr == slots) {
            i2 = 1;
        }
        if (id > 0) {
            if (z) {
                setStat(-sArr[i][4], 19, false);
                setStat(-sArr[i][4], 0, false);
                setStat(-sArr[i][5], 20, false);
                setStat(-sArr[i][5], 1, false);
                setStat(-sArr[i][6], 13, false);
                setStat(-sArr[i][7], 12, false);
                setStat(-sArr[i][8], 2, false);
                setStat(-sArr[i][9], 3, false);
                setStat(-sArr[i][10], 5, false);
                setStat(-sArr[i][11], 7, false);
                setStat(-sArr[i][12], 6, false);
                setStat(-sArr[i][13], 8, false);
                return;
            }
            setStat(sArr[i][5 - i2], 19, false);
            setStat(sArr[i][5 - i2], 0, false);
            setStat(sArr[i][6 - i2], 20, false);
            setStat(sArr[i][6 - i2], 1, false);
            setStat(sArr[i][7 - i2], 13, false);
            setStat(sArr[i][8 - i2], 12, false);
            setStat(sArr[i][9 - i2], 2, false);
            setStat(sArr[i][10 - i2], 3, false);
            setStat(sArr[i][11 - i2], 5, false);
            setStat(sArr[i][12 - i2], 7, false);
            setStat(sArr[i][13 - i2], 6, false);
            setStat(sArr[i][14 - i2], 8, false);
        }
    }

    /**
     * Adds or removes skill row i's stat share. Item columns 3 to 8 are percentages of max HP, max
     * MP and stats 13, 12, 2 and 3 at the moment of adding; the amounts go into row columns 5 to
     * 10, so removal subtracts the same numbers even if the stats changed since.
     */
    private void applySkill(int i, boolean z) {
        short s = skills[i][0];
        if (s > 0) {
            int[] iArr = new int[]{3, 4, 5, 6, 7, 8};
            int[] iArr2 = new int[]{19, 20, 13, 12, 2, 3};
            int[] iArr3 = new int[]{5, 6, 7, 8, 9, 10};
            for (int i2 = 0; i2 < iArr.length; i2++) {
                if (z) {
                    setStat(-skills[i][iArr3[i2]], iArr2[i2], false);
                } else {
                    // 10 percent of 400 max HP: 10 * 400 * 1000 / 100 / 1000 = 40, truncated to a
                    // short when stored.
                    skills[i][iArr3[i2]] = (short) (getValue(s, iArr[i2], null) * getStat(iArr2[i2]) * 1000 / 100 / 1000);
                    setStat(skills[i][iArr3[i2]], iArr2[i2], false);
                }
            }
            if (z) {
                // Flat bonuses come from the item in row 9 (columns 12, 13 and 15 to stats 5, 7
                // and 8), so row 9 must hold the same item on removal as it did when they were
                // added.
                setStat(-getValue(slots[9][0], 12, null), 5, false);
                setStat(-getValue(slots[9][0], 13, null), 7, false);
                setStat(-getValue(slots[9][0], 15, null), 8, false);
                return;
            }
            setStat(getValue(slots[9][0], 12, null), 5, false);
            setStat(getValue(slots[9][0], 13, null), 7, false);
            setStat(getValue(slots[9][0], 15, null), 8, false);
        }
    }

    /**
     * Adds (z false) or removes (z true) item i's table values scaled by level i2: columns 3 and 4
     * go to max and current HP and MP, 5 to 8 to stats 13, 12, 2 and 3, and 12 to 15 to stats 5,
     * 7, 6 and 8. Removal must use the level used when adding or the stats drift; a column 7 of 20
     * at level 5 moves stat 2 by 30. Empty ids and types 14 and up do nothing.
     */
    public final void applyLevelStats(int i, int i2, boolean z) {
        if (i <= 0) {
            return;
        }
        if (z) {
            if (getItemType(i) < 14) {
                setStat(-((getValue(i, 3, null) * (100 + this.levelBonus[i2])) / 100), 19, false);
                setStat(-((getValue(i, 3, null) * (100 + this.levelBonus[i2])) / 100), 0, false);
                setStat(-((getValue(i, 4, null) * (100 + this.levelBonus[i2])) / 100), 20, false);
                setStat(-((getValue(i, 4, null) * (100 + this.levelBonus[i2])) / 100), 1, false);
                setStat(-((getValue(i, 5, null) * (100 + this.levelBonus[i2])) / 100), 13, false);
                setStat(-((getValue(i, 6, null) * (100 + this.levelBonus[i2])) / 100), 12, false);
                setStat(-((getValue(i, 7, null) * (100 + this.levelBonus[i2])) / 100), 2, false);
                setStat(-((getValue(i, 8, null) * (100 + this.levelBonus[i2])) / 100), 3, false);
                setStat(-((getValue(i, 12, null) * (100 + this.levelBonus[i2])) / 100), 5, false);
                setStat(-((getValue(i, 13, null) * (100 + this.levelBonus[i2])) / 100), 7, false);
                setStat(-((getValue(i, 14, null) * (100 + this.levelBonus[i2])) / 100), 6, false);
                setStat(-((getValue(i, 15, null) * (100 + this.levelBonus[i2])) / 100), 8, false);
            }
        } else if (getItemType(i) < 14) {
            setStat((getValue(i, 3, null) * (100 + this.levelBonus[i2])) / 100, 19, false);
            setStat((getValue(i, 3, null) * (100 + this.levelBonus[i2])) / 100, 0, false);
            setStat((getValue(i, 4, null) * (100 + this.levelBonus[i2])) / 100, 20, false);
            setStat((getValue(i, 4, null) * (100 + this.levelBonus[i2])) / 100, 1, false);
            setStat((getValue(i, 5, null) * (100 + this.levelBonus[i2])) / 100, 13, false);
            setStat((getValue(i, 6, null) * (100 + this.levelBonus[i2])) / 100, 12, false);
            setStat((getValue(i, 7, null) * (100 + this.levelBonus[i2])) / 100, 2, false);
            setStat((getValue(i, 8, null) * (100 + this.levelBonus[i2])) / 100, 3, false);
            setStat((getValue(i, 12, null) * (100 + this.levelBonus[i2])) / 100, 5, false);
            setStat((getValue(i, 13, null) * (100 + this.levelBonus[i2])) / 100, 7, false);
            setStat((getValue(i, 14, null) * (100 + this.levelBonus[i2])) / 100, 6, false);
            setStat((getValue(i, 15, null) * (100 + this.levelBonus[i2])) / 100, 8, false);
        }
    }

    /**
     * Turns a key code into an action. Codes are the MIDP keypad values ('0' is 48, '5' is 53, '#'
     * is 35, '*' is 42), some sharing a case with negative codes. A key of 0 means no key: once
     * the animation has advanced, a state other than idle or 8 drops to idle, and state 10 back to
     * 8. Input is ignored while returning is set or the state is 15.
     */
    final void handleKey(int key, boolean advanced) {
        if (this.returning) {
            return;
        }
        if (key == 0) {
            if (advanced && this.attrs[9] != 0 && this.attrs[9] != 8) {
                if (this.attrs[9] == 10) {
                    setState(this.attrs[8], 8);
                    return;
                }
                setState(this.attrs[8], 0);
                return;
            }
        } else if (this.attrs[9] != 15) {
            int dir = -1;
            switch (key) {
                case -5:
                case 53:
                    // Fire starts an attack unless in states 8 or 10, restarting the tick counter
                    // and raising the combo streak.
                    if (this.attrs[9] != 8 && this.attrs[9] != 10) {
                        this.ticks = 0;
                        setState(this.attrs[8], 3);
                        this.streak++;
                    }
                    break;
                case -4:
                case 54:
                    // Direction values: '6' gives 1, '4' gives 3, '8' gives 0 and '2' gives 2.
                    dir = 1;
                    break;
                case -3:
                case 52:
                    dir = 3;
                    break;
                case -2:
                case 56:
                    dir = 0;
                    break;
                case -1:
                case 50:
                    dir = 2;
                    break;
                case 35:
                    // '#' enters state 8 when a skill item is in row 9 and the state is not
                    // already 8 or 10; otherwise it returns to idle, but goes back to the previous
                    // state if another unit overlaps the player's position.
                    if (this.attrs[9] != 8 && this.attrs[9] != 10 && slots[9][0] != 0) {
                        setState(this.attrs[8], 8);
                    } else {
                        setState(this.attrs[8], 0);
                        if (this.world.unitAt(this.state[0], this.state[1], 8, 8, this, false) != null) {
                            setState(this.attrs[8], this.prevState);
                        }
                    }
                    this.world.dirtyFlags |= 2;
                    this.game.clearKeys();
                    break;
                case 42:
                    this.game.clearKeys();
                    break;
                case 48: {
                    // cycle to the next learned skill, wrapping around to the first one
                    int next = this.world.menu.equipSlot + 1;
                    while (true) {
                        if (next >= skills.length) {
                            // On wrap only rows below the current one are searched; if none is
                            // learned the skill stays as it is.
                            for (int i6 = 0; i6 < this.world.menu.equipSlot; i6++) {
                                if (skills[i6][0] != 0) {
                                    this.world.player.switchSkill(i6, this.world.menu.equipSlot);
                                    slots[9][0] = skills[i6][0];
                                    this.world.menu.equipSlot = (byte) i6;
                                    this.world.menu.selectedItem = getValue(slots[9][0], 14, null);
                                    break;
                                }
                            }
                            break;
                        }
                        if (skills[next][0] == 0) {
                            next++;
                            continue;
                        }
                        this.world.player.switchSkill(next, this.world.menu.equipSlot);
                        slots[9][0] = skills[next][0];
                        this.world.menu.equipSlot = (byte) next;
                        this.world.menu.selectedItem = getValue(slots[9][0], 14, null);
                        break;
                    }
                    this.game.clearKeys();
                    break;
                }
                case 49:
                case 51:
                case 55:
                case 57:
                    // Quick keys 1, 3, 7 and 9 cast the skill bound in equipped[0] to [3], but not
                    // while in states 8 or 10.
                    if (this.attrs[9] != 8 && this.attrs[9] != 10) {
                        int skill = -1;
                        switch (key) {
                            case 49:
                                skill = equipped[0];
                                break;
                            case 51:
                                skill = equipped[1];
                                break;
                            case 55:
                                skill = equipped[2];
                                break;
                            case 57:
                                skill = equipped[3];
                                break;
                            default:
                                break;
                        }
                        // A cast needs the skill learned (level above 0), off cooldown and enough
                        // MP for its level: skill 3 at level 2 needs costs[28]. The cost is paid,
                        // the skill's timer started and its cooldown flag set.
                        if (skill >= 0 && skill <= 14) {
                            this.game.clearKeys();
                            if (stageInfo[skill][2] > 0) {
                                if (!done[skill]) {
                                    if (costs[skill * 9 + stageInfo[skill][2] - 1] <= this.stats[1]) {
                                        setStat(-costs[skill * 9 + stageInfo[skill][2] - 1], 1, false);
                                        if (skill != 13 && skill != 12) {
                                            Progress.start(skill);
                                        } else {
                                            Progress.start(skill);
                                        }
                                        done[skill] = true;
                                        switch (skill) {
                                            // Skills 3, 5 and 6 enter state 7 and leave their id
                                            // in pendingAction2 for update to carry out; 5 and 6
                                            // also start timers 15 and 16 and set their strike
                                            // counts to 2, while 3 starts timer 2.
                                            case 3:
                                                if (this.pendingReturn) {
                                                    this.returning = true;
                                                    this.pendingReturn = false;
                                                }
                                                Progress.start(2);
                                                setState(this.attrs[8], 7);
                                                this.pendingAction2 = (byte) skill;
                                                break;
                                            case 5:
                                                if (this.pendingReturn) {
                                                    this.returning = true;
                                                    this.pendingReturn = false;
                                                }
                                                this.pendingAction2 = (byte) skill;
                                                Progress.start(15);
                                                Actor.summonStrikes[0] = 2;
                                                setState(this.attrs[8], 7);
                                                break;
                                            case 6:
                                                if (this.pendingReturn) {
                                                    this.returning = true;
                                                    this.pendingReturn = false;
                                                }
                                                Actor.summonStrikes[1] = 2;
                                                Progress.start(16);
                                                setState(this.attrs[8], 7);
                                                this.pendingAction2 = (byte) skill;
                                                break;
                                            case 8:
                                                // Skill 8 starts timer 0, enters state 9 facing
                                                // direction 0 and locks input for a full-screen
                                                // effect.
                                                Progress.start(0);
                                                setState(0, 9);
                                                this.world.cutscene = true;
                                                this.world.inputLocked = true;
                                                this.world.fullScreenEffect = true;
                                                this.world.effectMode = 4;
                                                break;
                                            case 9:
                                                // Skill 9 locks input and spawns minion kind 2
                                                // facing the player's direction.
                                                this.world.cutscene = true;
                                                this.world.inputLocked = true;
                                                spawnMinion(2, skill, this.attrs[8], true);
                                                break;
                                            default:
                                                break;
                                        }
                                        // A cast cannot be interrupted until update sees a state
                                        // below 7 again.
                                        this.interruptible = false;
                                    } else {
                                        // Not enough MP: the message goes to both the console and
                                        // the on-screen message.
                                        Console.show(MainCanvas.textAt(MainCanvas.texts[21], 1));
                                        this.world.showMessage(MainCanvas.textAt(MainCanvas.texts[21], 1));
                                    }
                                } else {
                                    // Still cooling down.
                                    Console.show(MainCanvas.textAt(MainCanvas.texts[21], 2));
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            if (dir >= 0) {
                // The first press in a new direction only turns the player.
                if (this.attrs[8] != dir) {
                    setState(dir, this.attrs[9]);
                    return;
                }
                // a second press in the same direction dashes when the dash skill is learned
                if (this.attrs[9] != 10 && this.attrs[9] != 8 && costs[18 + stageInfo[2][2] - 1] <= this.stats[1] && this.game.doubleTapped
                        && this.attrs[9] != 6 && stageInfo[2][2] > 0) {
                    // The dash cost is skill 2's entry for its level, costs[18 + level - 1], so
                    // level 1 costs costs[18].
                    setStat(-costs[18 + stageInfo[2][2] - 1], 1, false);
                    setState(dir, 6);
                    this.state[9] = 1;
                    this.world.dirtyFlags |= 5;
                    this.game.doubleTapped = false;
                    return;
                }
                // Otherwise walk, or move in state 10 when in state 8, starting from frame 1; the
                // double-tap flag is cleared.
                if (this.attrs[9] != 1 && this.attrs[9] != 6 && this.attrs[9] != 10) {
                    if (this.attrs[9] == 8) {
                        setState(dir, 10);
                    } else {
                        setState(dir, 1);
                    }
                    this.state[9] = 1;
                    this.world.dirtyFlags |= 5;
                    if (this.game.doubleTapped) {
                        this.game.doubleTapped = false;
                    }
                }
            }
        }
    }

    /**
     * Binding a skill to a quick key (slot below 4) first removes it from any other quick key so
     * it appears once; potion slots 4 and 5 are set directly.
     */
    static void setEquipped(int slot, int value) {
        if (slot < 4) {
            for (int i3 = 0; i3 < equipped.length - 2; i3++) {
                if (value == equipped[i3]) {
                    equipped[i3] = -1;
                }
            }
        }
        equipped[slot] = value;
    }

    /**
     * Item type of what is in equipped row 2.
     */
    final int getLeaderId() {
        return getValue(slots[2][0], 1, null);
    }

    /**
     * Writes stat 18 outright, and setStat then reloads the animation. getStepLength walks 11
     * pixels per step when it is non-zero, 8 otherwise.
     */
    public final void setLevel(int i) {
        setStat(i, 18, true);
    }

    /**
     * Stats 15 + i hold two bits: setting adds bit 1, clearing keeps only bit 0. When a clear
     * leaves the stat at 0, stat 18 toggles: from 0 to 1 when stat 16 is non-zero, loading a new
     * hit box from frame 28's sprite tag, or from 1 back to 0 with loadHitBox.
     */
    public final void setFlag(int i, boolean z) {
        int index = i + 15;
        int value = getStat(index);
        if (z) {
            setStat(value | 2, index, true);
            return;
        }
        setStat(value & 1, index, true);
        if (getStat(index) == 0) {
            switch (getStat(18)) {
                case 0:
                    if (getStat(16) != 0) {
                        setLevel(1);
                        this.hitBottom = 0;
                        this.hitTop = 0;
                        this.hitRight = 0;
                        this.hitLeft = 0;
                        int spriteTag;
                        // The sprite tag packs the animation multiplier in bits 26 to 29 and a box
                        // index in its low 13 bits; the box data gives one byte per edge, left,
                        // top, right and bottom from high to low, each stored with an offset of
                        // 128.
                        if ((spriteTag = MainCanvas.getSpriteTag(this.frames[28][0])) != -1) {
                            this.animMul = (byte) ((spriteTag >> 26) & 0xf);
                            short box;
                            if ((box = (byte) (spriteTag & 0x1fff)) != -1) {
                                box = (short) (spriteTag & 0x1fff);
                            }
                            int boxData;
                            if ((boxData = MainCanvas.getBoxData(box)) != 0) {
                                this.hitLeft = (byte) ((byte) (boxData >>> 24) - 128);
                                this.hitTop = (byte) ((byte) (boxData >> 16) - 128);
                                this.hitRight = (byte) ((byte) (boxData >> 8) - 128);
                                this.hitBottom = (byte) ((byte) boxData - 128);
                            }
                        }
                        return;
                    }
                    break;
                case 1:
                    setLevel(0);
                    loadHitBox();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raises skill-tree entry i by one level, up to 9, once its prerequisite is at the required
     * level. Entries 0, 1, 4, 7, 10 and 11 add the first value of the new level's data to their
     * stat at once; entry 3 raises its counter [5] when leaving levels 2, 4, 6 and 8.
     */
    public final void upgradeSkill(int i) {
        if (stageInfo[i][1] != 0 && stageInfo[stageInfo[i][0]][2] < stageInfo[i][1]) {
            System.out.println(new StringBuffer().append(labels[stageInfo[i][0]][0]).append(" 需要达到").append(stageInfo[i][1]).toString());
            return;
        }
        if (stageInfo[i][2] < 9) {
            switch (i) {
                case 0:
                    // For entry 0 at level 2 this adds itemData[2][0] to max HP and HP.
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 19, false);
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 0, false);
                    break;
                case 1:
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 20, false);
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 1, false);
                    break;
                case 3:
                    if (stageInfo[i][2] % 2 == 0 && stageInfo[i][2] != 0) {
                        stageInfo[i][5]++;
                    }
                    break;
                case 4:
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 12, false);
                    break;
                case 7:
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 2, false);
                    break;
                case 10:
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 13, false);
                    break;
                case 11:
                    setStat(itemData[i * 9 + stageInfo[i][2]][0], 3, false);
                    break;
                default:
                    break;
            }
            stageInfo[i][2]++;
            return;
        }
        System.out.println(" 已经达到最高级别 ");
    }

    /**
     * Draws the battle HUD when the sprite set is loaded: four quick-skill boxes 27 pixels apart
     * at the bottom left, two potion boxes at the bottom right, and the experience, HP, MP, level
     * and optional target bars. The try block returns on an error, such as a zero max stat, after
     * printing it.
     */
    final void paint(Graphics graphics) {
        if (this.game.digitSprites != null) {
            for (int i = 0; i < 4; i++) {
                this.world.menu.fillTiled(graphics, 3 + i * 27, MainCanvas.screenHeight - 10 - 30, 24, 24);
                if (equipped[i] != -1) {
                    // Skill icons are frames 35 and up of the sprite set.
                    this.game.drawSpriteVec(graphics, this.game.digitSprites, 3 + i * 27 + 12, MainCanvas.screenHeight - 10 - 30 + 12, 12, equipped[i] + 35);
                    if (done[equipped[i]]) {
                        // darken the icon for the remaining cooldown
                        graphics.setColor(0);
                        int x = 3 + i * 27;
                        int y = MainCanvas.screenHeight - 10 - 30;
                        graphics.setClip(x, y, 24, 24);
                        // The dark part shrinks as the cooldown runs: with a 10 s cooldown after 4
                        // s it starts 24 * 4000 / 10000 = 9 pixels down, covering the lower 15.
                        graphics.fillRect(x, y + (int) (24 * Progress.elapsed(equipped[i]) / (stageInfo[equipped[i]][4] * 1000)), 24, 24);
                    }
                }
                // Each box is labelled with its slot number.
                this.game.drawNumber(graphics, 9 + i * 27 + 10, MainCanvas.screenHeight - 7 - 30 + 10, i, 7, false);
            }
            for (int i3 = 0; i3 < 2; i3++) {
                this.world.menu.fillTiled(graphics, MainCanvas.screenWidth - (3 + i3 * 27) - 24, MainCanvas.screenHeight - 10 - 30, 24, 24);
                if (equipped[i3 + 4] != -1) {
                    // Potion icons come from the bound item's column 2, less one.
                    this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth - (3 + i3 * 27) - 24 + 12 - 2,
                            MainCanvas.screenHeight - 10 - 30 + 12, 12, this.world.player.getValue(units[equipped[i3 + 4]][0], 2, null) - 1);
                }
            }
            try {
                int[] statIds = {0, 19, 1, 20, 4, 21};
                int width = this.world.menu.hudRect[14] - this.world.menu.hudRect[12] + 1;
                // The grey strip covers the experience still missing from the right end: with a 60
                // pixel bar, 800 needed and 200 gained it is 60 * 600 / 800 = 45 pixels wide.
                int missing = width * (getStat(statIds[5]) - getStat(statIds[4])) / getStat(statIds[5]);
                graphics.setColor(3684408);
                graphics.fillRect(this.world.menu.hudRect[14] + 1 - missing, this.world.menu.hudRect[13], missing, 3);
                int hpWidth = this.world.menu.hudRect[6] - this.world.menu.hudRect[4];
                // HP fill: an 80 pixel bar at 150 of 400 HP shows 30.
                int hpFill = hpWidth * this.world.player.getStat(0) / this.world.player.getStat(19);
                short[] hpBar = {this.world.menu.hudRect[4], this.world.menu.hudRect[5], (short) (this.world.menu.hudRect[4] + hpFill), (short) (this.world.menu.hudRect[5] + 8)};
                this.game.drawSpriteVecClip(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 3, hpBar);
                int mpWidth = this.world.menu.hudRect[10] - this.world.menu.hudRect[8];
                int mpFill = mpWidth * this.world.player.getStat(1) / this.world.player.getStat(20);
                short[] mpBar = {this.world.menu.hudRect[8], this.world.menu.hudRect[9], (short) (this.world.menu.hudRect[8] + mpFill), (short) (this.world.menu.hudRect[9] + 8)};
                this.game.drawSpriteVecClip(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 4, mpBar);
                this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 0);
                this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 1);
                this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 2);
                // Player level drawn inside hudRect 0 to 3.
                this.game.drawNumberAligned(graphics, new short[]{this.world.menu.hudRect[0], this.world.menu.hudRect[1], this.world.menu.hudRect[2], this.world.menu.hudRect[3]}, getStat(11), 1, 0);
                int xpWidth = this.world.menu.hudRect[14] - this.world.menu.hudRect[12];
                int xpFill = xpWidth * this.world.player.getStat(4) / this.world.player.getStat(21);
                short[] xpBar = {this.world.menu.hudRect[12], this.world.menu.hudRect[13], (short) (this.world.menu.hudRect[12] + xpFill), (short) (this.world.menu.hudRect[13] + 5)};
                this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 6);
                this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 5);
                this.game.drawSpriteVecClip(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 7, xpBar);
                // Target bar, hidden while the world's screen state is 14.
                if (this.hasTarget && this.world.register(0, 0, false) != 14) {
                    int targetWidth = this.world.menu.hudRect[18] - this.world.menu.hudRect[16];
                    int targetFill = targetWidth * this.targetHp / this.targetMaxHp;
                    short[] targetBar = {this.world.menu.hudRect[16], this.world.menu.hudRect[17], (short) (this.world.menu.hudRect[16] + targetFill), (short) (this.world.menu.hudRect[17] + 5)};
                    this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 8);
                    this.game.drawSpriteVec(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 9);
                    this.game.drawSpriteVecClip(graphics, this.game.digitSprites, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 14, 10, targetBar);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Shows the current map's name at the top right in red; anchor 24 is TOP | RIGHT.
     */
    public final void paintHud(Graphics graphics) {
        graphics.setColor(16711680);
        MainCanvas.drawOutlinedText(graphics, 0, -1, this.world.mapNames[this.world.register(2, 0, false)], MainCanvas.screenWidth - 3, 2, 24);
    }

    /**
     * Switches to action newState facing dir (above 3 picks a random direction) and selects
     * animation row dir + 4 * group. States above 9 use group 7, except 10 using 8 and 16 using 2;
     * attacks (3) cycle groups 3 to 5 by streak, so facing 1 with streak 4 gives row 1 + 4 * 4 =
     * 17. Without frames the row is -1, which isDead reports as dead.
     */
    final void setState(int dir, int newState) {
        if (dir > 3) {
            dir = this.world.nextInt(4);
        }
        // Restart the tick counter so the new animation's first frame lasts a full period.
        this.state[3] = 0;
        this.prevState = this.attrs[9];
        this.attrs[8] = (byte) dir;
        this.attrs[9] = (byte) newState;
        // actionChanged marks a real change of action while animation is on.
        if (this.prevState != this.attrs[9] && World.animate) {
            this.actionChanged = true;
        } else {
            this.actionChanged = false;
        }
        if (this.frames == null) {
            this.state[5] = -1;
            return;
        }
        this.state[9] = 0;
        short s;
        if ((s = this.attrs[9]) > 9 && s != 16) {
            s = 7;
        }
        if (s == 16) {
            s = 2;
        }
        if (this.attrs[9] == 10) {
            s = 8;
        }
        if (this.attrs[9] == 3) {
            this.state[5] = (short) (this.attrs[8] + 4 * (s + this.streak % 3));
        } else {
            this.state[5] = (short) (this.attrs[8] + s * 4);
        }
        // The hurt state starts its text frames, counting frames from one of two hurt sprites
        // chosen by state[8]; other states turn them off.
        if (newState == 2) {
            this.textFrame = 0;
            this.textLength = (byte) MainCanvas.frameCount(this.state[8] == 0 ? this.world.canvas.hurtFrames : this.world.canvas.hurtFramesAlt);
        } else {
            this.textFrame = -1;
        }
        loadFrameBox(this.state[5], this.state[9]);
    }

    /**
     * Runs one tick for the player: HP floor, frame and overlay animation, camera, the action of
     * the current state, and finally input. Returns true only when walking or dashing runs into a
     * frameless unit or one with a bump event; otherwise false.
     */
    final boolean update(int key) {
        int type = getType();
        // attrs[16] is an HP floor in percent. With a floor of 30 and a max of 450, HP is set to
        // 30 * (450 / 100) = 120, not 135, at least 1, and task 13 is queued.
        if (this.attrs[16] > 0 && this.attrs[16] > this.stats[0] * 100 / this.stats[19]) {
            this.stats[0] = this.attrs[16] * (this.stats[19] / 100);
            if (this.stats[0] <= 0) {
                this.stats[0] = 1;
            }
            ActionTask task = new ActionTask(this.attrs[7], 13, this.world.scriptPage(-1, this.attrs[7], 0, false), this, false);
            this.world.tasks.addElement(task);
            this.world.register(0, 13, true);
            return false;
        }
        boolean advanced = false;
        boolean looped = false;
        // Frames advance only for units with an animation row and frames.
        if (this.state[5] >= 0 && this.frames != null) {
            int period;
            // The period is (typeBits & 15) * animMul ticks per frame. Below 2, the frame
            // advances every tick.
            if ((period = (this.typeBits & 0xf) * this.animMul) < 2 || this.state[3] % period == 0) {
                this.state[3] = 0;
                int length = this.frames[this.state[5]].length;
                if (this.state[9] + 1 < length) {
                    this.state[9]++;
                } else {
                    this.state[9] = 0;
                    looped = true;
                }
                // The hit box follows the current frame.
                loadFrameBox(this.state[5], this.state[9]);
                this.world.dirtyFlags |= 5;
                advanced = true;
            }
            // pageEnded reports a wrap, but keeps its value while returning is set.
            if (!this.returning) {
                this.pageEnded = looped;
            }
            // The overlay animates the same way with its own rate and multiplier, counted in
            // state[4].
            int overlayPeriod = (this.overlayRate & 0xf) * this.overlayMul;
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
            // Outside attacks the combo expires after three frame periods: with a period of 6
            // ticks, 18 ticks reset the streak.
            if (this.attrs[9] != 3) {
                this.ticks++;
                if (this.ticks >= period * 3) {
                    this.ticks = 0;
                    this.streak = 0;
                }
            }
            updateScroll();
        }
        // States below 7 may be interrupted again.
        if (this.attrs[9] < 7) {
            this.interruptible = true;
        }
        switch (this.attrs[9]) {
            case 0:
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                }
                // Idle with attrs[4] still counting waits in state 15 until it reaches 0.
                if (looped) {
                    if (this.attrs[4] > 0) {
                        setState(this.attrs[8], 15);
                        break;
                    }
                    // Non-player types run their behaviour when the idle animation wraps.
                    if (type > 0) {
                        act(type);
                    }
                }
                break;
            case 1:
                if (this.frames != null) {
                    // Walking tries one step of getStepLength pixels in the facing direction.
                    int range = getStepLength();
                    short[] step = this.world.probe(this.state[0], this.state[1], range, this.attrs[8]);
                    short x = step[0];
                    short y = step[1];
                    Unit other;
                    if ((other = this.world.unitAt(x, y, 8, 8, this, true)) != null && other != this) {
                        // The player stops at a unit without frames and triggers its bump event 4
                        // if it has one; other unit types turn toward the player and attack
                        // instead.
                        if (type == 0) {
                            if (other.frames == null) {
                                return true;
                            }
                            if (other.hasBumpEvent(4)) {
                                ActionTask task = new ActionTask(other.attrs[7], 4, this.world.scriptPage(-1, other.attrs[7], 0, false), other);
                                this.world.tasks.addElement(task);
                                this.world.register(0, 13, true);
                                return true;
                            }
                        } else {
                            byte[] dirs = {0, 0, 0, 0};
                            shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                            setState(dirs[0], 3);
                        }
                        // A unit without frames does not block non-player units.
                        if (other.frames == null) {
                            other = null;
                        }
                    }
                    if (other == null) {
                        this.state[0] = x;
                        this.state[1] = y;
                        // Tile coordinates follow the pixel position, and the camera follows the
                        // player.
                        short[] tile = this.world.locate(this.state[0], this.state[1], null, true);
                        this.attrs[0] = (byte) tile[0];
                        this.attrs[1] = (byte) tile[1];
                        if (type == 0) {
                            this.world.focusCamera(this.state[0], this.state[1], false, false);
                        }
                        this.world.dirtyFlags |= 6;
                    }
                }
                if (looped && type != 0) {
                    act(type);
                }
                break;
            // Any other action attacks each unit in the current hit box with stat 2 when the box
            // has size, then falls through into case 2.
            default:
                if (this.clipRight - this.clipLeft != 0 && this.clipBottom - this.clipTop != 0) {
                    attackAll(true, getStat(2), -1);
                }
            case 2:
                if (looped) {
                    act(type);
                }
                break;
            case 6:
                if (this.frames != null) {
                    if (looped) {
                        setState(this.attrs[8], 0);
                        break;
                    }
                    // the dash moves in steps of at most 16 pixels
                    int range = getStepLength();
                    // A dash of 30 pixels moves 16 then 14, checking for units at each step; one
                    // of 10 moves 10 in a single step.
                    int steps = range / 16;
                    int rest = range % 16;
                    for (int i8 = 0; i8 < steps + 1; i8++) {
                        int distance;
                        if (i8 == steps) {
                            distance = rest;
                        } else {
                            distance = 16;
                        }
                        short[] step = this.world.probe(this.state[0], this.state[1], distance, this.attrs[8]);
                        short x = step[0];
                        short y = step[1];
                        Unit other;
                        if ((other = this.world.unitAt(x, y, 8, 8, this, true)) != null && other != this) {
                            if (type == 0) {
                                if (other.frames == null) {
                                    return true;
                                }
                                if (other.hasBumpEvent(4)) {
                                    ActionTask task = new ActionTask(other.attrs[7], 4, this.world.scriptPage(-1, other.attrs[7], 0, false), other);
                                    this.world.tasks.addElement(task);
                                    this.world.register(0, 13, true);
                                    return true;
                                }
                            } else {
                                byte[] dirs = {0, 0, 0, 0};
                                shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                                setState(dirs[0], 3);
                            }
                            if (other.frames == null) {
                                other = null;
                            }
                        }
                        if (other == null) {
                            this.state[0] = x;
                            this.state[1] = y;
                            short[] tile = this.world.locate(this.state[0], this.state[1], null, true);
                            this.attrs[0] = (byte) tile[0];
                            this.attrs[1] = (byte) tile[1];
                            if (type == 0) {
                                this.world.focusCamera(this.state[0], this.state[1], false, false);
                            }
                            this.world.dirtyFlags |= 6;
                        }
                    }
                    if (looped && type != 0) {
                        act(type);
                    }
                }
                break;
            case 7:
                if (looped) {
                    act(type);
                }
                // The pending skill fires on the first tick of state 7 and is then cleared.
                switch (this.pendingAction2) {
                    case 3:
                        this.world.cutscene = true;
                        // Skill 3 widens the hit box around the player and hits the units in it.
                        this.clipLeft = -128;
                        this.clipRight = 127;
                        this.clipTop = -128;
                        this.clipBottom = 127;
                        this.returning = false;
                        if (this.clipLeft == -128) {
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
                        attackAll(true, getStat(2), 3);
                        break;
                    case 5:
                        this.world.cutscene = true;
                        this.world.inputLocked = true;
                        // Skill 5 spawns minion kind 3, using the second variant once the skill is
                        // above level 2; skill 6 spawns kind 4.
                        spawnMinion(3, this.pendingAction2, stageInfo[this.pendingAction2][2] > 2 ? 1 : 0, true);
                        break;
                    case 6:
                        this.world.cutscene = true;
                        this.world.inputLocked = true;
                        spawnMinion(4, this.pendingAction2, 0, true);
                        break;
                    default:
                        break;
                }
                this.pendingAction2 = -1;
                break;
            case 8:
                // State 8 counts down attrs[4] and waits in state 15 like idle.
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                }
                if (looped) {
                    if (this.attrs[4] > 0) {
                        setState(this.attrs[8], 15);
                        break;
                    }
                    if (type > 0) {
                        act(type);
                    }
                }
                break;
            case 10:
                if (this.frames != null) {
                    // In state 10 the step length is the skill item's value, see getStepLength.
                    int range = getStepLength();
                    short[] step = this.world.probe(this.state[0], this.state[1], range, this.attrs[8]);
                    short x = step[0];
                    short y = step[1];
                    Unit other;
                    if ((other = this.world.unitAt(x, y, 8, 8, this, true)) != null && other != this) {
                        if (type == 0) {
                            if (other.frames == null) {
                                return true;
                            }
                            if (other.hasBumpEvent(4)) {
                                ActionTask task = new ActionTask(other.attrs[7], 4, this.world.scriptPage(-1, other.attrs[7], 0, false), other);
                                this.world.tasks.addElement(task);
                                this.world.register(0, 13, true);
                                return true;
                            }
                        } else {
                            byte[] dirs = {0, 0, 0, 0};
                            shuffleDirs(dirs, this.world.player.state[0], this.world.player.state[1]);
                            setState(dirs[0], 3);
                        }
                        if (other.frames == null) {
                            other = null;
                        }
                    }
                    if (other == null) {
                        this.state[0] = x;
                        this.state[1] = y;
                        short[] tile = this.world.locate(this.state[0], this.state[1], null, true);
                        this.attrs[0] = (byte) tile[0];
                        this.attrs[1] = (byte) tile[1];
                        if (type == 0) {
                            this.world.focusCamera(this.state[0], this.state[1], false, false);
                        }
                        this.world.dirtyFlags |= 6;
                    }
                }
                if (looped && type != 0) {
                    act(type);
                }
                break;
            case 15:
                // Waits until attrs[4] reaches 0, then goes idle.
                if (this.attrs[4] > 0) {
                    this.attrs[4]--;
                    break;
                }
                setState(this.attrs[8], 0);
                break;
            case 16:
                if (looped) {
                    // Death finishes when the death animation wraps.
                    onDeath();
                }
                break;
        }
        // Input is handled only while idle, walking, dashing, in states 8 or 10, or when a menu is
        // pending.
        if (this.attrs[9] < 2 || this.attrs[9] == 6 || World.pendingMenu != -1 || this.attrs[9] == 8 || this.attrs[9] == 10) {
            handleKey(key, advanced);
        }
        // Tick count used by the period checks above; setState zeros it.
        this.state[3]++;
        return false;
    }

    /**
     * Moves the camera toward a point 50 less in y than the player once it drifts more than 50
     * away on either axis. The facing direction picks which axis follows with clampStep steps of
     * at most 5 and which one moves 5 per tick until it reaches within scrollMargin of its target;
     * scrolling stops when that second axis arrives.
     */
    public final void updateScroll() {
        short s = this.state[0];
        int i2 = this.state[1] - 50;
        if (MainCanvas.absDiff(this.scrollX, s) > 50 || MainCanvas.absDiff(this.scrollY, i2) > 50) {
            this.scrolling = 1;
        }
        if (this.scrolling == 1) {
            switch (this.attrs[8]) {
                case 0:
                    this.scrollX += clampStep(this.scrollX, s, 5);
                    if (this.scrollY < i2 - this.scrollMargin) {
                        this.scrollY += 5;
                        return;
                    }
                    this.scrolling = 0;
                    return;
                case 1:
                    this.scrollY += clampStep(this.scrollY, i2, 5);
                    if (this.scrollX < s - this.scrollMargin) {
                        this.scrollX += 5;
                        return;
                    }
                    this.scrolling = 0;
                    return;
                case 2:
                    this.scrollX += clampStep(this.scrollX, s, 5);
                    if (this.scrollY > i2 + this.scrollMargin) {
                        this.scrollY -= 5;
                        return;
                    }
                    this.scrolling = 0;
                    return;
                case 3:
                    this.scrollY += clampStep(this.scrollY, i2, 5);
                    if (this.scrollX > s + this.scrollMargin) {
                        this.scrollX -= 5;
                        return;
                    }
                    this.scrolling = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the unit, then the level-up animation and any potion effect at the player's screen
     * position (world position plus viewport offsets 6 and 7).
     */
    final void paint(Graphics graphics, short[] sArr) {
        super.paint(graphics, sArr);
        if (this.state[5] < 0) {
            return;
        }
        int x = this.state[0] + this.world.viewport[6];
        int y = this.state[1] + this.world.viewport[7];
        if (this.effectPlaying) {
            // Each level-up frame is drawn for two calls. Overlapping level-ups play back to back
            // until state[7] reaches 0.
            if (this.state[8] / 2 < MainCanvas.frameCount(this.game.levelUpSprite)) {
                this.game.drawSpriteVec(graphics, this.game.levelUpSprite, x, y, this.state[8] / 2, -1);
                this.state[8]++;
            } else {
                this.state[8] = 0;
                this.state[7]--;
                if (this.state[7] == 0) {
                    this.effectPlaying = false;
                }
            }
        }
        // The effect is cleared once drawEffect reports it finished.
        if (this.pendingEffect != -1 && this.world.drawEffect(graphics, this.game.potionEffects[this.pendingEffect], x, y, 3, true, 0)) {
            this.pendingEffect = -1;
        }
    }

    /**
     * Step of at most 5 toward i2, decided by comparing magnitudes: 100 to 103 gives 3, 100 to 90
     * gives -5, equal values give 0.
     */
    private int clampStep(int i, int i2, int i3) {
        int step;
        if (Math.abs(i) < Math.abs(i2)) {
            step = 5;
            if (MainCanvas.absDiff(i, i2) < 5) {
                step = MainCanvas.absDiff(i, i2);
            }
        } else if (i == i2) {
            step = 0;
        } else {
            step = -5;
            if (MainCanvas.absDiff(i, i2) < 5) {
                step = -MainCanvas.absDiff(i, i2);
            }
        }
        return step;
    }

    /**
     * Dead when the unit has no animation row or is in the death state 16.
     */
    final boolean isDead(boolean z) {
        if (this.state[5] < 0) {
            return true;
        }
        if (this.attrs[9] == 16) {
            return true;
        }
        return false;
    }

    /**
     * Applies damage of at least 1 and at most the current HP. At 0 HP the player dies unless
     * attrs[16] sets a positive HP floor, which restores HP to that share of max HP (30 of 450
     * gives 120, at least 1) without a hurt animation. Otherwise the player turns to face the
     * attacker, except for attacker types 31 and 33, and plays the hurt state.
     */
    final void takeHit(int damage, Unit attacker) {
        if (damage <= 0) {
            damage = 1;
        }
        if (damage > this.stats[0]) {
            damage = this.stats[0];
        }
        this.stats[0] -= damage;
        if (this.stats[0] <= 0) {
            if (this.attrs[16] <= 0 || this.attrs[16] <= this.stats[0] * 100 / this.stats[19]) {
                setState(this.attrs[8], 16);
                return;
            }
            this.stats[0] = this.attrs[16] * (this.stats[19] / 100);
            if (this.stats[0] <= 0) {
                this.stats[0] = 1;
                return;
            }
        } else {
            if (attacker.getType() != 33 && attacker.getType() != 31) {
                // (attacker direction + 2) % 4 is the opposite facing: 1 becomes 3.
                this.attrs[8] = (byte) ((attacker.attrs[8] + 2) % 4);
            }
            setState(this.attrs[8], 2);
        }
    }

    /**
     * Pixels per move: a dash covers 10 on its first frame and 30 after, state 10 with a skill
     * item uses menu.selectedItem, and walking is 8, or 8 + 6 * 50 / 100 = 11 when stat 18 is set.
     */
    final int getStepLength() {
        if (this.attrs[9] == 6) {
            if (this.state[9] == 0) {
                return 10;
            }
            return 30;
        }
        if (this.attrs[9] == 10 && slots[9][0] != 0) {
            return this.world.menu.selectedItem;
        }
        return 8 + 6 * (this.stats[18] == 0 ? 0 : 50) / 100;
    }

    /**
     * Cleared when a skill is cast and set again by update once the state drops below 7.
     */
    boolean interruptible = true;
    /**
     * Set by setState when the action changes and World.animate is on.
     */
    boolean actionChanged;

    /**
     * Runs after an achievement reward: quests that need the item just given are checked again,
     * and everything is redrawn.
     */
    final void recalculate() {
        // Same pair of checks as endBattle, main entry first.
        tryUnlock(0);
        tryUnlock(1);
        this.world.dirtyFlags = 127;
    }

    /**
     * The largest stack of an item, or -1 when it does not stack (the bag then shows no count).
     */
    final int stackSize(int itemId) {
        // Matches findSlot's type range and its limit of 9.
        int type = getItemType(itemId);
        return type > 6 && type <= 18 ? 9 : -1;
    }
}
