package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The full-screen canvas: the game thread, keys, resources and tables, and the drawing of
 * sprites, numbers and text. Each frame is rendered by the game thread into a back buffer, and
 * paint only shows that buffer, so drawing never runs beside a tick.
 */
public class MainCanvas extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static String[] texts = new String[0];
    static int volumeLevel = 3;
    static short[][][] frameGroups;
    static int[] frameGroupTypes;
    /**
     * Every frame of every sprite set: {int[] parts (x, y, w, h, colour per part, colour -1 =
     * invisible), String[] labels, short[] layout points, Integer tag}. Sets hold indices into it.
     */
    private static Vector framePool = new Vector();
    /**
     * Packed boxes (see getBoxData); index 0 means no box.
     */
    private static Vector boxPool = new Vector();
    private static Hashtable loadedSets = new Hashtable();

    boolean running = true;
    World world;
    private Image buffer;
    private Player music;
    Font font;
    byte lineHeight;
    int tick;

    /**
     * The key held down; -1 is none, as the menu sets it, unless it is UP itself (upHeld).
     */
    int heldKey = -1;
    private boolean upHeld;
    private int pressedKey;
    private int lastDirection;
    long lastKeyTime;
    int tapCount;
    boolean doubleTapped;

    Vector playerTable = new Vector();
    Vector itemTable = new Vector();
    Vector skillTable = new Vector();
    Vector questTable = new Vector();
    Vector sideQuestTable = new Vector();
    Vector shopTable = new Vector();
    Vector dropTable = new Vector();
    Vector lootTable = new Vector();
    Vector[] bankList = new Vector[7];
    Vector monsterTable = new Vector();
    Vector npcTable = new Vector();
    Vector mapTable = new Vector();
    Vector eventTable = new Vector();
    Vector taskTable = new Vector();
    Vector fontTable = new Vector();
    Vector[] dialogTables = new Vector[2];
    Vector[] enemyTables = new Vector[1];
    Vector[] tileTables = new Vector[1];

    Vector menuGfx = new Vector();
    Vector heroSprites = new Vector();
    Vector unitSprites = new Vector();
    Vector digitSprites = new Vector();
    Vector iconSprites = new Vector();
    Vector effectSprites = new Vector();
    Vector portraitSprites = new Vector();
    Vector hurtFrames = new Vector();
    Vector hurtFramesAlt = new Vector();
    Vector critSprite = new Vector();
    Vector hitEffect = new Vector();
    Vector deathEffect = new Vector();
    Vector statusIcons = new Vector();
    Vector auraA = new Vector();
    Vector auraB = new Vector();
    Vector auraC = new Vector();
    Vector levelUpSprite = new Vector();
    Vector[] potionEffects = new Vector[2];

    int continues = 3;
    boolean compact;
    boolean travelled;
    boolean wait;
    int scrollIndex;
    int confirmResult;
    boolean helpOpen;
    String[] helpLines;
    int[] helpLayout;
    private String[] dialogLines;
    private int dialogKind;
    private long dialogShownAt;
    private String[] promptLines;

    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (byte) (font.getHeight() + 1);
    }

    /**
     * Loads everything and builds the world in the order its constructors need: texts and the
     * tables first, then World, the menu and its resources, the frame sets, and the player last.
     */
    void init() throws IOException {
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        loadResource(0, null, false);
        loadResource(8, playerTable, false);
        loadResource(9, itemTable, false);
        loadResource(10, skillTable, false);
        loadResource(11, questTable, false);
        loadResource(12, sideQuestTable, false);
        loadResource(30, shopTable, false);
        loadResource(31, dropTable, false);
        loadResource(32, lootTable, false);
        for (int i = 0; i < bankList.length; i++) {
            bankList[i] = new Vector();
            loadResource(33 + i, bankList[i], false);
        }
        loadResource(3, portraitSprites, false);
        loadResource(40, hurtFrames, false);
        loadResource(41, hurtFramesAlt, false);
        loadResource(42, critSprite, false);
        loadResource(43, hitEffect, false);
        loadResource(44, deathEffect, false);
        loadResource(45, statusIcons, false);
        loadResource(46, auraA, false);
        loadResource(47, auraB, false);
        loadResource(48, auraC, false);
        loadResource(49, levelUpSprite, false);
        for (int i = 0; i < potionEffects.length; i++) {
            potionEffects[i] = new Vector();
            loadResource(50 + i, potionEffects[i], false);
        }
        world = new World(this);
        Vector names = new Vector();
        loadResource(1, names, false);
        world.mapNames = new String[names.size()];
        names.copyInto(world.mapNames);
        world.menu = new GameMenuScreen(this, world);
        world.menu.loadResources();
        loadResource(2, null, false);
        world.player = new PlayerState(world);
        world.begin();
    }

    public void run() {
        try {
            init();
            startMusic();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        while (running) {
            long start = System.currentTimeMillis();
            step();
            repaintNow();
            sleep(Math.max(10, 70 - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * One frame: the open dialog, prompt or help page takes the key; otherwise the world ticks.
     */
    void step() {
        if (dialogLines != null || promptLines != null || helpOpen) {
            int key = pressedKey;
            pressedKey = 0;
            if (key != 0) {
                modalKey(key);
            } else if (dialogLines != null && dialogKind != 16 && System.currentTimeMillis() - dialogShownAt > 2000) {
                dialogLines = null;
            }
            return;
        }
        tick++;
        world.tick();
    }

    /**
     * The key for this frame: a press not yet seen, else the key still held (play walks and
     * attacks while a key is held), 0 for none.
     */
    int takeKey(boolean held) {
        int key = pressedKey;
        pressedKey = 0;
        if (key == 0 && held && (heldKey != -1 || upHeld)) {
            key = heldKey;
        }
        return key;
    }

    private void modalKey(int key) {
        boolean yes = key == -6 || key == -5 || key == 53;
        boolean no = key == -7 || key == -8;
        if (dialogLines != null) {
            if (yes || no) {
                dialogLines = null;
                if (dialogKind == 16) {
                    world.restart();
                }
            }
        } else if (promptLines != null) {
            if (yes || no) {
                confirmResult = yes ? 1 : 0;
                promptLines = null;
            }
        } else if (yes || no) {
            helpOpen = false;
        } else if (key == -1 || key == 50) {
            if (world.menu.helpScroll[0] > 0) {
                world.menu.helpScroll[0]--;
            }
        } else if ((key == -2 || key == 56) && world.menu.helpScroll[0] < helpLines.length - (screenHeight - 40) / lineHeight) {
            world.menu.helpScroll[0]++;
        }
        clearKeys();
    }

    protected void keyPressed(int code) {
        long now = System.currentTimeMillis();
        if (code >= -4 && code <= -1 || code == 50 || code == 52 || code == 54 || code == 56) {
            if (code == lastDirection && now - lastKeyTime < 300) {
                tapCount++;
                doubleTapped = true;
            } else {
                tapCount = 1;
            }
            lastDirection = code;
            lastKeyTime = now;
        }
        heldKey = code;
        upHeld = code == -1;
        pressedKey = code;
    }

    protected void keyReleased(int code) {
        if (heldKey == code) {
            heldKey = -1;
            upHeld = false;
        }
    }

    void clearKeys() {
        heldKey = -1;
        upHeld = false;
        pressedKey = 0;
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Renders the current frame into the back buffer and shows it at once.
     */
    void repaintNow() {
        render(buffer.getGraphics());
        repaint();
        serviceRepaints();
    }

    void render(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (world == null || world.player == null) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        world.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (helpOpen) {
            // the help page, scrolled by the menu's helpScroll[0] in lines
            drawPanelFrame(g, 2, 4, 4, screenWidth - 8, screenHeight - 8, 0xDAB369, 0, 0, 0);
            g.setClip(8, 8, screenWidth - 16, screenHeight - 16);
            for (int i = 0; i < helpLines.length; i++) {
                drawMarkupText(g, helpLines[i], 8, 10 + helpLayout[i] - world.menu.helpScroll[0] * lineHeight, 0, world.colors[0]);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (promptLines != null) {
            drawBox(g, promptLines);
            drawSoftKey(4, screenHeight - lineHeight - 2, g, textAt(texts[5], 2), false);
            drawSoftKey(screenWidth - 4, screenHeight - lineHeight - 2, g, textAt(texts[5], 3), true);
        }
        if (dialogLines != null) {
            drawBox(g, dialogLines);
        }
    }

    private void drawBox(Graphics g, String[] lines) {
        int h = lines.length * lineHeight + 12;
        int y = (screenHeight - h) / 2;
        drawPanelFrame(g, 2, 20, y, screenWidth - 40, h, 0xDAB369, 0, 0, 0);
        for (int i = 0; i < lines.length; i++) {
            drawMarkupText(g, lines[i], 26, y + 6 + i * lineHeight, 0, world.colors[0]);
        }
    }

    /**
     * A text box over everything. Kind 16 (game over) stays until a key and then starts a new
     * game; other kinds close on a key or after two seconds.
     */
    void showDialog(String text, String[] options, int a, int kind) {
        dialogLines = wrapMarkup(text, '|', screenWidth - 52);
        dialogKind = kind;
        dialogShownAt = System.currentTimeMillis();
    }

    /**
     * Opens a yes/no prompt; the left soft key or fire answers yes (confirmResult 1), the right
     * soft key no.
     */
    void showPrompt(String prompt, int arg) {
        confirmResult = 0;
        promptLines = wrapMarkup(prompt, '|', screenWidth - 52);
    }

    private void startMusic() {
        try {
            InputStream in = getClass().getResourceAsStream("/res/music.wav");
            music = Manager.createPlayer(in, "audio/x-wav");
            music.realize();
            music.prefetch();
            music.setLoopCount(-1);
            applyVolume();
            music.start();
        } catch (Throwable e) {
            music = null;
        }
    }

    /**
     * Sets the music volume to volumeLevel * 20 percent.
     */
    void applyVolume() {
        try {
            if (music != null) {
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volumeLevel * 20);
            }
        } catch (Throwable e) {
            music = null;
        }
    }

    // ---------------------------------------------------------------- resources

    /**
     * Reads /res/id.txt. Its first line names the format: #TEXTS fills texts, #FRAMES the frame
     * sets, and #TABLE, #SPRITES and #LINES replace the contents of into. A sprite resource read
     * again reuses the frame ids of the first read.
     */
    void loadResource(int id, Vector into, boolean flag) throws IOException {
        Integer key = new Integer(id);
        if (loadedSets.containsKey(key)) {
            Vector cached = (Vector) loadedSets.get(key);
            into.removeAllElements();
            for (int i = 0; i < cached.size(); i++) {
                into.addElement(cached.elementAt(i));
            }
            return;
        }
        InputStream in = getClass().getResourceAsStream("/res/" + id + ".txt");
        if (in == null) {
            throw new IOException("missing resource " + id);
        }
        StringBuffer text = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        reader.close();
        String[] lines = splitByChar(text.toString(), '\n');
        if (lines[0].startsWith("#TEXTS")) {
            readTexts(lines);
            return;
        }
        if (lines[0].startsWith("#FRAMES")) {
            readFrames(lines);
            return;
        }
        into.removeAllElements();
        if (lines[0].startsWith("#TABLE")) {
            readTable(lines, into);
        } else if (lines[0].startsWith("#SPRITES")) {
            readSprites(lines, into);
            loadedSets.put(key, into);
        } else {
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    into.addElement(lines[i]);
                }
            }
        }
    }

    private static void readTexts(String[] lines) {
        Vector blocks = new Vector();
        StringBuffer block = null;
        int index = -1;
        for (int i = 1; i <= lines.length; i++) {
            if (i == lines.length || lines[i].startsWith("@")) {
                if (block != null) {
                    String s = block.toString();
                    while (s.endsWith("\n")) {
                        s = s.substring(0, s.length() - 1);
                    }
                    while (blocks.size() <= index) {
                        blocks.addElement("");
                    }
                    blocks.setElementAt(s, index);
                }
                if (i < lines.length) {
                    index = Integer.parseInt(lines[i].substring(1).trim());
                    block = new StringBuffer();
                }
            } else if (block != null) {
                if (block.length() > 0 || lines[i].length() > 0) {
                    block.append(lines[i]).append('\n');
                }
            }
        }
        texts = new String[blocks.size()];
        blocks.copyInto(texts);
    }

    /**
     * Table layout: [0] column names, [1] column kinds (0 number, 1 text), then per row an int[]
     * of numbers and a String[] of texts.
     */
    private static void readTable(String[] lines, Vector into) {
        String[] header = splitByChar(lines[1], '\t');
        boolean indexed = header[0].endsWith(":I");
        int count = header.length - (indexed ? 1 : 0);
        String[] names = new String[count];
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) {
            String h = header[i + (indexed ? 1 : 0)];
            names[i] = h.substring(0, h.indexOf(':'));
            kinds[i] = h.endsWith(":T") ? 1 : 0;
        }
        into.addElement(names);
        into.addElement(kinds);
        for (int r = 2; r < lines.length; r++) {
            if (lines[r].length() == 0 || lines[r].startsWith("#")) {
                continue;
            }
            String[] cells = splitByChar(lines[r], '\t');
            int[] numbers = new int[count];
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) {
                int at = i + (indexed ? 1 : 0);
                String cell = at < cells.length ? cells[at] : "";
                strings[i] = "";
                if (kinds[i] == 1) {
                    strings[i] = replace(cell, "\\n", "\n");
                } else if (cell.length() > 0) {
                    numbers[i] = Integer.parseInt(cell.trim());
                }
            }
            into.addElement(numbers);
            into.addElement(strings);
        }
    }

    /**
     * Sprite set layout: [0] name, [1] short[] of frame ids in framePool, one per entry.
     */
    private static void readSprites(String[] lines, Vector into) {
        Vector ids = new Vector();
        Vector parts = null;
        Vector labels = null;
        Vector points = null;
        int tag = -1;
        for (int i = 1; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : "E";
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = splitByChar(line, ' ');
            if (f[0].equals("E")) {
                if (parts != null) {
                    int[] p = new int[parts.size()];
                    for (int k = 0; k < p.length; k++) {
                        p[k] = ((Integer) parts.elementAt(k)).intValue();
                    }
                    String[] l = new String[labels.size()];
                    labels.copyInto(l);
                    short[] pt = new short[points.size()];
                    for (int k = 0; k < pt.length; k++) {
                        pt[k] = ((Short) points.elementAt(k)).shortValue();
                    }
                    ids.addElement(new Integer(framePool.size()));
                    framePool.addElement(new Object[]{p, l, pt, new Integer(tag)});
                }
                if (i == lines.length) {
                    break;
                }
                parts = new Vector();
                labels = new Vector();
                points = new Vector();
                int mul = -1;
                int body = 0;
                int reach = 0;
                for (int k = 2; k < f.length; k++) {
                    String value = f[k].substring(f[k].indexOf('=') + 1);
                    if (f[k].startsWith("mul=")) {
                        mul = Integer.parseInt(value);
                    } else if (f[k].startsWith("body=")) {
                        body = addBox(value);
                    } else if (f[k].startsWith("reach=")) {
                        reach = addBox(value);
                    }
                }
                tag = mul == -1 && body == 0 && reach == 0 ? -1 : body | reach << 13 | (mul == -1 ? 1 : mul) << 26;
            } else if (f[0].equals("R")) {
                for (int k = 1; k < 5; k++) {
                    parts.addElement(new Integer(Integer.parseInt(f[k])));
                }
                parts.addElement(new Integer(f[5].equals("-") ? -1 : Integer.parseInt(f[5], 16)));
                labels.addElement(f.length > 6 ? f[6] : null);
            } else if (f[0].equals("P")) {
                points.addElement(new Short(Short.parseShort(f[1])));
                points.addElement(new Short(Short.parseShort(f[2])));
            }
        }
        short[] set = new short[ids.size()];
        for (int k = 0; k < set.length; k++) {
            set[k] = (short) ((Integer) ids.elementAt(k)).intValue();
        }
        into.addElement(lines[0].substring(8).trim());
        into.addElement(set);
    }

    /**
     * Adds a box "l,t,r,b" to the pool and returns its index. Indices whose low byte is 0xFF are
     * skipped, because Unit reads such a box index as -1.
     */
    private static int addBox(String value) {
        if (boxPool.size() == 0) {
            boxPool.addElement(new Integer(0));
        }
        String[] v = splitByChar(value, ',');
        int packed = 0;
        for (int k = 0; k < 4; k++) {
            packed = packed << 8 | (Integer.parseInt(v[k]) + 128 & 255);
        }
        if ((boxPool.size() & 255) == 255) {
            boxPool.addElement(new Integer(0));
        }
        boxPool.addElement(new Integer(packed));
        return boxPool.size() - 1;
    }

    /**
     * SET n res=r type=t rate=r anims=n starts frame set n; "A i[-j] e..." gives animations i to j
     * the listed entries of sprite resource r; unlisted animations copy animation i % 4. SUMMON
     * fills a row of World.summonTable.
     */
    private void readFrames(String[] lines) {
        Vector sets = new Vector();
        Vector setTypes = new Vector();
        short[] entries = null;
        short[][] anims = null;
        World.summonTable = new int[2][0];
        for (int i = 1; i < lines.length; i++) {
            String[] f = splitByChar(lines[i].trim(), ' ');
            if (f[0].equals("SET")) {
                int res = 0;
                int type = 0;
                int rate = 0;
                int count = 0;
                for (int k = 2; k < f.length; k++) {
                    int value = Integer.parseInt(f[k].substring(f[k].indexOf('=') + 1));
                    if (f[k].startsWith("res=")) {
                        res = value;
                    } else if (f[k].startsWith("type=")) {
                        type = value;
                    } else if (f[k].startsWith("rate=")) {
                        rate = value;
                    } else if (f[k].startsWith("anims=")) {
                        count = value;
                    }
                }
                entries = (short[]) ((Vector) loadedSets.get(new Integer(res))).elementAt(1);
                anims = new short[count][];
                sets.addElement(anims);
                setTypes.addElement(new Integer(rate | type << 4));
            } else if (f[0].equals("A")) {
                int dash = f[1].indexOf('-');
                int from = Integer.parseInt(dash < 0 ? f[1] : f[1].substring(0, dash));
                int to = dash < 0 ? from : Integer.parseInt(f[1].substring(dash + 1));
                short[] frames = new short[f.length - 2];
                for (int k = 0; k < frames.length; k++) {
                    frames[k] = entries[Integer.parseInt(f[k + 2])];
                }
                for (int k = from; k <= to; k++) {
                    anims[k] = frames;
                }
            } else if (f[0].equals("SUMMON")) {
                int row = Integer.parseInt(f[1]);
                World.summonTable[row] = new int[f.length - 2];
                for (int k = 2; k < f.length; k++) {
                    World.summonTable[row][k - 2] = Integer.parseInt(f[k]);
                }
            }
        }
        frameGroups = new short[sets.size()][][];
        frameGroupTypes = new int[sets.size()];
        for (int s = 0; s < frameGroups.length; s++) {
            frameGroups[s] = (short[][]) sets.elementAt(s);
            frameGroupTypes[s] = ((Integer) setTypes.elementAt(s)).intValue();
            for (int k = 0; k < frameGroups[s].length; k++) {
                if (frameGroups[s][k] == null) {
                    frameGroups[s][k] = frameGroups[s][k % 4];
                }
            }
        }
    }

    /**
     * Uses row `row` of the font table (face, style, size) as the text font, with `spacing`
     * pixels between lines. An empty table keeps the system font.
     */
    void useFontRow(Vector table, int row, int spacing) {
        if ((table.size() - 2) / 2 > row) {
            font = Font.getFont(accessBits(table, row, 0, 0, null, false), accessBits(table, row, 1, 0, null, false),
                    accessBits(table, row, 2, 0, null, false));
            lineHeight = (byte) (font.getHeight() + spacing);
        }
    }

    /**
     * Reads (or, with write, stores) cell (row, col) of a table. A text cell goes to text[0] and
     * returns 0; a row or column outside the table gives "" and 0.
     */
    static int accessBits(Vector table, int row, int col, int value, String[] text, boolean write) {
        int[] kinds = (int[]) table.elementAt(1);
        if (row < 0 || row >= (table.size() - 2) / 2 || col < 0 || col >= kinds.length) {
            if (text != null) {
                text[0] = "";
            }
            return 0;
        }
        if (kinds[col] == 1) {
            if (text != null) {
                text[0] = ((String[]) table.elementAt(3 + row * 2))[col];
            }
            return 0;
        }
        int[] numbers = (int[]) table.elementAt(2 + row * 2);
        if (write) {
            numbers[col] = value;
        }
        if (text != null) {
            text[0] = String.valueOf(numbers[col]);
        }
        return numbers[col];
    }

    static boolean isTextColumn(Vector table, int col) {
        return ((int[]) table.elementAt(1))[col] == 1;
    }

    // ---------------------------------------------------------------- sprites

    static int frameCount(Vector sprite) {
        return ((short[]) sprite.elementAt(1)).length;
    }

    /**
     * The tag of a frame: bits 0-12 its body box, 13-25 its reach box, 26-29 its rate multiplier;
     * -1 for none.
     */
    static int getSpriteTag(short frameId) {
        return ((Integer) ((Object[]) framePool.elementAt(frameId))[3]).intValue();
    }

    /**
     * A box as four bytes left, top, right, bottom, each biased by 128; 0 for none.
     */
    static int getBoxData(short box) {
        if (box <= 0 || box >= boxPool.size()) {
            return 0;
        }
        return ((Integer) boxPool.elementAt(box)).intValue();
    }

    private void drawFrame(Graphics g, int frameId, int x, int y, int part) {
        Object[] frame = (Object[]) framePool.elementAt(frameId);
        int[] parts = (int[]) frame[0];
        String[] labels = (String[]) frame[1];
        int count = parts.length / 5;
        int first = part < 0 ? 0 : part;
        int last = part < 0 ? count : Math.min(part + 1, count);
        g.setFont(font);
        for (int i = first; i < last; i++) {
            int colour = parts[i * 5 + 4];
            if (colour == -1) {
                continue;
            }
            int px = x + parts[i * 5];
            int py = y + parts[i * 5 + 1];
            g.setColor(colour);
            g.fillRect(px, py, parts[i * 5 + 2], parts[i * 5 + 3]);
            if (labels[i] != null) {
                // dark text on light parts, white on dark ones
                g.setColor(((colour >> 16 & 255) + (colour >> 8 & 255) + (colour & 255)) > 384 ? 0 : 0xFFFFFF);
                g.drawString(labels[i], px + parts[i * 5 + 2] / 2, py + (parts[i * 5 + 3] - font.getHeight()) / 2 + 1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws entry `frame` of a sprite set at x,y: one part, or every part for -1. The clip is
     * reset to the whole screen first.
     */
    void drawSpriteVec(Graphics g, Vector set, int x, int y, int frame, int part) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, ((short[]) set.elementAt(1))[frame], x, y, part);
    }

    /**
     * drawSpriteVec inside clip {x1, y1, x2, y2} (null for none); the clip is the whole screen
     * again afterwards.
     */
    void drawSpriteVecClip(Graphics g, Vector set, int x, int y, int frame, int part, short[] clip) {
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        drawFrame(g, ((short[]) set.elementAt(1))[frame], x, y, part);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the pool frame frameIds[index] inside clip {x1, y1, x2, y2}.
     */
    void drawSprite(Graphics g, short[] frameIds, int x, int y, int index, int mode, short[] clip) {
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        drawFrame(g, frameIds[index], x, y, -1);
    }

    private void bounds(int frameId, int x, int y, int part, short[] out) {
        int[] parts = (int[]) ((Object[]) framePool.elementAt(frameId))[0];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length / 5; i++) {
            if ((part < 0 || part == i) && parts[i * 5 + 4] != -1) {
                left = Math.min(left, parts[i * 5]);
                top = Math.min(top, parts[i * 5 + 1]);
                right = Math.max(right, parts[i * 5] + parts[i * 5 + 2]);
                bottom = Math.max(bottom, parts[i * 5 + 1] + parts[i * 5 + 3]);
            }
        }
        if (left == Integer.MAX_VALUE) {
            left = top = right = bottom = 0;
        }
        out[0] = (short) (x + left);
        out[1] = (short) (y + top);
        out[2] = (short) (x + right);
        out[3] = (short) (y + bottom);
    }

    /**
     * The screen rect {l, t, r, b} of the visible parts of a pool frame drawn at x,y.
     */
    void computeHitBox(int x, int y, short frameId, short[] out, int mode) {
        bounds(frameId, x, y, -1, out);
    }

    void computeBounds(int x, int y, Vector sprite, int frame, short[] out, int part) {
        bounds(((short[]) sprite.elementAt(1))[frame], x, y, part, out);
    }

    private int[] partSize(Vector set, int entry, int part) {
        int[] parts = (int[]) ((Object[]) framePool.elementAt(((short[]) set.elementAt(1))[entry]))[0];
        return part * 5 + 4 < parts.length ? new int[]{parts[part * 5 + 2], parts[part * 5 + 3]} : new int[2];
    }

    short getSpriteWidth(Vector set, int entry, int part) {
        return (short) partSize(set, entry, part)[0];
    }

    short getSpriteHeight(Vector set, int entry, int part) {
        return (short) partSize(set, entry, part)[1];
    }

    /**
     * out[0] = the layout points of an entry as absolute screen x,y pairs: the points are offsets
     * from the screen centre, where the pages are drawn.
     */
    void readLayout(Vector set, int entry, short[][] out) {
        short[] points = (short[]) ((Object[]) framePool.elementAt(((short[]) set.elementAt(1))[entry]))[2];
        out[0] = new short[points.length];
        for (int i = 0; i < points.length; i += 2) {
            out[0][i] = (short) (screenWidth / 2 + points[i]);
            out[0][i + 1] = (short) (screenHeight / 2 + points[i + 1]);
        }
    }

    static boolean rectsOverlap(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    // ---------------------------------------------------------------- numbers and panels

    /**
     * A number in box {x1, y1, x2, y2}: align 4 puts it in the lower right corner, anything else
     * centres it. colorOffset 10 shows a fall (red), 20 a rise (green).
     */
    void drawNumberAligned(Graphics g, short[] box, int value, int align, int colorOffset) {
        int colour = colorOffset == 20 ? 0x40FF40 : colorOffset == 10 ? 0xFF4040 : 0xFFFFFF;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (align == 4) {
            drawOutlinedText(g, colour, 0, String.valueOf(value), box[2], box[3] + 2, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            drawOutlinedText(g, colour, 0, String.valueOf(value), (box[0] + box[2]) / 2,
                    (box[1] + box[3] - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A small number at x,y. Style 7 is a hotbar label: values 0 to 3 show their keys 1, 3, 7
     * and 9.
     */
    void drawNumber(Graphics g, int x, int y, int value, int style, boolean flag) {
        String s = style == 7 && value >= 0 && value < 4 ? String.valueOf("1379".charAt(value)) : String.valueOf(value);
        g.setFont(font);
        drawOutlinedText(g, 0xFFFFFF, 0, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A floating damage number in rect {x1, y1, x2, y2}, rising with the rect's top; size 60 is
     * the large (critical or last) form.
     */
    void drawDamageNumber(Graphics g, short[] rect, int value, int style, int size, int offset) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size >= 60 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
        drawOutlinedText(g, size >= 60 ? 0xFFE020 : 0xFF4020, 0, String.valueOf(value), (rect[0] + rect[2]) / 2,
                rect[1] + offset, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
    }

    /**
     * A framed panel; fill -100 leaves the inside unfilled.
     */
    void drawPanelFrame(Graphics g, int style, int x, int y, int w, int h, int fill, int a, int b, int c) {
        if (fill != -100) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0x5A3A1A);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * A vertical scroll bar of the given height at x,y for `content` pixels of rows `step` high;
     * the thumb follows scrollIndex rows.
     */
    void drawScrollBar(Graphics g, int x, int y, int height, int content, int step, int mode) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x905C40);
        g.fillRect(x, y, 4, height);
        int thumb = content <= height ? height : Math.max(6, height * height / content);
        int range = Math.max(1, content - height);
        int top = Math.min(height - thumb, (height - thumb) * scrollIndex * step / range);
        g.setColor(0xF1D388);
        g.fillRect(x, y + Math.max(0, top), 4, thumb);
    }

    /**
     * A soft key label; it lies under a message box, outside the clip the box's text left set.
     */
    void drawSoftKey(int x, int y, Graphics g, String label, boolean rightAligned) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        drawOutlinedText(g, 0xFFFFFF, 0, label, x, y, Graphics.TOP | (rightAligned ? Graphics.RIGHT : Graphics.LEFT));
    }

    // ---------------------------------------------------------------- text

    static String[] splitByChar(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static String[] splitByAny(String s, char a, char b) {
        return splitByChar(s.replace(b, a), a);
    }

    String[] splitLines(String block) {
        return splitByChar(block == null ? "" : block, '\n');
    }

    static String textAt(String block, int index) {
        String[] lines = splitByChar(block == null ? "" : block, '\n');
        return index >= 0 && index < lines.length ? lines[index] : "";
    }

    String getText(int group, int line) {
        return textAt(texts[group], line);
    }

    /**
     * One '@' entry of a skill's level list, "cost^v^v...", as {cost, "v^v..."}.
     */
    String[] splitEntry(String entry) {
        int at = entry.indexOf('^');
        return new String[]{entry.substring(0, at), entry.substring(at + 1)};
    }

    private static String replace(String s, String from, String to) {
        int at;
        while ((at = s.indexOf(from)) >= 0) {
            s = s.substring(0, at) + to + s.substring(at + from.length());
        }
        return s;
    }

    /**
     * Width of a line without its colour marks ("$d" starts colour d, a lone "$" ends it).
     */
    int measureText(String text, boolean markup) {
        return font.stringWidth(markup ? stripMarks(text) : text);
    }

    private static String stripMarks(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '$') {
                if (i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                    i++;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Wraps colour-marked text to `width` pixels. '\n' and `sep` break the line; a colour still
     * open at a break is closed there and opened again on the next line.
     */
    String[] wrapMarkup(String text, char sep, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        char colour = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '$') {
                if (i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                    colour = text.charAt(++i);
                    line.append('$').append(colour);
                } else {
                    colour = 0;
                    line.append('$');
                }
                continue;
            }
            int w = font.charWidth(c);
            boolean broken = c == '\n' || c == sep;
            if (broken || lineWidth + w > width && lineWidth > 0) {
                if (colour != 0) {
                    line.append('$');
                }
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                if (colour != 0) {
                    line.append('$').append(colour);
                }
                if (broken) {
                    continue;
                }
            }
            line.append(c);
            lineWidth += w;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    String[] wrapByWidth(String text, int width) {
        return wrapMarkup(text, '\n', width);
    }

    /**
     * The top of each line, in pixels from the first.
     */
    int[] layoutLines(String[] lines, int[] styles, boolean flag) {
        int[] tops = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            tops[i] = i * lineHeight;
        }
        return tops;
    }

    /**
     * Draws one colour-marked line from x,y (top left) in `color`; "$d" switches to
     * world.colors[d] up to the next "$".
     */
    void drawMarkupText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setFont(font);
        int current = color;
        StringBuffer run = new StringBuffer();
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '$';
            if (c != '$') {
                run.append(c);
                continue;
            }
            g.setColor(current);
            g.drawString(run.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(run.toString());
            run = new StringBuffer();
            if (i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                current = world.colors[s.charAt(++i) - '0'];
            } else {
                current = color;
            }
        }
    }

    /**
     * Outlined text; an anchor without a vertical part is taken as TOP.
     */
    void drawStyledString(Graphics g, int x, int y, String s, int anchor, int style, int color, int outline) {
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        drawOutlinedText(g, color, outline, s, x, y, anchor);
    }

    /**
     * Text in `color` with a one-pixel outline in `outline` (RGB, so -1 is white).
     */
    static void drawOutlinedText(Graphics g, int color, int outline, String s, int x, int y, int anchor) {
        g.setColor(outline & 0xFFFFFF);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color & 0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    // ---------------------------------------------------------------- menu support

    /**
     * Switches the menu to page `page` (0 = the tab bar). The status page takes no keys, so its
     * tab stays on the tab bar, where the page is already shown. The hint line starts empty, so
     * no page shows the hint or detail text of another.
     */
    void openPage(int page) {
        GameMenuScreen menu = world.menu;
        if (page == 1) {
            page = 0;
        }
        menu.state = page;
        menu.selected = page == 0 ? -1 : 0;
        GameMenuScreen.popupText = new String[]{""};
    }

    /**
     * Moves value by the key within 0..count-1. Mask bits: 1 left, 2 right, 4 up, 8 down step it;
     * 16 wraps around instead of stopping at the ends.
     */
    int wrapIndex(int value, int count, int keyCode, int keyMask) {
        int step = 0;
        if ((keyMask & 1) != 0 && (keyCode == -3 || keyCode == 52) || (keyMask & 4) != 0 && (keyCode == -1 || keyCode == 50)) {
            step = -1;
        } else if ((keyMask & 2) != 0 && (keyCode == -4 || keyCode == 54) || (keyMask & 8) != 0 && (keyCode == -2 || keyCode == 56)) {
            step = 1;
        }
        value += step;
        if ((keyMask & 16) != 0) {
            return (value + count) % count;
        }
        return Math.max(0, Math.min(count - 1, value));
    }

    /**
     * GameMenuScreen.popupText = the description of an item at a level, wrapped to width.
     */
    void setDialogText(int itemId, int level, int width) {
        GameMenuScreen.popupText = wrapMarkup(world.player.describe(itemId, level), '|', width);
    }

    /**
     * GameMenuScreen.popupText = the description of a bag or worn row, wrapped to width.
     */
    void setSlotPopupText(short[][] rows, int index, int width, boolean bagLayout) {
        GameMenuScreen.popupText = wrapMarkup(world.player.describeSlot(rows, index, bagLayout), '|', width);
    }

    // ---------------------------------------------------------------- save format

    /**
     * Writes an array's length (-1 for null), then its elements; kind 1 int[], 2 short[], 3
     * byte[].
     */
    static void writeArray(DataOutputStream out, Object array, int kind) throws IOException {
        if (array == null) {
            out.writeInt(-1);
            return;
        }
        if (kind == 1) {
            int[] a = (int[]) array;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else if (kind == 2) {
            short[] a = (short[]) array;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        } else {
            byte[] a = (byte[]) array;
            out.writeInt(a.length);
            out.write(a);
        }
    }

    static Object readArray(DataInputStream in, int unused, int kind) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (kind == 1) {
            int[] a = new int[length];
            for (int i = 0; i < length; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        if (kind == 2) {
            short[] a = new short[length];
            for (int i = 0; i < length; i++) {
                a[i] = in.readShort();
            }
            return a;
        }
        byte[] a = new byte[length];
        in.readFully(a);
        return a;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
