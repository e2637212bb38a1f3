/*
 * Tests of the player's skills, each driven through Host on a new game by key codes: 49 casts what
 * key 1 holds, 55 key 7, 35 is the # key, 48 key 0, and negative codes are directions and fire.
 * Each test sets stats and the static PlayerState tables by hand, runs frames, then checks MP, the
 * state codes in attrs[9], the console line, positions, gold and bag rows. Waits in real time
 * (Thread.sleep) separate single presses from quick double presses and let cooldowns run out.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class SkillTest {
    /**
     * The first enemy of the village, put at (col, 9) with HP enough to outlive every skill.
     */
    static Unit slimeAt(World world, int col) {
        // Takes the first actor that has frames and a type from 1 to 39, so the player and untyped
        // actors are passed over; with none, the test fails at once.
        for (int i = 0; i < World.actors.size(); i++) {
            Unit u = (Unit) World.actors.elementAt(i);
            if (u.frames != null && u.getType() > 0 && u.getType() < 40) {
                u.placeAt(col, 9, true);
                u.setState(3, 0);
                // Sets HP (stats[0]) and index 17 to 5000 so no skill kills it and damage shows as
                // HP under 5000.
                u.stats[0] = u.stats[17] = 5000;
                return u;
            }
        }
        throw new AssertionError("no enemy on the village map");
    }

    @Test
    public void aCastPaysMpStartsTheCooldownAndIsRefusedWhileCooling() throws Exception {
        MainCanvas canvas = Host.play();
        PlayerState player = canvas.world.player;
        // key 1 holds skill 3 (level 1, 10 MP, 8 s)
        player.stats[1] = 9;
        Host.frames(canvas, 49, 1);
        assertEquals(9, player.stats[1]);
        assertEquals(MainCanvas.textAt(MainCanvas.texts[21], 1), Console.line);
        player.stats[1] = 50;
        Host.frames(canvas, 49, 1);
        // With 50 MP the cast goes through: 50 - 10 = 40, and the player's attrs[9] turns to 7.
        assertEquals(40, player.stats[1]);
        assertEquals(7, player.attrs[9]);
        // Twenty frames fall well short of the 8 s cooldown, so the next press is refused with the
        // second line and costs nothing.
        Host.frames(canvas, 0, 20);
        Host.frames(canvas, 49, 1);
        assertEquals(40, player.stats[1]);
        assertEquals(MainCanvas.textAt(MainCanvas.texts[21], 2), Console.line);
        // once the cooldown has passed the skill casts again
        PlayerState.stageInfo[3][4] = 0;
        Thread.sleep(5);
        Host.frames(canvas, 0, 1);
        Host.frames(canvas, 49, 1);
        assertEquals(30, player.stats[1]);
    }

    @Test
    public void hashTogglesTheSkillStance() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        Host.frames(canvas, 35, 1);
        assertEquals(8, player.attrs[9]);
        // in the stance the player walks by the skill's step and casts nothing
        short y = player.state[1];
        Host.frames(canvas, -2, 2);
        assertEquals(10, player.attrs[9]);
        // In the stance a step down moves state[1] by world.menu.selectedItem rather than the
        // usual step.
        assertEquals(y + world.menu.selectedItem, player.state[1]);
        Host.frames(canvas, 0, 4);
        Host.frames(canvas, 49, 1);
        // MP still 50 shows that key 1 cast nothing in the stance.
        assertEquals(50, player.stats[1]);
        Host.frames(canvas, 35, 1);
        assertEquals(0, player.attrs[9]);
    }

    @Test
    public void zeroCyclesTheActiveSkillThroughTheLearnedOnesAndHashNeedsOne() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        int str = player.stats[7];
        // the trial's reward: a second skill item (str +1 where the first gives +2)
        player.storeItem(PlayerState.skills, 61, 0, 1);
        Host.settle(canvas);
        // Key 0 moves to the next learned skill: slot 9 takes 61, equipSlot becomes 1, and
        // strength drops by one (+2 lost, +1 gained).
        Host.frames(canvas, 48, 1);
        assertEquals(61, PlayerState.slots[9][0]);
        assertEquals(1, world.menu.equipSlot);
        assertEquals(str - 1, player.stats[7]);
        Host.settle(canvas);
        // A second press wraps round to skill 60, equipSlot 0, and strength returns to its first
        // value.
        Host.frames(canvas, 48, 1);
        assertEquals(60, PlayerState.slots[9][0]);
        assertEquals(0, world.menu.equipSlot);
        assertEquals(str, player.stats[7]);
        // taken off in the menu: # gives no stance, and key 0 puts the first skill back with its
        // gains
        player.removeSkill(0, true);
        PlayerState.slots[9][0] = 0;
        world.menu.equipSlot = -1;
        Host.frames(canvas, 35, 1);
        assertEquals(0, player.attrs[9]);
        Host.frames(canvas, 48, 1);
        assertEquals(60, PlayerState.slots[9][0]);
        assertEquals(str, player.stats[7]);
    }

    @Test
    public void skillEffectsPlayAndPlayGoesOn() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        // Each listed skill is learned, bound to key 7 and cast on a fresh enemy with full MP
        // (stats[20]).
        int[] skills = {3, 5, 6, 8, 9};
        for (int k = 0; k < skills.length; k++) {
            int skill = skills[k];
            // learned in the skill tree and bound to key 7
            PlayerState.stageInfo[skill][2] = 1;
            PlayerState.setEquipped(2, skill);
            player.placeAt(20, 9, true);
            player.setState(1, 0);
            player.stats[1] = player.stats[20];
            // skill 8 strikes the whole screen, so its target stands out of the player's reach
            Unit slime = slimeAt(world, skill == 8 ? 27 : 22);
            Host.frames(canvas, 55, 2);
            assertTrue("skill " + skill + " not cast", player.stats[1] < player.stats[20]);
            if (skill == 3) {
                assertEquals("frozen", 7, slime.attrs[9]);
            } else if (skill != 8) {
                assertEquals(1, World.minions.size());
                assertTrue(world.inputLocked);
            }
            // Steps until the cutscene, input lock, full-screen effect and minions are all gone;
            // the cap of 300 keeps a scene that never ends from hanging the test.
            for (int i = 0; i < 300 && (world.cutscene || world.inputLocked || world.fullScreenEffect || !World.minions.isEmpty()); i++) {
                canvas.step();
            }
            assertFalse("skill " + skill + " scene never ends", world.cutscene || world.inputLocked || world.fullScreenEffect);
            assertTrue("skill " + skill + " did no damage", slime.stats[0] < 5000);
            Host.settle(canvas);
            short x = player.state[0];
            // Sleeping past the quick-press window makes the held left key a plain walk, so a
            // smaller state[0] proves the keys answer again.
            Thread.sleep(310);
            Host.hold(canvas, -3, 6);
            assertTrue("skill " + skill + " left the keys blocked", player.state[0] < x);
        }
    }

    @Test
    public void aFrozenEnemyKilledBeforeItThawsDiesAndPaysOnce() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        PlayerState player = world.player;
        player.placeAt(20, 9, true);
        player.setState(1, 0);
        Unit slime = slimeAt(world, 22);
        Host.frames(canvas, 49, 2);
        assertEquals("frozen", 7, slime.attrs[9]);
        // one swing is left to it, as to a hurt boss that outlived the freeze
        slime.stats[0] = 1;
        int gold = player.getStat(10);
        int kills = world.menu.stats[0];
        FightTest.kill(canvas, slime, 1);
        // The kill must add exactly 10 gold and one kill, so a frozen enemy that dies is paid once
        // and not again when the freeze ends.
        Host.frames(canvas, -5, 8);
        assertEquals(gold + 10, player.getStat(10));
        assertEquals(kills + 1, world.menu.stats[0]);
    }

    @Test
    public void aSecondQuickPressDashesFurtherAndPaysMp() throws Exception {
        MainCanvas canvas = Host.play();
        PlayerState player = canvas.world.player;
        player.placeAt(3, 9, true);
        player.setState(1, 0);
        // After the window has passed, the first right press is a plain step of 16; a second press
        // inside the window dashes 30 and takes 5 MP (50 to 45).
        Thread.sleep(310);
        short x = player.state[0];
        Host.frames(canvas, -4, 4);
        assertEquals(16, player.state[0] - x);
        x = player.state[0];
        Host.frames(canvas, -4, 4);
        assertEquals(30, player.state[0] - x);
        assertEquals(45, player.stats[1]);
        // with too little MP the quick press walks
        player.stats[1] = 4;
        Thread.sleep(310);
        Host.frames(canvas, -4, 4);
        x = player.state[0];
        Host.frames(canvas, -4, 4);
        assertEquals(16, player.state[0] - x);
        assertEquals(4, player.stats[1]);
    }

    @Test
    public void anAutomaticPotionRestoresHpAndTheSlotEmptiesWhenTheyRunOut() throws Exception {
        MainCanvas canvas = Host.play();
        PlayerState player = canvas.world.player;
        // two small HP potions (+50), as a shop sells them; the HP threshold set to 40 %
        player.storeItem(PlayerState.units, 17, 0, -1);
        player.storeItem(PlayerState.units, 17, 0, -1);
        int row = PlayerState.equipped[4];
        assertEquals(2, PlayerState.units[row][1]);
        try {
            Actor.autoRefill[0] = 40;
            // HP falls to 80, under the 40 % threshold, so one potion adds 50 (130) and the row
            // keeps 1.
            player.addStat(-121, 0);
            Host.frames(canvas, 0, 1);
            assertEquals(80 + 50, player.stats[0]);
            assertEquals(1, PlayerState.units[row][1]);
            player.addStat(-50, 0);
            Host.frames(canvas, 0, 1);
            assertEquals(80 + 50, player.stats[0]);
            // The second potion empties the row, clearing its id and setting equipped[4] to -1;
            // the third hit then leaves HP at 80.
            assertEquals(0, PlayerState.units[row][0]);
            assertEquals(-1, PlayerState.equipped[4]);
            player.addStat(-50, 0);
            Host.frames(canvas, 0, 1);
            assertEquals(80, player.stats[0]);
        } finally {
            // autoRefill is static, so it is reset even when an assertion fails, leaving later
            // tests without automatic potions.
            Actor.autoRefill[0] = 0;
        }
    }
}
