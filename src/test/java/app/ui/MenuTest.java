/*
 * Drives the game menu with real key presses on a game already in play, then checks what each
 * tab's page changes in GameMenuScreen, PlayerState and World, and samples pixels of frames
 * painted offscreen. start must run first in each test, because every helper reads the canvas,
 * world, menu and player it caches. Each key is pressed, released and followed by two frames, so
 * the menu handles one key before the next arrives. pixel paints a whole frame: one call checks a
 * colour, and the others open a page's drawing code while the page is shown.
 */
package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The eight-tab menu as World drives it in mode 8: keys go to GameMenuScreen.handleKey each
 * frame, and every page is painted through MainCanvas.render.
 */
public class MenuTest {
    /**
     * Filled by start in each test and read by every helper below.
     */
    private MainCanvas c;
    private World w;
    private GameMenuScreen m;
    private PlayerState p;

    /**
     * Host.play gives a new game whose opening line is already closed, so the menu can be opened
     * at once.
     */
    private void start() throws Exception {
        c = Host.play();
        w = c.world;
        m = w.menu;
        p = w.player;
    }

    /** In play, the left soft key opens the menu; then Right to the tab. */
    private void open(int tab) {
        // Idle frames before the soft key; the mode assertion then confirms the key reached play
        // and switched to mode 8.
        Host.frames(c, 0, 3);
        key(-6);
        assertEquals(8, mode());
        // Tab t is t presses of Right from tab 0, so open(7) passes every tab on the way.
        keys(-4, tab);
    }

    /**
     * Two frames per key let the menu see the press before the next key comes.
     */
    private void key(int code) {
        Host.frames(c, code, 2);
    }

    private void keys(int code, int count) {
        for (int i = 0; i < count; i++) {
            key(code);
        }
    }

    /**
     * Reads the current game mode: the tests expect 6 in play, 8 in the menu and 15 for an
     * achievement notice.
     */
    private int mode() {
        return w.register(0, 0, false);
    }

    /** Fire on the cursor, then option n of the list it opens. */
    private void option(int n) {
        // Fire opens the list under the cursor, n presses of Down move to option n counting from
        // 0, and a second Fire picks it.
        key(-5);
        keys(-2, n);
        key(-5);
    }

    /**
     * Renders one full frame into a screen-sized image and returns one pixel's RGB with alpha
     * masked off, e.g. 0xFF2020 for the map marker tested below.
     */
    private int pixel(int x, int y) {
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        c.render(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void softKeyOpensTabsCycleAndBackLeaves() throws Exception {
        start();
        open(0);
        // Left from tab 0 wraps round to tab 7, and Right then wraps back to tab 0, where Down
        // does not enter the status page.
        key(-3);
        assertEquals(7, m.tab);
        key(-4);
        key(-2);
        assertEquals("the status page stays on the tab bar", 0, m.state);
        // For tabs 1 to 7, Right reaches tab t and Down or Fire (alternating by parity) enters its
        // page, whose state is t + 1.
        for (int t = 1; t < 8; t++) {
            key(-4);
            key(t % 2 == 0 ? -2 : -5);
            assertEquals(t + 1, m.state);
            if (t == 3) {
                assertEquals("no hint left from the skill slots", "", GameMenuScreen.popupText[0]);
            } else if (t == 2) {
                // On the skill slots an extra Right moves inside the page, which is then left with
                // Up; every other page is left with the right soft key, and each must return state
                // to 0.
                key(-4);
            }
            // Painting a frame with the page open runs that page's drawing code.
            pixel(0, 0);
            key(t == 2 ? -1 : -7);
            assertEquals(0, m.state);
        }
        // Right from tab 7 wraps to tab 0, and the right soft key on the tab bar closes the menu
        // to play.
        key(-4);
        assertEquals(0, m.tab);
        key(-7);
        assertEquals(6, mode());
    }

    @Test
    public void equipmentPageWearsSocketsUpgradesAndDrops() throws Exception {
        start();
        // Item 9 goes into the bag and gold is set to 9000, enough for one upgrade of 8888 below.
        p.storeItem(PlayerState.units, 9, 0, -1);
        p.stats[10] = 9000;
        open(1);
        key(-2);
        option(0);
        pixel(0, 0);
        assertTrue("details of a worn item show", m.popupVisible);
        key(-5);
        // Five Right presses put the cursor on equipment slot 5, where option 2 is socketing.
        keys(-4, 5);
        option(2);
        assertTrue("no gem: a message instead of the grid", GameMenuScreen.popupOpen);
        assertEquals(5, m.selected);
        key(-5);
        // Four gems of item 22 go into the bag; each of the three rounds below sockets one, so the
        // fourth try finds slots[2][3] at 3 and is refused, leaving one gem in units[1][1].
        for (int i = 0; i < 4; i++) {
            p.storeItem(PlayerState.units, 22, 0, -1);
        }
        for (int i = 0; i < 3; i++) {
            option(2);
            key(-5);
            key(-5);
            key(-5);
            key(-7);
        }
        option(2);
        assertEquals(3, PlayerState.slots[2][3]);
        assertEquals("the fourth gem is refused", 1, PlayerState.units[1][1]);
        key(-5);
        // Option 3 upgrades the item: slots[2][1] becomes 1 and gold falls 9000 - 8888 = 112; the
        // second try, with only 112, changes nothing.
        option(3);
        key(-5);
        assertEquals(1, PlayerState.slots[2][1]);
        assertEquals(112, p.stats[10]);
        key(-5);
        option(3);
        key(-5);
        assertEquals("refused without 8888 gold", 1, PlayerState.slots[2][1]);
        assertEquals(112, p.stats[10]);
        key(-5);
        // Down and option 1 wear bag item 9 into slots[4][0]; Left, three Right and option 1 take
        // it off again into bag cell units[0][0].
        key(-2);
        option(1);
        assertEquals(9, PlayerState.slots[4][0]);
        key(-3);
        keys(-4, 3);
        option(1);
        assertEquals(0, PlayerState.slots[4][0]);
        assertEquals(9, PlayerState.units[0][0]);
        key(-2);
        // Option 3 on that cell drops the item.
        option(3);
        assertEquals(0, PlayerState.units[0][0]);
        // Eight Down and four Right presses go past the grid's end, yet the cursor stays on the
        // last bag cell.
        keys(-2, 8);
        keys(-4, 4);
        assertEquals("the cursor stops at the last bag cell", PlayerState.gridRows - 1, m.selected);
        key(-5);
    }

    @Test
    public void bagUsesPotionsBoxesAndTheTeleportScroll() throws Exception {
        start();
        // Three of item 21, then 17 and 24, fill the first bag cells; HP is lowered by 60 so a
        // heal of 50 has room to show.
        for (int i = 0; i < 3; i++) {
            p.storeItem(PlayerState.units, 21, 0, -1);
        }
        p.storeItem(PlayerState.units, 17, 0, -1);
        p.storeItem(PlayerState.units, 24, 0, -1);
        p.stats[0] -= 60;
        int hp = p.stats[0];
        open(1);
        key(-2);
        key(-2);
        key(-4);
        option(1);
        assertEquals(hp + 50, p.stats[0]);
        // Another item 17 is stored, and option 2 on the cell sets equipped[4] to 1.
        p.storeItem(PlayerState.units, 17, 0, -1);
        option(2);
        assertEquals(1, PlayerState.equipped[4]);
        // Option 1 on the next cell opens a box, whose result is told in a popup with a fixed
        // prefix.
        key(-4);
        option(1);
        assertTrue(GameMenuScreen.popupText[0].startsWith("\u83b7\u5f97"));
        key(-5);
        // Two Left presses go back to the first cell; each use below returns to play on map 4, so
        // the loop reopens the menu before the next one.
        key(-3);
        key(-3);
        // three uses, so a target picked outside the one travel row shows
        for (int i = 0; i < 3; i++) {
            option(1);
            assertEquals(6, mode());
            assertEquals(4, w.mapId);
            open(1);
            key(-2);
            key(-2);
        }
        assertEquals(0, PlayerState.units[0][0]);
        key(-7);
    }

    @Test
    public void emptySkillSlotTravelsToItsTrialAndALearnedOneBecomesActive() throws Exception {
        start();
        open(2);
        // Down and Right reach an empty skill slot; option 0 there travels to its trial on map 4
        // at column 20, row 29, with script page 2.
        key(-2);
        key(-4);
        option(0);
        assertEquals(6, mode());
        assertEquals(4, w.mapId);
        assertEquals(20, p.attrs[0]);
        assertEquals(29, p.attrs[1]);
        assertEquals(2, w.scriptPage(4, 1, 0, false));
        assertTrue(c.travelled);
        // With create set to false, openRecordStore throws unless "save1" exists, so this checks
        // that the travel saved the game.
        RecordStore.openRecordStore("save1", false).closeRecordStore();
        // Holding Up walks into the trial; Fire answers its lines until play resumes, and skill 61
        // is then learned in skills[1][0].
        Host.hold(c, -1, 8);
        for (int i = 0; i < 10 && mode() != 6; i++) {
            key(-5);
        }
        assertEquals(61, PlayerState.skills[1][0]);
        // The same steps on the now learned slot make it active: equipSlot 1 and slots[9][0] = 61.
        open(2);
        key(-2);
        key(-4);
        option(0);
        assertEquals(1, m.equipSlot);
        assertEquals(61, PlayerState.slots[9][0]);
    }

    @Test
    public void skillTreePaysGoldAndBindsALearnedSkill() throws Exception {
        start();
        PlayerState.stageInfo[0][0] = -1;
        open(3);
        key(-2);
        key(-5);
        // Fire on the first skill of the tree opens its options at choice 0.
        assertEquals("a skill without prerequisite opens its options", 0, m.choice);
        key(-7);
        // Three Down presses reach a skill whose prerequisite is not learned; Fire shows a message
        // instead of options.
        keys(-2, 3);
        key(-5);
        assertTrue("its prerequisite is not learned", GameMenuScreen.popupOpen);
        key(-5);
        key(-1);
        key(-1);
        int gold = p.stats[10];
        // After two Up presses, option 0 buys a level: Fire is pressed until stageInfo[1][2] turns
        // 1, and gold falls by levelCost(1).
        option(0);
        for (int i = 0; i < 20 && PlayerState.stageInfo[1][2] == 0; i++) {
            key(-5);
        }
        assertEquals(1, PlayerState.stageInfo[1][2]);
        assertEquals(gold - PlayerState.levelCost(1), p.stats[10]);
        key(-5);
        key(-2);
        key(-2);
        // Option 1 binds the learned skill; two Down presses and Fire choose the slot, which sets
        // equipped[2] to 3.
        option(1);
        key(-2);
        key(-2);
        key(-5);
        assertEquals(3, PlayerState.equipped[2]);
    }

    @Test
    public void achievementsListAndAReachedOnePays() throws Exception {
        start();
        open(4);
        // Down, Right and Fire show one achievement in a popup; three presses of the right soft
        // key then back out to play.
        key(-2);
        key(-4);
        key(-5);
        assertTrue(GameMenuScreen.popupOpen);
        key(-5);
        key(-7);
        key(-7);
        key(-7);
        // With the menu's stats[0] at 10 an achievement is reached; the next frame shows its
        // notice in mode 15 with the name in hint, and attack (stat 2) rises by 2.
        m.stats[0] = 10;
        int attack = p.getStat(2);
        Host.frames(c, 0, 1);
        assertEquals(15, mode());
        assertEquals("\u5c0f\u8bd5\u725b\u5200", m.hint);
        assertEquals(attack + 2, p.getStat(2));
        pixel(0, 0);
        key(-5);
        assertEquals(6, mode());
    }

    @Test
    public void questTextScrollsAndTheWorldMapMarksTheMap() throws Exception {
        // The current quest's text at questTable row 3 + 2 * selectedIndex, column 5, is made
        // sixteen lines long so the quest page has to scroll.
        start();
        ((String[]) c.questTable.elementAt(3 + PlayerState.selectedIndex * 2))[5] = "1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16";
        open(5);
        // The first Down enters the page and the next two scroll it, so scrollIndex is 2.
        key(-2);
        key(-2);
        key(-2);
        assertEquals(2, c.scrollIndex);
        // up scrolls back, and leaves the page once at the top
        key(-1);
        assertEquals(1, c.scrollIndex);
        key(-1);
        assertEquals(6, m.state);
        key(-1);
        assertEquals(0, m.state);
        assertEquals(0, c.scrollIndex);
        // Right and Down open the world map, which marks the current map at mapPoints[2 * mapId]
        // and mapPoints[2 * mapId + 1] + 2 in 0xFF2020.
        key(-4);
        key(-2);
        int x = m.mapPoints[w.mapId * 2];
        int y = m.mapPoints[w.mapId * 2 + 1] + 2;
        assertTrue(x >= 0 && y >= 0 && x < MainCanvas.screenWidth && y < MainCanvas.screenHeight);
        assertEquals("the current map's marker", 0xFF2020, pixel(x, y));
        // On the map page, Right and Down each move the view by -10 along one axis.
        key(-4);
        key(-2);
        assertEquals(-10, m.scrollX);
        assertEquals(-10, m.scrollY);
        key(-7);
        assertEquals(0, m.state);
    }

    @Test
    public void systemPageContinuesSetsHelpsAndAsksBeforeRestarting() throws Exception {
        start();
        open(7);
        // Entry 0 continues the game, back in play.
        key(-2);
        key(-5);
        assertEquals(6, mode());
        int volume = MainCanvas.volumeLevel;
        open(7);
        // Entry 1 is the settings page: Right raises the volume by one, no higher than 5.
        key(-2);
        key(-2);
        key(-5);
        key(-4);
        assertEquals(Math.min(5, volume + 1), MainCanvas.volumeLevel);
        // Down reaches auto-refill; five Right presses take it to 80, and five Left presses bring
        // it back to 0.
        key(-2);
        keys(-4, 5);
        assertEquals(80, Actor.autoRefill[0]);
        keys(-3, 5);
        assertEquals(0, Actor.autoRefill[0]);
        key(-7);
        // Forty numbered lines as the help text make the help page long enough to scroll by one
        // with Down; the right soft key closes it.
        StringBuffer help = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            help.append(i).append('\n');
        }
        MainCanvas.texts[3] = help.toString();
        keys(-2, 4);
        key(-5);
        key(-2);
        assertEquals(1, m.helpScroll[0]);
        key(-7);
        assertFalse(c.helpOpen);
        // Down to restart; Fire asks first, and the right soft key answers no, which keeps the
        // menu open.
        key(-2);
        key(-5);
        key(-7);
        assertEquals("no keeps the game", 8, mode());
    }
}
