package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator without a window, the way org.microemu.app.Headless does, with
 * the application properties of a JAD. Each start loads the game's classes anew through
 * MicroEmulator's MIDlet class loader, so the tests read and press through that loader.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Kept from start to start, as a phone keeps its record stores. */
    static final RecordStoreManager STORE = new MemoryRecordStoreManager();

    /** Holds the screen the game last painted; shared, as MicroEmulator keeps its first device. */
    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();

    /** The URLs the MIDlet asked the platform to open. */
    final Vector<String> requests = new Vector<String>();

    private final ClassLoader loader;

    /** The game last started; a new start ends it first, so a failed test leaves none running. */
    private static Emulator last;

    private Emulator(String... properties) throws Exception {
        if (last != null && last.running()) {
            last.stop();
        }
        last = this;
        File jad = File.createTempFile("talvoria", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: TALVORIA\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: TALVORIA\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        Common emulator = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return DISPLAY;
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
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                return true;
            }
        });
        emulator.setRecordStoreManager(STORE);
        List<String> params = new ArrayList<String>(Arrays.asList("--quiet", "--appclasspath", "target/classes",
                "TALVORIA.TALVORIA_2", "--propertiesjad", jad.getPath()));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and waits for its language menu. */
    static Emulator start(String... properties) throws Exception {
        Emulator game = new Emulator(properties);
        game.waitForState(1);
        return game;
    }

    /** Starts the game and goes through the language menu (English) and the audio prompt (no). */
    static Emulator startToMainMenu(String... properties) throws Exception {
        Emulator game = start(properties);
        game.press(FIRE);
        game.waitForState(50);
        game.press(SOFT_RIGHT);
        game.waitForState(5);
        game.waitFor(() -> game.menu() != null && game.menu() == game.get("MainCanvas", "mainMenu"), 12000);
        return game;
    }

    Object get(String className, String field) {
        try {
            Field f = loader.loadClass("unnamed." + className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String className, String field, Object value) {
        try {
            Field f = loader.loadClass("unnamed." + className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    int state() {
        return (Integer) get("MainCanvas", "state");
    }

    int board() {
        return (Integer) get("GameBoard", "progress");
    }

    String[] strings() {
        return (String[]) get("MainCanvas", "stringTable");
    }

    Object menu() {
        return get("MainCanvas", "currentMenu");
    }

    /** The current menu's title, rows and selection. */
    String menuLabel() {
        return (String) field(menu(), "label");
    }

    String[] menuItems() {
        return (String[]) field(menu(), "items");
    }

    int selected() {
        return (Integer) field(menu(), "selected");
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key pressed and released, then the frame that reads it played to its end. */
    void press(int key) throws Exception {
        hold(key);
        release(key);
        long end = System.currentTimeMillis() + 600;
        while ((Integer) get("MainCanvas", "heldKeys") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        int frame = (Integer) get("MainCanvas", "frameCounter");
        end = System.currentTimeMillis() + 3000;
        while ((Integer) get("MainCanvas", "frameCounter") == frame && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Presses until the game shows it took the key: the play menu's screen drops the keys pressed
     * while it is drawn.
     */
    void pressUntil(int key, BooleanSupplier taken) throws Exception {
        for (int i = 0; i < 10 && !taken.getAsBoolean(); i++) {
            press(key);
        }
        waitFor(taken, 2000);
    }

    /** From the main menu, starts play-menu entry 0 to 5 and waits until the act is in play. */
    void play(int entry) throws Exception {
        Object playMenu = field(canvas(), "playMenu");
        pressUntil(FIRE, () -> menu() == playMenu);
        while (selected() != entry) {
            press(RIGHT);
        }
        pressUntil(FIRE, () -> state() == 100);
        waitFor(() -> board() == 2, 15000);
    }

    /** The whitest pixel the game painted in screen rows y to y + height - 1: its lowest channel, 0 to 255. */
    int whitest(int y, int height) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
        int whitest = 0;
        for (int row = y; row < y + height; row++) {
            for (int x = 0; x < 128; x++) {
                int rgb = screen.getRGB(x, row);
                whitest = Math.max(whitest, Math.min(rgb & 0xFF, Math.min(rgb >> 8 & 0xFF, rgb >> 16 & 0xFF)));
            }
        }
        return whitest;
    }

    int playerX() {
        return (Integer) get("GameBoard", "playerX") >> 7;
    }

    int playerY() {
        return (Integer) get("GameBoard", "playerY") >> 7;
    }

    void hold(int key) throws Exception {
        canvas().getClass().getMethod("keyPressed", int.class).invoke(canvas(), key);
    }

    void release(int key) throws Exception {
        canvas().getClass().getMethod("keyReleased", int.class).invoke(canvas(), key);
    }

    Object canvas() {
        return get("MainCanvas", "instance");
    }

    Object midlet() {
        return get("MainCanvas", "midlet");
    }

    void waitForState(int state) throws Exception {
        waitFor(() -> state() == state, 12000);
    }

    void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: state " + state() + ", board " + get("GameBoard", "progress"),
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    boolean running() {
        return (Boolean) get("MainCanvas", "running");
    }

    /** Ends the game loop the way quit() does and waits until the MIDlet has gone. */
    void stop() throws Exception {
        set("MainCanvas", "running", false);
        waitForExit();
    }

    void waitForExit() throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet(), 5000);
    }
}
