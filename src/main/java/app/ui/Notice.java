package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short notices over play (gold and experience gained, the sword unsealed). Each rises over the
 * player for a second and a half, then goes.
 */
class Notice {
    static final Vector lines = new Vector();
    static final Vector times = new Vector();

    static void show(String text) {
        lines.addElement(text);
        times.addElement(new Long(System.currentTimeMillis()));
    }

    static void paint(Graphics g, int x, int y) {
        long now = System.currentTimeMillis();
        for (int i = lines.size() - 1; i >= 0; i--) {
            long age = now - ((Long) times.elementAt(i)).longValue();
            if (age > 1500) {
                lines.removeElementAt(i);
                times.removeElementAt(i);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            long age = now - ((Long) times.elementAt(i)).longValue();
            MainCanvas.drawOutlinedText(g, 0xFFE040, 0, (String) lines.elementAt(i), x,
                    y - (int) (age / 50) - (lines.size() - 1 - i) * Main.game.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
