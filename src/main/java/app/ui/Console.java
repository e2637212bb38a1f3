package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * One message line at the bottom of the play screen (an item used, not enough MP, a skill
 * cooling down), shown for two seconds.
 */
class Console {
    static String line;
    static long shownAt;

    static void show(String text) {
        line = text;
        shownAt = System.currentTimeMillis();
    }

    static void paint(Graphics g) {
        if (line != null && System.currentTimeMillis() - shownAt > 2000) {
            line = null;
        }
        if (line != null) {
            MainCanvas.drawOutlinedText(g, 0xFFFFFF, 0, line, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 44,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
