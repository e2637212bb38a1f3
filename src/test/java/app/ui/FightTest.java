package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {
    /**
     * The n-th enemy of the map, in placement order.
     */
    static Unit enemy(int n) {
        for (int i = 0; i < World.actors.size(); i++) {
            Unit u = (Unit) World.actors.elementAt(i);
            if (u.getType() > 0 && u.getType() < 40 && n-- == 0) {
                return u;
            }
        }
        return null;
    }

    /**
     * Puts the player on the cell next to the enemy, facing it in direction dir.
     */
    static void face(World world, Unit u, int dir) {
        world.player.placeAt(u.attrs[0] - World.dirOffsets[dir][0], u.attrs[1] - World.dirOffsets[dir][1], true);
        world.player.setState(dir, 0);
    }

    /**
     * Swings at the enemy from the side dir until it dies (a third swing in a row knocks it back).
     */
    static void kill(MainCanvas canvas, Unit u, int dir) {
        for (int i = 0; i < 6 && !u.isDead(false); i++) {
            face(canvas.world, u, dir);
            Host.frames(canvas, -5, 8);
        }
        assertTrue(u.isDead(false));
    }

    /**
     * Items in the bag, stacks counted in full.
     */
    static int bagCount() {
        int n = 0;
        for (int i = 0; i < PlayerState.units.length; i++) {
            n += PlayerState.units[i][0] != 0 ? PlayerState.units[i][1] : 0;
        }
        return n;
    }

    @Test
    public void theSwingKillsAnEnemyAndPaysItsGoldAndExperience() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        Unit slime = enemy(0);
        face(world, slime, 0);
        int gold = world.player.getStat(10);
        int exp = world.player.getStat(4);
        int kills = world.menu.stats[0];
        // the first swing hurts it: the number shown is the HP it lost
        Host.frames(canvas, -5, 2);
        assertEquals(2, slime.attrs[9]);
        assertEquals(slime.stats[17] - slime.stats[0], slime.state[7]);
        assertEquals(gold, world.player.getStat(10));
        Host.frames(canvas, 0, 6);
        Host.frames(canvas, -5, 8);
        assertTrue(slime.isDead(false));
        assertEquals(gold + 10, world.player.getStat(10));
        assertEquals(exp + 20, world.player.getStat(4));
        assertEquals(kills + 1, world.menu.stats[0]);
        assertTrue(Notice.lines.contains("\u91d1\u94b1+10"));
        assertTrue(Notice.lines.contains("\u7ecf\u9a8c+20"));
        // the death effect's pieces fly and end
        assertTrue(world.particles.size() > 0);
        Host.frames(canvas, 0, 15);
        assertEquals(0, world.particles.size());
    }

    @Test
    public void oneSwingHitsEveryEnemyInReachWithThePlayersPower() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        Unit armoured = enemy(0);
        Unit slime = enemy(1);
        face(world, armoured, 0);
        // two slimes side by side under the player's sword; the first one shrugs the hit off
        armoured.stats[3] = 60;
        armoured.stats[0] = armoured.stats[17] = 1000;
        slime.state[0] = (short) (armoured.state[0] + 6);
        slime.state[1] = (short) (armoured.state[1] + 1);
        slime.attrs[0] = armoured.attrs[0];
        slime.attrs[1] = armoured.attrs[1];
        armoured.state[0] -= 6;
        Host.frames(canvas, -5, 2);
        assertTrue(armoured.stats[0] < 1000);
        assertTrue("the second slime got the first one's damage as power", slime.stats[0] < slime.stats[17] / 2);
    }

    @Test
    public void anEnemyInSightChasesStrikesBackAndCanBeDodged() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        Unit slime = enemy(0);
        world.player.placeAt(slime.attrs[0], slime.attrs[1] - 3, true);
        world.player.setState(0, 0);
        int hp = world.player.getStat(0);
        // no dodge rating, so no dodge (a dodge mark lasts until painted)
        world.player.stats[12] = 0;
        // just after arriving on a map, enemies swing but do not hurt
        Host.frames(canvas, 0, 60);
        assertTrue("the slime did not come", slime.attrs[1] < 3);
        assertEquals(hp, world.player.getStat(0));
        // a whole swing of the slime lands once
        world.fastMode = true;
        for (int i = 0; i < 60 && slime.attrs[9] == 4; i++) {
            canvas.step();
        }
        for (int i = 0; i < 60 && slime.attrs[9] != 4; i++) {
            canvas.step();
        }
        int hits = 0;
        while (slime.attrs[9] == 4) {
            int before = world.player.getStat(0);
            canvas.step();
            hits += world.player.getStat(0) < before ? 1 : 0;
        }
        assertEquals(1, hits);
        // a good dodge rating dodges the next swing: no damage, the dodge mark shows
        world.player.stats[12] = 20000;
        for (int i = 0; i < 60 && slime.attrs[9] == 4; i++) {
            canvas.step();
        }
        for (int i = 0; i < 60 && slime.attrs[9] != 4; i++) {
            canvas.step();
        }
        hp = world.player.getStat(0);
        boolean dodged = false;
        while (slime.attrs[9] == 4) {
            canvas.step();
            dodged |= world.player.attrs[12] > 0;
        }
        assertTrue(dodged);
        assertEquals(hp, world.player.getStat(0));
    }

    @Test
    public void aKillMayDropAnItemThatGoesIntoTheBagWhenWalkedOver() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        // the trial ground has a single enemy
        world.warpTo(4, 9, 12, 1);
        Unit slime = enemy(0);
        for (int n = 0; n < 60 && world.drops.isEmpty(); n++) {
            Host.settle(canvas);
            slime.reset();
            kill(canvas, slime, 1);
        }
        Loot loot = (Loot) world.drops.elementAt(0);
        assertEquals(slime.attrs[0], loot.attrs[0]);
        assertEquals(slime.attrs[1], loot.attrs[1]);
        int bag = bagCount();
        // achievements may come up one after another, each closed with the fire key, which may
        // start a swing; the step starts once play goes on with the player standing
        for (int i = 0; i < 60 && (world.register(0, 0, false) != 6 || world.player.attrs[9] != 0); i++) {
            Host.settle(canvas);
            canvas.step();
        }
        Host.hold(canvas, -4, 3);
        assertEquals(loot.attrs[0], world.player.attrs[0]);
        assertTrue(world.drops.isEmpty());
        assertEquals(bag + 1, bagCount());
        assertTrue(((String) Notice.lines.lastElement()).startsWith("\u83b7\u5f97"));
    }

    @Test
    public void experiencePastTheThresholdRaisesTheLevel() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        int level = player.getStat(11);
        int atk = player.getStat(2);
        int maxHp = player.getStat(19);
        // a script's reward brings the player just short of the next level
        player.addStat(player.getStat(21) - 10, 4);
        assertEquals(level, player.getStat(11));
        Unit slime = enemy(0);
        kill(canvas, slime, 0);
        assertEquals(level + 1, player.getStat(11));
        // the level-up effect plays over the player, then ends
        assertEquals(1, player.state[7]);
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int i = 0; i < 12; i++) {
            canvas.render(image.getGraphics());
        }
        assertEquals(0, player.state[7]);
        assertTrue(player.getStat(2) > atk);
        assertTrue(player.getStat(19) > maxHp);
        assertEquals(player.getStat(19), player.getStat(0));
    }

    @Test
    public void theBossSummonsMinionsThatRunAtThePlayerStrikeAndEnd() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        world.warpTo(2, 12, 8, 1);
        Host.frames(canvas, 0, 2);
        Unit boss = enemy(0);
        assertEquals(11, boss.getType());
        Host.frames(canvas, -5, 6);
        assertTrue(boss.stats[0] < boss.stats[17]);
        // hurt and near the player, it calls its men (before enemies may hit, so the player stays)
        for (int i = 0; i < 2000 && World.minions.isEmpty(); i++) {
            canvas.step();
        }
        assertEquals(3, World.minions.size());
        world.fastMode = true;
        // one minion starts diagonally next to the player, where its swing does not reach
        Unit minion = (Unit) World.minions.elementAt(0);
        minion.state[0] = (short) (world.player.state[0] - 24);
        minion.state[1] = (short) (world.player.state[1] - 24);
        int hp = world.player.getStat(0);
        for (int i = 0; i < 60 && !World.minions.isEmpty(); i++) {
            canvas.step();
        }
        assertTrue("a minion never struck", World.minions.isEmpty());
        assertTrue(world.player.getStat(0) < hp);
    }

    @Test
    public void deathUsesAContinueThenShowsTheGameOverDialog() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        world.fastMode = true;
        // no dodge rating, so no dodge (a dodge mark lasts until painted)
        player.stats[12] = 0;
        Unit slime = enemy(0);
        face(world, slime, 0);
        player.stats[0] = 1;
        for (int i = 0; i < 100 && player.getStat(0) == 1; i++) {
            canvas.step();
        }
        // back at the map's entry with full HP, one continue fewer
        assertEquals(player.getStat(19), player.getStat(0));
        assertEquals(2, canvas.continues);
        assertEquals(5, player.attrs[0]);
        assertEquals(9, player.attrs[1]);
        canvas.continues = 0;
        face(world, slime, 0);
        player.stats[0] = 1;
        for (int i = 0; i < 100 && player.getStat(0) > 0; i++) {
            canvas.step();
        }
        assertEquals(0, player.getStat(0));
        // the dialog is modal: the world stands still until a key closes it
        int tick = canvas.tick;
        short y = slime.state[1];
        Host.frames(canvas, 0, 20);
        assertEquals(tick, canvas.tick);
        assertEquals(y, slime.state[1]);
        // then a new game begins
        Host.frames(canvas, -5, 1);
        assertEquals(3, canvas.continues);
        assertEquals(0, world.mapId);
        assertEquals(player.getStat(19), player.getStat(0));
    }
}
