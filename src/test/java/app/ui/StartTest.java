package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheFirstMapAndWalks() throws Exception {
        MainCanvas canvas = Host.start();
        World world = canvas.world;
        assertEquals(0, world.mapId);
        // the opening line of the new game, closed with a key
        Host.frames(canvas, 0, 2);
        assertNotNull(world.dialog);
        Host.frames(canvas, -5, 3);
        assertEquals(6, world.register(0, 0, false));
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.render(image.getGraphics());
        int[] pixels = new int[MainCanvas.screenWidth * MainCanvas.screenHeight];
        image.getRGB(pixels, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int colours = 0;
        for (int i = 1; i < pixels.length; i++) {
            if (pixels[i] != pixels[i - 1]) {
                colours++;
            }
        }
        assertTrue("the frame is blank", colours > 100);
        int row = world.player.attrs[1];
        Host.hold(canvas, -2, 8);
        assertTrue(world.player.attrs[1] > row);
        // the first press in a new direction only turns
        int col = world.player.attrs[0];
        Host.frames(canvas, -4, 1);
        assertEquals(1, world.player.attrs[8]);
        assertEquals(col, world.player.attrs[0]);
    }

    @Test
    public void aWallStopsTheStep() throws Exception {
        MainCanvas canvas = Host.start();
        World world = canvas.world;
        Host.frames(canvas, -5, 3);
        // column 0 of the village is a row of trees
        world.player.placeAt(1, 9, true);
        world.player.setState(3, 0);
        short x = world.player.state[0];
        Host.hold(canvas, -3, 8);
        assertEquals(1, world.player.attrs[0]);
        assertEquals(x, world.player.state[0]);
    }

    @Test
    public void theMerchantDoesNotStrikeThePlayerBesideHim() throws Exception {
        MainCanvas canvas = Host.play();
        World world = canvas.world;
        // below the merchant of the village, with no dodge rating, past the arrival grace
        world.player.placeAt(12, 6, true);
        world.player.setState(2, 0);
        world.player.stats[12] = 0;
        world.fastMode = true;
        // the village's slimes roam and may come over to strike; they are taken off the map
        for (Unit slime; (slime = FightTest.enemy(0)) != null;) {
            World.actors.removeElement(slime);
            world.units.removeElement(slime);
        }
        int hp = world.player.getStat(0);
        Host.frames(canvas, 0, 300);
        assertEquals(hp, world.player.getStat(0));
    }
}
