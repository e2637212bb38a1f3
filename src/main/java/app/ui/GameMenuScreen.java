/*
 * Implements the in-game pause menu and the shop on a MIDP Graphics canvas. paint and paintShop
 * draw from PlayerState's static tables, while handleKey and handleShopKey change those tables and
 * this object's cursor fields. A MainCanvas (view) supplies sprites, text tables, layout data and
 * key state, and a World (engine) supplies the player, the register calls, saving and travel.
 * Every page reuses one set of cursor fields (selected, choice, listMode, pageIndex) and one set
 * of popup fields, so each page resets or reinterprets them on entry. Messages take two steps:
 * showMessage or showPopup stores the text and box, then paintPopup redraws that stored box on
 * later frames.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with eight tabs. paint draws the page for tab (0 to 7); handleKey acts on state,
 * where 0 is the tab bar and n is the page of tab n - 1. The shop is drawn by paintShop and
 * driven by handleShopKey. Every page lies in a 176 by 208 area centred on the screen. The layout
 * arrays stay null until loadResources runs, and paint needs them.
 */
public final class GameMenuScreen implements Actor {
    /**
     * Canvas behind every draw and lookup here: sprite vectors, text tables, fonts, layout data,
     * the shared scrollIndex, and the key-timing fields (lastKeyTime, tapCount, doubleTapped,
     * heldKey) that handlers reset before they hand control back to the game.
     */
    private MainCanvas view;
    /**
     * World that owns the player object and provides register, saveGame, warpTo, nextInt and
     * restart, plus the dialog and list styles passed to showMessage. Most actions on a page end
     * in one of these calls.
     */
    private World engine;
    /**
     * Cursor shared by all pages, so its meaning follows state. It can be an equipped display
     * column or a bag index on the inventory page, skill slot 0..4, skill node 0..11, a progress
     * list, a gem-grid cell, or a main-menu or settings row. -1 means no cursor.
     */
    int selected = -1;
    /**
     * Layout entry 0 for the first tab. Indices 0..3 clip the portrait animation and 4..5 place
     * it. Ten stat boxes follow in groups of four from index 6, so box k spans panelRect[6 + 4k]
     * to panelRect[9 + 4k].
     */
    private short[] panelRect;
    /**
     * Static, so the shop list outlives this screen object. The exit path of handleShopKey sets it
     * back to null, and paintShop's item grid reads entries 0..19 whenever column is 0 or -1.
     */
    static int[] cellFlags = null;
    /**
     * Layout entry 1 for the inventory tab: 0..1 the equipped-row origin, six number boxes in
     * groups of four at 4..27, 28..29 the bag-grid origin, and 30..33 the stat 10 box, which
     * paintShop also reuses.
     */
    private short[] inventoryRect;
    short[] statRect;
    /**
     * Layout entry 2 for the skill-slot tab: 0..1 the portrait position, 2..5 the clip of the
     * scrolling hint (2 is also its scroll limit and 4 its reset x), and 6..7 the origin of the
     * five slot boxes.
     */
    short[] buttonRect;
    /**
     * Layout entry 5 for the progress-list tab: six category boxes at 0..23, a background at
     * 28..31, four row boxes at 32..47, the hint box at 48..51 (50 is the hint's reset x and 48
     * its limit) and the scroll track at 52..55.
     */
    private short[] skillRect;
    /**
     * Layout entry 7 for the gem overlay: 0..3 its background, 4..7 the preview-row box, 8..11 the
     * 6 by 3 gem-grid box and 12..15 the hint clip, with 14 as the hint's reset x and 12 as its
     * limit.
     */
    private short[] infoRect;
    short[] mapPoints;
    /**
     * Layout entry 6, shared by the map and info tabs: 0..3 the map viewport, 5 the info title
     * position, 8..11 the info text clip and 12..15 the info scroll bar.
     */
    private short[] listRect;
    short[] hudRect;
    /**
     * Active tab 0..7, changed only while the tab bar has focus (state 0). paint switches on tab +
     * 1, so tab 0 is drawn by case 1.
     */
    int tab;
    int state;
    /**
     * Marker for a multi-step dialog in handleEquipKey. It is -1 when idle and 0 while the upgrade
     * confirmation opened by menu choice 3 is up, so the next fire key runs the upgrade instead of
     * the normal fire path.
     */
    private byte pendingAction;
    /**
     * True while the gem-socketing overlay is open. paint then skips the inventory body and draws
     * paintGemGrid, and handleKey sends state 2 keys to the grid code instead of handleEquipKey.
     */
    private boolean inGemGrid;
    /**
     * Highlighted row of options while a menu is open, and the row cursor inside a progress list.
     * -1 means nothing is highlighted, and several actions reset it to -1 after they run.
     */
    int choice;
    /**
     * Current menu lines, split from a MainCanvas.texts entry and drawn by engine.drawOptions. The
     * up and down keys wrap choice within options.length, so options must be set before
     * optionsOpen or subOptionsOpen is raised.
     */
    private String[] options;
    /**
     * Shop tab: -1 before a tab is chosen, 0 for the cellFlags item list and 1 for the player's
     * bag grid. For any other value, paintShop draws nothing below the tabs.
     */
    public byte column;
    /**
     * Shop category row 0..3 highlighted in the buy tab. selectRow sets it and reloads cellFlags
     * together; the move down from the tabs sets it to 0 without a reload.
     */
    public byte row;
    /**
     * Shop grid cursor: an index into cellFlags in column 0 and into PlayerState.units in column
     * 1, or -1 when the grid has no focus. The sell grid draws it relative to pageIndex.
     */
    private byte cell;
    /**
     * Shop focus depth: 0 the tab buttons, 1 the category list, 2 the item grid, -1 after leaving.
     * Arrows and the detail box are drawn only for the matching depth.
     */
    public byte focus;
    /**
     * Map pan offset in pixels, added to every map, marker and hero position. handleKey state 7
     * moves it in steps of 10, within half of the map's spare width.
     */
    int scrollX;
    int scrollY;
    /**
     * Info-text scroll in lines, zero or negative. paintInfo adds listOffset * lineHeight to every
     * line's y, and handleKey state 6 moves it opposite to view.scrollIndex.
     */
    private int listOffset;
    /**
     * Number of bag rows drawn on the inventory page, four cells each. paint also sizes the scroll
     * bar from it, at rowCount * 18 - 2 pixels.
     */
    int rowCount;
    /**
     * First visible row of the current bag grid or list. A drawn cell shows the entry at (row <<
     * 2) + col + (pageIndex << 2), so each increment scrolls by one row of four.
     */
    int pageIndex;
    /**
     * Rewards already granted per progress list. tick searches each list from levels[list],
     * paintAchievements marks rows below it as done, and handleListKey picks the hint text by
     * comparing choice with it.
     */
    public int[] levels;
    /**
     * Counters kept by this screen. tick treats entries 5, 4 and 3 as the seconds, minutes and
     * hours of a play clock. handleEquipKey raises entry 1 to the highest upgrade level reached.
     * Entries 0, 1, 2 and 3 feed progress lists in tick.
     */
    public int[] stats;
    /**
     * Time in milliseconds of the last play-clock step. tick steps the clock at most once per
     * call, so a stall longer than a second still adds only one second.
     */
    public long lastTick;
    /**
     * Column 0 text of the progress row that tick last found reached.
     */
    public String hint;
    /**
     * X of the one-line hint drawn by paintClipped. scrollHint moves it left and resets it, and
     * hintWidth, the hint's pixel width, decides when the text has fully passed the limit.
     */
    int hintX;
    int hintWidth;
    /**
     * Phase of the running border around the equipped skill in paintSkillSlots. It advances on
     * every second call, and both it and animStep wrap at 1000.
     */
    private int animPhase;
    private int animStep;
    public static byte lastKey = 0;
    public byte sortMode;
    /**
     * Skill slot whose skill sits in PlayerState.slots[9], or -1. paintSkillSlots draws the
     * running border around this slot, and removing the skill sets it back to -1.
     */
    public byte equipSlot;
    /**
     * Field 14 of the skill equipped through handleSkillSlotKey, written through engine.menu.
     */
    public int selectedItem;
    /**
     * Second cursor mode whose meaning depends on the page. On the inventory page, true means the
     * equipped row (slots) and false the bag (units). In the progress list, true means the rows
     * have focus. On the skill tree, true means fire pays towards the next level. Each key on the
     * tab bar sets it true for tabs 0 and 1 and false otherwise.
     */
    public boolean listMode;
    /**
     * Text shared by hints and popups. Element 0 is the one-line scrolling hint drawn by
     * paintClipped, so code that moves a cursor rebuilds it as one joined line before measuring
     * hintWidth.
     */
    static String[] popupText = null;
    /**
     * Scroll position of the current popup, reset by every new message. paintPopup type 0 treats
     * it as pixels and moves it itself. Type 2 multiplies it by lineHeight, and only handleKey
     * moves it.
     */
    int holdTicks;
    /**
     * Lifetime of the detail popup in seconds. paint and paintShop hide the popup once
     * popupSeconds * 1000 ms have passed since popupStart; 30 gives 30000 ms.
     */
    private int popupSeconds;
    /**
     * Start time of the detail popup. Cursor moves reset it, so the lifetime restarts from the
     * last move.
     */
    public long popupStart;
    /**
     * Detail-popup flag checked by paint and paintShop. Together with popupType 2, it makes
     * handleKey route keys to the popup scroller.
     */
    public boolean popupVisible;
    /**
     * Direction of the automatic scroll in type 0 popups. True moves the text up 2 pixels per
     * frame; false moves it back down until holdTicks reaches 0.
     */
    private boolean scrollUp;
    /**
     * Step counter for the bobbing motion of slideBorder and drawArrow. Both methods share it and
     * slideOffset, so each arrow or border drawn in a frame advances the same motion.
     */
    private int slideStep;
    private int slideOffset;
    /**
     * Frames since the grow animation began. paintPopup grows the box only when this is even, so
     * each growth step lasts two frames.
     */
    private int popupFrame;
    /**
     * Current grown width and height (blinkX, blinkY) of the animated popup frame, clamped to
     * popupW and popupH at the end.
     */
    private int blinkX;
    private int blinkY;
    /**
     * Top-left corner of the animated popup frame, recomputed at each growth step to keep the
     * frame centred on the final box.
     */
    private int slideX;
    private int slideY;
    /**
     * Marquee offset for each of the two lines of a type 1 popup. It drops by 3 pixels per frame
     * and returns to 0 once the line has moved popupW plus its own width.
     */
    private int[] marqueeOffsets;
    /**
     * Lines drawn by paintPopup, set by showMessage and showPopup. Type 1 reads exactly two of
     * them.
     */
    private String[] popupLines;
    /**
     * Final box of the current message in screen pixels, as stored by showMessage.
     */
    private int popupX;
    private int popupY;
    private int popupW;
    private int popupH;
    /**
     * Whether paintPopup grows the box before it shows the text. view.wait turning true marks the
     * end of growth.
     */
    private boolean popupAnimating;
    /**
     * Popup layout: 0 is text that scrolls itself, 1 is two centred or marquee lines with soft-key
     * labels, 2 is text scrolled by keys. handleKey hands keys to the popup only for type 2.
     */
    private int popupType;
    /**
     * The full frame is drawn only while this is false. showMessage clears it.
     */
    private boolean popupDone;
    /**
     * With 0, lines are drawn from popupX; with 1, each line is centred on the screen width.
     */
    private int popupAlign;
    /**
     * Set by showPopup and cleared by showMessage. paint therefore calls showMessage once for text
     * queued by showPopup, and afterwards only repaints the stored box.
     */
    private boolean popupShown;
    /**
     * 24 by 24 tile that fillTiled repeats. loadResources creates it once.
     */
    private Image tileImage;
    /**
     * Text width handed to setSlotPopupText and setDialogText. paint sets it to 120 on inventory
     * frames.
     */
    int detailWidth;
    /**
     * Per-stat change the highlighted bag item would bring, in statIndex order. paint adds slot 4
     * to stat 0, slot 5 to stat 1, slot 0 to stat 2, slot 1 to stat 3, slot 2 to stat 13 and slot
     * 3 to stat 12, and signals the sign through the colour argument.
     */
    private int[] statDelta;
    /**
     * Scratch array for refreshStats: the new item's value for each stat, before the worn item is
     * subtracted.
     */
    private int[] statBase;
    /**
     * getValue field read for each statDelta slot, in the same order as bonusColumns in
     * refreshStats.
     */
    private int[] statIndex;
    /**
     * Call counter for drawAnimated. frameIndex moves on every third call, and the counter wraps
     * after 300.
     */
    private int frameCounter;
    private int frameIndex;
    /**
     * On tab 7, selects the settings page instead of the main menu, for both paint and handleKey.
     * Main-menu entry 1 sets it, and every way of leaving tab 7 clears it.
     */
    private boolean inSettings;
    /**
     * Each row holds the four arguments of one engine.warpTo call. The empty-slot choice in
     * handleSkillSlotKey uses row 0, and the type 11 item picks a row with
     * engine.nextInt(warpTargets.length).
     */
    private int[][] warpTargets;
    private static int tickCounter = 0;
    /**
     * Modal message flag shared by all instances. While it is set, paint draws the message box,
     * several handlers accept only the fire keys, and back or fire clear it first.
     */
    public static boolean popupOpen = false;
    /**
     * True while a menu from options is up; subOptionsOpen marks the second-level menu on the
     * skill tree. paint draws engine.drawOptions while either is set.
     */
    private static boolean optionsOpen = false;
    private static boolean subOptionsOpen = false;
    /**
     * -1 with no shop dialog; otherwise the current step of the buy or sell dialog in
     * handleShopKey.
     */
    public static byte confirmMode = -1;
    /**
     * Info-tab text, wrapped to the width of the text clip when the tab bar moves onto tab 5.
     * paintInfo reads it, so it must exist before tab 5's page is drawn.
     */
    private String[] infoLines;
    /**
     * One-element scroll position for the help text, set to 0 when help opens from the main menu.
     */
    int[] helpScroll;
    /**
     * Value of selected when the gem overlay opened: a display column in listMode, a bag index
     * otherwise. The overlay reuses selected for its own grid and restores this value on back.
     */
    private byte gemTarget;
    /**
     * Row of view.shopTable that loadItems reads. enterScreen sets it.
     */
    private int shopId;
    /**
     * Source of the shop detail: 1 for a cellFlags item, 2 for a bag item, 0 after leaving.
     */
    public byte infoKind;

    /**
     * Only defaults are set here. tileImage and the shop list are created later, by loadResources
     * and loadItems.
     */
    public GameMenuScreen(MainCanvas mainCanvas, World engine) {
        tab = 0;
        state = 0;
        pendingAction = -1;
        inGemGrid = false;
        choice = -1;
        column = -1;
        row = -1;
        cell = -1;
        focus = -1;
        scrollX = 0;
        scrollY = 0;
        listOffset = 0;
        rowCount = 6;
        pageIndex = 0;
        // One counter per progress list. tick indexes this array by list number, so view.bankList
        // may hold at most eight lists.
        levels = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        stats = new int[]{0, 0, 0, 0, 0, 0};
        lastTick = 0L;
        hint = "";
        hintX = 0;
        hintWidth = 0;
        animPhase = 0;
        animStep = 0;
        sortMode = 0;
        equipSlot = -1;
        selectedItem = 0;
        listMode = true;
        holdTicks = 0;
        popupSeconds = 30;
        popupStart = 0L;
        popupVisible = false;
        scrollUp = true;
        slideStep = 0;
        slideOffset = 0;
        popupFrame = 0;
        marqueeOffsets = new int[2];
        popupX = 0;
        popupY = 0;
        popupW = 0;
        popupH = 0;
        popupAnimating = false;
        popupType = 0;
        popupDone = false;
        popupShown = false;
        detailWidth = 0;
        statDelta = new int[6];
        statBase = new int[6];
        // Fields 7, 8, 5, 6, 3 and 4 of getValue: statDelta slot 0 comes from field 7, and slot 4
        // from field 3.
        statIndex = new int[]{7, 8, 5, 6, 3, 4};
        frameCounter = 0;
        frameIndex = 0;
        inSettings = false;
        warpTargets = new int[][]{{4, 20, 29, 2}};
        infoLines = null;
        helpScroll = new int[]{-1};
        gemTarget = 0;
        shopId = 0;
        infoKind = 0;
        view = mainCanvas;
        this.engine = engine;
    }

    /**
     * Draws one frame of the menu: the page for tab first, then the options menu and the modal
     * message over it, and finally the player's own paint and paintHud.
     */
    final void paint(Graphics graphics) {
        // tab + 1 is switched on, so case n draws tab n - 1 and the case numbers match the page
        // states used by handleKey.
        switch (tab + 1) {
            case 1:
                {
                    if (view.digitSprites != null) {
                        // Background frame 0, centred on the screen. The other pages use frames 1
                        // to 7 the same way.
                        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1,
                                MainCanvas.screenHeight >> 1, 0, -1);
                        short[] clip = {panelRect[0], panelRect[1], panelRect[2], panelRect[3]};
                        drawAnimated(graphics, view.portraitSprites, panelRect[4], panelRect[5], 3, false, clip);
                        // Stat id for each box. The loop runs i over 0, 2, ..., 18 and uses i / 2
                        // as the id index, while (i + 3) << 1 gives box starts 6, 10, 14 and so
                        // on. For i = 4 the id is statIds[2] = 1 and the box is panelRect[14..17].
                        int[] statIds = {11, 0, 1, 5, 6, 7, 2, 3, 13, 12};
                        for (int i = 0; i < statIds.length << 1; i += 2) {
                            view.drawNumberAligned(graphics,
                                    new short[]{panelRect[i + 3 << 1], panelRect[(i + 3 << 1) + 1], panelRect[i + 4 << 1],
                                    panelRect[(i + 4 << 1) + 1]}, engine.player.getStat(statIds[i / 2]), 1, 0);
                        }
                    }
                    paintTabs(graphics);
                    break;
                }
            case 2:
                {
                    if (view.digitSprites != null) {
                        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1,
                                MainCanvas.screenHeight >> 1, 1, -1);
                        int[] order = {0, 5, 1, 4, 3, 2};
                        for (int i = 0; i < 6; i++) {
                            graphics.setColor(12424020);
                            // Cells are 16-pixel squares 21 pixels apart, so display column 3
                            // starts at inventoryRect[0] + 63.
                            graphics.fillRect(inventoryRect[0] + i * 21, inventoryRect[1], 16, 16);
                            // An item id of 0 means an empty slot. The sprite frame is getValue
                            // field 2 minus one.
                            if (PlayerState.slots[order[i]][0] != 0) {
                                view.drawSpriteVec(graphics, view.digitSprites, inventoryRect[0] + i * 21 + 8,
                                        inventoryRect[1] + 8, 12,
                                        engine.player.getValue(PlayerState.slots[order[i]][0], 2, null) - 1);
                            }
                        }
                        // With the gem overlay open, the whole inventory body, tab bar included,
                        // is skipped; only paintGemGrid draws over the background.
                        if (!inGemGrid) {
                            // The equipped-row arrow needs listMode and a state other than 0, so
                            // no cursor shows while the tab bar has focus.
                            if (listMode && state != 0) {
                                drawArrow(graphics, inventoryRect[0] + 21 * selected + 8, inventoryRect[1] + 8);
                            }
                            // stat values with the change the selected item would bring
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[4], inventoryRect[5], inventoryRect[6], inventoryRect[7]},
                                    engine.player.getStat(0) + statDelta[4], 1,
                                    statDelta != null && statDelta[4] != 0 ? statDelta[4] > 0 ? 20 : 10 : 0);
                            // Colour argument: 20 for a positive delta, 10 for a negative one, 0
                            // when unchanged. The statDelta slots are read out of order because
                            // they follow statIndex, so slot 5 belongs to stat 1 here.
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[8], inventoryRect[9], inventoryRect[10], inventoryRect[11]},
                                    engine.player.getStat(1) + statDelta[5], 1,
                                    statDelta != null && statDelta[5] != 0 ? statDelta[5] > 0 ? 20 : 10 : 0);
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[12], inventoryRect[13], inventoryRect[14], inventoryRect[15]},
                                    engine.player.getStat(2) + statDelta[0], 1,
                                    statDelta != null && statDelta[0] != 0 ? statDelta[0] > 0 ? 20 : 10 : 0);
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[16], inventoryRect[17], inventoryRect[18], inventoryRect[19]},
                                    engine.player.getStat(3) + statDelta[1], 1,
                                    statDelta != null && statDelta[1] != 0 ? statDelta[1] > 0 ? 20 : 10 : 0);
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[20], inventoryRect[21], inventoryRect[22], inventoryRect[23]},
                                    engine.player.getStat(13) + statDelta[2], 1,
                                    statDelta != null && statDelta[2] != 0 ? statDelta[2] > 0 ? 20 : 10 : 0);
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[24], inventoryRect[25], inventoryRect[26], inventoryRect[27]},
                                    engine.player.getStat(12) + statDelta[3], 1,
                                    statDelta != null && statDelta[3] != 0 ? statDelta[3] > 0 ? 20 : 10 : 0);
                            // Bag grid: rowCount rows of four 16-pixel cells 18 pixels apart, each
                            // showing units[(row << 2) + col + (pageIndex << 2)]. With pageIndex
                            // 2, row 0, column 1 shows units[9].
                            for (int gridRow = 0; gridRow < rowCount; gridRow++) {
                                for (int gridCol = 0; gridCol < 4; gridCol++) {
                                    int index = (gridRow << 2) + gridCol + (pageIndex << 2);
                                    graphics.setColor(12424020);
                                    graphics.fillRect(inventoryRect[28] + gridCol * 18, inventoryRect[29] + gridRow * 18, 16, 16);
                                    // Cells past slotCount, or with an item id of 0 or below, stay
                                    // empty.
                                    if (index < PlayerState.slotCount && PlayerState.units[index][0] > 0) {
                                        view.drawSpriteVec(graphics, view.digitSprites, inventoryRect[28] + gridCol * 18 + 8,
                                                inventoryRect[29] + gridRow * 18 + 8, 12,
                                                engine.player.getValue(PlayerState.units[index][0], 2, null) - 1);
                                        short itemId = PlayerState.units[index][0];
                                        // The count is drawn only for items whose stackSize is not
                                        // -1. paintShop tests a getValue field instead.
                                        if (engine.player.stackSize(itemId) != -1) {
                                            new StringBuffer().append("").append(PlayerState.units[index][1]).toString();
                                            view.drawNumberAligned(graphics,
                                                    new short[]{(short) (inventoryRect[28] + gridCol * 18 + 8),
                                                    (short) (inventoryRect[29] + gridRow * 18 + 8),
                                                    (short) (inventoryRect[28] + gridCol * 18 + 16),
                                                    (short) (inventoryRect[29] + gridRow * 18 + 16)},
                                                    PlayerState.units[index][1], 4, 0);
                                        }
                                    }
                                }
                            }
                            // Bag arrow at column selected % 4 and visible row selected / 4 -
                            // pageIndex. selected 13 with pageIndex 1 lands on column 1, row 2.
                            if (!listMode) {
                                drawArrow(graphics, inventoryRect[28] + selected % 4 * 18 + 8,
                                        inventoryRect[29] + (selected / 4 - pageIndex) * 18 + 8);
                            }
                            view.drawScrollBar(graphics, inventoryRect[28] + 72, inventoryRect[29], rowCount * 18 - 2, 160, 18, 1);
                            // The detail box sits 30 pixels inside the 176 by 208 page on both
                            // axes.
                            int popupLeft = (MainCanvas.screenWidth - 176) / 2 + 30;
                            int popupTop = (MainCanvas.screenHeight - 208) / 2 + 30;
                            detailWidth = 120;
                            if (popupVisible) {
                                // The detail popup lasts popupSeconds seconds. After that it is
                                // hidden and popupStart is restarted.
                                if (System.currentTimeMillis() - popupStart < popupSeconds * 1000) {
                                    // popupShown is true only on the first frame after showPopup,
                                    // so showMessage lays the text out once; later frames only
                                    // repaint the stored box.
                                    if (popupText != null && state != 0 && popupShown) {
                                        showMessage(popupText, popupLeft, popupTop, detailWidth, 148, engine.listStyle, false, 2,
                                                false, -1, -1, 0);
                                    }
                                    paintPopup(graphics);
                                } else {
                                    popupStart = System.currentTimeMillis();
                                    popupVisible = false;
                                }
                            }
                            // Stat 10 in the box at inventoryRect[30..33].
                            view.drawNumberAligned(graphics,
                                    new short[]{inventoryRect[30], inventoryRect[31], inventoryRect[32], inventoryRect[33]},
                                    engine.player.stats[10], 1, 0);
                            paintTabs(graphics);
                        }
                    }
                    // Drawn after the inventory so that it overlays it. When inGemGrid is true,
                    // the inventory body above was skipped.
                    if (inGemGrid) {
                        paintGemGrid(graphics);
                    }
                    break;
                }
            case 3:
                paintSkillSlots(graphics);
                break;
            case 4:
                paintSkillTree(graphics);
                break;
            case 5:
                paintAchievements(graphics);
                break;
            case 6:
                paintInfo(graphics);
                break;
            case 7:
                {
                    if (view.digitSprites != null) {
                        // Map tab: background frame 4, a tiled fill of the viewport, then map
                        // sprite 17 offset by scrollX and scrollY and clipped to the viewport.
                        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1,
                                MainCanvas.screenHeight >> 1, 4, -1);
                        paintTabs(graphics);
                        // fillTiled leaves the Graphics clip set to the viewport.
                        fillTiled(graphics, listRect[0], listRect[1], listRect[2] - listRect[0], listRect[3] - listRect[1]);
                        short[] clip = {listRect[0], listRect[1], listRect[2], listRect[3]};
                        view.drawSpriteVecClip(graphics, view.digitSprites, (MainCanvas.screenWidth >> 1) + scrollX,
                                (MainCanvas.screenHeight >> 1) + scrollY, 17, -1, clip);
                        // mapPoints holds x, y pairs. The marker uses the point number returned by
                        // register(2, 0, false); the hero uses column 6 of its questTable row.
                        int markerX = mapPoints[engine.register(2, 0, false) << 1] + scrollX;
                        int markerY = mapPoints[(engine.register(2, 0, false) << 1) + 1] + scrollY;
                        int heroPoint = MainCanvas.accessBits(view.questTable, PlayerState.selectedIndex, 6, 0, null, false);
                        int heroX = mapPoints[heroPoint << 1] + scrollX;
                        int heroY = mapPoints[(heroPoint << 1) + 1] + scrollY;
                        // markerX and markerY are read before this test, so mapPoints must cover
                        // the returned point even when no marker is drawn.
                        if (engine.register(2, 0, false) <= 47) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, markerX, markerY, 12, 32, clip);
                        }
                        // Hero animation frame: canvas tick / 4, modulo the frame count in element
                        // 1 of heroSprites, so each frame holds for four tick values.
                        engine.canvas.drawSpriteVecClip(graphics, engine.canvas.heroSprites, heroX, heroY,
                                engine.canvas.tick / 4 % ((short[]) engine.canvas.heroSprites.elementAt(1)).length, -1, clip);
                        // Bobbing sprite pairs at the top and bottom middle and at the left and
                        // right middle of the viewport, all sharing the slide counters with
                        // drawArrow.
                        slideBorder(graphics, listRect[0] + (listRect[2] - listRect[0]) / 2, listRect[1],
                                listRect[0] + (listRect[2] - listRect[0]) / 2, listRect[3], true);
                        slideBorder(graphics, listRect[0], listRect[1] + (listRect[3] - listRect[1]) / 2, listRect[2],
                                listRect[1] + (listRect[3] - listRect[1]) / 2, false);
                        // blinking edge arrow pointing towards the hero when it is off the visible map area
                        if (heroX > listRect[0] && heroX < listRect[2] && heroY > listRect[1] && heroY < listRect[3]
                                || (view.tick / 10 % 2 == 0 || state == 0)) {
                            break;
                        }
                        // The arrow is skipped when the hero is inside the viewport, when tick /
                        // 10 is even, or when the tab bar has focus. Otherwise the hero's offset
                        // from the viewport centre picks one of eight frames of sprite 13, with a
                        // 20-pixel dead zone. For dx = 50, dy = -30, the first test that holds is
                        // dx > 0 and dy <= -20, so the top-right frame 7 is drawn.
                        int dx = heroX - (listRect[0] + (listRect[2] - listRect[0]) / 2);
                        int dy = heroY - (listRect[1] + (listRect[3] - listRect[1]) / 2);
                        if (dx > 0 && dy >= 20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[2], listRect[3], 13, 5, clip);
                            break;
                        }
                        if (dx > 0 && dy < 20 && dy > -20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[2],
                                    listRect[3] - (listRect[3] - listRect[1]) / 2, 13, 6, clip);
                            break;
                        }
                        if (dx > 0 && dy <= -20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[2], listRect[1], 13, 7, clip);
                            break;
                        }
                        if (dx < 20 && dx > -20 && dy < 0) {
                            view.drawSpriteVecClip(graphics, view.digitSprites,
                                    listRect[2] - (listRect[2] - listRect[0]) / 2, listRect[1], 13, 0, clip);
                            break;
                        }
                        if (dx <= -20 && dy < 0) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[0], listRect[1], 13, 1, clip);
                            break;
                        }
                        if (dx <= 0 && dy < 20 && dy > -20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[0],
                                    listRect[3] - (listRect[3] - listRect[1]) / 2, 13, 2, clip);
                            break;
                        }
                        if (dx <= 0 && dy > 20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites, listRect[0], listRect[3], 13, 3, clip);
                            break;
                        }
                        if (dx < 20 && dx > -20 && dy > 20) {
                            view.drawSpriteVecClip(graphics, view.digitSprites,
                                    listRect[2] - (listRect[2] - listRect[0]) / 2, listRect[3], 13, 4, clip);
                        }
                    }
                    break;
                }
            // Tab 7 shows the settings page when inSettings is set, and the main menu otherwise.
            case 8:
                if (!inSettings) {
                    paintMainMenu(graphics);
                    break;
                }
                paintSettings(graphics);
                break;
            default:
                break;
        }
        // The options menu is drawn over whichever page is active, through engine.drawOptions with
        // the shared options array.
        if (optionsOpen || subOptionsOpen) {
            engine.drawOptions(graphics, -1, -1, options, 0);
        }
        // A message queued from this path is laid out as a centred 120 by 70 box. showMessage runs
        // once per showPopup, and paintPopup runs every frame.
        if (popupOpen) {
            if (popupShown) {
                showMessage(popupText, (MainCanvas.screenWidth - 120) / 2, (MainCanvas.screenHeight - 70) / 2, 120, 70,
                        engine.dialogStyle, true, 0, false, -1, -1, 1);
            }
            paintPopup(graphics);
        }
        // Player drawing comes after every menu layer, so it ends up on top.
        engine.player.paint(graphics);
        engine.player.paintHud(graphics);
    }

    /**
     * Returns to the tab bar: state becomes 0, selected becomes -1, and World.flags[3] is cleared.
     */
    private void resetSelection(int unused) {
        state = 0;
        if (state == 0) {
            selected = -1;
        } else {
            selected = 0;
        }
        World.flags[3] = 0;
    }

    /**
     * Reads item ids for the shop into cellFlags, which has 25 entries and is created once, then
     * zeroed on reuse. The text comes from vector at (shopId, category). Every part must parse as
     * an int, and there may be at most 25.
     */
    private void loadItems(int category, int count, Vector vector) {
        // The array is reused: second and later calls zero all 25 entries, so ids from the
        // previous category do not remain.
        if (cellFlags == null) {
            cellFlags = new int[25];
        } else {
            for (int idx = 0; idx < cellFlags.length; idx++) {
                cellFlags[idx] = 0;
            }
        }
        String[] text = {""};
        // category is the column read from row shopId. The parts returned by splitByAny are parsed
        // in order into cellFlags[0], [1] and so on.
        MainCanvas.accessBits(vector, shopId, category, 0, text, false);
        String[] parts;
        int length;
        // Text that splits into a single empty part leaves every cell at 0, which paintShop
        // draws as empty.
        if ((length = (parts = MainCanvas.splitByAny(text[0], '\n', '|')).length) > 1
                || length == 1 && !parts[0].equals("")) {
            for (int idx = 0; idx < length; idx++) {
                cellFlags[idx] = Integer.parseInt(parts[idx]);
            }
        }
    }

    /**
     * Draws the shop. The tab buttons come first. For column 1 the player's bag follows as a 4 by
     * 4 page of cells. For column 0 or -1 the four category buttons and a 5 by 4 item grid from
     * cellFlags follow, then the stat 10 line. Arrows appear only at the current focus depth.
     */
    public final void paintShop(Graphics graphics) {
        if (view.digitSprites != null) {
            int left = (MainCanvas.screenWidth - 176) / 2;
            int top = (MainCanvas.screenHeight - 208) / 2;
            // The width of a fixed two-character label, in the current font, sizes every category
            // button.
            int stringWidth = graphics.getFont().stringWidth("\u6b66\u5668");
            byte lineH = view.lineHeight;
            view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 4, -1);
            int tabX = left + 40;
            // Tabs start 40 pixels in and 33 pixels down in the 176 by 208 page, and are 68 pixels
            // apart.
            int tabY = top + 5 + 28;
            int tabCount = 2;
            // In compact mode only the first tab is drawn, and handleShopKey refuses the move to
            // tab 1.
            if (view.compact) {
                tabCount = 1;
            }
            for (int idx = 0; idx < tabCount; idx++) {
                int tint = -100;
                // The current tab gets a highlight tint; the others pass -100.
                if (idx == column) {
                    tint = 15848328;
                }
                view.drawPanelFrame(graphics, 2, tabX + idx * 68, tabY, 28, 28, tint, 0, 0, 0);
                view.drawSpriteVec(graphics, view.digitSprites, tabX + 14 + idx * 68, tabY + 14, 9, idx + 21);
                if (idx == column && focus == 0) {
                    drawArrow(graphics, tabX + idx * 68 + 14, tabY + 14);
                }
            }
            // Sell tab: 4 by 4 cells 21 pixels apart, each showing units[(row << 2) + col +
            // (pageIndex << 2)], so pageIndex scrolls the bag one row of four at a time.
            if (column == 1) {
                int gx = left + 36;
                int gy = tabY + 28;
                int cellX = gx + 10;
                int cellY = gy + 11;
                for (int gridRow = 0; gridRow < 4; gridRow++) {
                    for (int gridCol = 0; gridCol < 4; gridCol++) {
                        int unitIdx = (gridRow << 2) + gridCol + (pageIndex << 2);
                        graphics.setColor(-4353196);
                        graphics.fillRect(cellX + gridCol * 21, cellY + gridRow * 21, 20, 20);
                        if (unitIdx < PlayerState.slotCount && PlayerState.units[unitIdx][0] > 0) {
                            view.drawSpriteVec(graphics, view.digitSprites, cellX + gridCol * 21 + 10,
                                    cellY + gridRow * 21 + 10, 12,
                                    engine.player.getValue(PlayerState.units[unitIdx][0], 2, null) - 1);
                            short itemId = PlayerState.units[unitIdx][0];
                            // Counts are shown only for items whose getValue field 1 is above 8.
                            if (engine.player.getValue(itemId, 1, null) > 8) {
                                new StringBuffer().append("").append(PlayerState.units[unitIdx][1]).toString();
                                view.drawNumberAligned(graphics,
                                        new short[]{(short) (cellX + gridCol * 21 + 10), (short) (cellY + gridRow * 21 + 10),
                                        (short) (cellX + gridCol * 21 + 20), (short) (cellY + gridRow * 21 + 20)},
                                        PlayerState.units[unitIdx][1], 4, 0);
                            }
                        }
                    }
                }
                // Arrow position relative to pageIndex: cell 9 with pageIndex 1 sits in column 1,
                // visible row 1.
                if (cell != -1) {
                    drawArrow(graphics, cellX + cell % 4 * 21 + 10, cellY + (cell / 4 - pageIndex) * 21 + 10);
                }
                view.drawScrollBar(graphics, cellX + 105, cellY, 83, 189, 21, 1);
                if (popupText != null && popupVisible) {
                    paintPopup(graphics);
                }
            } else if (column == 0 || column == -1) {
                // Buy tab. It is also drawn before any tab is chosen, when column is -1.
                int textX = left + 58 + 6;
                new StringBuffer().append("").append(engine.player.stats[10]).toString();
                int slotW = stringWidth + 10;
                int slotH = lineH + 6;
                int listX = left + 12;
                // Vertical start of the four category buttons; (slotH + 3) << 2 is the height of
                // four buttons with their gaps. On a 176 by 208 screen with lineHeight 12, tabY is
                // 33 and slotH is 18, so listY = 33 + 28 + (236 - 33 - 84) / 2 = 120.
                int listY = tabY + 28 + (208 - tabY + 28 - (slotH + 3 << 2)) / 2;
                int arrowX = 0;
                int arrowY = 0;
                for (int idx = 0; idx < 4; idx++) {
                    int tintColour = -100;
                    if (idx == row) {
                        tintColour = 13997620;
                    }
                    // The buttons use sprite frames 23 to 26, and the one at index row gets the
                    // highlight tint.
                    view.drawPanelFrame(graphics, 2, listX - 2, listY + idx * (slotH + 3), slotW, slotH, tintColour, 0, 0, 0);
                    view.drawSpriteVec(graphics, view.digitSprites, listX + slotW / 2, listY + slotH / 2 + idx * (slotH + 3),
                            9, idx + 21 + 2);
                    // The arrow position is only recorded inside the loop and drawn after it.
                    // arrowX 0 means there is no arrow.
                    if (idx == row && focus == 1) {
                        arrowX = listX + slotW / 2;
                        arrowY = listY + idx * (slotH + 3) + slotH / 2;
                    }
                }
                if (arrowX != 0) {
                    drawArrow(graphics, arrowX, arrowY);
                }
                int hitX = 0;
                int hitY = 0;
                int bagX = listX + slotW + 10;
                int bagY = listY + 10;
                // Item grid of 5 rows by 4 showing cellFlags[0..19]; an entry of 0 is an empty
                // cell. Only 20 of the 25 entries are drawn.
                for (int gridRow = 0; gridRow < 5; gridRow++) {
                    for (int gridCol = 0; gridCol < 4; gridCol++) {
                        int itemIdx = (gridRow << 2) + gridCol;
                        graphics.setColor(-4353196);
                        graphics.fillRect(bagX + gridCol * 21, bagY + gridRow * 21, 20, 20);
                        if (cellFlags[itemIdx] != 0) {
                            view.drawSpriteVec(graphics, view.digitSprites, bagX + gridCol * 21 + 10, bagY + gridRow * 21 + 10,
                                    12, engine.player.getValue(cellFlags[itemIdx], 2, null) - 1);
                        }
                        // Same deferred arrow as the category list, used for the grid cell when
                        // focus is 2.
                        if (itemIdx == cell && focus == 2) {
                            hitX = bagX + gridCol * 21;
                            hitY = bagY + gridRow * 21;
                        }
                    }
                }
                if (hitX != 0) {
                    drawArrow(graphics, hitX + 10, hitY + 10);
                }
                // The coin icon and the stat 10 value use inventoryRect, so the inventory layout
                // must be loaded for the shop as well.
                view.drawSpriteVec(graphics, view.digitSprites, textX - 10, inventoryRect[31], 12, 31);
                view.drawNumberAligned(graphics,
                        new short[]{inventoryRect[30], inventoryRect[31], inventoryRect[32], inventoryRect[33]},
                        engine.player.stats[10], 1, 0);
                // The detail popup shows only while the grid has focus, and expires after
                // popupSeconds, like the inventory one.
                if (popupText != null && focus == 2 && popupVisible) {
                    if (System.currentTimeMillis() - popupStart < popupSeconds * 1000) {
                        if (popupText != null) {
                            paintPopup(graphics);
                        }
                    } else {
                        popupStart = System.currentTimeMillis();
                        popupVisible = false;
                    }
                }
            }
            // Modal shop messages are drawn last, on top of the grid.
            if (popupOpen) {
                paintPopup(graphics);
            }
        }
    }

    /**
     * Draws the text page for the current area: the title from column 0 of its questTable row, then
     * infoLines clipped to listRect[8..11].
     */
    private void paintInfo(Graphics graphics) {
        if (view.digitSprites != null) {
            paintTabs(graphics);
            view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 6, -1);
            String[] text = {""};
            MainCanvas.accessBits(view.questTable, PlayerState.selectedIndex, 0, 0, text, false);
            view.drawStyledString(graphics, MainCanvas.screenWidth >> 1, listRect[5] + view.lineHeight / 2 - 2, text[0],
                    Graphics.TOP | Graphics.HCENTER,
                    1, engine.colors[engine.textColorIndex], engine.colors[engine.outlineColorIndex]);
            // The clip limits drawing to the text area, so scrolled lines outside it are cut off.
            graphics.setClip(listRect[8], listRect[9], listRect[10] - listRect[8], listRect[11] - listRect[9]);
            for (int idx = 0; idx < infoLines.length; idx++) {
                view.drawMarkupText(graphics, infoLines[idx], listRect[8],
                        listRect[9] + idx * view.lineHeight + listOffset * view.lineHeight, 0, 0);
            }
            // The scroll range passed is the number of lines beyond one screen, plus one: 20 lines
            // with room for 8 gives 13.
            view.drawScrollBar(graphics, listRect[12] + 1, listRect[13], listRect[15] - listRect[13],
                    infoLines.length - (listRect[11] - listRect[9]) / view.lineHeight + 1, view.lineHeight, 2);
            graphics.setColor(0);
            graphics.fillRect(listRect[10], listRect[11], 1, 1);
            graphics.fillRect(listRect[12], listRect[13], 1, 1);
        }
        paintTabs(graphics);
    }

    /**
     * Keys for the skill-slot page (state 3): move across five slots, open a menu on fire, and act
     * on the chosen row. On a filled slot, choice 0 equips the slot's skill into
     * PlayerState.slots[9] or removes it. On an empty slot, choice 0 leaves the menu and travels
     * to warpTargets[0]. After each key, the hint for the slot under the cursor is rebuilt if the
     * cursor moved.
     */
    private void handleSkillSlotKey(int key) {
        // Only key -1 or 50 on slot 0 with no menu open skips this block, and then the method
        // returns to the tab bar at its end.
        if (key != -1 && key != 50 || selected != 0 || optionsOpen) {
            // While a message is up, only the three fire codes get through, and the first of them
            // closes the message.
            if (popupOpen && key != -6 && key != -5 && key != 53) {
                return;
            }
            int prevSelected = selected;
            switch (key) {
                case -8:
                case -7:
                    if (optionsOpen) {
                        subOptionsOpen = false;
                        optionsOpen = false;
                        break;
                    }
                    // Back with no menu open returns to the tab bar.
                    view.openPage(0);
                    subOptionsOpen = false;
                    optionsOpen = false;
                    break;
                case -6:
                case -5:
                case 53:
                    {
                        if (popupOpen) {
                            popupOpen = false;
                            return;
                        }
                        // skillId is 0 for an empty slot. Its type is read anyway but is used only
                        // when the slot is filled.
                        short skillId = PlayerState.skills[selected][0];
                        int skillType = engine.player.getValue(skillId, 1, null);
                        // A menu is already open: the chosen row acts, and the other rows close
                        // it.
                        if (optionsOpen && !subOptionsOpen) {
                            if (PlayerState.skills[selected][0] != 0) {
                                switch (choice) {
                                    case 0:
                                        optionsOpen = false;
                                        // Equipping a skill of a different type: the skill slot
                                        // whose type matches the item now in slots[9] is swapped
                                        // with this one, then this skill goes into slots[9].
                                        // otherSlot stays -1 when no skill matches, and switchSkill
                                        // receives it unchanged.
                                        if (skillType != engine.player.getValue(PlayerState.slots[9][0], 1, null)) {
                                            int equippedType = engine.player.getValue(PlayerState.slots[9][0], 1, null);
                                            int otherSlot = -1;
                                            for (int idx = 0; idx < PlayerState.skills.length; idx++) {
                                                if (engine.player.getValue(PlayerState.skills[idx][0], 1, null) == equippedType) {
                                                    otherSlot = idx;
                                                    break;
                                                }
                                            }
                                            engine.player.switchSkill(selected, otherSlot);
                                            PlayerState.slots[9][0] = PlayerState.skills[selected][0];
                                            equipSlot = (byte) selected;
                                            engine.menu.selectedItem = engine.player.getValue(PlayerState.slots[9][0], 14, null);
                                        } else if (engine.player.attrs[9] != 10 && engine.player.attrs[9] != 8) {
                                            engine.player.removeSkill(selected, true);
                                            for (int idx = 0; idx < PlayerState.slots[9].length; idx++) {
                                                PlayerState.slots[9][idx] = 0;
                                            }
                                            equipSlot = -1;
                                        } else {
                                            popupOpen = true;
                                            String[] message = {view.getText(33, 0)};
                                            showMessage(message, (MainCanvas.screenWidth - 176) / 2 + 15,
                                                    (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                                    2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                        }
                                        // choice returns to -1 so no row stays highlighted.
                                        choice = -1;
                                        break;
                                    case 1:
                                        optionsOpen = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Empty slot, choice 0: the player is resumed, setScriptPage(4, 1,
                            // selected + 1) is called and the player is warped to warpTargets[0].
                            // saveGame(1) runs before view.travelled is set, so it only runs when
                            // travelled was still false.
                            switch (choice) {
                                case 0:
                                    {
                                        optionsOpen = false;
                                        choice = -1;
                                        holdTicks = 0;
                                        popupStart = System.currentTimeMillis();
                                        // Same leave sequence as the back key on the tab bar:
                                        // register(0, 6, true), enableAll, tab 0 and state 0,
                                        // followed by the travel calls.
                                        engine.register(0, 6, true);
                                        engine.player.enableAll();
                                        tab = 0;
                                        state = 0;
                                        popupOpen = false;
                                        optionsOpen = false;
                                        if (!view.travelled) {
                                            engine.saveGame(1);
                                        }
                                        view.travelled = true;
                                        engine.setScriptPage(4, 1, selected + 1, true);
                                        engine.warpTo(warpTargets[0][0], warpTargets[0][1], warpTargets[0][2], warpTargets[0][3]);
                                        // The canvas key-timing fields are cleared after
                                        // travelling, as on handleKey's own exit path.
                                        view.lastKeyTime = System.currentTimeMillis();
                                        view.tapCount = 0;
                                        view.doubleTapped = false;
                                        view.heldKey = -1;
                                        break;
                                    }
                                case 1:
                                    optionsOpen = false;
                                    break;
                                default:
                                    optionsOpen = false;
                                    break;
                            }
                            break;
                        }
                        // No menu open. A filled slot opens texts[31] when its type matches the
                        // worn item and texts[30] otherwise. This is the same test choice 0 uses
                        // to pick between removing and equipping.
                        if (PlayerState.skills[selected][0] != 0) {
                            popupVisible = false;
                            choice = 0;
                            optionsOpen = true;
                            holdTicks = 0;
                            if (skillType == engine.player.getValue(PlayerState.slots[9][0], 1, null)) {
                                options = view.splitLines(MainCanvas.texts[31]);
                                break;
                            }
                            options = view.splitLines(MainCanvas.texts[30]);
                            break;
                        }
                        // Empty slot: every index except 2 opens texts[32], and an empty slot 2
                        // opens nothing.
                        if (selected != 2) {
                            popupVisible = false;
                            choice = 0;
                            optionsOpen = true;
                            holdTicks = 0;
                            options = view.splitLines(MainCanvas.texts[32]);
                        }
                        break;
                    }
                case -4:
                case 54:
                    // Slots 0..4. Moves are ignored while a menu is up.
                    if (!optionsOpen && !subOptionsOpen && selected < 4) {
                        selected++;
                    }
                    break;
                case -3:
                case 52:
                    if (!optionsOpen && !subOptionsOpen && selected != 0 && selected > 0) {
                        selected--;
                    }
                    break;
                // Key -2 or 56 only cycles the menu, wrapping from the last row to 0. Without a
                // menu it does nothing on this page.
                case -2:
                case 56:
                    if (!optionsOpen && !subOptionsOpen) {
                        break;
                    }
                    if (choice < options.length - 1) {
                        choice++;
                        break;
                    }
                    choice = 0;
                    break;
                case -1:
                case 50:
                    // Key -1 or 50 with no menu open leaves for the tab bar from any slot the
                    // guard let through.
                    if (!optionsOpen && !subOptionsOpen) {
                        view.openPage(0);
                        subOptionsOpen = false;
                        optionsOpen = false;
                        return;
                    }
                    if (choice > 0) {
                        choice--;
                        break;
                    }
                    choice = options.length - 1;
                    break;
                default:
                    break;
            }
            // The cursor moved. The slot's description, describe(60 + selected, 0), is wrapped at
            // 128 pixels and the pieces are joined back into popupText[0], so lines "ab" and "cd"
            // become one hint line "abcd" that scrolls sideways.
            if (!optionsOpen && !popupOpen && prevSelected != selected) {
                (popupText = new String[1])[0] = "";
                popupText = view.wrapMarkup(engine.player.describe(60 + selected, 0), '|', 128);
                for (int idx = 1; idx < popupText.length; idx++) {
                    StringBuffer buffer = new StringBuffer();
                    String[] lines = popupText;
                    lines[0] = buffer.append(lines[0]).append(popupText[idx]).toString();
                }
                // Width and start x for the new hint, which scrollHint then moves.
                hintWidth = view.font.stringWidth(popupText[0]);
                hintX = buttonRect[4];
            }
            // The hint moves two pixels per call of this handler.
            scrollHint(buttonRect[4], buttonRect[2]);
            return;
        }
        view.openPage(0);
        subOptionsOpen = false;
        optionsOpen = false;
    }

    /**
     * Advances the play clock in stats[5], [4] and [3] and checks the progress lists in
     * view.bankList. For each list it computes the current progress and searches rows from
     * levels[list] for one whose threshold is met. On a match it grants the reward, raises
     * levels[list], recalculates and returns, so one call grants at most one reward.
     */
    public final void tick() {
        // Clock step when at least 1000 ms have passed. Seconds roll into minutes at 60 and
        // minutes into hours at 60, so with stats[4] and stats[5] both at 59, one step raises
        // stats[3] and zeroes both.
        if (System.currentTimeMillis() - lastTick >= 1000L) {
            lastTick = System.currentTimeMillis();
            stats[5]++;
            if (stats[5] >= 60) {
                stats[4]++;
                stats[5] = 0;
                if (stats[4] >= 60) {
                    stats[3]++;
                    stats[4] = 0;
                }
            }
        }
        // Progress for each list: 0 is stats[0], 1 stat 11, 2 stat 10, 3 the number of filled
        // skill slots, 4 stats[1], 5 stats[3], 6 stats[2]. Any other list keeps 0.
        for (int listIdx = 0; listIdx < view.bankList.length; listIdx++) {
            int progress = 0;
            switch (listIdx) {
                case 0:
                    progress = stats[0];
                    break;
                case 1:
                    progress = engine.player.getStat(11);
                    break;
                case 2:
                    progress = engine.player.getStat(10);
                    break;
                case 3:
                    for (int idx = 0; idx < PlayerState.skills.length; idx++) {
                        if (PlayerState.skills[idx][0] != 0) {
                            progress++;
                        }
                    }
                    break;
                case 4:
                    progress = stats[1];
                    break;
                case 5:
                    progress = stats[3];
                    break;
                case 6:
                    progress = stats[2];
                    break;
                default:
                    break;
            }
            // Rows in the list are (size - 2) >> 1, so a vector of 12 elements holds 5 rows.
            int entries = view.bankList[listIdx].size() - 2 >> 1;
            int level = levels[listIdx];
            int reached;
            // Scan: rows whose column 1 threshold is above progress are passed over. The first row
            // whose threshold is at most progress counts as reached, and its column 0 text goes to
            // hint. Reaching entries ends the scan with no match. With levels 0, thresholds 10 and
            // 3 and progress 5, row 0 is passed and row 1 is reached.
            while (true) {
                if (level >= entries) {
                    reached = 0;
                    break;
                }
                if (progress < MainCanvas.accessBits(engine.canvas.bankList[listIdx], level, 1, 0, null, false)) {
                    level++;
                    continue;
                }
                String[] text = {""};
                MainCanvas.accessBits(engine.canvas.bankList[listIdx], level, 0, 0, text, false);
                hint = text[0];
                reached = 1;
                break;
            }
            // The reward is read from row levels[listIdx]: column 2, plus columns 3 and 4 for list
            // 1. List 0 adds to stat 2, list 1 stores three items, list 2 adds to stat 3, lists 3
            // and 5 add to stat 10, list 4 adds to stat 13, and list 6 only advances its level.
            if (reached != 0) {
                switch (listIdx) {
                    case 0:
                        engine.player.addStat(
                                MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false), 2);
                        break;
                    case 1:
                        {
                            engine.player.storeItem(PlayerState.units,
                                    MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false),
                                    0, -1);
                            engine.player.storeItem(PlayerState.units,
                                    MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 3, 0, null, false),
                                    0, -1);
                            engine.player.storeItem(PlayerState.units,
                                    MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 4, 0, null, false),
                                    0, -1);
                            break;
                        }
                    case 2:
                        engine.player.addStat(
                                MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false), 3);
                        break;
                    case 3:
                        engine.player.addStat(
                                MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false), 10);
                        break;
                    case 4:
                        engine.player.addStat(
                                MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false), 13);
                        break;
                    case 5:
                        engine.player.addStat(
                                MainCanvas.accessBits(engine.canvas.bankList[listIdx], levels[listIdx], 2, 0, null, false), 10);
                        break;
                    default:
                        break;
                }
                // The count goes up by one per reward, and the early return leaves later lists for
                // the next call.
                levels[listIdx]++;
                engine.player.recalculate();
                engine.register(0, 15, true);
                return;
            }
        }
    }

    /**
     * Keys for the progress-list page (state 5). Without listMode, the cursor walks the lists
     * (selected); with it, the cursor walks the rows of one list (choice), paged four at a time by
     * pageIndex. Fire on a row opens its description. After a row change, the hint line shows
     * either a done text or the current progress value.
     */
    private void handleListKey(int key) {
        // The page is left directly only for key -1 or 50 on list 0, with no menu open and
        // listMode off.
        if (key != -1 && key != 50 || selected != 0 || optionsOpen || listMode) {
            int prevChoice = choice;
            // The column count comes from element 0, a String[], so the description is column
            // length - 1. size is the row count, computed as in tick.
            int length = ((String[]) view.bankList[selected].elementAt(0)).length;
            int size = view.bankList[selected].size() - 2 >> 1;
            switch (key) {
                case -8:
                case -7:
                    // Back steps out one layer at a time: the message, then the menu, then row
                    // focus (resetting choice, scroll and pageIndex), then the tab bar.
                    if (popupOpen) {
                        popupOpen = false;
                        break;
                    }
                    if (optionsOpen) {
                        subOptionsOpen = false;
                        optionsOpen = false;
                        break;
                    }
                    if (listMode) {
                        listMode = false;
                        choice = -1;
                        view.scrollIndex = 0;
                        pageIndex = 0;
                        break;
                    }
                    view.openPage(0);
                    break;
                case -6:
                case -5:
                case 53:
                    if (popupOpen) {
                        popupOpen = false;
                        break;
                    }
                    // Fire on a row: its last column, wrapped at 106 pixels, goes into a 116 by
                    // 148 box placed 30 pixels inside the page.
                    if (listMode) {
                        popupOpen = true;
                        String[] text = {""};
                        MainCanvas.accessBits(engine.canvas.bankList[selected], choice, length - 1, 0, text, false);
                        int dialogX = (MainCanvas.screenWidth - 176) / 2 + 30;
                        int dialogY = (MainCanvas.screenHeight - 208) / 2 + 30;
                        showMessage(view.wrapMarkup(text[0], '|', 106), dialogX, dialogY, 116, 148, engine.listStyle, false, 2,
                                false, -1, -1, 0);
                        break;
                    }
                    // Fire on a list enters its rows at row 0.
                    listMode = true;
                    choice = 0;
                    break;
                case -4:
                case 54:
                    // Key -4 or 54 enters the rows and -3 or 52 leaves them. Both reset scrolling.
                    if (!listMode) {
                        listMode = true;
                        choice = 0;
                        view.scrollIndex = 0;
                        pageIndex = 0;
                    }
                    break;
                case -3:
                case 52:
                    if (listMode) {
                        listMode = false;
                        view.scrollIndex = 0;
                        pageIndex = 0;
                        choice = -1;
                    }
                    break;
                case -2:
                case 56:
                    // pageIndex stays 0 for rows 0..3 and then follows the row one for one, so row
                    // 4 gives pageIndex 1 and row 6 gives 3. The cursor stays on the fourth
                    // visible row, and paintAchievements highlights min(choice, 3) to match.
                    if (listMode) {
                        if (choice < size - 1) {
                            choice++;
                            view.scrollIndex++;
                            if (choice > 3) {
                                pageIndex++;
                                break;
                            }
                            pageIndex = 0;
                        }
                        break;
                    }
                    // Lists 0 to bankList.length - 2 can be selected; this key never reaches the
                    // last index.
                    if (selected < view.bankList.length - 2) {
                        selected++;
                    }
                    break;
                case -1:
                case 50:
                    if (listMode) {
                        // Moving back mirrors the forward rule: going from row 4 to row 3 sets
                        // pageIndex to 0.
                        if (choice > 0) {
                            choice--;
                            view.scrollIndex--;
                            if (choice > 3) {
                                pageIndex--;
                                break;
                            }
                            pageIndex = 0;
                        }
                        break;
                    }
                    if (selected > 0) {
                        selected--;
                    }
                    break;
                default:
                    break;
            }
            if (listMode && choice != prevChoice) {
                (popupText = new String[1])[0] = "";
                if (choice < levels[selected]) {
                    options = view.splitLines(MainCanvas.texts[9]);
                    popupText[0] = options[0];
                } else {
                    options = view.splitLines(MainCanvas.texts[9]);
                    popupText[0] = options[selected + 1];
                    switch (selected) {
                        case 0:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(stats[0]).toString();
                                break;
                            }
                        case 1:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(engine.player.getStat(11)).toString();
                                break;
                            }
                        case 2:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(engine.player.getStat(10)).toString();
                                break;
                            }
                        case 3:
                            {
                                int learned = 0;
                                for (int idx = 0; idx < PlayerState.skills.length; idx++) {
                                    if (PlayerState.skills[idx][0] != 0) {
                                        learned++;
                                    }
                                }
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(learned).toString();
                                break;
                            }
                        case 4:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(stats[1]).toString();
                                break;
                            }
                        case 5:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                // List 5 shows stats[3] and stats[4] joined by a colon, with no
                                // zero padding, so 1 and 5 give "1:5".
                                lines[0] = buffer.append(lines[0]).append("").append(stats[3]).append(":").append(stats[4])
                                        .toString();
                                break;
                            }
                        case 6:
                            {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = popupText;
                                lines[0] = buffer.append(lines[0]).append("").append(stats[2]).toString();
                                break;
                            }
                        default:
                            break;
                    }
                }
                hintWidth = view.font.stringWidth(popupText[0]);
                // Hint positions come from skillRect: index 50 is the reset x and 48 the limit.
                hintX = skillRect[50];
            }
            scrollHint(skillRect[50], skillRect[48]);
            return;
        }
        view.openPage(0);
    }

    /**
     * Draws popupText[0] at hintX inside the given box, then restores the full-screen clip.
     * popupText must hold at least one element.
     */
    private void paintClipped(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        view.drawMarkupText(graphics, popupText[0], hintX, y, 0, engine.colors[0]);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Moves the hint two pixels left and, once its right end has passed limit, puts it back at
     * resetX. Starting at 150 with width 60 and limit 40, the reset comes on the 86th call, when
     * hintX reaches -22.
     */
    private void scrollHint(int resetX, int limit) {
        hintX -= 2;
        if (hintX + hintWidth < limit) {
            hintX = resetX;
        }
    }

    /**
     * Draws the skill-slot page: the portrait, five slot boxes 28 pixels apart with icons 25 to
     * 29, a tiled shade over slots whose skills[idx][1] is 0, and the running border around
     * equipSlot. Away from the tab bar, it also draws the cursor outline and the hint.
     */
    private void paintSkillSlots(Graphics graphics) {
        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 2, -1);
        paintTabs(graphics);
        drawAnimated(graphics, view.portraitSprites, buttonRect[0], buttonRect[1], 3, false, null);
        for (int idx = 0; idx < 5; idx++) {
            graphics.setColor(12424020);
            graphics.fillRect(buttonRect[6] + idx * 28, engine.menu.buttonRect[7], 26, 26);
            view.drawSpriteVec(graphics, view.digitSprites, engine.menu.buttonRect[6] + 13 - 1 + idx * 28,
                    engine.menu.buttonRect[7] + 13, 12, idx + 25);
            if (PlayerState.skills[idx][1] == 0) {
                engine.menu.fillTiled(graphics, engine.menu.buttonRect[6] + idx * 28, engine.menu.buttonRect[7], 26, 26);
            }
        }
        if (equipSlot != -1) {
            // running green border around the equipped skill
            int sx = engine.menu.buttonRect[6] + 28 * equipSlot;
            short sy = engine.menu.buttonRect[7];
            // The clip is 34 pixels wide so that the 2-pixel strips at offsets 25 and 26 stay
            // visible.
            graphics.setClip(sx, sy, 34, 34);
            for (int idx = 0; idx < 26; idx++) {
                // Green level is 255 * ((26 - idx + animPhase) % 26) / 26. With animPhase 0,
                // position 0 gets 0 and position 1 gets 245; raising animPhase shifts this ramp
                // along the edge.
                graphics.setColor(0, 255 * ((26 - idx + animPhase) % 26) / 26, 0);
                graphics.fillRect(sx + idx, sy, 1, 2);
                // The top edge is painted left to right and the bottom edge right to left with the
                // same ramp, 2 pixels thick.
                graphics.fillRect(sx + 26 - 1 - idx, sy + 26, 1, 2);
            }
            for (int idx = 0; idx < 26; idx++) {
                graphics.setColor(0, 255 * ((26 - idx + animPhase) % 26) / 26, 0);
                graphics.fillRect(sx + 26 - 1, sy + idx, 2, 1);
                graphics.fillRect(sx, sy + 26 - 1 - idx, 2, 1);
            }
            // animPhase moves on every second call.
            if (animStep % 2 == 0) {
                animPhase++;
            }
            animStep++;
            if (animStep >= 1000) {
                animStep = 0;
            }
            if (animPhase >= 1000) {
                animPhase = 0;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Outline around the selected slot, skipped on the tab bar, where selected is -1.
        if (state != 0) {
            graphics.setColor(-1);
            graphics.drawRect(engine.menu.buttonRect[6] + selected * 28, engine.menu.buttonRect[7], 26, 26);
        }
        if (state != 0) {
            paintClipped(graphics, buttonRect[2], buttonRect[3], buttonRect[4] - buttonRect[2], buttonRect[5] - buttonRect[3]);
        }
    }

    /**
     * Draws the skill tree: 12 nodes at statRect[0..23], the payment bar at 24 to 27, the hint
     * area at 28 to 31 and the stats[10] value at 32 to 35.
     */
    private void paintSkillTree(Graphics graphics) {
        if (view.digitSprites != null) {
            view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3, -1);
            if (state != 0) {
                // Bar height is 91 pixels times the amount paid over the next level's cost, so a
                // cost of 300 with 150 paid gives 45. The box is 13 pixels wide and grows upward
                // from statRect[26], statRect[27]. levelCost must not return 0 here.
                int maxVal = PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1);
                int barH = 91 * PlayerState.stageInfo[selected][7] / maxVal;
                short[] barBox = {(short) (statRect[26] - 13), (short) (statRect[27] - barH), statRect[26], statRect[27]};
                // Screens under 160 pixels high get a plain fill instead of the clipped sprite.
                if (MainCanvas.screenHeight < 160) {
                    graphics.setColor(13779456);
                    graphics.fillRect(barBox[0], barBox[1], 13, barH);
                } else {
                    view.drawSpriteVecClip(graphics, view.digitSprites, statRect[24], statRect[25], 9, 9, barBox);
                }
            }
            for (int idx = 0; idx < 12; idx++) {
                // Frame 7 for nodes with a level above 0, frame 6 otherwise.
                view.drawSpriteVec(graphics, view.digitSprites, statRect[idx << 1], statRect[(idx << 1) + 1], 9,
                        PlayerState.stageInfo[idx][2] > 0 ? 7 : 6);
                // In listMode every node gets highlight frame 8. Otherwise only the selected node
                // blinks, shown when tick % 5 is 3 or 4.
                if (listMode || selected == idx && view.tick % 5 > 2) {
                    view.drawSpriteVec(graphics, view.digitSprites, statRect[idx << 1], statRect[(idx << 1) + 1], 9, 8);
                }
            }
            if (state != 0 && !listMode) {
                paintClipped(graphics, statRect[28], statRect[29], statRect[30] - statRect[28], statRect[31] - statRect[29]);
            }
            view.drawNumberAligned(graphics, new short[]{statRect[32], statRect[33], statRect[34], statRect[35]},
                    engine.player.stats[10], 1, 0);
            paintTabs(graphics);
        }
    }

    /**
     * Draws the progress-list page: six category boxes with icons 13 to 18 and the description and
     * scroll areas. On the tab bar it adds four empty rows. Otherwise it draws up to four rows of
     * the selected list from row pageIndex, marks rows already rewarded, and adds the hint.
     */
    private void paintAchievements(Graphics graphics) {
        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 4, -1);
        for (int idx = 0; idx < 6; idx++) {
            view.drawPanelFrame(graphics, 2, skillRect[idx << 2] + 2, skillRect[(idx << 2) + 1],
                    skillRect[(idx << 2) + 2] - skillRect[idx << 2], skillRect[(idx << 2) + 2 + 1] - skillRect[(idx << 2) + 1],
                    14332777, 0, 0, 0);
            view.drawSpriteVec(graphics, view.digitSprites,
                    skillRect[idx << 2] + 2 + (skillRect[(idx << 2) + 2] - skillRect[idx << 2]) / 2,
                    skillRect[(idx << 2) + 1] + (skillRect[(idx << 2) + 2 + 1] - skillRect[(idx << 2) + 1]) / 2, 9, idx + 13);
        }
        graphics.setColor(14332777);
        graphics.fillRect(skillRect[28], skillRect[29], skillRect[30] - skillRect[28], skillRect[31] - skillRect[29]);
        graphics.setColor(9460800);
        graphics.fillRect(skillRect[52], skillRect[53], skillRect[54] - skillRect[52], skillRect[55] - skillRect[53]);
        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 5, -1);
        if (state == 0) {
            for (int idx = 0; idx < 4; idx++) {
                view.drawPanelFrame(graphics, 2, skillRect[(idx << 2) + 32], skillRect[(idx << 2) + 1 + 32],
                        skillRect[(idx << 2) + 2 + 32] - skillRect[(idx << 2) + 32],
                        skillRect[(idx << 2) + 2 + 1 + 32] - skillRect[(idx << 2) + 1 + 32], 13738597, 0, 0, 0);
            }
        } else {
            // Row count, computed as in tick.
            int total = view.bankList[selected].size() - 2 >> 1;
            view.drawPanelFrame(graphics, 2, skillRect[selected << 2], skillRect[(selected << 2) + 1],
                    skillRect[(selected << 2) + 2] - skillRect[selected << 2],
                    skillRect[(selected << 2) + 2 + 1] - skillRect[(selected << 2) + 1], 15848328, 0, 0, 0);
            view.drawSpriteVec(graphics, view.digitSprites,
                    skillRect[selected << 2] + (skillRect[(selected << 2) + 2] - skillRect[selected << 2]) / 2,
                    skillRect[(selected << 2) + 1] + (skillRect[(selected << 2) + 2 + 1] - skillRect[(selected << 2) + 1]) / 2,
                    9, 13 + selected);
            // At most four rows are drawn. With choice past 3, the highlight stays on the fourth.
            int visible = total > 4 ? 4 : total;
            for (int idx = 0; idx < visible; idx++) {
                view.drawPanelFrame(graphics, 2, skillRect[(idx << 2) + 32], skillRect[(idx << 2) + 1 + 32],
                        skillRect[(idx << 2) + 2 + 32] - skillRect[(idx << 2) + 32],
                        skillRect[(idx << 2) + 2 + 1 + 32] - skillRect[(idx << 2) + 1 + 32], 13738597, 0, 0, 0);
                String[] text = {""};
                if (listMode && (choice == idx || choice > 3)) {
                    int hl = choice > 3 ? 3 : choice;
                    view.drawPanelFrame(graphics, 2, skillRect[(hl << 2) + 32], skillRect[(hl << 2) + 1 + 32],
                            skillRect[(hl << 2) + 2 + 32] - skillRect[(hl << 2) + 32],
                            skillRect[(hl << 2) + 2 + 1 + 32] - skillRect[(hl << 2) + 1 + 32], 15848328, 0, 0, 0);
                }
                // Row text is column 0 of row idx + pageIndex.
                MainCanvas.accessBits(view.bankList[selected], idx + pageIndex, 0, 0, text, false);
                // x and y are midpoints, (a + b) >> 1, because + binds tighter than >>.
                view.drawStyledString(graphics, skillRect[(idx << 2) + 32] + skillRect[(idx << 2) + 2 + 32] >> 1,
                        skillRect[(idx << 2) + 1 + 32] + skillRect[(idx << 2) + 2 + 1 + 32] >> 1, text[0],
                        Graphics.TOP | Graphics.HCENTER, 1,
                        engine.colors[engine.textColorIndex], engine.colors[engine.outlineColorIndex]);
                // Rows below levels[selected] get sprite frame 20.
                if (idx + pageIndex < levels[selected]) {
                    view.drawSpriteVec(graphics, view.digitSprites, skillRect[(idx << 2) + 2 + 32] - 16,
                            skillRect[(idx << 2) + 1 + 32] + skillRect[(idx << 2) + 2 + 1 + 32] >> 1, 9, 20);
                }
            }
            // Row spacing is the distance between the tops of the first two row boxes. The scroll
            // bar gets total * rowHeight as the content height.
            int rowHeight = skillRect[37] - skillRect[33];
            view.drawScrollBar(graphics, skillRect[52] + 1, skillRect[53], skillRect[55] - skillRect[53], total * rowHeight,
                    rowHeight, 0);
            view.drawPanelFrame(graphics, 2, skillRect[48], skillRect[49], skillRect[50] - skillRect[48],
                    skillRect[51] - skillRect[49], 15848328, 0, 0, 0);
            if (listMode) {
                paintClipped(graphics, skillRect[48] + 2, skillRect[49] + 3, skillRect[50] - skillRect[48] - 4,
                        skillRect[51] - skillRect[49]);
            }
        }
        paintTabs(graphics);
    }

    /**
     * Keys for the inventory page (state 2, gem overlay closed). With listMode, the cursor is a
     * display column of the equipped row, mapped to slots through order; without it, a units index
     * in the bag. Fire opens a menu chosen by the item's type, and a second fire runs the
     * highlighted row. An open message or pendingAction takes the fire key first.
     */
    private void handleEquipKey(int key) {
        // The page is left directly only for key -1 or 50 on display column 0 or 1, in listMode,
        // with no menu open.
        if (key != -1 && key != 50 || selected != 0 && selected != 1 || !listMode || optionsOpen) {
            // While the detail popup is visible, every key returns here at once. handleKey has
            // already sent keys to type 2 popups before this point.
            if (popupVisible) {
                return;
            }
            // Maps a display column to a slots index; the same table is used in paint and
            // paintGemGrid, so column 1 is slots[5].
            int[] order = {0, 5, 1, 4, 3, 2};
            int prevSelected = selected;
            switch (key) {
                // Back steps out: the popup, then the message (also clearing pendingAction), then
                // the menu, then the tab bar.
                case -8:
                case -7:
                    if (popupVisible) {
                        popupVisible = false;
                    }
                    if (popupOpen) {
                        popupOpen = false;
                        pendingAction = -1;
                        return;
                    }
                    if (!optionsOpen && !subOptionsOpen) {
                        view.openPage(0);
                        return;
                    }
                    subOptionsOpen = false;
                    optionsOpen = false;
                    return;
                case -6:
                case -5:
                case 53:
                    {
                        if (pendingAction == 1) {
                            if (popupOpen) {}
                        } else if (pendingAction == 0) {
                            // pendingAction 0 means the type 1 upgrade confirmation is up, and
                            // fire on it checks stat 10 against the fixed price 8888. Both result
                            // messages are type 0, so the next fire closes the box and clears
                            // pendingAction.
                            if (popupOpen) {
                                options = view.splitLines(MainCanvas.texts[24]);
                                if (popupType == 0) {
                                    popupOpen = false;
                                    pendingAction = -1;
                                } else if (engine.player.getStat(10) < 8888) {
                                    showMessage(new String[]{options[2]}, (MainCanvas.screenWidth - 176) / 2 + 15,
                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                            2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                } else {
                                    // Equipped item: its level stats and bonus are applied with
                                    // true, its level in slots[][1] goes up by one, and both are
                                    // applied again with false. A bag item only has units[][2]
                                    // raised.
                                    if (listMode) {
                                        engine.player.applyLevelStats(PlayerState.slots[order[selected]][0],
                                                PlayerState.slots[order[selected]][1], true);
                                        engine.player.applyBonus(PlayerState.slots, order[selected], true);
                                        PlayerState.slots[order[selected]][1]++;
                                        engine.player.applyLevelStats(PlayerState.slots[order[selected]][0],
                                                PlayerState.slots[order[selected]][1], false);
                                        engine.player.applyBonus(PlayerState.slots, order[selected], false);
                                    } else {
                                        PlayerState.units[selected][2]++;
                                    }
                                    // stats[1] keeps the highest upgrade level reached, so raising
                                    // a slot from level 4 to 5 lifts stats[1] from 3 to 5.
                                    if (listMode) {
                                        if (stats[1] < PlayerState.slots[order[selected]][1]) {
                                            stats[1] = PlayerState.slots[order[selected]][1];
                                        }
                                    } else if (stats[1] < PlayerState.units[selected][2]) {
                                        stats[1] = PlayerState.units[selected][2];
                                    }
                                    // The 8888 is taken from stat 10 after the upgrade.
                                    engine.player.addStat(-8888, 10);
                                    showMessage(new String[]{options[4]}, (MainCanvas.screenWidth - 176) / 2 + 15,
                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                            2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                }
                            }
                            // Keys are cleared after every fire while pendingAction is 0.
                            view.clearKeys();
                            break;
                        }
                        if (popupVisible) {
                            popupVisible = false;
                            return;
                        }
                        // Closing a message: if the item at units[selected] is type 8,
                        // storeSlot(7, selected) runs as it closes.
                        if (popupOpen) {
                            popupOpen = false;
                            short itemId = PlayerState.units[selected][0];
                            if (engine.player.getValue(itemId, 1, null) == 8) {
                                engine.player.storeSlot(7, selected);
                            }
                            break;
                        }
                        // A menu is open: the highlighted row acts, then the menu closes.
                        if (optionsOpen) {
                            short itemId;
                            if ((itemId = listMode ? PlayerState.slots[order[selected]][0] : PlayerState.units[selected][0]) != 0) {
                                int itemType;
                                // Types 1 to 8 have their own branch. Types 3 and 7 get the
                                // texts[15] menu, whose row 3 starts an upgrade. The others get
                                // texts[23], whose row 3 calls decrementUse.
                                if ((itemType = engine.player.getValue(itemId, 1, null)) > 0 && itemType < 9) {
                                    if (itemType != 3 && itemType != 7) {
                                        switch (choice) {
                                            // Details go to a type 2 popup, so handleKey scrolls
                                            // it and key -7 or -5 closes it.
                                            case 0:
                                                popupVisible = true;
                                                view.setSlotPopupText(listMode ? PlayerState.slots : PlayerState.units,
                                                        listMode ? order[selected] : selected, detailWidth, !listMode);
                                                showPopup(true, 2);
                                                break;
                                            case 1:
                                                // On the equipped row, releaseSlot runs unless
                                                // PlayerState.isFull() returns true. In the bag,
                                                // swapSlot puts the item into slots[itemType - 1],
                                                // then the deltas and the detail text are refreshed
                                                // for the same bag index.
                                                if (listMode) {
                                                    if (!PlayerState.isFull()) {
                                                        engine.player.releaseSlot(order[selected]);
                                                        statDelta = new int[6];
                                                    }
                                                    break;
                                                }
                                                engine.player.swapSlot(itemType - 1, selected);
                                                statDelta = new int[6];
                                                view.setSlotPopupText(PlayerState.units, selected, detailWidth, true);
                                                refreshStats(selected);
                                                choice = -1;
                                                holdTicks = 0;
                                                popupStart = System.currentTimeMillis();
                                                break;
                                            case 2:
                                                {
                                                    if (listMode ? PlayerState.slots[order[selected]][3] >= 3
                                                            : PlayerState.units[selected][4] >= 3) {
                                                        popupOpen = true;
                                                        showMessage(new String[]{"\u5df2\u8fbe\u9576\u5d4c\u4e0a\u9650!"},
                                                                (MainCanvas.screenWidth - 176) / 2 + 15,
                                                                (MainCanvas.screenHeight - 208) / 2
                                                                        + (208 - 3 * view.lineHeight) / 2, 146,
                                                                3 * view.lineHeight, engine.dialogStyle, false, 0, false, -1, 6, 0);
                                                        break;
                                                    }
                                                    // tempBuf is refilled with the bag indices of
                                                    // type-12 items, with -1 marking unused cells.
                                                    // paintGemGrid reads 18 cells, so tempBuf must be at
                                                    // least that long.
                                                    PlayerState.tempBuf = engine.player.collectType(12, PlayerState.tempBuf.length);
                                                    int found = 0;
                                                    for (int idx = 0; idx < PlayerState.tempBuf.length; idx++) {
                                                        if (PlayerState.tempBuf[idx] != -1) {
                                                            found = 1;
                                                        }
                                                    }
                                                    // found stays 0 when every tempBuf entry is -1.
                                                    if (found == 0) {
                                                        popupOpen = true;
                                                        showMessage(new String[]{"\u6ca1\u6709\u5b9d\u77f3"},
                                                                (MainCanvas.screenWidth - 176) / 2 + 15,
                                                                (MainCanvas.screenHeight - 208) / 2
                                                                        + (208 - 3 * view.lineHeight) / 2, 146,
                                                                2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                                        break;
                                                    }
                                                    // Opening the overlay: gemTarget keeps the item's
                                                    // index, and selected becomes grid cell 0, whose gem
                                                    // text starts the hint.
                                                    inGemGrid = true;
                                                    gemTarget = (byte) selected;
                                                    selected = 0;
                                                    (popupText = new String[1])[0] = "";
                                                    if (PlayerState.units[PlayerState.tempBuf[selected]][0] != 0) {
                                                        popupText = view.wrapMarkup(engine.player.describe(
                                                                PlayerState.units[PlayerState.tempBuf[selected]][0], 0), '|', 128);
                                                        for (int idx = 1; idx < popupText.length; idx++) {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] lines = popupText;
                                                            lines[0] = buffer.append(lines[0]).append(popupText[idx]).toString();
                                                        }
                                                    }
                                                    hintWidth = view.font.stringWidth(popupText[0]);
                                                    hintX = infoRect[14];
                                                    break;
                                                }
                                            case 3:
                                                // The detail text is set, then decrementUse runs on
                                                // the bag index.
                                                view.setSlotPopupText(PlayerState.units, selected, detailWidth, true);
                                                PlayerState.decrementUse(selected);
                                                choice = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (choice) {
                                            case 0:
                                                popupVisible = true;
                                                view.setSlotPopupText(listMode ? PlayerState.slots : PlayerState.units,
                                                        listMode ? order[selected] : selected, detailWidth, !listMode);
                                                showPopup(true, 2);
                                                break;
                                            case 1:
                                                if (listMode) {
                                                    if (!PlayerState.isFull()) {
                                                        engine.player.releaseSlot(order[selected]);
                                                        statDelta = new int[6];
                                                    }
                                                    break;
                                                }
                                                engine.player.swapSlot(itemType - 1, selected);
                                                statDelta = new int[6];
                                                view.setSlotPopupText(PlayerState.units, selected, detailWidth, true);
                                                refreshStats(selected);
                                                choice = -1;
                                                holdTicks = 0;
                                                popupStart = System.currentTimeMillis();
                                                break;
                                            case 2:
                                                {
                                                    if (listMode ? PlayerState.slots[order[selected]][3] >= 3
                                                            : PlayerState.units[selected][4] >= 3) {
                                                        popupOpen = true;
                                                        showMessage(new String[]{"\u5df2\u8fbe\u9576\u5d4c\u4e0a\u9650!"},
                                                                (MainCanvas.screenWidth - 176) / 2 + 15,
                                                                (MainCanvas.screenHeight - 208) / 2
                                                                        + (208 - 3 * view.lineHeight) / 2, 146,
                                                                3 * view.lineHeight, engine.dialogStyle, false, 0, false, -1, 6, 0);
                                                        break;
                                                    }
                                                    PlayerState.tempBuf = engine.player.collectType(12, PlayerState.tempBuf.length);
                                                    int found = 0;
                                                    for (int idx = 0; idx < PlayerState.tempBuf.length; idx++) {
                                                        if (PlayerState.tempBuf[idx] != -1) {
                                                            found = 1;
                                                        }
                                                    }
                                                    if (found == 0) {
                                                        popupOpen = true;
                                                        showMessage(new String[]{"\u6ca1\u6709\u5b9d\u77f3"},
                                                                (MainCanvas.screenWidth - 176) / 2 + 15,
                                                                (MainCanvas.screenHeight - 208) / 2
                                                                        + (208 - 3 * view.lineHeight) / 2, 146,
                                                                2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                                        break;
                                                    }
                                                    inGemGrid = true;
                                                    gemTarget = (byte) selected;
                                                    selected = 0;
                                                    (popupText = new String[1])[0] = "";
                                                    if (PlayerState.units[PlayerState.tempBuf[selected]][0] != 0) {
                                                        popupText = view.wrapMarkup(engine.player.describe(
                                                                PlayerState.units[PlayerState.tempBuf[selected]][0], 0), '|', 128);
                                                        for (int idx = 1; idx < popupText.length; idx++) {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] lines = popupText;
                                                            lines[0] = buffer.append(lines[0]).append(popupText[idx]).toString();
                                                        }
                                                    }
                                                    hintWidth = view.font.stringWidth(popupText[0]);
                                                    hintX = infoRect[14];
                                                    break;
                                                }
                                            case 3:
                                                // Upgrade cap: at a level above 9, options[3] of
                                                // texts[24] is shown instead of the confirmation.
                                                if (listMode ? PlayerState.slots[order[selected]][1] > 9
                                                        : PlayerState.units[selected][2] > 9) {
                                                    popupOpen = true;
                                                    options = view.splitLines(MainCanvas.texts[24]);
                                                    showMessage(new String[]{options[3]}, (MainCanvas.screenWidth - 176) / 2 + 15,
                                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                            146, 2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1,
                                                            1);
                                                    break;
                                                }
                                                // Confirmation: two lines from texts[24] in a type 1
                                                // box, with pendingAction 0. The fire handling at
                                                // the top of this method then runs the upgrade.
                                                popupOpen = true;
                                                pendingAction = 0;
                                                options = view.splitLines(MainCanvas.texts[24]);
                                                showMessage(new String[]{options[0], options[1]},
                                                        (MainCanvas.screenWidth - 176) / 2 + 15,
                                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                        146, 3 * view.lineHeight, engine.dialogStyle, false, 1, false, 5, 6, 0);
                                                break;
                                            case 4:
                                                view.setSlotPopupText(PlayerState.units, selected, detailWidth, true);
                                                PlayerState.decrementUse(selected);
                                                choice = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (itemType == 11) {
                                    switch (choice) {
                                        case 0:
                                            popupVisible = true;
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            showPopup(true, 2);
                                            break;
                                        case 1:
                                            {
                                                PlayerState.decrementUse(selected);
                                                choice = -1;
                                                holdTicks = 0;
                                                popupStart = System.currentTimeMillis();
                                                engine.register(0, 6, true);
                                                engine.player.enableAll();
                                                tab = 0;
                                                popupOpen = false;
                                                optionsOpen = false;
                                                if (!view.travelled) {
                                                    engine.saveGame(1);
                                                }
                                                view.travelled = true;
                                                int target = engine.nextInt(warpTargets.length);
                                                engine.warpTo(warpTargets[target][0], warpTargets[target][1], warpTargets[target][2],
                                                        warpTargets[target][3]);
                                                view.lastKeyTime = System.currentTimeMillis();
                                                view.tapCount = 0;
                                                view.doubleTapped = false;
                                                view.heldKey = -1;
                                                break;
                                            }
                                        case 2:
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            PlayerState.decrementUse(selected);
                                            choice = -1;
                                            break;
                                        case 3:
                                            if (!PlayerState.isFull()) {
                                                engine.player.releaseSlot(order[selected]);
                                                statDelta = new int[6];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (itemType >= 9 && itemType < 11) {
                                    switch (choice) {
                                        case 0:
                                            popupVisible = true;
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            showPopup(true, 2);
                                            break;
                                        case 1:
                                            engine.player.useItem(selected);
                                            choice = -1;
                                            holdTicks = 0;
                                            popupStart = System.currentTimeMillis();
                                            break;
                                        case 2:
                                            if (itemType == 9) {
                                                // dirtyFlags is set to 127 whenever an assignment
                                                // changes.
                                                PlayerState.equipped[4] = selected;
                                                engine.dirtyFlags = 127;
                                            } else {
                                                PlayerState.equipped[5] = selected;
                                                engine.dirtyFlags = 127;
                                            }
                                            choice = -1;
                                            holdTicks = 0;
                                            popupStart = System.currentTimeMillis();
                                            break;
                                        case 3:
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            PlayerState.decrementUse(selected);
                                            choice = -1;
                                            if (PlayerState.equipped[4] == selected) {
                                                PlayerState.equipped[4] = -1;
                                            }
                                            if (PlayerState.equipped[5] == selected) {
                                                PlayerState.equipped[5] = -1;
                                            }
                                            break;
                                        case 4:
                                            choice = -1;
                                            holdTicks = 0;
                                            popupStart = System.currentTimeMillis();
                                            break;
                                        case 5:
                                            if (!PlayerState.isFull()) {
                                                engine.player.releaseSlot(order[selected]);
                                                statDelta = new int[6];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (itemType == 12) {
                                    switch (choice) {
                                        case 0:
                                            popupVisible = true;
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            showPopup(true, 2);
                                            break;
                                        case 1:
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            PlayerState.decrementUse(selected);
                                            choice = -1;
                                            break;
                                        case 2:
                                            choice = -1;
                                            holdTicks = 0;
                                            popupStart = System.currentTimeMillis();
                                            break;
                                        case 3:
                                            if (!PlayerState.isFull()) {
                                                engine.player.releaseSlot(order[selected]);
                                                statDelta = new int[6];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (itemType == 13) {
                                    switch (choice) {
                                        case 0:
                                            popupVisible = true;
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            showPopup(true, 2);
                                            break;
                                        case 1:
                                            {
                                                // open the box: a random item for the player's level, or gold
                                                PlayerState.decrementUse(selected);
                                                int level;
                                                // Level is capped at 79, so rollWeighted receives 1
                                                // to 8; level 45 gives 5.
                                                if ((level = engine.player.getStat(11)) >= 80) {
                                                    level = 79;
                                                }
                                                int rewardId;
                                                // A zero from rollWeighted means no item; instead an
                                                // amount from engine.nextInt(501) is added to stat
                                                // 10.
                                                if ((rewardId = engine.player.rollWeighted(level / 10 + 1)) != 0) {
                                                    int[] rewardStats = engine.player.rollLoot(rewardId);
                                                    if (engine.player.addRecord((short) rewardId, (short) 0, (short) rewardStats[0],
                                                            (short) 0, (short) rewardStats[1], (short) rewardStats[2],
                                                            (short) rewardStats[3], (short) rewardStats[4], (short) rewardStats[5],
                                                            (short) rewardStats[6])) {
                                                        String[] name = {""};
                                                        engine.player.getValue(rewardId, 0, name);
                                                        popupText = view.wrapMarkup(new StringBuffer().append("\u83b7\u5f97")
                                                                .append(name[0]).toString(), '|', 100);
                                                    }
                                                } else {
                                                    int gold = engine.nextInt(501);
                                                    engine.player.addStat(gold, 10);
                                                    popupText = view.wrapMarkup(new StringBuffer().append("\u83b7\u5f97").append(gold)
                                                            .append("\u91d1").toString(), '|', 100);
                                                }
                                                // The result is shown in an animated type 0 box, so
                                                // the next fire closes it.
                                                popupOpen = true;
                                                holdTicks = 0;
                                                optionsOpen = false;
                                                view.wait = false;
                                                showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                        146, 3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1,
                                                        -1, 1);
                                                choice = -1;
                                                break;
                                            }
                                        case 2:
                                            view.setDialogText(itemId, PlayerState.units[selected][2], detailWidth);
                                            PlayerState.decrementUse(selected);
                                            choice = -1;
                                            break;
                                        case 3:
                                            if (!PlayerState.isFull()) {
                                                engine.player.releaseSlot(order[selected]);
                                                statDelta = new int[6];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The menu closes after any row. Rows that need a further step have
                            // raised popupOpen or popupVisible.
                            optionsOpen = false;
                            break;
                        }
                        // No menu open: fire on a filled slot or cell opens the menu for its type,
                        // and an empty one does nothing.
                        short itemId;
                        if ((itemId = listMode ? PlayerState.slots[order[selected]][0] : PlayerState.units[selected][0]) != 0) {
                            choice = 0;
                            optionsOpen = true;
                            int itemType;
                            // Menu per type: 3 and 7 get texts[15]; 9 and 10 get texts[17]; 11, 13
                            // and 14 get texts[12]; the other types 1 to 8 get texts[23]; 12 and
                            // every other type get texts[16]. The action switch above has no
                            // branch for type 14.
                            if ((itemType = engine.player.getValue(itemId, 1, null)) != 3 && itemType != 7) {
                                if (itemType != 12) {
                                    if (itemType >= 9 && itemType < 11) {
                                        options = view.splitLines(MainCanvas.texts[17]);
                                    } else if (itemType == 11 || itemType == 13) {
                                        options = view.splitLines(MainCanvas.texts[12]);
                                    } else if (itemType > 0 && itemType < 9) {
                                        options = view.splitLines(MainCanvas.texts[23]);
                                    } else if (itemType == 14) {
                                        options = view.splitLines(MainCanvas.texts[12]);
                                    } else {
                                        options = view.splitLines(MainCanvas.texts[16]);
                                    }
                                } else {
                                    options = view.splitLines(MainCanvas.texts[16]);
                                }
                            } else {
                                options = view.splitLines(MainCanvas.texts[15]);
                            }
                            if (listMode) {
                                // equipped items offer "unequip" and lose the last option
                                options[1] = "\u5378\u8f7d";
                                String[] fullOptions = options;
                                options = new String[options.length - 1];
                                for (int idx = 0; idx < options.length; idx++) {
                                    options[idx] = fullOptions[idx];
                                }
                            }
                        }
                        break;
                    }
                case -4:
                case 54:
                    // The equipped row has six columns, 0 to 5.
                    if (listMode) {
                        if (!optionsOpen && selected < 5) {
                            selected++;
                        }
                        break;
                    }
                    // In the bag the cursor steps by one, bounded by PlayerState.gridRows - 1.
                    // Entering a new row of four adds to view.scrollIndex, and pageIndex rises
                    // only past row 5, so six rows show before the page scrolls; selected 24 (row
                    // 6) raises pageIndex by one.
                    if (!optionsOpen && selected < PlayerState.gridRows - 1) {
                        selected++;
                        if (selected % 4 == 0) {
                            view.scrollIndex++;
                            if (selected / 4 > 5) {
                                pageIndex++;
                            } else {
                                pageIndex = 0;
                            }
                        }
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                    }
                    break;
                case -3:
                case 52:
                    if (listMode) {
                        if (!optionsOpen && selected > 0) {
                            selected--;
                        }
                        break;
                    }
                    // At bag cell 0 the cursor returns to the equipped row, and selected stays 0,
                    // which is display column 0.
                    if (!optionsOpen) {
                        if (selected == 0) {
                            listMode = true;
                        }
                        if (selected > 0) {
                            selected--;
                            // Leaving a row backwards, from a cell in column 3, undoes the scroll
                            // step.
                            if (selected % 4 == 3) {
                                view.scrollIndex--;
                                if (selected / 4 > 5) {
                                    pageIndex--;
                                    break;
                                }
                                pageIndex = 0;
                            }
                        }
                    }
                    break;
                case -2:
                case 56:
                    // From the equipped row, key -2 or 56 drops to bag cell 0 and hides the detail
                    // popup.
                    if (listMode) {
                        if (!optionsOpen) {
                            selected = 0;
                            listMode = false;
                            popupVisible = false;
                            break;
                        }
                        if (choice < options.length - 1) {
                            choice++;
                            break;
                        }
                        choice = 0;
                        break;
                    }
                    if (!optionsOpen) {
                        // A whole-row step is allowed while (selected + 4) / 4 is at most gridRows
                        // / 4 - 1. With gridRows 24, cell 17 moves to 21, but 21 cannot move to
                        // 25.
                        if ((selected + 4) / 4 <= PlayerState.gridRows / 4 - 1) {
                            selected += 4;
                            view.scrollIndex++;
                            if (selected / 4 > 5) {
                                pageIndex++;
                            } else {
                                pageIndex = 0;
                            }
                        }
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                        break;
                    }
                    if (choice < options.length - 1) {
                        choice++;
                        break;
                    }
                    choice = 0;
                    break;
                case -1:
                case 50:
                    if (listMode) {
                        // From the equipped row with no menu, key -1 or 50 leaves for the tab bar
                        // and drops the hint text.
                        if (!optionsOpen) {
                            popupText = null;
                            view.openPage(0);
                            return;
                        }
                        if (choice > 0) {
                            choice--;
                            break;
                        }
                        choice = options.length - 1;
                        break;
                    }
                    if (!optionsOpen) {
                        // The top bag row goes back to the equipped row with the deltas cleared.
                        // selected keeps its bag value 0..3, which then serves as a display
                        // column.
                        if (selected >= 0 && selected <= 3) {
                            listMode = true;
                            statDelta = new int[6];
                            break;
                        }
                        if (selected / 4 > 0) {
                            selected -= 4;
                            view.scrollIndex--;
                            if (selected / 4 > 5) {
                                pageIndex--;
                            } else {
                                pageIndex = 0;
                            }
                            holdTicks = 0;
                            popupStart = System.currentTimeMillis();
                        }
                        break;
                    }
                    if (choice > 0) {
                        choice--;
                        break;
                    }
                    choice = options.length - 1;
                    break;
                default:
                    // Other keys only clear the key state.
                    view.clearKeys();
                    break;
            }
            // The bag cursor moved onto a valid cell. Items of types 1 to 6 get fresh deltas, and
            // anything else zeros them.
            if (!listMode && selected < PlayerState.slotCount && !popupOpen && prevSelected != selected) {
                short itemId = 0;
                if (selected < PlayerState.gridRows) {
                    itemId = PlayerState.units[selected][0];
                }
                int itemType;
                if ((itemType = engine.player.getValue(itemId, 1, null)) > 0 && itemType < 7) {
                    refreshStats(selected);
                    return;
                }
                statDelta = new int[6];
            }
            return;
        }
        popupText = null;
        view.openPage(0);
    }

    /**
     * Draws a pair of sprites that slide towards each other and back along a vertical or
     * horizontal line. In each ten-step cycle, steps 6 to 9 raise slideOffset by one and steps 0
     * to 5 lower it towards 0, so the offset peaks at 4. Both ends move by that offset, and the
     * first end also sits 5 pixels to the left.
     */
    private void slideBorder(Graphics graphics, int x1, int y1, int x2, int y2, boolean vertical) {
        x1 -= 5;
        slideStep++;
        if (slideStep % 10 > 5) {
            slideOffset++;
            if (vertical) {
                y1 += slideOffset;
                y2 -= slideOffset;
            } else {
                x1 += slideOffset;
                x2 -= slideOffset;
            }
        } else {
            if (slideOffset > 0) {
                slideOffset--;
            }
            if (vertical) {
                y1 += slideOffset;
                y2 -= slideOffset;
            } else {
                x1 += slideOffset;
                x2 -= slideOffset;
            }
        }
        view.drawSpriteVec(graphics, view.digitSprites, x1, y1, 9, vertical ? 4 : 2);
        view.drawSpriteVec(graphics, view.digitSprites, x2, y2, 9, vertical ? 5 : 3);
    }

    /**
     * Draws cursor frame 12 of sprite 9 near x, y, shifted diagonally by slideOffset: down-right
     * while the shared cycle grows, up-left while it shrinks. It advances the same counters as
     * slideBorder.
     */
    private void drawArrow(Graphics graphics, int x, int y) {
        slideStep++;
        int tipY;
        int tipX;
        if (slideStep % 10 > 5) {
            slideOffset++;
            tipY = y + slideOffset;
            tipX = x + slideOffset;
        } else {
            if (slideOffset > 0) {
                slideOffset--;
            }
            tipY = y - slideOffset;
            tipX = x - slideOffset;
        }
        view.drawSpriteVec(graphics, view.digitSprites, tipX, tipY, 9, 12);
    }

    /**
     * Hands popupText to the next paint, whose showMessage call lays it out and clears popupShown
     * again. The detail popup's 30 seconds run from here.
     */
    private void showPopup(boolean open, int type) {
        popupStart = System.currentTimeMillis();
        popupShown = true;
        popupType = type;
        popupLines = popupText;
    }

    /**
     * Stores a message box for paintPopup and restarts its animation and scrolling. Grow size and
     * position, frame count, scroll direction and holdTicks all return to zero, and view.wait is
     * cleared so that an animated box grows again. Clearing popupShown stops paint from laying the
     * same text out a second time.
     */
    private void showMessage(String[] lines, int x, int y, int w, int h, int style, boolean animate, int type,
            boolean modal, int leftKey, int rightKey, int align) {
        popupShown = false;
        popupLines = lines;
        popupX = x;
        popupY = y;
        popupW = w;
        popupH = h;
        popupAnimating = animate;
        popupType = type;
        popupDone = false;
        popupAlign = align;
        view.wait = false;
        slideY = 0;
        slideX = 0;
        blinkY = 0;
        popupFrame = 0;
        blinkX = 0;
        scrollUp = false;
        holdTicks = 0;
    }

    /**
     * Covers w by h with copies of tileImage. The column and row counts are the ceilings of w / 24
     * and h / 24, so 100 by 48 needs 5 columns and 2 rows. The clip is left set to the rectangle,
     * which also trims the partial tiles at the edges.
     */
    public final void fillTiled(Graphics graphics, int x, int y, int w, int h) {
        int cols;
        if (w % 24 == 0) {
            cols = w / 24;
        } else {
            cols = w / 24 + 1;
        }
        int rows;
        if (h % 24 == 0) {
            rows = h / 24;
        } else {
            rows = h / 24 + 1;
        }
        graphics.setClip(x, y, w, h);
        // Tile idx goes to column idx % cols and row idx / cols.
        for (int idx = 0; idx <= rows * cols; idx++) {
            graphics.drawImage(tileImage, x + idx % cols * 24, y + idx / cols * 24, 0);
        }
    }

    /**
     * Draws the message stored by showMessage or showPopup. An animated box first grows from its
     * centre; then the frame and the text are drawn according to popupType. The clip is back to
     * the full screen on return.
     */
    private void paintPopup(Graphics graphics) {
        if (popupAnimating && !view.wait) {
            // grow the frame from the centre until it reaches full size
            if (popupFrame % 2 == 0) {
                blinkX += popupW / 3;
                blinkY += popupH / 3;
                slideX = popupX + (popupW - blinkX) / 2;
                slideY = popupY + (popupH - blinkY) / 2;
                if (blinkX >= popupW) {
                    blinkX = popupW;
                    blinkY = popupH;
                    slideX = popupX;
                    slideY = popupY;
                    view.wait = true;
                    popupFrame = 0;
                }
            }
            popupFrame++;
            view.drawPanelFrame(graphics, 2, slideX, slideY, blinkX, blinkY, 14332777, 0, 0, 0);
            // During growth the clip is set to the text area; cases 0 and 2 set it again
            // themselves.
            graphics.setClip(popupX, popupY + 2, popupW, popupH - 4);
        }
        if ((!popupAnimating || view.wait) && !popupDone) {
            view.drawPanelFrame(graphics, 2, popupX, popupY, popupW, popupH, 14332777, 0, 0, 0);
        }
        // textX stays 0 for centred text, and align 1 computes each line's x below.
        int textX = 0;
        if (popupAlign == 0) {
            textX = popupX;
        }
        switch (popupType) {
            case 0:
                if (popupAnimating && !view.wait) {
                    break;
                }
                // Auto-scroll runs only when the lines are taller than the box. holdTicks climbs
                // back to about 0, then falls 2 pixels per frame until it passes -(textHeight -
                // popupH), then turns. With 5 lines of 12 in a 40-pixel box, it turns at -22.
                if (popupLines.length * view.lineHeight > popupH - 4) {
                    if (scrollUp) {
                        holdTicks -= 2;
                        if (holdTicks < -(popupLines.length * view.lineHeight - popupH)) {
                            scrollUp = false;
                        }
                    } else {
                        holdTicks += 2;
                        if (holdTicks >= 0) {
                            scrollUp = true;
                        }
                    }
                }
                graphics.setClip(popupX, popupY + 2, popupW, popupH - 4);
                for (int idx = 0; idx < popupLines.length; idx++) {
                    if (popupAlign == 1) {
                        textX = MainCanvas.screenWidth - view.measureText(popupLines[idx], true) >> 1;
                    }
                    view.drawMarkupText(graphics, popupLines[idx], textX + 3, popupY + idx * view.lineHeight + 3 + holdTicks,
                            0, engine.colors[0]);
                }
                break;
            case 1:
                {
                    // Type 1 needs at least two lines.
                    graphics.setClip(popupX + 2, popupY + 2, popupW - 4, popupH - 4);
                    if (!popupAnimating || view.wait) {
                        for (int idx = 0; idx < 2; idx++) {
                            int width;
                            // Lines wider than the box scroll in from its right edge at 3 pixels
                            // per frame and restart after moving popupW plus their own width.
                            // Narrower lines are centred on the screen.
                            if ((width = view.measureText(popupLines[idx], true)) > popupW) {
                                // marquee for lines wider than the box
                                if (marqueeOffsets[idx] > -(popupW + width)) {
                                    marqueeOffsets[idx] -= 3;
                                } else {
                                    marqueeOffsets[idx] = 0;
                                }
                                view.drawMarkupText(graphics, popupLines[idx], textX + popupW + marqueeOffsets[idx],
                                        popupY + 3 + holdTicks + idx * view.lineHeight, 0, engine.colors[0]);
                            } else {
                                view.drawMarkupText(graphics, popupLines[idx],
                                        MainCanvas.screenWidth - view.measureText(popupLines[idx], true) >> 1,
                                        popupY + 3 + holdTicks + idx * view.lineHeight, 0, engine.colors[0]);
                            }
                        }
                    }
                    String[] softKeys = view.splitLines(MainCanvas.texts[5]);
                    view.drawSoftKey(popupX, popupY + popupH, graphics, softKeys[4], false);
                    view.drawSoftKey(popupX + popupW - 2, popupY + popupH, graphics, softKeys[5], true);
                    break;
                }
            case 2:
                // Key-scrolled text shows the bobbing arrows when it overflows. Here holdTicks
                // counts lines, so -2 shifts the text up two lines.
                if (popupLines.length * view.lineHeight > popupH - 4) {
                    slideBorder(graphics, popupX + popupW / 2, popupY, popupX + popupW / 2 - 3, popupY + popupH - 3, true);
                }
                if (popupAnimating && !view.wait) {
                    break;
                }
                graphics.setClip(popupX, popupY + 2, popupW, popupH - 4);
                for (int idx = 0; idx < popupLines.length; idx++) {
                    if (popupAlign == 1) {
                        textX = MainCanvas.screenWidth - view.measureText(popupLines[idx], true) >> 1;
                    }
                    view.drawMarkupText(graphics, popupLines[idx], textX + 3,
                            popupY + idx * view.lineHeight + 3 + holdTicks * view.lineHeight, 0, engine.colors[0]);
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Fills statDelta with how each stat would change if the bag item in units[bagIndex] replaced the
     * item worn for its type. An item of type t is compared with slots[t - 1], the same slot that
     * swapSlot(itemType - 1, ...) fills. An empty slot, or an item whose type field is not
     * positive, leaves all six deltas at zero.
     */
    private void refreshStats(int bagIndex) {
        // Each units column sits one position right of the matching slots column, as for the level
        // (units[][2] and slots[][1]) and the gem count (units[][4] and slots[][3]); this is why
        // the worn item uses bonusColumns[idx] - 1.
        int[] bonusColumns = {9, 10, 7, 8, 5, 6};
        short itemId = PlayerState.units[bagIndex][0];
        if (PlayerState.units[bagIndex][0] > 0 && engine.player.getValue(itemId, 1, null) > 0) {
            statDelta = new int[6];
            int equipIdx = engine.player.getValue(itemId, 1, null) - 1;
            for (int idx = 0; idx < statIndex.length; idx++) {
                // Base value scaled by the upgrade percentage for the item's level, using integer
                // division. Example: a field of 40 at a level whose levelBonus is 25 gives 40 *
                // 125 / 100 = 50, and a bonus column of 3 makes statBase 53.
                statBase[idx] = engine.player.getValue(itemId, statIndex[idx], null)
                        * (100 + engine.player.levelBonus[PlayerState.units[bagIndex][2]]) / 100;
                statBase[idx] += PlayerState.units[bagIndex][bonusColumns[idx]];
                // The worn item is valued the same way and subtracted. Example: a field of 30 at
                // +10% gives 33, plus a bonus of 2 is 35, so the delta is 53 - 35 = 18. Both
                // levels must be valid indices into levelBonus.
                statDelta[idx] = statBase[idx] - (engine.player.getValue(PlayerState.slots[equipIdx][0], statIndex[idx], null)
                        * (100 + engine.player.levelBonus[PlayerState.slots[equipIdx][1]]) / 100
                        + PlayerState.slots[equipIdx][bonusColumns[idx] - 1]);
            }
            return;
        }
        statDelta = new int[6];
    }

    /**
     * Draws eight tab icons 18 pixels apart in a 146-pixel strip centred on the screen. Inactive
     * tabs use frames 8 to 15, and the active tab is drawn last with frame tab, centred in a
     * 26-pixel cell. Returns 28, which paintSettings adds below the strip. On a 240-pixel-wide
     * screen, left is 47 and tab 3's cell starts at 101.
     */
    private int paintTabs(Graphics graphics) {
        int left = (MainCanvas.screenWidth - 146) / 2;
        int top = (MainCanvas.screenHeight - 208) / 2 + 8;
        short tabH = view.getSpriteHeight(view.digitSprites, 11, 0);
        short tabW = view.getSpriteWidth(view.digitSprites, 11, 0);
        int baseX = left;
        int activeX = 0;
        int activeY = 0;
        for (int idx = 0; idx < 8; idx++) {
            if (tab != idx) {
                view.drawSpriteVec(graphics, view.digitSprites, baseX + idx * 18 + (26 - tabW) / 2, top - 2, 11, idx + 8);
            } else {
                activeX = baseX + idx * 18;
                activeY = top - 1 - 5;
            }
        }
        view.drawSpriteVec(graphics, view.digitSprites, activeX + (26 - tabW) / 2, activeY + (26 - tabH) / 2, 11, tab);
        return 28;
    }

    /**
     * Advances frameIndex every third call and draws that frame of frames, clipped. The frame
     * count is the length of the short[] at element 1, and the index wraps to 0 when it reaches
     * that count. Every caller shares frameIndex, and the method returns false in all cases.
     */
    public final boolean drawAnimated(Graphics graphics, Vector frames, int x, int y, int unused, boolean flag,
            short[] clip) {
        if (frames != null) {
            int frameCount = ((short[]) frames.elementAt(1)).length;
            if (frameCounter % 3 == 0) {
                frameIndex = frameIndex + 1 < frameCount ? frameIndex + 1 : 0;
            }
            view.drawSpriteVecClip(graphics, frames, x, y, frameIndex, -1, clip);
            frameCounter++;
            if (frameCounter > 300) {
                frameCounter = 0;
            }
        }
        return false;
    }

    /**
     * Draws three setting rows under the tab bar, each a label followed by its value with a
     * percent sign. The selected value gets its own colour, with bobbing arrows near each side of
     * the page. Volume is shown as volumeLevel * 20, so level 3 reads 60%.
     */
    private void paintSettings(Graphics graphics) {
        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 4, -1);
        int left = (MainCanvas.screenWidth - 176) / 2;
        int rowY = (MainCanvas.screenHeight - 208) / 2 + paintTabs(graphics) - 3;
        String[] labels = {"\u58f0\u97f3", "\u81ea\u52a8\u52a0\u8840", "\u81ea\u52a8\u52a0\u84dd"};
        int[] values = {MainCanvas.volumeLevel * 20, Actor.autoRefill[0], Actor.autoRefill[1]};
        view.getSpriteHeight(view.digitSprites, 0, 4);
        view.getSpriteHeight(view.digitSprites, 1, 4);
        view.getSpriteWidth(view.digitSprites, 1, 6);
        view.getSpriteWidth(view.digitSprites, 10, 0);
        view.getSpriteHeight(view.digitSprites, 10, 0);
        for (int idx = 0; idx < labels.length; idx++) {
            // Labels sit at rowY + 5 + 2 * idx * (lineHeight + 3), values at rowY + 2 + 2 * idx *
            // (lineHeight + 5) + lineHeight. With lineHeight 12, row 1's label is 35 pixels and
            // its value 48 pixels below rowY.
            view.drawStyledString(graphics, MainCanvas.screenWidth >> 1, rowY + 5 + (idx << 1) * (view.lineHeight + 3),
                    labels[idx], Graphics.HCENTER, 1, engine.colors[engine.textColorIndex], engine.colors[engine.outlineColorIndex]);
            if (selected == idx) {
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append(values[idx]).append("%").toString(), MainCanvas.screenWidth >> 1,
                        rowY + 2 + (idx << 1) * (view.lineHeight + 5) + view.lineHeight, Graphics.TOP | Graphics.HCENTER);
                if (selected == idx) {
                    int arrowY = rowY + 2 + (idx << 1) * (view.lineHeight + 5) + view.lineHeight;
                    int arrowEndX = left + 176 - 20;
                    int arrowStartX = left + 20;
                    slideBorder(graphics, arrowStartX, arrowY, arrowEndX, arrowY, false);
                }
            } else {
                graphics.setColor(3111927);
                graphics.drawString(new StringBuffer().append(values[idx]).append("%").toString(), MainCanvas.screenWidth >> 1,
                        rowY + 2 + (idx << 1) * (view.lineHeight + 5) + view.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws five main-menu buttons, each sized from the menuGfx edge frame around digit frame 10.
     * They are stacked 2 pixels apart below the tab bar and the menuGfx title height, with the
     * highlight and the arrow on the selected button.
     */
    private void paintMainMenu(Graphics graphics) {
        view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 4, -1);
        int left = (MainCanvas.screenWidth - 176) / 2;
        int top = (MainCanvas.screenHeight - 208) / 2;
        paintTabs(graphics);
        int titleY = view.getSpriteHeight(view.menuGfx, 0, 4) + 2;
        short hdrH = view.getSpriteHeight(view.menuGfx, 1, 0);
        short hdrW = view.getSpriteWidth(view.menuGfx, 1, 0);
        short itemW = view.getSpriteWidth(view.digitSprites, 10, 0);
        short itemH = view.getSpriteHeight(view.digitSprites, 10, 0);
        // Box size is the item frame plus two edge frames in each direction.
        int boxW = itemW + hdrW * 2;
        int boxH = itemH + hdrH * 2;
        int boxX = left + (176 - boxW) / 2;
        int boxY = titleY + 28 + 2 + top;
        for (int idx = 0; idx < 5; idx++) {
            view.drawPanelFrame(graphics, 2, boxX, boxY + idx * (boxH + 2), boxW, boxH,
                    idx == selected ? 15848328 : 14332777, 0, 0, 0);
            view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth / 2, boxY + idx * (boxH + 2) + hdrH, 10, idx);
            if (selected == idx) {
                drawArrow(graphics, boxX + boxW, boxY + idx * (boxH + 2) + hdrH + boxH / 2);
            }
        }
        paintTabs(graphics);
    }

    /**
     * Draws the socketing overlay. A preview row shows the item, sprite 33, the selected gem,
     * sprite 34 and the item again. Below it come a 6 by 3 grid of the gems listed in
     * PlayerState.tempBuf with their counts, the cursor and the hint.
     */
    private void paintGemGrid(Graphics graphics) {
        if (view.digitSprites != null) {
            int[] order = {0, 5, 1, 4, 3, 2};
            graphics.setColor(13738597);
            graphics.fillRect(infoRect[0], infoRect[1], infoRect[2] - infoRect[0], infoRect[3] - infoRect[1]);
            view.drawSpriteVec(graphics, view.digitSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 7, -1);
            short startX = infoRect[4];
            int rowY = infoRect[5] + (infoRect[7] - infoRect[5] - 16) / 2;
            // Five 16-pixel cells share the row width with six gaps: a width of 140 gives a gap of
            // 10 and cells at 10, 36, 62, 88 and 114.
            int gap = (infoRect[6] - infoRect[4] - 80) / 6;
            // item + gem = result preview row
            graphics.setColor(12424020);
            graphics.fillRect(startX + gap, rowY, 16, 16);
            // The target is read from slots through order in listMode and from units otherwise,
            // matching the way gemTarget was saved.
            view.drawSpriteVec(graphics, view.digitSprites, startX + gap + 8, rowY + 8, 12,
                    engine.player.getValue(listMode ? PlayerState.slots[order[gemTarget]][0]
                            : PlayerState.units[gemTarget][0], 2, null) - 1);
            int x2 = startX + (16 + (gap << 1));
            view.drawSpriteVec(graphics, view.digitSprites, x2 + 8, rowY + 8, 12, 33);
            int x3 = x2 + (gap + 16);
            graphics.setColor(12424020);
            graphics.fillRect(x3, rowY, 16, 16);
            if (PlayerState.tempBuf[selected] != -1) {
                view.drawSpriteVec(graphics, view.digitSprites, x3 + 8, rowY + 8, 12,
                        engine.player.getValue(PlayerState.units[PlayerState.tempBuf[selected]][0], 2, null) - 1);
            }
            int x4 = x3 + (gap + 16);
            view.drawSpriteVec(graphics, view.digitSprites, x4 + 8, rowY + 8, 12, 34);
            int x5 = x4 + (gap + 16);
            graphics.setColor(12424020);
            graphics.fillRect(x5, rowY, 16, 16);
            view.drawSpriteVec(graphics, view.digitSprites, x5 + 8, rowY + 8, 12,
                    engine.player.getValue(listMode ? PlayerState.slots[order[gemTarget]][0]
                            : PlayerState.units[gemTarget][0], 2, null) - 1);
            // Grid spacing: six 16-pixel columns with six gaps across, and three rows with four
            // gaps down.
            int gridGapX = (infoRect[10] - infoRect[8] - 96) / 6;
            int gridX = infoRect[8] + gridGapX;
            short gridY = infoRect[9];
            int gridGapY = (infoRect[11] - infoRect[9] - 48) / 4;
            int selX = 0;
            int selY = 0;
            for (int col = 0; col < 6; col++) {
                for (int gridRow = 0; gridRow < 3; gridRow++) {
                    // Cell index is row * 6 + col, the same layout the grid keys use with their
                    // steps of 1 and 6.
                    int slotIdx = gridRow * 6 + col;
                    if (selected == slotIdx) {
                        selX = gridX + col * (gridGapX + 16) + 8;
                        selY = gridY + gridRow * (gridGapY + 16) + 8;
                    }
                    graphics.setColor(12424020);
                    graphics.fillRect(gridX + col * (gridGapX + 16), gridY + gridRow * (gridGapY + 16), 16, 16);
                    // Cells whose tempBuf entry is -1 stay empty.
                    if (PlayerState.tempBuf[slotIdx] != -1) {
                        view.drawSpriteVec(graphics, view.digitSprites, gridX + col * (gridGapX + 16) + 8,
                                gridY + gridRow * (gridGapY + 16) + 8, 12,
                                engine.player.getValue(PlayerState.units[PlayerState.tempBuf[slotIdx]][0], 2, null) - 1);
                        engine.player.stackSize(PlayerState.units[PlayerState.tempBuf[slotIdx]][0]);
                        view.drawNumberAligned(graphics,
                                new short[]{(short) (gridX + col * (gridGapX + 16) + 9),
                                (short) (gridY + gridRow * (gridGapY + 16) + 5), (short) (gridX + col * (gridGapX + 16) + 16),
                                (short) (gridY + gridRow * (gridGapY + 16) + 16)},
                                PlayerState.units[PlayerState.tempBuf[slotIdx]][1], 4, 0);
                    }
                }
            }
            drawArrow(graphics, selX, selY);
            if (popupText != null) {
                paintClipped(graphics, infoRect[12], infoRect[13], infoRect[14] - infoRect[12], infoRect[15] - infoRect[13]);
            }
        }
    }

    /**
     * Routes one key press by state. State 0 moves across the tabs and opens one, states 2 to 6 go
     * to each page's handler, 7 pans the map, and 8 runs the main menu or settings. Negative codes
     * come paired with 50, 52, 53, 54 and 56, the MIDP KEY_NUM2, 4, 5, 6 and 8 values. Throughout,
     * -6, -5 and 53 act as fire, and -8 or -7 close or leave.
     */
    final void handleKey(int key) {
        // A type 2 popup that is open or visible takes every key, handled by the scroller at the
        // end.
        if (!popupOpen && !popupVisible || popupType != 2) {
            keys: switch (state) {
                case 0:
                    {
                        int previousTab = tab;
                        // tab is recomputed by view.wrapIndex with a count of 8. listMode is reset
                        // on every key here: true for tabs 0 and 1 only.
                        tab = view.wrapIndex(tab, 8, key, 19);
                        if (tab > 1) {
                            listMode = false;
                        } else {
                            listMode = true;
                        }
                        // Entering tab 5 rebuilds infoLines from column 5 of the area's questTable
                        // row, wrapped to the width of the text clip.
                        if (previousTab != tab && tab == 5) {
                            String[] text = {""};
                            MainCanvas.accessBits(view.questTable, PlayerState.selectedIndex, 5, 0, text, false);
                            infoLines = view.wrapMarkup(text[0], '|', listRect[10] - listRect[8]);
                        }
                        switch (key) {
                            // Leaving the menu: register(0, 6, true), enableAll, tab back to 0,
                            // and the canvas key state cleared.
                            case -8:
                            case -7:
                                {
                                    engine.register(0, 6, true);
                                    engine.player.enableAll();
                                    tab = 0;
                                    view.lastKeyTime = System.currentTimeMillis();
                                    view.tapCount = 0;
                                    view.heldKey = -1;
                                    view.doubleTapped = false;
                                    view.clearKeys();
                                    return;
                                }
                            case -6:
                            case -5:
                            case -2:
                            case 53:
                            case 56:
                                // Fire, -2 or 56 open page tab + 1 through view.openPage.
                                view.openPage(tab + 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 1:
                    // State 1 takes no keys.
                    return;
                case 2:
                    if (inGemGrid) {
                        // gem socketing grid
                        int prevSelected = selected;
                        switch (key) {
                            case -8:
                            // Back closes a message or menu first; otherwise the overlay closes
                            // and selected returns to gemTarget.
                            case -7:
                                if (popupOpen) {
                                    popupOpen = false;
                                    break;
                                }
                                if (optionsOpen) {
                                    optionsOpen = false;
                                    break;
                                }
                                selected = gemTarget;
                                inGemGrid = false;
                                break keys;
                            case -6:
                            case -5:
                            case 53:
                                {
                                    int[] order = {0, 5, 1, 4, 3, 2};
                                    if (popupOpen) {
                                        popupOpen = false;
                                        optionsOpen = false;
                                        break;
                                    }
                                    if (optionsOpen) {
                                        switch (choice) {
                                            case 0:
                                                if (listMode ? PlayerState.slots[order[gemTarget]][3] >= 3
                                                        : PlayerState.units[gemTarget][4] >= 3) {
                                                    popupOpen = true;
                                                    optionsOpen = false;
                                                    showMessage(new String[]{"\u5df2\u8fbe\u9576\u5d4c\u4e0a\u9650!"},
                                                            (MainCanvas.screenWidth - 176) / 2 + 15,
                                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                            146, 3 * view.lineHeight, engine.dialogStyle, false, 0, false, -1, -1,
                                                            0);
                                                    break;
                                                }
                                                if (listMode) {
                                                    // For an equipped item, the bonus is applied with
                                                    // true before the gem fields change and with false
                                                    // after, the same bracket handleEquipKey uses around
                                                    // upgrades.
                                                    engine.player.applyBonus(PlayerState.slots, order[gemTarget], true);
                                                }
                                                // Gem fields 12 to 15 add into slots columns 10 to
                                                // 13 or units columns 11 to 14. A gem whose field 12
                                                // is 5 lifts slots column 10 from 3 to 8.
                                                for (int idx = 0; idx < 4; idx++) {
                                                    if (listMode) {
                                                        PlayerState.slots[order[gemTarget]][idx + 11 - 1] += engine.player.getValue(
                                                                PlayerState.units[PlayerState.tempBuf[selected]][0], idx + 12, null);
                                                    } else {
                                                        PlayerState.units[gemTarget][idx + 11] += engine.player.getValue(
                                                                PlayerState.units[PlayerState.tempBuf[selected]][0], idx + 12, null);
                                                    }
                                                }
                                                // The gem count lives in slots[][3] or units[][4].
                                                // At 3, further sockets are refused, both here and
                                                // when the option is first chosen in handleEquipKey.
                                                if (listMode) {
                                                    PlayerState.slots[order[gemTarget]][3]++;
                                                } else {
                                                    PlayerState.units[gemTarget][4]++;
                                                }
                                                if (listMode) {
                                                    engine.player.applyBonus(PlayerState.slots, order[gemTarget], false);
                                                }
                                                popupOpen = true;
                                                optionsOpen = false;
                                                showMessage(new String[]{"\u9576\u5d4c\u6210\u529f!", ""},
                                                        (MainCanvas.screenWidth - 176) / 2 + 15,
                                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                        146, 3 * view.lineHeight, engine.dialogStyle, false, 0, false, 5, 6, 1);
                                                // One gem is used up. At a count of 0, its whole
                                                // units row is zeroed and its grid cell set to -1,
                                                // so it draws empty.
                                                PlayerState.units[PlayerState.tempBuf[selected]][1]--;
                                                if (PlayerState.units[PlayerState.tempBuf[selected]][1] <= 0) {
                                                    for (int idx = 0; idx < PlayerState.units[PlayerState.tempBuf[selected]].length; idx++) {
                                                        PlayerState.units[PlayerState.tempBuf[selected]][idx] = 0;
                                                    }
                                                    PlayerState.tempBuf[selected] = -1;
                                                }
                                                break;
                                            case 1:
                                                optionsOpen = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Fire on a filled cell opens the texts[10] menu. Its row 0
                                    // sockets the gem and row 1 closes it.
                                    if (PlayerState.tempBuf[selected] != -1) {
                                        optionsOpen = true;
                                        choice = 0;
                                        optionsOpen = true;
                                        options = view.splitLines(MainCanvas.texts[10]);
                                    }
                                    break;
                                }
                            case -4:
                            case 54:
                                // Grid moves work on the tempBuf index: left and right by one, up
                                // and down by six, matching the six columns drawn by paintGemGrid.
                                if (!optionsOpen && selected < PlayerState.tempBuf.length - 1) {
                                    selected++;
                                }
                                break;
                            case -3:
                            case 52:
                                if (!optionsOpen && selected > 0) {
                                    selected--;
                                }
                                break;
                            case -2:
                            case 56:
                                // With the menu open, these keys move choice without wrapping.
                                if (optionsOpen) {
                                    if (choice < options.length - 1) {
                                        choice++;
                                    }
                                    break;
                                }
                                if (selected + 6 < PlayerState.tempBuf.length) {
                                    selected += 6;
                                }
                                break;
                            case -1:
                            case 50:
                                if (optionsOpen) {
                                    if (choice > 0) {
                                        choice--;
                                    }
                                    break;
                                }
                                if (selected - 6 >= 0) {
                                    selected -= 6;
                                }
                                break;
                            default:
                                break;
                        }
                        // When the cursor moves, the hint is rebuilt from the gem under it, or
                        // left empty for an empty cell.
                        if (prevSelected != selected) {
                            (popupText = new String[1])[0] = "";
                            if (PlayerState.tempBuf[selected] != -1) {
                                popupText = view.wrapMarkup(
                                        engine.player.describe(PlayerState.units[PlayerState.tempBuf[selected]][0], 0), '|', 128);
                                for (int idx = 1; idx < popupText.length; idx++) {
                                    StringBuffer buffer = new StringBuffer();
                                    String[] lines = popupText;
                                    lines[0] = buffer.append(lines[0]).append(popupText[idx]).toString();
                                }
                            }
                            hintWidth = view.font.stringWidth(popupText[0]);
                            hintX = infoRect[14];
                        }
                        scrollHint(infoRect[14], infoRect[12]);
                        return;
                    }
                    // Without the overlay, state 2 keys go to handleEquipKey.
                    handleEquipKey(key);
                    return;
                case 3:
                    handleSkillSlotKey(key);
                    return;
                case 4:
                    {
                        // Skill tree (state 4): only key -1 or 50 on node 0 with no menu open
                        // leaves directly.
                        if (key != -1 && key != 50 || selected != 0 || optionsOpen) {
                            // While a message is up, only the fire keys act.
                            if (!popupOpen || key == -6 || key == -5 || key == 53) {
                                int prevSelected = selected;
                                switch (key) {
                                    case -8:
                                    case -7:
                                        if (optionsOpen) {
                                            subOptionsOpen = false;
                                            optionsOpen = false;
                                            break;
                                        }
                                        // Back leaves paying mode before it leaves the page.
                                        if (listMode) {
                                            listMode = false;
                                            break;
                                        }
                                        view.openPage(0);
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        if (popupOpen) {
                                            popupOpen = false;
                                            // Closing a message rebuilds the hint for the node
                                            // from its labels, its level and the next level's cost
                                            // from PlayerState.levelCost.
                                            popupText[0] = new StringBuffer().append(PlayerState.labels[selected][0])
                                                    .append("  \u7b49\u7ea7: ").append(PlayerState.stageInfo[selected][2]).append(" ")
                                                    .append(PlayerState.labels[selected][1])
                                                    .append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
                                                    .append(PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1))
                                                    .append("\u91d1").toString();
                                            hintWidth = view.font.stringWidth(popupText[0]);
                                            hintX = statRect[30];
                                            if (listMode) {
                                                listMode = false;
                                            }
                                            break keys;
                                        }
                                        if (listMode) {
                                            // pay towards the next level, at most a fifteenth of the cost per press
                                            if (engine.player.stats[10] > 0) {
                                                int amount;
                                                // Payment is the smaller of stat 10 and cost / 15,
                                                // trimmed to what is still owed. With a cost of
                                                // 3000, 2900 already paid and 1000 on hand, 200 is
                                                // trimmed to 100, which completes the level.
                                                if (engine.player.stats[10] < PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1) / 15) {
                                                    amount = engine.player.stats[10];
                                                } else {
                                                    amount = PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1) / 15;
                                                }
                                                if (PlayerState.stageInfo[selected][7] + amount
                                                        > PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1)) {
                                                    amount = PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1)
                                                            - PlayerState.stageInfo[selected][7];
                                                }
                                                // The same amount is taken from stats[10] and added
                                                // to the paid counter stageInfo[selected][7], which
                                                // is also the bar height source in paintSkillTree.
                                                engine.player.stats[10] -= amount;
                                                PlayerState.stageInfo[selected][7] += amount;
                                                // A full payment resets the paid counter, shows an
                                                // animated message, calls upgradeSkill, then clears
                                                // the keys.
                                                if (PlayerState.stageInfo[selected][7]
                                                        >= PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1)) {
                                                    PlayerState.stageInfo[selected][7] = 0;
                                                    popupOpen = true;
                                                    popupVisible = false;
                                                    holdTicks = 0;
                                                    view.wait = false;
                                                    popupText = view.wrapMarkup("\u672c\u6280\u80fd\u5df2\u5347\u7ea7", '|', 100);
                                                    showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2,
                                                            146, 2 * view.lineHeight, engine.dialogStyle, true, 0, false, -1, -1,
                                                            1);
                                                    engine.player.upgradeSkill(selected);
                                                    view.clearKeys();
                                                }
                                            }
                                            break;
                                        }
                                        if (optionsOpen && !subOptionsOpen) {
                                            switch (choice) {
                                                // Choice 0 enters paying mode, unless the node is at
                                                // level 9 or above, in which case a message is shown
                                                // instead.
                                                case 0:
                                                    optionsOpen = false;
                                                    if (PlayerState.stageInfo[selected][2] >= 9) {
                                                        popupOpen = true;
                                                        popupVisible = false;
                                                        subOptionsOpen = false;
                                                        optionsOpen = false;
                                                        holdTicks = 0;
                                                        view.wait = false;
                                                        showMessage(view.wrapMarkup("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", '|',
                                                                100), (MainCanvas.screenWidth - 176) / 2 + 15,
                                                                (MainCanvas.screenHeight - 208) / 2
                                                                        + (208 - 3 * view.lineHeight) / 2, 146,
                                                                3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1,
                                                                -1, 1);
                                                        break;
                                                    }
                                                    listMode = true;
                                                    break;
                                                case 1:
                                                    // Choice 1 opens the texts[20] submenu only when the
                                                    // current menu has more than two rows.
                                                    if (options.length > 2) {
                                                        subOptionsOpen = true;
                                                        choice = 0;
                                                        options = view.splitLines(MainCanvas.texts[20]);
                                                        break;
                                                    }
                                                    optionsOpen = false;
                                                    break;
                                                default:
                                                    optionsOpen = false;
                                                    break;
                                            }
                                            break;
                                        }
                                        // Submenu: with the node at level 1 or more, rows 0 to 3
                                        // call PlayerState.setEquipped(choice, selected) and then
                                        // close. At level 0, only row 4 closes it.
                                        if (subOptionsOpen) {
                                            if (PlayerState.stageInfo[selected][2] > 0) {
                                                options = view.splitLines(MainCanvas.texts[20]);
                                                switch (choice) {
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                        PlayerState.setEquipped(choice, selected);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                options = view.splitLines(MainCanvas.texts[18]);
                                                engine.dirtyFlags = 127;
                                                subOptionsOpen = false;
                                                optionsOpen = false;
                                                break;
                                            }
                                            if (choice == 4) {
                                                engine.dirtyFlags = 127;
                                                subOptionsOpen = false;
                                                optionsOpen = false;
                                            }
                                            break;
                                        }
                                        // Prerequisite check: stageInfo[s][0] names another skill
                                        // and stageInfo[s][1] the level that skill needs. Example:
                                        // {2, 3, ...} at index 4 means skill 2 must reach level 3
                                        // before skill 4 opens its options. -1 names none.
                                        if (PlayerState.stageInfo[selected][0] < 0
                                                || PlayerState.stageInfo[PlayerState.stageInfo[selected][0]][2] >= PlayerState.stageInfo[selected][1]) {
                                            popupVisible = false;
                                            choice = 0;
                                            optionsOpen = true;
                                            holdTicks = 0;
                                            // Nodes 3, 5, 6, 8 and 9 get texts[18], the others
                                            // texts[19].
                                            if (selected != 3 && selected != 5 && selected != 6 && selected != 8 && selected != 9) {
                                                options = view.splitLines(MainCanvas.texts[19]);
                                                break;
                                            }
                                            options = view.splitLines(MainCanvas.texts[18]);
                                            break;
                                        }
                                        // Prerequisite not met: the message is queued through
                                        // showPopup, and paint lays it out on the next frame
                                        // because popupOpen is set.
                                        popupOpen = true;
                                        popupVisible = false;
                                        holdTicks = 0;
                                        view.wait = false;
                                        popupText = view.wrapMarkup("\u8bf7\u5f00\u542f\u4e0a\u4e00\u5173\u8054\u6280\u80fd", '|', 100);
                                        showPopup(true, 0);
                                        break;
                                    case -2:
                                    case 56:
                                        // Outside paying mode, these keys move the node cursor
                                        // within 0 to 11, or the menu rows with wrapping.
                                        if (!listMode) {
                                            if (!optionsOpen && !subOptionsOpen) {
                                                if (selected < 11) {
                                                    selected++;
                                                }
                                                break;
                                            }
                                            if (choice < options.length - 1) {
                                                choice++;
                                                break;
                                            }
                                            choice = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        if (!listMode) {
                                            if (!optionsOpen && !subOptionsOpen) {
                                                if (selected > 0) {
                                                    selected--;
                                                }
                                                break;
                                            }
                                            if (choice > 0) {
                                                choice--;
                                                break;
                                            }
                                            choice = options.length - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // After a node change, the hint is rebuilt in popupText[0], so
                                // popupText must already exist.
                                if (!optionsOpen && selected >= 0 && !popupOpen && prevSelected != selected) {
                                    popupText[0] = new StringBuffer().append(PlayerState.labels[selected][0])
                                            .append("  \u7b49\u7ea7: ").append(PlayerState.stageInfo[selected][2]).append(" ")
                                            .append(PlayerState.labels[selected][1])
                                            .append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
                                            .append(PlayerState.levelCost(PlayerState.stageInfo[selected][2] + 1))
                                            .append("\u91d1").toString();
                                    hintWidth = view.font.stringWidth(popupText[0]);
                                    hintX = statRect[30];
                                }
                                scrollHint(statRect[30], statRect[28]);
                            }
                            return;
                        }
                        view.openPage(0);
                        break;
                    }
                case 5:
                    handleListKey(key);
                    return;
                case 6:
                    {
                        // Info tab: the page is left directly only on key -1 or 50 at scroll
                        // position 0 with no menu open.
                        if (key != -1 && key != 50 || view.scrollIndex != 0 || optionsOpen) {
                            switch (key) {
                                case -8:
                                case -7:
                                    {
                                        view.openPage(0);
                                        listOffset = 0;
                                        view.scrollIndex = 0;
                                        break keys;
                                    }
                                case -3:
                                case 52:
                                    break keys;
                                case -2:
                                case 56:
                                    // Scrolling stops once view.scrollIndex reaches the line count
                                    // minus the visible lines; 20 lines with room for 8 allow 12
                                    // steps.
                                    if (selected == 0
                                            && view.scrollIndex < infoLines.length - (listRect[11] - listRect[9]) / view.lineHeight) {
                                        listOffset--;
                                        view.scrollIndex++;
                                        break keys;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (view.scrollIndex > 0) {
                                        listOffset++;
                                        view.scrollIndex--;
                                    }
                                    // selected also counts down, stopping at 0.
                                    selected = selected >= 1 ? selected - 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        view.openPage(0);
                        listOffset = 0;
                        view.scrollIndex = 0;
                        break;
                    }
                case 7:
                    {
                        // Map pan limits: the map is taken as 860 by 740, and each offset stays
                        // within half of the part the viewport does not cover. A 160-pixel-wide
                        // viewport allows scrollX from -350 to 350 in steps of 10.
                        int viewW = listRect[2] - listRect[0];
                        int viewH = listRect[3] - listRect[1];
                        int rangeX = 860 - viewW;
                        int rangeY = 740 - viewH;
                        switch (key) {
                            case -8:
                            case -7:
                                view.openPage(0);
                                break keys;
                            case -4:
                            case 54:
                                if (scrollX > -rangeX / 2) {
                                    scrollX -= 10;
                                }
                                break;
                            case -3:
                            case 52:
                                if (scrollX < rangeX / 2) {
                                    scrollX += 10;
                                    break keys;
                                }
                                break;
                            case -2:
                            case 56:
                                if (scrollY > -rangeY / 2) {
                                    scrollY -= 10;
                                    break keys;
                                }
                                break;
                            case -1:
                            case 50:
                                if (scrollY < rangeY / 2) {
                                    scrollY += 10;
                                    break keys;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 8:
                    {
                        // A confirmed restart prompt (confirmResult 1) restarts the game and
                        // resets the menu before any key is handled.
                        if (view.confirmResult == 1) {
                            engine.register(0, 6, true);
                            engine.restart();
                            tab = 0;
                            resetSelection(0);
                            selected = -1;
                            view.confirmResult = 0;
                            return;
                        }
                        view.confirmResult = 0;
                        if (!inSettings) {
                            if (key != -1 && key != 50 || selected >= 1) {
                                // The cursor moves over the lines of texts[1] through wrapIndex.
                                selected = view.wrapIndex(selected, view.splitLines(MainCanvas.texts[1]).length, key, 28);
                                switch (key) {
                                    case -8:
                                    case -7:
                                        view.openPage(0);
                                        break keys;
                                    case -6:
                                    case -5:
                                    case 53:
                                        switch (selected) {
                                            case 0:
                                                {
                                                    engine.dirtyFlags = 127;
                                                    tab = 0;
                                                    resetSelection(0);
                                                    selected = -1;
                                                    view.clearKeys();
                                                    engine.player.enableAll();
                                                    engine.register(0, 6, true);
                                                    break keys;
                                                }
                                            case 1:
                                                inSettings = true;
                                                selected = 0;
                                                break keys;
                                            case 2:
                                                if (engine.saveGame(0)) {
                                                    view.showDialog(MainCanvas.textAt(MainCanvas.texts[4], 4), null, 1, 8);
                                                } else {
                                                    view.showDialog(MainCanvas.textAt(MainCanvas.texts[4], 5), null, 1, 8);
                                                }
                                                engine.dirtyFlags = 127;
                                                break;
                                            case 3:
                                                {
                                                    view.helpLines = view.wrapByWidth(MainCanvas.texts[3], MainCanvas.screenWidth - 8);
                                                    int[] lineStyles = new int[view.helpLines.length];
                                                    view.helpLayout = view.layoutLines(view.helpLines, lineStyles, false);
                                                    helpScroll[0] = 0;
                                                    view.helpOpen = true;
                                                    break keys;
                                                }
                                            case 4:
                                                engine.dirtyFlags = 127;
                                                view.clearKeys();
                                                // While confirmResult is 0, showPrompt is given
                                                // getText(4, 17); a later call with confirmResult 1
                                                // restarts the game at the top of this case.
                                                if (view.confirmResult == 0) {
                                                    view.showPrompt(view.getText(4, 17), 5);
                                                    break keys;
                                                }
                                                return;
                                            default:
                                                break;
                                        }
                                        view.clearKeys();
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            view.openPage(0);
                            inSettings = false;
                            return;
                        }
                        if (key != -1 && key != 50 || selected != 0) {
                            switch (key) {
                                case -8:
                                case -7:
                                    view.openPage(0);
                                    inSettings = false;
                                    break keys;
                                case -4:
                                case 54:
                                    // Volume: keys -4/54 and -3/52 both go through wrapIndex with
                                    // 6 levels, and applyVolume runs only when the level changed.
                                    if (selected == 0) {
                                        int oldVolume = MainCanvas.volumeLevel;
                                        MainCanvas.volumeLevel = view.wrapIndex(MainCanvas.volumeLevel, 6, key, 3);
                                        if (oldVolume != MainCanvas.volumeLevel) {
                                            view.applyVolume();
                                        }
                                        break keys;
                                    }
                                    if (selected == 1) {
                                        // Auto-refill values step by 20 and, starting from a
                                        // multiple of 20, stay within 0 to 80: 60 goes to 80, and
                                        // 80 stays.
                                        if (Actor.autoRefill[0] < 80) {
                                            Actor.autoRefill[0] += 20;
                                            break keys;
                                        }
                                        break;
                                    }
                                    if (selected == 2 && Actor.autoRefill[1] < 80) {
                                        Actor.autoRefill[1] += 20;
                                        break keys;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    if (selected == 0) {
                                        int oldVolume = MainCanvas.volumeLevel;
                                        MainCanvas.volumeLevel = view.wrapIndex(MainCanvas.volumeLevel, 6, key, 3);
                                        if (oldVolume != MainCanvas.volumeLevel) {
                                            view.applyVolume();
                                        }
                                        break keys;
                                    }
                                    if (selected == 1) {
                                        if (Actor.autoRefill[0] > 0) {
                                            Actor.autoRefill[0] -= 20;
                                            break keys;
                                        }
                                        break;
                                    }
                                    if (selected == 2 && Actor.autoRefill[1] > 0) {
                                        Actor.autoRefill[1] -= 20;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    // Rows 0 to 2.
                                    if (selected < 2) {
                                        selected++;
                                        break keys;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (selected > 0) {
                                        selected--;
                                        break keys;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        view.openPage(0);
                        inSettings = false;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        switch (popupType) {
            case 2:
                // scrollable text popup
                if (popupLines.length * view.lineHeight > popupH - 4) {
                    if (key != -1 && key != 50) {
                        if ((key == -2 || key == 56) && holdTicks > -(popupLines.length - (popupH - 4) / view.lineHeight)) {
                            holdTicks--;
                        }
                    } else if (holdTicks < 0) {
                        holdTicks++;
                    }
                }
                // Key -7 or -5 closes the popup and any menu.
                if (key == -7 || key == -5) {
                    popupVisible = false;
                    popupOpen = false;
                    holdTicks = 0;
                    subOptionsOpen = false;
                    optionsOpen = false;
                }
                view.clearKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the shop. Mode 0 loads category row 0 for shopId and calls register(0, 7, true);
     * mode 1 calls register(0, 8, true). menuDirty is set in both cases.
     */
    final void enterScreen(int mode, int shopId, boolean unused) {
        this.shopId = shopId;
        switch (mode) {
            case 0:
                {
                    loadItems(0, 25, view.shopTable);
                    engine.register(0, 7, true);
                    // pageIndex is reset so that the sell grid starts at its first row.
                    pageIndex = 0;
                    break;
                }
            case 1:
                {
                    engine.register(0, 8, true);
                    break;
                }
            default:
                break;
        }
        World.menuDirty = true;
    }

    /**
     * Moves the category highlight and loads that category's ids from column value of the shop's
     * row into cellFlags.
     */
    private void selectRow(int value) {
        row = (byte) value;
        loadItems(value, 25, view.shopTable);
    }

    /**
     * Shop keys. Fire on the grid runs a confirmMode dialog: buying charges getValue field 9 after
     * a confirmation, and selling credits a fifth of it. Movement keys walk focus from the tabs to
     * the category list to the grid, and each cursor move refreshes the detail box. Back closes
     * the dialog or leaves the shop.
     */
    public final void handleShopKey(int key) {
        // prevCell detects cursor moves for the detail refresh at the end.
        byte prevCell = cell;
        view.clearKeys();
        // With a message up, every movement key is dropped.
        if (popupOpen) {
            switch (key) {
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    return;
                default:
                    break;
            }
        }
        switch (key) {
            case -8:
            case -7:
                {
                    if (popupOpen) {
                        popupOpen = false;
                        confirmMode = -1;
                        break;
                    }
                    // Leaving resets every shop field, drops cellFlags and clears compact mode.
                    // register(0, 6, true) is the same call the menu makes when it is left.
                    popupVisible = false;
                    view.lastKeyTime = System.currentTimeMillis();
                    view.tapCount = 0;
                    view.doubleTapped = false;
                    view.heldKey = -1;
                    popupOpen = false;
                    confirmMode = -1;
                    focus = -1;
                    column = -1;
                    row = -1;
                    cell = -1;
                    cellFlags = null;
                    infoKind = 0;
                    pageIndex = 0;
                    engine.register(0, 6, true);
                    view.clearKeys();
                    view.compact = false;
                    return;
                }
            case -6:
            case -5:
            case 53:
                if (focus == 2) {
                    // The buy path needs a non-zero id at cell.
                    if (column == 0 && cellFlags[cell] != 0 && focus == 2) {
                        // buying: confirm, then pay and add the item
                        int price = engine.player.getValue(cellFlags[cell], 9, null);
                        // First fire: confirmMode records which box is shown, 2 for the purchase
                        // question, 0 for a full bag and 1 for too little stat 10.
                        if (!popupOpen) {
                            popupOpen = true;
                            popupVisible = false;
                            holdTicks = 0;
                            view.wait = false;
                            if (engine.player.getStat(10) >= price) {
                                if (!PlayerState.isFull()) {
                                    options = view.splitLines(MainCanvas.texts[26]);
                                    confirmMode = 2;
                                    holdTicks = 0;
                                    showMessage(new String[]{options[0],
                                            new StringBuffer().append(options[1]).append("$1").append(price).append("$")
                                            .toString()}, (MainCanvas.screenWidth - 176) / 2 + 15,
                                            (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                            3 * view.lineHeight, engine.dialogStyle, false, 1, false, 5, 6, 0);
                                    break;
                                }
                                confirmMode = 0;
                                popupText = view.wrapMarkup("$1\u80cc\u5305\u5df2\u6ee1!$", '|', 100);
                                holdTicks = 0;
                                showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                        3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                break;
                            }
                            confirmMode = 1;
                            popupText = view.wrapMarkup("$1\u91d1\u94b1\u4e0d\u8db3!$", '|', 100);
                            holdTicks = 0;
                            showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                    (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                    3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1, -1, 1);
                            break;
                        }
                        // Second fire on the question buys: the price is taken from stat 10, the
                        // id is stored into units, and the result box shows with confirmMode 3.
                        if (confirmMode == 2) {
                            engine.player.addStat(-price, 10);
                            engine.player.storeItem(PlayerState.units, cellFlags[cell], 0, -1);
                            confirmMode = 3;
                            view.wait = false;
                            popupText = view.wrapMarkup("$1\u8d2d\u4e70\u6210\u529f!\u8bf7\u68c0\u67e5\u80cc\u5305$", '|', 100);
                            holdTicks = 0;
                            showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                    (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                    3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1, -1, 1);
                            break;
                        }
                        // Any other second fire, on the full-bag box, the price box or the result
                        // box, closes the dialog.
                        popupOpen = false;
                        confirmMode = -1;
                        break;
                    }
                    if (column == 1 && focus == 2) {
                        // selling: confirm, then credit a fifth of the price
                        short item;
                        // Selling runs by confirmMode: -1 asks; 0 credits a fifth of the price to
                        // stats[10], frees the bag slot and moves to 2; the next fire closes.
                        // Example: a price of 250 credits 50, and a price below 5 credits nothing.
                        if ((item = PlayerState.units[cell][0]) != 0) {
                            if (confirmMode == -1) {
                                popupOpen = true;
                                popupVisible = false;
                                view.wait = false;
                                confirmMode = 0;
                                // The closing break gives the two-line box a second line even
                                // when the question fits in one.
                                popupText = view.wrapMarkup(
                                        "$1\u786e\u5b9a\u5b9a\u8981\u51fa\u552e\u6b64\u7269\u54c1\u5417\uff1f$|", '|', 100);
                                holdTicks = 0;
                                showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                        3 * view.lineHeight + 3, engine.dialogStyle, true, 1, false, -1, -1, 1);
                                break;
                            }
                            if (confirmMode == 0) {
                                popupOpen = true;
                                popupVisible = false;
                                engine.player.stats[10] += engine.player.getValue(item, 9, null) / 5;
                                PlayerState.decrementUse(cell);
                                view.wait = false;
                                confirmMode = 2;
                                holdTicks = 0;
                                popupText = view.wrapMarkup(new StringBuffer().append("\u83b7\u5f97")
                                        .append(engine.player.getValue(item, 9, null) / 5).append("\u91d1\u5e01").toString(), '|',
                                        100);
                                showMessage(popupText, (MainCanvas.screenWidth - 176) / 2 + 15,
                                        (MainCanvas.screenHeight - 208) / 2 + (208 - 3 * view.lineHeight) / 2, 146,
                                        3 * view.lineHeight + 3, engine.dialogStyle, true, 0, false, -1, -1, 1);
                                break;
                            }
                            popupOpen = false;
                            confirmMode = -1;
                            break;
                        }
                        // A sale that emptied the cell leaves id 0 under the cursor, so the next
                        // fire lands here and closes the result box.
                        if (confirmMode == 2) {
                            popupOpen = false;
                            confirmMode = -1;
                        }
                    }
                }
                break;
            case -4:
            case 54:
                switch (focus) {
                    case 0:
                        // Moving to the sell tab resets its cursor and scroll; compact mode
                        // refuses the move.
                        if (!view.compact) {
                            if (column == 0) {
                                column = 1;
                                confirmMode = -1;
                                cell = -1;
                                view.scrollIndex = 0;
                            } else if (column == 1) {}
                        }
                        break;
                    case 1:
                        // From the category list, this key enters the grid at cell 0.
                        focus = 2;
                        cell = 0;
                        break;
                    case 2:
                        if (column == 0) {
                            // In the buy grid this key only moves within the current row of four.
                            if (cell % 4 < 3) {
                                cell++;
                            }
                        } else if (cell < PlayerState.gridRows - 1) {
                            cell++;
                            if (cell % 4 == 0) {
                                view.scrollIndex++;
                                if (cell / 4 > 3) {
                                    pageIndex++;
                                } else {
                                    pageIndex = 0;
                                }
                            }
                        }
                        popupVisible = true;
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                break;
            case -3:
            case 52:
                switch (focus) {
                    case 0:
                        if (column == 1) {
                            column = 0;
                            confirmMode = -1;
                            cell = -1;
                        }
                        break;
                    case 2:
                        // Moving back in the buy grid passes through the cells in order, and from
                        // cell 0 focus returns to the category list.
                        if (column == 0) {
                            if (cell > 0) {
                                cell--;
                                break;
                            }
                            if (column == 0) {
                                focus = 1;
                                cell = -1;
                            }
                            break;
                        }
                        // In the sell grid, moving back from the first cell of a row undoes that
                        // row's scroll step.
                        if (cell > 0) {
                            if (cell % 4 == 0) {
                                view.scrollIndex--;
                                if (cell / 4 > 3) {
                                    pageIndex--;
                                } else {
                                    pageIndex = 0;
                                }
                            }
                            cell--;
                        }
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                switch (focus) {
                    case 0:
                        // Down from the buy tab enters the category list at row 0 without
                        // reloading; from the sell tab it goes straight to the grid.
                        if (column == 0) {
                            focus = 1;
                            row = 0;
                            break;
                        }
                        focus = 2;
                        cell = 0;
                        popupVisible = true;
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                        break;
                    case 1:
                        // Categories 0 to 3. Each move reloads cellFlags through selectRow.
                        if (row < 3) {
                            selectRow(row + 1);
                        }
                        break;
                    case 2:
                        if (column == 0) {
                            // Buy-grid rows 0 to 4, matching the 20 cells drawn.
                            if (cell / 4 < 4) {
                                cell += 4;
                            }
                        } else {
                            // The sell-grid row step has the same bound as the inventory bag.
                            if ((cell + 4) / 4 <= PlayerState.gridRows / 4 - 1) {
                                cell += 4;
                                view.scrollIndex++;
                                if (cell / 4 > 3) {
                                    pageIndex++;
                                } else {
                                    pageIndex = 0;
                                }
                            }
                            holdTicks = 0;
                            popupStart = System.currentTimeMillis();
                        }
                        popupVisible = true;
                        holdTicks = 0;
                        popupStart = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                break;
            case -1:
            case 50:
                switch (focus) {
                    case 1:
                        // Up from category 0 returns to the tabs, except in compact mode.
                        if (row > 0) {
                            selectRow(row - 1);
                            break;
                        }
                        if (!view.compact) {
                            focus = 0;
                            row = -1;
                            cell = -1;
                            popupVisible = false;
                            holdTicks = 0;
                        }
                        break;
                    case 2:
                        // From the top row of the buy grid, this key returns to the category list.
                        if (column == 0) {
                            if (cell / 4 > 0) {
                                cell -= 4;
                                popupVisible = true;
                                holdTicks = 0;
                                popupStart = System.currentTimeMillis();
                                break;
                            }
                            cell = -1;
                            focus = 1;
                            break;
                        }
                        if (cell / 4 > 0) {
                            cell -= 4;
                            view.scrollIndex--;
                            if (cell / 4 > 3) {
                                pageIndex--;
                            } else {
                                pageIndex = 0;
                            }
                            holdTicks = 0;
                            popupStart = System.currentTimeMillis();
                            break;
                        }
                        // From the top row of the sell grid, this key returns to the tabs.
                        cell = -1;
                        focus = 0;
                        popupVisible = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // After a cursor move with no dialog running, the detail text for the new cell is built at
        // 156 pixels and shown in a box spanning the page width.
        if (focus == 2 && confirmMode == -1 && prevCell != cell) {
            if (column == 0) {
                popupVisible = true;
                holdTicks = 0;
                popupStart = System.currentTimeMillis();
                infoKind = 1;
                view.setDialogText(cellFlags[cell], 0, 156);
            } else {
                infoKind = 2;
                short item = PlayerState.units[cell][0];
                view.setDialogText(item, PlayerState.units[cell][2], 156);
            }
            int boxX;
            int boxH;
            int boxY;
            // details box goes to the opposite half of the grid
            if (cell / 4 < 2) {
                boxX = (MainCanvas.screenWidth - 176) / 2;
                boxH = 2 * view.lineHeight + 5;
                boxY = (MainCanvas.screenHeight - 208) / 2 + (208 - boxH);
            } else {
                boxX = (MainCanvas.screenWidth - 176) / 2;
                boxY = (MainCanvas.screenHeight - 208) / 2;
                boxH = 2 * view.lineHeight + 5;
            }
            showMessage(popupText, boxX, boxY, 176, boxH, engine.dialogStyle, false, 0, false, -1, -1, 0);
        }
    }

    /**
     * Loads the tables, sprite vectors and layout arrays this screen reads, by fixed resource
     * index, into view's fields. Tile tables use indices from 18 onward, the last one with the
     * flag true. Any exception stops loading at that point and is only printed, so the fields
     * after the failing step keep their old values.
     */
    final void loadResources() {
        try {
            view.loadResource(4, view.menuGfx, false);
            view.loadResource(5, view.heroSprites, false);
            view.loadResource(6, view.unitSprites, false);
            view.loadResource(17, view.monsterTable, false);
            view.loadResource(16, view.npcTable, false);
            view.loadResource(27, view.mapTable, false);
            // The two dialog tables get fresh vectors and load from indices 28 and 29.
            for (int idx = 0; idx < 2; idx++) {
                view.dialogTables[idx] = new Vector<>();
                view.loadResource(idx + 28, view.dialogTables[idx], false);
            }
            view.loadResource(21, view.eventTable, false);
            for (int idx = 0; idx < view.enemyTables.length; idx++) {
                view.enemyTables[idx] = new Vector<>();
                view.loadResource(idx + 22, view.enemyTables[idx], false);
            }
            view.loadResource(26, view.taskTable, false);
            for (int idx = 0; idx < view.tileTables.length; idx++) {
                view.tileTables[idx] = new Vector<>();
                if (idx == view.tileTables.length - 1) {
                    view.loadResource(idx + 18, view.tileTables[idx], true);
                } else {
                    view.loadResource(idx + 18, view.tileTables[idx], false);
                }
            }
            view.loadResource(7, view.fontTable, false);
            // useFontRow runs only after the font table has loaded.
            view.useFontRow(view.fontTable, 0, 0);
            engine.tips = view.splitLines(MainCanvas.texts[37]);
            // digitSprites must be loaded here, before the readLayout calls below read entries
            // from it.
            view.loadResource(13, view.digitSprites, true);
            view.loadResource(15, view.iconSprites, true);
            view.loadResource(14, view.effectSprites, true);
            short[][] layout = new short[1][];
            // Each layout array must be taken right after its read, because the next read replaces
            // layout[0]. Entries in digitSprites: 0 panel, 1 inventory, 3 stats, 14 HUD, 2
            // buttons, 5 skills, 7 gem overlay, 17 map points, 6 lists.
            view.readLayout(view.digitSprites, 0, layout);
            panelRect = layout[0];
            view.digitSprites.elementAt(1);
            view.readLayout(view.digitSprites, 1, layout);
            inventoryRect = layout[0];
            view.readLayout(view.digitSprites, 3, layout);
            statRect = layout[0];
            view.readLayout(view.digitSprites, 14, layout);
            hudRect = layout[0];
            view.readLayout(view.digitSprites, 2, layout);
            buttonRect = layout[0];
            view.readLayout(view.digitSprites, 5, layout);
            skillRect = layout[0];
            view.readLayout(view.digitSprites, 7, layout);
            infoRect = layout[0];
            view.readLayout(view.digitSprites, 17, layout);
            mapPoints = layout[0];
            view.readLayout(view.digitSprites, 6, layout);
            listRect = layout[0];
            // tileImage is created only once, across repeated calls.
            if (tileImage == null) {
                tileImage = World.createFilledImage(24, 24, 1712194619);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    static int selectedSkill = -1;
}
