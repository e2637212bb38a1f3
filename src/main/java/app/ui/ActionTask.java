package app.ui;

import java.util.Vector;

/**
 * A running script event: handler (event `kind` on page `page`) of script `scriptId` on the
 * current map, for `unit` (null for quest events, which act on the unit holding the script).
 * stepIndex is the next step, or the walk or text being waited on; it equals the script's length
 * once the handler has ended.
 *
 * Events: 2 death, 4 bumped by the player, 8 timer, 13 HP threshold, 14 quest changed or new
 * game.
 */
class ActionTask {
    /**
     * Step operations, named in the event table: a step row is map, script, page, kind, op and
     * its arguments joined by '^'.
     */
    static final String[] OPS = {"END", "WALK", "TEXT", "QUEST", "QUESTDATA", "RESETCOUNT", "SHOP", "WARP", "GIVE", "STAT", "PAGE",
            "TIMER", "HPTRIGGER"};

    int scriptId;
    int kind;
    int page;
    Unit unit;
    int stepIndex = -1;
    boolean started;
    Vector queue = new Vector();
    private Object[] script;
    private boolean reading;
    private boolean waiting;

    ActionTask(int scriptId, int kind, int page, Unit unit, boolean flag) {
        this(scriptId, kind, page, unit);
    }

    ActionTask(int scriptId, int kind, int page, Unit unit) {
        this.scriptId = scriptId;
        this.kind = kind;
        this.page = page;
        this.unit = unit;
    }

    static int[] parseStep(Vector table, int row) {
        String[] text = {""};
        MainCanvas.accessBits(table, row, 4, 0, text, false);
        int op = 0;
        while (op < OPS.length - 1 && !OPS[op].equals(text[0])) {
            op++;
        }
        MainCanvas.accessBits(table, row, 5, 0, text, false);
        String[] args = text[0].length() == 0 ? new String[0] : MainCanvas.splitByChar(text[0], '^');
        int[] step = new int[3 + args.length];
        step[0] = MainCanvas.accessBits(table, row, 2, 0, null, false);
        step[1] = MainCanvas.accessBits(table, row, 3, 0, null, false);
        step[2] = op;
        for (int i = 0; i < args.length; i++) {
            step[3 + i] = Integer.parseInt(args[i]);
        }
        return step;
    }

    boolean finished() {
        return script == null || stepIndex >= script.length;
    }

    /**
     * Runs steps until one waits (a walk, a text, a shop) or the handler ends. `key` answers a
     * text that is being read.
     */
    void run(World world, int key) {
        if (stepIndex < 0) {
            script = scriptId > 0 && scriptId < World.mapScripts.length ? World.mapScripts[scriptId] : null;
            if (script == null) {
                stepIndex = 0;
                return;
            }
            stepIndex = 0;
            while (stepIndex < script.length && !matches(stepIndex)) {
                stepIndex++;
            }
            started = stepIndex < script.length;
            if (unit == null) {
                unit = world.player;
                for (int i = 0; i < World.actors.size(); i++) {
                    if (((Unit) World.actors.elementAt(i)).attrs[7] == scriptId) {
                        unit = (Unit) World.actors.elementAt(i);
                    }
                }
            }
        }
        while (!finished()) {
            if (!queue.isEmpty()) {
                Unit[] walkers = new Unit[queue.size()];
                queue.copyInto(walkers);
                for (int i = 0; i < walkers.length; i++) {
                    walkers[i].move(this);
                }
                return;
            }
            if (reading) {
                if (key == 0) {
                    return;
                }
                reading = false;
                world.dialog = null;
                key = 0;
            }
            if (waiting) {
                waiting = false;
                stepIndex++;
                continue;
            }
            if (!matches(stepIndex)) {
                stepIndex = script.length;
                return;
            }
            if (!execute(world, (int[]) script[stepIndex++])) {
                return;
            }
        }
    }

    private boolean matches(int step) {
        int[] s = (int[]) script[step];
        return s[0] == page && s[1] == kind;
    }

    private Unit target(World world, int id) {
        if (id == 0) {
            return unit;
        }
        if (id == -1) {
            return world.player;
        }
        for (int i = 0; i < World.actors.size(); i++) {
            if (((Unit) World.actors.elementAt(i)).attrs[7] == id) {
                return (Unit) World.actors.elementAt(i);
            }
        }
        return unit;
    }

    /**
     * One step; false when the task must wait before the next.
     */
    private boolean execute(World world, int[] s) {
        PlayerState player = world.player;
        switch (s[2]) {
            case 0:
                stepIndex = script.length;
                return false;
            case 1: {
                // WALK who, col, row, col, row...: the unit walks through the cells in turn
                Unit walker = target(world, s[3]);
                walker.path.removeAllElements();
                for (int i = 4; i + 1 < s.length; i += 2) {
                    walker.path.addElement(new byte[]{(byte) s[i], (byte) s[i + 1]});
                }
                walker.pathIndex = 0;
                walker.lastDir = -1;
                queue.addElement(walker);
                stepIndex--;
                waiting = true;
                return true;
            }
            case 2: {
                // TEXT row: a line of the dialog table, shown until a key
                String[] speaker = {""};
                String[] line = {""};
                MainCanvas.accessBits(world.canvas.dialogTables[0], s[3], 0, 0, speaker, false);
                MainCanvas.accessBits(world.canvas.dialogTables[0], s[3], 1, 0, line, false);
                world.dialog = world.canvas.wrapMarkup("$3" + speaker[0] + "$|" + line[0], '|', MainCanvas.screenWidth - 20);
                reading = true;
                stepIndex--;
                waiting = true;
                return false;
            }
            case 3:
                player.setFlagBit(s[3], s[4], s[5], s[6]);
                return true;
            case 4:
                player.setFlagData(s[3], s[4], s[5], s[6]);
                return true;
            case 5:
                player.resetCounter(s[3], s[4]);
                return true;
            case 6:
                // SHOP row, compact: the shop takes over until it is left
                world.menu.enterScreen(0, s[3], false);
                world.canvas.compact = s.length > 4 && s[4] != 0;
                world.menu.column = 0;
                world.menu.focus = (byte) (world.canvas.compact ? 1 : 0);
                world.menu.row = (byte) (world.canvas.compact ? 0 : -1);
                return false;
            case 7:
                stepIndex = script.length;
                world.warpTo(s[3], s[4], s[5], s[6]);
                return false;
            case 8: {
                // GIVE item: skill items go to their skill row, the rest into the bag
                int type = player.getValue(s[3], 1, null);
                if (type >= 14) {
                    player.storeItem(PlayerState.skills, s[3], 0, type - 14);
                } else {
                    player.storeItem(PlayerState.units, s[3], 0, -1);
                }
                return true;
            }
            case 9:
                player.addStat(s[3], s[4]);
                return true;
            case 10:
                world.scriptPage(s[3], s[4], s[5], true);
                return true;
            case 11:
                World.scriptTimers[world.mapId][s[3]] = s[4];
                return true;
            case 12:
                target(world, s[3]).attrs[16] = (short) s[4];
                return true;
            default:
                return true;
        }
    }
}
