/*
 * Plays the NPC scripts of the first maps by key presses: bumping the chief, the slime quest and
 * its report, the boss's HP trigger and death scripts, and the merchant's shop. The helpers find
 * an actor by its script id in attrs[7], stand the player beside a tile and walk into it, kill
 * monsters of one type, and talk through the chief's script. The tests expect mode 13 while a
 * script runs, 6 in play, 15 for an achievement notice and 7 in the shop, and read the quest state
 * through World.scriptPage.
 */
package app.ui;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class ScriptTest {
    /**
     * Returns the first actor whose attrs[7] equals id, or null; tests fetch it again after kills
     * and map changes instead of keeping the old reference.
     */
    static Unit scripted(int id) {
        for (int i = 0; i < World.actors.size(); i++) {
            if (((Unit) World.actors.elementAt(i)).attrs[7] == id) {
                return (Unit) World.actors.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Stands at (col, row) facing dir and walks on with the arrow key for dir.
     */
    static void walkInto(World world, int col, int row, int dir) {
        // dir indexes {Down, Right, Up, Left} as keys -2, -4, -1, -3, so dir 2 walks Up; three
        // frames of the held key make the bump.
        world.player.placeAt(col, row, true);
        world.player.setState(dir, 0);
        Host.hold(world.canvas, new int[]{-2, -4, -1, -3}[dir], 3);
    }

    static String line(World world) {
        // dialog[1] holds the line on screen.
        return world.dialog == null ? null : world.dialog[1];
    }

    /**
     * Kills up to count actors of monster type attrs[18] that run no script (attrs[7] 0), then
     * runs 60 frames, closing any achievement notice with Fire, so the kills reach the quest.
     */
    static void killAll(World world, int monster, int count) {
        for (int i = 0; i < World.actors.size() && count > 0; i++) {
            Unit u = (Unit) World.actors.elementAt(i);
            if (u.attrs[18] == monster && u.attrs[7] == 0) {
                u.takeHit(9999, world.player);
                count--;
            }
        }
        for (int i = 0; i < 60; i++) {
            Host.frames(world.canvas, world.register(0, 0, false) == 15 ? -5 : 0, 1);
        }
    }

    /**
     * Bumps the chief and answers its lines with fire until the script ends.
     */
    static void talkToChief(World world) {
        // From 8,6 going Up; while mode stays 13, Fire is pressed only when a line shows, and 40
        // frames cap the loop.
        walkInto(world, 8, 6, 2);
        for (int i = 0; i < 40 && world.register(0, 0, false) == 13; i++) {
            Host.frames(world.canvas, world.dialog != null ? -5 : 0, 1);
        }
    }

    @Test
    public void bumpingTheChiefPlaysHisScriptWhileNothingElseMoves() throws Exception {
        World world = Host.play().world;
        // The chief starts with element 1 of aura B as his overlay.
        Unit chief = scripted(1);
        Unit slime = (Unit) World.actors.elementAt(3);
        assertSame(world.canvas.auraB.elementAt(1), chief.overlay);
        walkInto(world, 8, 6, 2);
        assertEquals(13, world.register(0, 0, false));
        assertTrue(line(world).startsWith("你就是新来的年轻人"));
        // Positions kept to prove that nothing but the script moves an actor during the scene.
        short[] slimeAt = {slime.state[0], slime.state[1]};
        short playerX = world.player.state[0];
        // the line stays until a key; a soft key goes to the script, not to the menu
        Host.frames(world.canvas, 0, 10);
        assertTrue(line(world).startsWith("你就是新来的年轻人"));
        Host.frames(world.canvas, -6, 1);
        assertEquals(13, world.register(0, 0, false));
        assertTrue(line(world).startsWith("帮我消灭"));
        // the second key starts the chief's walk east and back
        Host.frames(world.canvas, -5, 2);
        assertNull(world.dialog);
        assertEquals(13, world.register(0, 0, false));
        int farthest = 0;
        // Right is held each frame of the walk: the chief reaches column 9 and returns to 8, while
        // the slime and the player keep their places.
        for (int i = 0; i < 20 && world.register(0, 0, false) == 13; i++) {
            Host.frames(world.canvas, -4, 1);
            farthest = Math.max(farthest, chief.attrs[0]);
        }
        assertEquals(9, farthest);
        assertEquals(6, world.register(0, 0, false));
        assertEquals(8, chief.attrs[0]);
        assertEquals(slimeAt[0], slime.state[0]);
        assertEquals(slimeAt[1], slime.state[1]);
        assertEquals(playerX, world.player.state[0]);
        // quest 1 is current and shown on tab 5 of the menu
        assertEquals(1, PlayerState.selectedIndex);
        assertEquals(1, world.scriptPage(-1, 1, 0, false));
        Host.frames(world.canvas, -6, 2);
        for (int i = 0; i < 5; i++) {
            Host.frames(world.canvas, -4, 1);
        }
        assertEquals(5, world.menu.tab);
        // infoLines is private to GameMenuScreen; the joined lines must name the quest's target.
        Field info = GameMenuScreen.class.getDeclaredField("infoLines");
        info.setAccessible(true);
        assertTrue(String.join("", (String[]) info.get(world.menu)).contains("消灭$15只史莱姆$"));
    }

    @Test
    public void theSlimeQuestCompletesWhenReportedAndPays() throws Exception {
        World world = Host.play().world;
        talkToChief(world);
        Unit chief = scripted(1);
        // not yet: the chief says so, also after a trip through the exit and back
        walkInto(world, 8, 6, 2);
        assertTrue(line(world).startsWith("史莱姆就在村子东边"));
        Host.frames(world.canvas, -5, 2);
        // Walking Right at 28,8 exits to map 1 at column 1, and Left from 1,8 returns to map 0 at
        // column 28; the quest stays on page 1.
        walkInto(world, 28, 8, 1);
        assertEquals(1, world.mapId);
        assertEquals(1, world.player.attrs[0]);
        walkInto(world, 1, 8, 3);
        assertEquals(0, world.mapId);
        assertEquals(28, world.player.attrs[0]);
        Host.settle(world.canvas);
        assertEquals(1, world.scriptPage(-1, 1, 0, false));
        // Five slimes killed move the quest to page 2, and the chief, looked up again, shows
        // element 1 of aura C.
        killAll(world, 0, 5);
        assertEquals(6, world.register(0, 0, false));
        assertEquals(2, world.scriptPage(-1, 1, 0, false));
        chief = scripted(1);
        assertSame(world.canvas.auraC.elementAt(1), chief.overlay);
        int gold = world.player.stats[10];
        // His reply comes first; talking through it pays 500 gold, marks quest 1 done in
        // pageFlags, makes quest 2 current and puts aura B back.
        walkInto(world, 8, 6, 2);
        assertTrue(line(world).startsWith("干得好"));
        talkToChief(world);
        assertEquals(gold + 500, world.player.stats[10]);
        assertTrue(PlayerState.isCompleted(1, PlayerState.pageFlags));
        assertEquals(2, PlayerState.selectedIndex);
        assertSame(world.canvas.auraB.elementAt(1), chief.overlay);
    }

    @Test
    public void theBossHpTriggerAndDeathScriptsRun() throws Exception {
        World world = Host.play().world;
        // a boss killed before quest 2 leaves the chief on his quest-1 page
        world.warpTo(2, 12, 8, 1);
        scripted(1).takeHit(9999, world.player);
        for (int i = 0; i < 60; i++) {
            Host.frames(world.canvas, world.dialog != null || world.register(0, 0, false) == 15 ? -5 : 0, 1);
        }
        assertEquals(0, world.scriptPage(0, 1, 0, false));
        world.warpTo(0, 8, 7, 2);
        talkToChief(world);
        killAll(world, 0, 5);
        talkToChief(world);
        world.warpTo(2, 12, 8, 1);
        // On map 2 the actor with script id 1 is the boss; walking into it shows its line, and
        // Fire returns to play.
        Unit boss = scripted(1);
        walkInto(world, 13, 8, 1);
        assertTrue(line(world).startsWith("小子"));
        Host.frames(world.canvas, -5, 2);
        assertEquals(6, world.register(0, 0, false));
        // The hit leaves the boss with 40 percent of stats[17] (e.g. 100 - 200 * 40 / 100 = 20 for
        // stats[0] 100 and stats[17] 200), which starts its HP trigger within two frames.
        boss.takeHit(boss.stats[0] - boss.stats[17] * 40 / 100, world.player);
        Host.frames(world.canvas, 0, 2);
        assertEquals(13, world.register(0, 0, false));
        assertTrue(line(world).startsWith("可恶"));
        Host.frames(world.canvas, -5, 2);
        boss.takeHit(9999, world.player);
        // The death script may wait behind an achievement notice, so up to 80 frames run until its
        // line shows; afterwards the chief's script on map 0 is on page 4.
        for (int i = 0; i < 80 && world.dialog == null; i++) {
            Host.frames(world.canvas, world.register(0, 0, false) == 15 ? -5 : 0, 1);
        }
        assertTrue(line(world).startsWith("啊"));
        Host.frames(world.canvas, -5, 2);
        assertEquals(6, world.register(0, 0, false));
        assertEquals(4, world.scriptPage(0, 1, 0, false));
        // back in the village the chief pays, and his marker goes
        world.warpTo(0, 8, 7, 2);
        talkToChief(world);
        assertTrue(PlayerState.isCompleted(2, PlayerState.pageFlags));
        assertNull(scripted(1).overlay);
        assertEquals(5, world.scriptPage(-1, 1, 0, false));
        // a text that is the script's last step still waits for its key
        walkInto(world, 8, 6, 2);
        assertEquals(13, world.register(0, 0, false));
        assertTrue(line(world).startsWith("村子恢复了平静"));
    }

    @Test
    public void theMerchantOpensTheShop() throws Exception {
        World world = Host.play().world;
        // Bumping the merchant at 12,6 going Up shows his greeting; Fire opens the shop in mode 7,
        // and the right soft key returns to play.
        walkInto(world, 12, 6, 2);
        assertTrue(line(world).startsWith("欢迎光临"));
        Host.frames(world.canvas, -5, 2);
        assertEquals(7, world.register(0, 0, false));
        Host.frames(world.canvas, -7, 2);
        assertEquals(6, world.register(0, 0, false));
    }
}
