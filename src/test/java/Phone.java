import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// The MIDlet in MicroEmulator's headless host, in this process: key and pointer
// events in, its state and drawn pixels out.
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // the URLs the MIDlet asked the device to open
    public static final List<String> opened = new CopyOnWriteArrayList<>();
    // what the ad server stand-in printed
    public static final List<String> adRequests = new CopyOnWriteArrayList<>();
    private static Process adServer;

    // Starts the MIDlet, with a record store of this run that outlives a restart;
    // size: the screen's width and height, else the default device.
    public static void start(String... size) {
        try {
            // Only on the first start in this JVM: one temp folder for the file record store, kept
            // by later starts so settings outlive a restart. The listener is added once, so each
            // message is recorded once.
            if (System.getProperty("octo.home") == null) {
                System.setProperty("octo.home", Files.createTempDirectory("octo").toString());
                System.setProperty("user.home", System.getProperty("octo.home"));
                Message.addListener((level, title, text, error) -> opened.add(text));
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // The jar comes from octo.jar, else target/octo.jar; it stays the last argument.
        String[] args = {"--rms", "file", System.getProperty("octo.jar", "target/octo.jar")};
        if (size.length == 2) {
            args = new String[] {"--rms", "file", "--resizableDevice", size[0], size[1], args[2]};
        }
        Headless.main(args);
        // state() stays -1 until a MIDlet answers getState.
        waitFor(() -> state() != -1, 10000);
    }

    public static void startAdServer() throws Exception {
        // Runs the single source file directly. The path is relative, so tests must run from the
        // project folder. Errors join the output, so a failed start shows in the exception below.
        adServer = new ProcessBuilder("java", "stubs/AdServer.java").redirectErrorStream(true).start();
        // Otherwise the server process would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(adServer::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
        // Blocks until the first line. A null line means the process ended before printing
        // anything.
        String line = out.readLine();
        if (line == null || !line.startsWith("Ad server")) {
            throw new IllegalStateException("ad server: " + line);
        }
        // Keeps reading the output; an unread pipe could fill and block the server's printing.
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    adRequests.add(l);
                }
            } catch (java.io.IOException e) {
            }
        }).start();
    }

    // quits the MIDlet and starts it again, up to its first view
    public static void restart(String... size) {
        call("app.ui.core.MidletBase", "quit");
        waitFor(() -> state() == -1, 3000);
        // Same size rules as start: with no size, the default device.
        start(size);
        waitView(1);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void key(int code) {
        // Each key takes 160 ms: 80 held, then 80 after release.
        display().keyPressed(code);
        pause(80);
        display().keyReleased(code);
        pause(80);
    }

    // a key that leads to view id
    public static void press(int code, int id) {
        key(code);
        // Fails with "timed out" after 10 s if the key leads to another view.
        waitView(id);
    }

    public static void hold(int code, int millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
        pause(80);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(60);
        display().pointerReleased(x, y);
        pause(80);
    }

    public static void drag(int x1, int y1, int x2, int y2) {
        display().pointerPressed(x1, y1);
        for (int i = 1; i <= 5; i++) {
            pause(40);
            // Five steps of a fifth each; e.g. y 150 to 60 gives 132, 114, 96, 78, 60, so the last
            // drag point is the release point.
            display().pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        display().pointerReleased(x2, y2);
        pause(80);
    }

    // the colour drawn at x, y (0xRRGGBB)
    public static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Alpha is masked off so results compare with 0xRRGGBB. A point off the screen makes
        // getRGB throw.
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    // how many pixels of colour rgb are drawn in the rectangle
    public static int count(int rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (pixel(i, j) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) {
        try {
            // The MIDlet's own loader, since the test's loader need not see its classes; true runs
            // static initialisers.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // a static method of one of the MIDlet's classes
    public static Object call(String className, String name, Object... args) {
        try {
            // The first public method with that name and argument count; overloads of equal count
            // are not told apart. Invoked with no target, so only static methods work.
            for (Method m : type(className).getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    public static String property(String key) {
        return (String) call("app.ui.core.MidletBase", "getProperty", key);
    }

    // as the program sets a setting: with notify
    public static void setProperty(String key, String value) {
        // Unlike playLevel, which sets octo.unlocked without notify.
        call("app.ui.core.MidletBase", "setProperty", key, value, Boolean.TRUE);
    }

    public static int state() {
        try {
            // -1 when no MIDlet runs or getState fails; start, restart and waitView rely on this.
            return (Integer) midlet().getClass().getMethod("getState").invoke(midlet());
        } catch (Exception e) {
            return -1;
        }
    }

    // a field of an object of the MIDlet, or a static one when target is a class name
    public static Object field(Object target, String name) {
        try {
            Class<?> c = (target instanceof String) ? type((String) target) : target.getClass();
            // Walks up the superclasses, so private inherited fields are found; a field in the
            // subclass hides one of the same name above it.
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof String ? null : target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object target, String name) {
        return (Integer) field(target, name);
    }

    // the screen of the shown view
    public static Object screen() {
        return field(midlet(), "screen");
    }

    // component index of the shown layout view
    public static Object component(int index) {
        return ((Vector<?>) field(screen(), "components")).elementAt(index);
    }

    public static Object game() {
        // ScreenController is a class of the MIDlet with a static field widget.
        return field("ScreenController", "widget");
    }

    public static int game(String name) {
        return intField(game(), name);
    }

    public static int[][] gameTable(String name) {
        return (int[][]) field(game(), name);
    }

    public static String leftLabel() {
        return (String) call("app.ui.core.MidletBase", "getLeftSoftkeyLabel");
    }

    public static String rightLabel() {
        return (String) call("app.ui.core.MidletBase", "getRightSoftkeyLabel");
    }

    public static void waitFor(BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        // A condition already true returns at once; the condition is checked once more before the
        // timeout throws.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(40);
        }
    }

    // waits for view id to be shown and its transition to end
    public static void waitView(int id) {
        waitFor(() -> state() == id && !(Boolean) field(midlet(), "transition"), 10000);
        pause(150);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // field coordinates (0..1000) to the screen: the field is 176 wide, 22 below the top
    public static int screenX(int fieldX) {
        // E.g. field (500, 500) is screen (88, 110); 1000 maps to 176.
        return fieldX * 176 / 1000;
    }

    public static int screenY(int fieldY) {
        return 22 + fieldY * 176 / 1000;
    }

    // From the game, once loaded: the in-game menu, then home.
    public static void home() {
        // Only from views 9 and 10; from any other view this just waits for home.
        if (state() == 9 || state() == 10) {
            waitFor(() -> game("gameState") == 4 && game("menuScreen") == 0, 15000);
            press(RIGHT_SOFT, 3);
            key(RIGHT_SOFT);
        }
        waitView(0);
    }

    // From home: Play, the ad, Continue, then the intro of level (set as the highest unlocked).
    public static void playLevel(int level) {
        home();
        // Without notify, unlike setProperty.
        call("app.ui.core.MidletBase", "setProperty", "octo.unlocked", "" + level, Boolean.FALSE);
        key(LEFT_SOFT);
        waitView(2);
        // The right soft key reads Continue only once the ad may be left.
        waitFor(() -> "Continue".equals(rightLabel()), 10000);
        key(RIGHT_SOFT);
        waitView(9);
        waitFor(() -> game("gameState") == 4 && game("mode") == -1 && game("currentLevel") == level, 15000);
    }

    // Starts the level shown in the intro and launches the octopus at the field point.
    public static void launchAt(int fieldX, int fieldY) {
        // FIRE leaves the intro; if mode is already past -1, no key is sent.
        if (game("mode") == -1) {
            key(FIRE);
        }
        waitFor(() -> game("mode") == 0 || game("mode") == 10, 5000);
        tap(screenX(fieldX), screenY(fieldY));
        // Waits until the mode is none of 1, 2 or 11.
        waitFor(() -> game("mode") != 1 && game("mode") != 2 && game("mode") != 11, 8000);
        pause(100);
    }
}
