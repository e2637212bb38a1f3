package app.ui;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game the way Main does, on MicroEmulator's device without a window: the canvas,
 * then its init (tables, World, menu, player, first map). Each test gets a fresh game with an
 * empty record store.
 */
class Host {
    private static Common common;

    static MainCanvas start() throws Exception {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            common.setDevice(device);
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        MainCanvas canvas = new MainCanvas();
        Main.game = canvas;
        canvas.init();
        return canvas;
    }

    /**
     * Runs frames as the game thread does, pressing `key` first when it is not 0.
     */
    static void frames(MainCanvas canvas, int key, int count) {
        if (key != 0) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
        for (int i = 0; i < count; i++) {
            canvas.step();
        }
    }

    /**
     * A new game in play, its opening line closed.
     */
    static MainCanvas play() throws Exception {
        MainCanvas canvas = start();
        frames(canvas, 0, 2);
        frames(canvas, -5, 3);
        return canvas;
    }

    /**
     * Holds a key down for some frames, then lets it go.
     */
    static void hold(MainCanvas canvas, int key, int count) {
        canvas.keyPressed(key);
        for (int i = 0; i < count; i++) {
            canvas.step();
        }
        canvas.keyReleased(key);
    }

    /**
     * Runs frames until play goes on; an achievement notice is closed with a key, as the player
     * would.
     */
    static void settle(MainCanvas canvas) {
        for (int i = 0; i < 60 && canvas.world.register(0, 0, false) != 6; i++) {
            frames(canvas, canvas.world.register(0, 0, false) == 15 ? -5 : 0, 1);
        }
    }
}
