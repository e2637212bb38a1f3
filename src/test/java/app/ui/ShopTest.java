package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopTest {
    private MainCanvas canvas;
    private World world;

    /**
     * A new game on `map`, the player under the merchant at (col, row - 1) facing him; up talks to
     * him, a key closes his line, and his shop opens.
     */
    private void talkToMerchant(int map, int col, int row) throws Exception {
        canvas = Host.play();
        world = canvas.world;
        if (map != 0) {
            world.warpTo(map, col, row, 2);
            Host.frames(canvas, 0, 2);
        }
        world.player.placeAt(col, row, true);
        world.player.setState(2, 0);
        Host.frames(canvas, -1, 3);
        assertEquals(13, world.register(0, 0, false));
        assertNotNull(world.dialog);
        Host.frames(canvas, -5, 2);
        assertEquals(7, world.register(0, 0, false));
    }

    private void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Host.frames(canvas, codes[i], 2);
        }
    }

    /**
     * Paints frames, as the canvas does, until a growing box is open, so faults of the shop's drawing show.
     */
    private void paint() {
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int i = 0; i < 8; i++) {
            canvas.render(image.getGraphics());
        }
    }

    private static String text(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    private static int count(int id) {
        int n = 0;
        for (int i = 0; i < PlayerState.slotCount; i++) {
            if (PlayerState.units[i][0] == id) {
                n += PlayerState.units[i][1];
            }
        }
        return n;
    }

    @Test
    public void buyingAsksThenTakesTheGoldAndFillsTheBag() throws Exception {
        talkToMerchant(0, 12, 6);
        // down to the categories, right into the grid: the first weapon, its details and price
        keys(-2, -4);
        assertEquals(5, GameMenuScreen.cellFlags[0]);
        paint();
        int price = world.player.getValue(5, 9, null);
        assertTrue(text(GameMenuScreen.popupText).indexOf("" + price) > 0);
        int gold = world.player.getStat(10);
        keys(-5);
        paint();
        assertEquals(2, GameMenuScreen.confirmMode);
        assertEquals(gold, world.player.getStat(10));
        keys(-5);
        paint();
        assertEquals(gold - price, world.player.getStat(10));
        assertEquals(1, count(5));
        assertTrue(text(GameMenuScreen.popupText).indexOf("\u8d2d\u4e70\u6210\u529f") >= 0);
        // the next fire closes the message; back leaves the shop and the script ends
        keys(-5);
        assertFalse(GameMenuScreen.popupOpen);
        keys(-8, 0);
        assertEquals(6, world.register(0, 0, false));
        assertNull(GameMenuScreen.cellFlags);
        assertTrue(world.tasks.isEmpty());
    }

    @Test
    public void tooLittleGoldOrAFullBagIsRefused() throws Exception {
        talkToMerchant(0, 12, 6);
        keys(-2, -4);
        int price = world.player.getValue(5, 9, null);
        world.player.addStat(price - 1 - world.player.getStat(10), 10);
        keys(-5);
        paint();
        assertTrue(text(GameMenuScreen.popupText).indexOf("\u91d1\u94b1\u4e0d\u8db3") >= 0);
        // the refusal closes on fire, and nothing was paid or given
        keys(-5);
        assertFalse(GameMenuScreen.popupOpen);
        assertEquals(price - 1, world.player.getStat(10));
        assertEquals(0, count(5));
        world.player.addStat(price, 10);
        for (int i = 0; i < PlayerState.slotCount; i++) {
            PlayerState.units[i][0] = 1;
            PlayerState.units[i][1] = 1;
        }
        keys(-5);
        paint();
        assertTrue(text(GameMenuScreen.popupText).indexOf("\u80cc\u5305\u5df2\u6ee1") >= 0);
        keys(-5);
        assertFalse(GameMenuScreen.popupOpen);
        assertEquals(2 * price - 1, world.player.getStat(10));
        assertEquals(0, count(5));
    }

    @Test
    public void sellingAsksThenPaysAFifthOfThePrice() throws Exception {
        talkToMerchant(0, 12, 6);
        world.player.storeItem(PlayerState.units, 17, 0, -1);
        world.player.storeItem(PlayerState.units, 17, 0, -1);
        int gold = world.player.getStat(10);
        // right to the bag's tab, down into it: the potions' details show the selling price
        keys(-4, -2);
        assertEquals(1, world.menu.column);
        int pay = world.player.getValue(17, 9, null) / 5;
        assertTrue(text(GameMenuScreen.popupText).indexOf("$1" + pay + "$") > 0);
        keys(-5);
        paint();
        assertEquals(0, GameMenuScreen.confirmMode);
        assertEquals(2, count(17));
        keys(-5);
        paint();
        assertEquals(gold + pay, world.player.getStat(10));
        assertEquals(1, count(17));
        // the message closes, and the last one sells too and empties the row
        keys(-5, -5, -5);
        assertEquals(gold + 2 * pay, world.player.getStat(10));
        assertEquals(0, PlayerState.units[0][0]);
        keys(-5);
        assertFalse(GameMenuScreen.popupOpen);
        // back leaves from the bag too
        keys(-7, 0);
        assertEquals(6, world.register(0, 0, false));
    }

    @Test
    public void theTravellingMerchantOpensTheBuyGridAlone() throws Exception {
        talkToMerchant(1, 4, 7);
        assertTrue(canvas.compact);
        paint();
        // up stays on the categories, so the bag's tab is out of reach
        keys(-1, -1, -4);
        assertEquals(0, world.menu.column);
        assertEquals(2, world.menu.focus);
        assertEquals(6, GameMenuScreen.cellFlags[0]);
        int gold = world.player.getStat(10);
        keys(-5, -5);
        assertEquals(gold - world.player.getValue(6, 9, null), world.player.getStat(10));
        assertEquals(1, count(6));
        keys(-5, -8, 0);
        assertEquals(6, world.register(0, 0, false));
        assertFalse(canvas.compact);
    }
}
