package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the mode register, the current map and its units, the script tasks, the effects
 * of skills, and saving. MainCanvas calls tick and paint once per frame.
 *
 * Modes (register 0): 6 play, 7 shop, 8 menu, 13 script running, 15 achievement notice.
 * Register 2 is the current map.
 */
class World {
    static Vector actors = new Vector();
    static Vector minions = new Vector();
    static boolean animate = true;
    /**
     * Scripts of the current map by script id; each is an array of int[] steps {page, kind, op,
     * args...}, and the steps of one (page, kind) pair form one handler.
     */
    static Object[][] mapScripts = new Object[1][];
    static int[][] scriptTimers;
    static int[][] dirOffsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    static int[] flags = new int[4];
    static boolean menuDirty;
    static int pendingMenu = -1;
    static int statusBits;
    static int[][] summonTable;
    private static final int SCRIPTS = 32;

    MainCanvas canvas;
    GameMenuScreen menu;
    PlayerState player;
    Vector units = new Vector();
    Vector tasks = new Vector();
    Vector drops = new Vector();
    Vector particles = new Vector();
    short[] viewport = new short[8];
    int mapId = -1;
    String[] mapNames;
    String[] tips;
    /**
     * The colours of "$d" marks in texts: 0 plain text, 1 values and warnings, 5 and 6 item
     * tiers.
     */
    int[] colors = {0x000000, 0xD01010, 0x108010, 0x1040C0, 0xFFFFFF, 0x8020B0, 0x0070D0, 0x806000};
    int textColorIndex = 4;
    int outlineColorIndex = 0;
    int dialogStyle;
    int listStyle;
    int dirtyFlags;
    boolean fastMode;
    boolean critFlash;
    boolean critSeen;
    boolean critShown;
    boolean cutscene;
    boolean inputLocked;
    boolean fullScreenEffect;
    int effectMode;
    int questPrompt = -1;
    /**
     * Lines of the script text being shown, null when none.
     */
    String[] dialog;

    private final int[] registers = {13, 0, 0};
    private int[][] pages;
    private final Random random = new Random();
    private int mapWidth;
    private int mapHeight;
    private String[] mapRows;
    private int camX;
    private int camY;
    private String message;
    private long messageAt;
    private int effectTicks = -1;
    private int effectFrame;

    World(MainCanvas canvas) {
        this.canvas = canvas;
        actors.removeAllElements();
        minions.removeAllElements();
    }

    // ---------------------------------------------------------------- start, restart, save

    /**
     * Starts play: from save slot 0 when there is one, else as a new game.
     */
    void begin() {
        int maps = (canvas.mapTable.size() - 2) / 2;
        scriptTimers = new int[maps][SCRIPTS];
        pages = new int[maps][SCRIPTS];
        player.resetAll();
        player.enableAll();
        if (!loadGame(0)) {
            newGame();
        }
    }

    private void newGame() {
        warpTo(0, MainCanvas.accessBits(canvas.mapTable, 0, 2, 0, null, false),
                MainCanvas.accessBits(canvas.mapTable, 0, 3, 0, null, false), MainCanvas.accessBits(canvas.mapTable, 0, 4, 0, null, false));
        // Event 14 also means "a quest became completable" (PlayerState.tryUnlock), so it is sent
        // on arrival only once, at the start of a new game, not on every map load.
        for (int i = 1; i < mapScripts.length; i++) {
            tasks.addElement(new ActionTask(i, 14, scriptPage(-1, i, 0, false), null, false));
        }
        syncSkill();
        register(0, 6, true);
    }

    /**
     * The menu's active skill row is the skill row holding the item in slot 9.
     */
    private void syncSkill() {
        menu.equipSlot = -1;
        for (int i = 0; i < PlayerState.skills.length; i++) {
            if (PlayerState.slots[9][0] != 0 && PlayerState.skills[i][0] == PlayerState.slots[9][0]) {
                menu.equipSlot = (byte) i;
            }
        }
        menu.selectedItem = player.getValue(PlayerState.slots[9][0], 14, null);
    }

    /**
     * A new game from the menu or after the game-over dialog, whatever is saved.
     */
    void restart() {
        register(0, 13, true);
        player.restart();
        player.resetAll();
        player.enableAll();
        canvas.travelled = false;
        canvas.continues = 3;
        Actor.buffTimers[0] = Actor.buffTimers[1] = 0;
        menu.levels = new int[menu.levels.length];
        menu.stats = new int[menu.stats.length];
        for (int m = 0; m < pages.length; m++) {
            for (int i = 0; i < SCRIPTS; i++) {
                pages[m][i] = 0;
                scriptTimers[m][i] = 0;
            }
        }
        newGame();
    }

    /**
     * Continue after death: full HP and MP, one continue used, back at the map's entry.
     */
    void respawn() {
        player.stats[0] = player.stats[19];
        player.stats[1] = player.stats[20];
        canvas.continues--;
        player.placeAt(MainCanvas.accessBits(canvas.mapTable, mapId, 2, 0, null, false),
                MainCanvas.accessBits(canvas.mapTable, mapId, 3, 0, null, false), true);
        player.setState(player.attrs[8], 0);
        Progress.start(17);
        dirtyFlags = 127;
    }

    /**
     * Writes the game to record store "save<slot>": the map, the player, the menu's achievements,
     * the settings, the buff items' timers, the script pages and timers, the continues and the
     * travel flag.
     */
    boolean saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mapId);
            player.save(out);
            MainCanvas.writeArray(out, menu.levels, 1);
            MainCanvas.writeArray(out, menu.stats, 1);
            out.writeInt(MainCanvas.volumeLevel);
            MainCanvas.writeArray(out, Actor.autoRefill, 1);
            MainCanvas.writeArray(out, Actor.buffTimers, 1);
            for (int m = 0; m < pages.length; m++) {
                MainCanvas.writeArray(out, pages[m], 1);
                MainCanvas.writeArray(out, scriptTimers[m], 1);
            }
            out.writeInt(canvas.continues);
            out.writeBoolean(canvas.travelled);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a saved game into the running world; false when the slot is empty.
     */
    boolean loadGame(int slot) {
        byte[] data;
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            warpTo(in.readInt(), 0, 0, 0);
            player.load(in);
            int[] levels = (int[]) MainCanvas.readArray(in, 0, 1);
            System.arraycopy(levels, 0, menu.levels, 0, levels.length);
            int[] stats = (int[]) MainCanvas.readArray(in, 0, 1);
            System.arraycopy(stats, 0, menu.stats, 0, stats.length);
            MainCanvas.volumeLevel = in.readInt();
            int[] refill = (int[]) MainCanvas.readArray(in, 0, 1);
            Actor.autoRefill[0] = refill[0];
            Actor.autoRefill[1] = refill[1];
            System.arraycopy(MainCanvas.readArray(in, 0, 1), 0, Actor.buffTimers, 0, 2);
            for (int m = 0; m < pages.length; m++) {
                pages[m] = (int[]) MainCanvas.readArray(in, 0, 1);
                scriptTimers[m] = (int[]) MainCanvas.readArray(in, 0, 1);
            }
            canvas.continues = in.readInt();
            canvas.travelled = in.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // What load does not restore is derived again: the frame boxes, the weapon rank, the
        // active skill, the unit list and the quest markers.
        player.setState(player.attrs[8], 0);
        PlayerState.rank = player.getValue(PlayerState.slots[2][0], 1, null) == 3 ? player.getValue(PlayerState.slots[2][0], 11, null) : 0;
        syncSkill();
        player.clearState();
        player.refreshPages();
        canvas.applyVolume();
        tasks.removeAllElements();
        register(0, 6, true);
        return true;
    }

    // ---------------------------------------------------------------- registers and scripts

    /**
     * Register `slot`, set to value when `set`. Entering mode 13 stops the player and drops the
     * held key, so a still-held direction does not bump the same unit again afterwards.
     */
    int register(int slot, int value, boolean set) {
        if (set) {
            if (slot == 0 && value == 13 && registers[0] != 13 && player != null) {
                canvas.clearKeys();
                player.setState(player.attrs[8], 0);
            }
            registers[slot] = value;
        }
        return registers[slot];
    }

    /**
     * The page of script `scriptId` on map `map` (-1: the current map); `set` stores value.
     */
    int scriptPage(int map, int scriptId, int value, boolean set) {
        if (map == -1) {
            map = registers[2];
        }
        if (scriptId < 0 || scriptId >= SCRIPTS) {
            return 0;
        }
        if (set) {
            pages[map][scriptId] = value;
        }
        return pages[map][scriptId];
    }

    /**
     * Sets the page of a script on a map: (4, 1, n) makes the trial map's script 1 run page n.
     */
    void setScriptPage(int map, int scriptId, int page, boolean set) {
        scriptPage(map, scriptId, page, set);
    }

    /**
     * Whether the script has a handler for event `kind` on page `page`.
     */
    static boolean hasHandler(Object[] script, int kind, int page) {
        if (script == null) {
            return false;
        }
        for (int i = 0; i < script.length; i++) {
            int[] step = (int[]) script[i];
            if (step[0] == page && step[1] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a task and runs it as far as it goes; true when its script had a handler.
     */
    boolean startTask(ActionTask task) {
        task.run(this, 0);
        return task.started;
    }

    // ---------------------------------------------------------------- map

    /**
     * Loads map `map` with its units and scripts and puts the player at (col, row) facing dir,
     * the camera on him.
     */
    void warpTo(int map, int col, int row, int dir) {
        register(2, map, true);
        mapId = map;
        mapWidth = MainCanvas.accessBits(canvas.mapTable, map, 0, 0, null, false);
        mapHeight = MainCanvas.accessBits(canvas.mapTable, map, 1, 0, null, false);
        String[] text = {""};
        MainCanvas.accessBits(canvas.mapTable, map, 5, 0, text, false);
        mapRows = MainCanvas.splitByChar(text[0], '|');
        Vector[] scripts = new Vector[SCRIPTS];
        for (int r = 0; r < (canvas.eventTable.size() - 2) / 2; r++) {
            if (MainCanvas.accessBits(canvas.eventTable, r, 0, 0, null, false) == map) {
                int id = MainCanvas.accessBits(canvas.eventTable, r, 1, 0, null, false);
                if (scripts[id] == null) {
                    scripts[id] = new Vector();
                }
                scripts[id].addElement(ActionTask.parseStep(canvas.eventTable, r));
            }
        }
        int count = 1;
        for (int i = 0; i < SCRIPTS; i++) {
            if (scripts[i] != null) {
                count = i + 1;
            }
        }
        mapScripts = new Object[count][];
        for (int i = 0; i < count; i++) {
            if (scripts[i] != null) {
                mapScripts[i] = new Object[scripts[i].size()];
                scripts[i].copyInto(mapScripts[i]);
            }
        }
        actors.removeAllElements();
        drops.removeAllElements();
        particles.removeAllElements();
        tasks.removeAllElements();
        player.hasTarget = false;
        addActors(canvas.npcTable, map);
        addActors(canvas.enemyTables[0], map);
        if (player.frames == null) {
            player.init(col, row, 0, 0, 0);
        } else {
            player.placeAt(col, row, true);
        }
        player.setState(dir, 0);
        focusCamera(player.state[0], player.state[1], false, false);
        player.clearState();
        player.refreshPages();
        Progress.start(17);
        dirtyFlags = 127;
    }

    /**
     * Placement rows: map, col, row, frame set (-1 frameless), monster row (-1 none), script id,
     * direction.
     */
    private void addActors(Vector table, int map) {
        for (int r = 0; r < (table.size() - 2) / 2; r++) {
            int[] row = (int[]) table.elementAt(2 + r * 2);
            if (row[0] != map) {
                continue;
            }
            Unit unit = new Unit(this, 0, 0);
            unit.loadStats(row[4]);
            unit.init(row[1], row[2], row[3], row[5], 0);
            // Units of type 40 and up (the chief, the merchants) are friendly: their attack frames
            // have no reach, and the probe in update would read that empty box as a point inside
            // the body of a player standing below them.
            unit.aggressive = unit.getType() < 40;
            if (row[3] >= 0) {
                unit.setState(row[6], 0);
            }
            actors.addElement(unit);
        }
    }

    private boolean walkable(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || row >= mapRows.length || col >= mapRows[row].length()) {
            return false;
        }
        String[] text = {""};
        char tile = mapRows[row].charAt(col);
        for (int r = 0; r < (canvas.tileTables[0].size() - 2) / 2; r++) {
            MainCanvas.accessBits(canvas.tileTables[0], r, 0, 0, text, false);
            if (text[0].charAt(0) == tile) {
                return MainCanvas.accessBits(canvas.tileTables[0], r, 2, 0, null, false) != 0;
            }
        }
        return false;
    }

    private int tileColour(char tile) {
        String[] text = {""};
        for (int r = 0; r < (canvas.tileTables[0].size() - 2) / 2; r++) {
            MainCanvas.accessBits(canvas.tileTables[0], r, 0, 0, text, false);
            if (text[0].charAt(0) == tile) {
                MainCanvas.accessBits(canvas.tileTables[0], r, 1, 0, text, false);
                return Integer.parseInt(text[0], 16);
            }
        }
        return 0;
    }

    /**
     * out = the pixel centre of cell (col, row); cells are 16 pixels.
     */
    void fillCoords(int col, int row, short[] out) {
        out[0] = (short) ((col << 4) + 8);
        out[1] = (short) ((row << 4) + 8);
    }

    /**
     * toCell: the cell {col, row} holding pixel (x, y), kept inside the map; otherwise the pixel
     * centre of that cell.
     */
    short[] locate(int x, int y, short[] out, boolean toCell) {
        int col = x >> 4;
        int row = y >> 4;
        if (toCell) {
            return new short[]{(short) Math.max(0, Math.min(mapWidth - 1, col)), (short) Math.max(0, Math.min(mapHeight - 1, row))};
        }
        return new short[]{(short) ((col << 4) + 8), (short) ((row << 4) + 8)};
    }

    /**
     * The point `distance` pixels from (x, y) in direction dir, or (x, y) itself when that point,
     * or the edge 7 pixels ahead of it, lies on a cell that cannot be walked.
     */
    short[] probe(int x, int y, int distance, int dir) {
        int nx = x + dirOffsets[dir][0] * distance;
        int ny = y + dirOffsets[dir][1] * distance;
        int ex = nx + dirOffsets[dir][0] * 7;
        int ey = ny + dirOffsets[dir][1] * 7;
        if (nx < 0 || ny < 0 || ex < 0 || ey < 0 || !walkable(nx >> 4, ny >> 4) || !walkable(ex >> 4, ey >> 4)) {
            return new short[]{(short) x, (short) y};
        }
        return new short[]{(short) nx, (short) ny};
    }

    /**
     * The first unit other than self whose cell box touches the box of w by h around (x, y).
     */
    Unit unitAt(int x, int y, int w, int h, Unit self, boolean solid) {
        short[] rect = {(short) (x - w), (short) (y - h), (short) (x + w), (short) (y + h)};
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u != self && u.touches(rect)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Inserts a unit into the unit list in drawing order.
     */
    void addUnit(Unit u) {
        int i = 0;
        while (i < units.size() && ((Unit) units.elementAt(i)).sortKey(0) <= u.sortKey(0)) {
            i++;
        }
        units.insertElementAt(u, i);
    }

    /**
     * A step at (x, y) moves the camera there; in play the camera follows the player, in a
     * script the unit that walks.
     */
    void focusCamera(int x, int y, boolean a, boolean b) {
        camX = x;
        camY = y;
    }

    private void updateCamera() {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        int x = mapWidth * 16 <= w ? -(w - mapWidth * 16) / 2 : Math.max(0, Math.min(mapWidth * 16 - w, camX - w / 2));
        int y = mapHeight * 16 <= h ? -(h - mapHeight * 16) / 2 : Math.max(0, Math.min(mapHeight * 16 - h, camY - h / 2));
        viewport[6] = (short) -x;
        viewport[7] = (short) -y;
        viewport[2] = (short) Math.max(0, x >> 4);
        viewport[3] = (short) Math.max(0, y >> 4);
        viewport[4] = (short) Math.min(mapWidth, (x + w + 15) >> 4);
        viewport[5] = (short) Math.min(mapHeight, (y + h + 15) >> 4);
    }

    int nextInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    int nextRange(int lo, int hi) {
        return lo + nextInt(hi - lo + 1);
    }

    // ---------------------------------------------------------------- tick

    void tick() {
        switch (registers[0]) {
            case 6:
                playTick();
                break;
            case 7: {
                int key = canvas.takeKey(false);
                if (key != 0) {
                    menu.handleShopKey(key);
                }
                break;
            }
            case 8:
                menu.handleKey(canvas.takeKey(false));
                break;
            case 13:
                runTasks(canvas.takeKey(false));
                break;
            case 15:
                if (canvas.takeKey(false) != 0) {
                    register(0, 6, true);
                }
                break;
            default:
                break;
        }
        if (registers[0] == 6 && !tasks.isEmpty()) {
            register(0, 13, true);
        }
    }

    private void playTick() {
        int key = canvas.takeKey(true);
        if (inputLocked) {
            key = 0;
        }
        if ((key == -6 || key == -7) && player.interruptible) {
            openMenu();
            return;
        }
        Unit[] list = new Unit[units.size()];
        units.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].update(key)) {
                // The player ran into a unit without frames: a door or an exit runs its handler.
                short[] front = probe(player.state[0], player.state[1], 16, player.attrs[8]);
                Unit blocker = unitAt(front[0], front[1], 8, 8, player, true);
                if (blocker != null && blocker.frames == null && blocker.attrs[7] > 0) {
                    blocker.triggerEvent(4);
                }
                break;
            }
        }
        if (registers[0] != 6) {
            return;
        }
        player.endBattle();
        menu.tick();
        for (int i = drops.size() - 1; i >= 0; i--) {
            Loot loot = (Loot) drops.elementAt(i);
            if (loot.attrs[0] == player.attrs[0] && loot.attrs[1] == player.attrs[1] && loot.pickUp(player)) {
                drops.removeElementAt(i);
            }
        }
        for (int i = particles.size() - 1; i >= 0; i--) {
            if (!((Particle) particles.elementAt(i)).update()) {
                particles.removeElementAt(i);
            }
        }
        for (int i = minions.size() - 1; i >= 0; i--) {
            Unit minion = (Unit) minions.elementAt(i);
            if (minion.isDead(false)) {
                minions.removeElementAt(i);
                units.removeElement(minion);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (Actor.buffTimers[i] > 0 && --Actor.buffTimers[i] == 0 && PlayerState.slots[7 + i][0] != 0) {
                player.releaseSlot(7 + i);
            }
        }
        runEffects();
        focusCamera(player.state[0], player.state[1], false, false);
    }

    /**
     * Plays the effects skills 3, 5, 6, 8 and 9 start: a short scene, then skill 8 strikes
     * everything around the player, and the summons of 5, 6 and 9 fight until they end. Then
     * play goes on.
     */
    private void runEffects() {
        if (effectTicks < 0 && (cutscene || fullScreenEffect)) {
            effectTicks = 12;
        }
        if (effectTicks < 0) {
            return;
        }
        if (effectTicks > 0) {
            effectTicks--;
            return;
        }
        if (effectMode == 4) {
            effectMode = 0;
            player.clipLeft = (short) -MainCanvas.screenWidth;
            player.clipTop = (short) -MainCanvas.screenHeight;
            player.clipRight = (short) MainCanvas.screenWidth;
            player.clipBottom = (short) MainCanvas.screenHeight;
            player.attackAll(true, player.getStat(2), 8);
            player.loadFrameBox(player.state[5], player.state[9]);
        }
        for (int i = 0; i < minions.size(); i++) {
            if (((Summon) minions.elementAt(i)).playerOwned) {
                return;
            }
        }
        cutscene = false;
        fullScreenEffect = false;
        inputLocked = false;
        effectTicks = -1;
    }

    private void openMenu() {
        menu.tab = 0;
        menu.state = 0;
        menu.selected = -1;
        menu.listMode = true;
        player.disableAll();
        menu.enterScreen(1, 0, false);
        canvas.clearKeys();
    }

    /**
     * Runs the head task until it waits or ends; tasks that end at once are all done in one
     * frame. With no task left, play resumes.
     */
    private void runTasks(int key) {
        while (!tasks.isEmpty() && registers[0] == 13) {
            ActionTask task = (ActionTask) tasks.elementAt(0);
            task.run(this, key);
            key = 0;
            if (!task.finished()) {
                break;
            }
            tasks.removeElement(task);
        }
        if (tasks.isEmpty() && registers[0] == 13) {
            register(0, 6, true);
        }
    }

    void showMessage(String text) {
        message = text;
        messageAt = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- paint

    void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        int mode = registers[0];
        updateCamera();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        for (int row = viewport[3]; row < viewport[5]; row++) {
            for (int col = viewport[2]; col < viewport[4]; col++) {
                if (row < mapRows.length && col < mapRows[row].length()) {
                    char tile = mapRows[row].charAt(col);
                    int x = (col << 4) + viewport[6];
                    int y = (row << 4) + viewport[7];
                    g.setColor(tileColour(tile));
                    g.fillRect(x, y, 16, 16);
                    if (!walkable(col, row)) {
                        g.setColor(0x202020);
                        g.drawRect(x + 2, y + 2, 11, 11);
                    }
                }
            }
        }
        short[] screen = {0, 0, (short) w, (short) h};
        for (int i = 0; i < drops.size(); i++) {
            Loot loot = (Loot) drops.elementAt(i);
            if (loot.updateVisible(screen)) {
                loot.paint(g, screen);
            }
        }
        Unit[] list = new Unit[units.size()];
        units.copyInto(list);
        for (int i = 1; i < list.length; i++) {
            Unit u = list[i];
            int j = i - 1;
            while (j >= 0 && list[j].sortKey(0) > u.sortKey(0)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = u;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].updateVisible(screen)) {
                list[i].paint(g, screen);
                list[i].paintOverlay(g, screen);
                g.setClip(0, 0, w, h);
            }
        }
        for (int i = 0; i < particles.size(); i++) {
            ((Particle) particles.elementAt(i)).paint(g);
        }
        g.setClip(0, 0, w, h);
        if (cutscene && effectTicks > 0 && mode == 6) {
            // the skill scene: flashes over the whole screen, lightning for skill 8
            g.setColor(fullScreenEffect ? (effectTicks % 2 == 0 ? 0xFFFFA0 : 0x6060FF) : 0xA0E0FF);
            if (fullScreenEffect || effectTicks % 3 == 0) {
                g.fillRect(0, 0, w, h);
            }
        }
        if (critFlash) {
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, w - 1, h - 1);
            g.drawRect(1, 1, w - 3, h - 3);
            critFlash = false;
            critShown = false;
        }
        if (mode != 8) {
            player.paint(g);
            player.paintHud(g);
        }
        Notice.paint(g, player.state[0] + viewport[6], player.state[1] + viewport[7] - 28);
        Console.paint(g);
        if (message != null && System.currentTimeMillis() - messageAt < 1500) {
            g.setFont(canvas.font);
            MainCanvas.drawOutlinedText(g, 0xFF4040, 0, message, w / 2, h / 2 - 40, Graphics.TOP | Graphics.HCENTER);
        }
        switch (mode) {
            case 7:
                menu.paintShop(g);
                break;
            case 8:
                menu.paint(g);
                break;
            case 13:
                if (dialog != null) {
                    int boxH = dialog.length * canvas.lineHeight + 10;
                    canvas.drawPanelFrame(g, 2, 4, h - boxH - 4, w - 8, boxH, 0xDAB369, 0, 0, 0);
                    for (int i = 0; i < dialog.length; i++) {
                        canvas.drawMarkupText(g, dialog[i], 10, h - boxH + 1 + i * canvas.lineHeight, 0, colors[0]);
                    }
                }
                break;
            case 15:
                canvas.drawPanelFrame(g, 2, 20, h / 2 - 20, w - 40, canvas.lineHeight + 12, 0xF1D388, 0, 0, 0);
                canvas.drawStyledString(g, w / 2, h / 2 - 14, menu.hint, Graphics.HCENTER, 1, colors[textColorIndex], colors[outlineColorIndex]);
                break;
            default:
                break;
        }
        dirtyFlags = 0;
        menuDirty = false;
    }

    /**
     * The option list of the menu, centred, with the menu's choice highlighted.
     */
    void drawOptions(Graphics g, int x, int y, String[] items, int mode) {
        int lh = canvas.lineHeight + 4;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, canvas.measureText(items[i], true));
        }
        w += 24;
        int h = items.length * lh + 8;
        if (x < 0) {
            x = (MainCanvas.screenWidth - w) / 2;
        }
        if (y < 0) {
            y = (MainCanvas.screenHeight - h) / 2;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.drawPanelFrame(g, 2, x, y, w, h, 0xDAB369, 0, 0, 0);
        for (int i = 0; i < items.length; i++) {
            if (i == menu.choice) {
                g.setColor(0xF1D388);
                g.fillRect(x + 4, y + 4 + i * lh, w - 8, lh);
            }
            canvas.drawMarkupText(g, items[i], x + 12, y + 6 + i * lh, 0, colors[0]);
        }
    }

    /**
     * Plays an effect over a unit, one frame every `rate` calls from frame `start`; true once it
     * has played to the end.
     */
    boolean drawEffect(Graphics g, Vector sprite, int x, int y, int rate, boolean once, int start) {
        int frame = start + effectFrame / rate;
        if (frame >= MainCanvas.frameCount(sprite)) {
            effectFrame = 0;
            return once;
        }
        canvas.drawSpriteVec(g, sprite, x, y, frame, -1);
        effectFrame++;
        return false;
    }

    /**
     * A w by h image of one ARGB colour, alpha kept.
     */
    static Image createFilledImage(int w, int h, int argb) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
