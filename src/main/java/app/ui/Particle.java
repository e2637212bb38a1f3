package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A piece of a dying enemy: it flies off from where it was made, falls, and is gone after a
 * dozen ticks. It keeps map coordinates, so it stays put when the view moves.
 */
class Particle {
    private final World world;
    private final byte kind;
    private int x;
    private int y;
    private int dx;
    private int dy;
    private int life = 12;

    /**
     * x, y are screen coordinates; pushX and pushY are added to the random speed.
     */
    Particle(MainCanvas canvas, World world, byte kind, int x, int y, int pushX, int pushY) {
        this.world = world;
        this.kind = kind;
        this.x = x - world.viewport[6];
        this.y = y - world.viewport[7];
        this.dx = world.nextRange(-4, 4) + pushX;
        this.dy = world.nextRange(-7, -2) + pushY;
    }

    /**
     * Moves one tick; false once the piece is gone.
     */
    boolean update() {
        this.x += this.dx;
        this.y += this.dy;
        this.dy++;
        return --this.life > 0;
    }

    void paint(Graphics g) {
        g.setColor(this.kind == 3 ? 0xC0A080 : 0xFFFFFF);
        g.fillRect(this.x + this.world.viewport[6], this.y + this.world.viewport[7], 3, 3);
    }
}
