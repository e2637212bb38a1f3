package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * An item lying where an enemy died, drawn as its icon, until the player walks onto its cell.
 */
class Loot extends Unit {
    private final int itemId;

    Loot(World world, int stateSize, int attrSize, int itemId) {
        super(world, stateSize, attrSize);
        this.itemId = itemId;
        // Animation 255 marks a unit drawn from the icon sheet instead of frames.
        this.state[5] = 255;
    }

    /**
     * Rolls the item's tier and bonuses and puts it into the bag, as opening a treasure box does;
     * false when the bag is full.
     */
    boolean pickUp(PlayerState player) {
        int[] r = player.rollLoot(this.itemId);
        if (!player.addRecord((short) this.itemId, (short) 0, (short) r[0], (short) 0, (short) r[1], (short) r[2], (short) r[3], (short) r[4],
                (short) r[5], (short) r[6])) {
            return false;
        }
        String[] name = {""};
        player.getValue(this.itemId, 0, name);
        Notice.show("\u83b7\u5f97" + name[0]);
        return true;
    }

    void paint(Graphics graphics, short[] clip) {
        this.world.canvas.drawSpriteVec(graphics, this.world.canvas.digitSprites, this.state[0] + this.world.viewport[6],
                this.state[1] + this.world.viewport[7], 12, this.world.player.getValue(this.itemId, 2, null) - 1);
    }
}
