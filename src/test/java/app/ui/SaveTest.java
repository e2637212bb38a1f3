/*
 * Saves through the system menu, starts again on the same record store and checks that the player,
 * the game's statics and the world state come back, while restart begins a new game whatever is
 * saved. startAgain resets the statics a new run starts with and builds a canvas without Host's
 * fresh store, so init finds the saved records. playerBytes writes the player through its own
 * save, so the state before and after a load can be compared byte for byte. systemMenu and
 * dialogLine drive the save and read its answer one frame per key.
 */
package app.ui;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class SaveTest {
    /**
     * Quits and starts the game again on the same record store: the statics a new run starts
     * with, then a new canvas as Host.start builds it, without Host's fresh store.
     */
    static MainCanvas startAgain() throws Exception {
        MainCanvas.volumeLevel = 3;
        Actor.autoRefill[0] = Actor.autoRefill[1] = 0;
        Actor.buffTimers[0] = Actor.buffTimers[1] = 0;
        MainCanvas canvas = new MainCanvas();
        Main.game = canvas;
        canvas.init();
        return canvas;
    }

    static byte[] playerBytes(World world) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        world.player.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static String dialogLine(MainCanvas canvas) throws Exception {
        // dialogLines is private to MainCanvas, so it is read by reflection; null means no dialog
        // is shown.
        Field f = MainCanvas.class.getDeclaredField("dialogLines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(canvas);
        return lines == null ? null : lines[0];
    }

    /**
     * Opens the system menu (tab 7, Left from tab 0) and picks its entry `entry`.
     */
    static void systemMenu(MainCanvas canvas, int entry) {
        // The left soft key opens the menu on tab 0, Left wraps to tab 7, Fire enters its list and
        // each Down moves one entry.
        Host.frames(canvas, -6, 1);
        Host.frames(canvas, -3, 1);
        Host.frames(canvas, -5, 1);
        for (int i = 0; i < entry; i++) {
            Host.frames(canvas, -2, 1);
        }
        Host.frames(canvas, -5, 1);
    }

    @Test
    public void savedGameGoesOnAtTheNextStart() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        // the chief gives the slime quest
        world.player.placeAt(8, 7, true);
        world.player.setState(2, 0);
        for (int i = 0; i < 12; i++) {
            Host.frames(canvas, -1, 3);
        }
        assertEquals(1, world.scriptPage(0, 1, 0, false));
        // a level, gold, items in the bag, a sword and a buff worn, a skill level, an
        // achievement, settings
        world.player.addStat(400, 4);
        world.player.addStat(777, 10);
        world.player.storeItem(PlayerState.units, 17, 0, -1);
        world.player.storeItem(PlayerState.units, 6, 0, -1);
        world.player.swapSlot(2, PlayerState.findItem(6));
        world.player.storeItem(PlayerState.units, 15, 0, -1);
        world.player.storeSlot(0, PlayerState.findItem(15));
        // stageInfo[0][2] set to 2 gives a skill level; the menu's stats[0] at 10 reaches an
        // achievement within three frames, and Fire closes its notice.
        PlayerState.stageInfo[0][2] = 2;
        world.menu.stats[0] = 10;
        Host.frames(canvas, 0, 3);
        assertEquals(1, world.menu.levels[0]);
        Host.frames(canvas, -5, 3);
        MainCanvas.volumeLevel = 1;
        Actor.autoRefill[0] = 40;
        world.player.placeAt(6, 10, true);
        world.player.setState(1, 0);
        for (int i = 0; i < 6; i++) {
            Host.frames(canvas, -5, 3);
        }
        assertEquals(6, world.register(0, 0, false));
        int level = world.player.getStat(11);
        int gold = world.player.getStat(10);
        int attack = world.player.getStat(2);
        int buff = Actor.buffTimers[0];
        assertEquals(2, PlayerState.rank);
        int equipSlot = world.menu.equipSlot;
        // the animation tick restarts at a load, as at any setState
        world.player.setState(1, 0);
        byte[] player = playerBytes(world);

        // Entry 2 of the system menu saves, and the dialog answers with the saved line.
        systemMenu(canvas, 2);
        assertEquals("游戏已保存!", dialogLine(canvas));

        // The new canvas loads the save in init, so the player's bytes and the buff timer match
        // before any frame runs.
        canvas = startAgain();
        world = canvas.world;
        assertArrayEquals(player, playerBytes(world));
        assertEquals(buff, Actor.buffTimers[0]);
        // no opening line, no arrival script, no achievement paid twice
        Host.frames(canvas, 0, 3);
        assertEquals(6, world.register(0, 0, false));
        assertEquals(0, world.mapId);
        assertEquals(6, world.player.attrs[0]);
        assertEquals(10, world.player.attrs[1]);
        assertEquals(2, level);
        assertEquals(level, world.player.getStat(11));
        assertEquals(gold, world.player.getStat(10));
        assertEquals(attack, world.player.getStat(2));
        assertEquals(2, PlayerState.rank);
        assertEquals(equipSlot, world.menu.equipSlot);
        assertEquals(1, world.scriptPage(0, 1, 0, false));
        assertEquals(1, MainCanvas.volumeLevel);
        assertEquals(40, Actor.autoRefill[0]);
        assertEquals(1, world.menu.levels[0]);
        assertEquals(10, world.menu.stats[0]);
        // the loaded player walks
        Host.hold(canvas, -4, 6);
        assertTrue(world.player.attrs[0] > 6);
    }

    @Test
    public void noSaveOrRestartBeginsANewGame() throws Exception {
        // Host.start, not play, so the opening dialog shows after two frames and is closed with
        // Fire.
        MainCanvas canvas = Host.start();
        World world = canvas.world;
        int gold = world.player.getStat(10);
        Host.frames(canvas, 0, 2);
        assertNotNull(world.dialog);
        Host.frames(canvas, -5, 3);
        world.player.addStat(500, 10);
        world.player.placeAt(6, 10, true);
        world.menu.levels[0] = 1;
        // A save with more gold, a moved player and an achievement level, which the restart below
        // must not load.
        assertTrue(world.saveGame(0));
        // restart, confirmed, whatever is saved
        systemMenu(canvas, 4);
        Host.frames(canvas, -5, 1);
        Host.frames(canvas, 0, 2);
        assertEquals(0, world.mapId);
        assertEquals(gold, world.player.getStat(10));
        assertNotNull(world.dialog);
        assertEquals(0, world.menu.levels[0]);
    }
}
