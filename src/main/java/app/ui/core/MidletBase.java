/*
 * Runs the application as one full-screen canvas: the views are child elements of the markup read
 * from /views.xml, and the current view's Screen gets ticks, keys and touches while a soft key bar
 * is drawn below it. A background thread ticks every 50 ms, updating the screen and then asking
 * for a repaint. paint, the ticker and the input handlers all lock this MIDlet, so a screen is
 * never updated and painted at the same time. Changing view takes two steps: showView only flags a
 * transition, and the next paint runs animateTransition, which calls switchTo to replace the
 * screen and reset the soft keys from the new element. The static helpers reach the running MIDlet
 * through instance, so they need startApp to have run, and they share one DataStore of string
 * properties and cached images with LayoutScreen.
 */
package app.ui.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.markup.dom.Element;
import app.ui.widget.DataStore;
import app.ui.widget.LayoutScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet: one canvas that shows the views of /views.xml, a soft key bar below
// them, and a static facade over properties, images, records and drawing.
public abstract class MidletBase extends MIDlet implements Runnable, PlayerListener {
    /**
     * Soft key codes as the canvas delivers them; key() sends these two codes to onAction instead
     * of the screen, and pointer() reuses them for taps on the bar.
     */
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    /**
     * Means "no view entered yet" for state and "no target view" for the soft key views; a soft
     * key whose view is NO_VIEW goes to the screen instead.
     */
    public static final int NO_VIEW = -1;
    // the view shown when an ad can not be had: home
    public static final int DEFAULT_TIME = 0;
    /**
     * Milliseconds the ticker sleeps after each tick, so there are at most 20 ticks a second;
     * isBlinkOn and any per-tick screen logic scale with it.
     */
    public static final int A_TICK_INTERVAL = 50;

    /**
     * Set in setup from the full-screen canvas; the view area and the bar position are derived
     * from these.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Height left for the view's screen above the soft key bar; the bar fills the rows from here
     * down to screenHeight.
     */
    public static int canvasHeight;
    public static int bottomTextY;
    public static String appId;
    /**
     * Set in startApp; every static helper that touches the display, canvas, view or transition
     * goes through it.
     */
    public static MidletBase instance;

    /**
     * Handed to LayoutScreen in startApp, so properties and cached images share one table keyed by
     * string; an image cached under a path replaces a property of the same name, and the other way
     * round.
     */
    private static DataStore store = new DataStore();
    /**
     * Fonts by name, filled lazily by getFontByName so that loadFont runs once per name.
     */
    private static Hashtable fonts = new Hashtable();
    /**
     * Stack of saved clips as {x, y, width, height}; pushClip and popClip must be called in pairs.
     */
    private static Vector clips = new Vector();
    /**
     * Set by setBlocking and read only by isBusy.
     */
    private static boolean blocking = false;
    /**
     * Incremented once per tick under the instance lock; isBlinkOn derives its phase from it.
     */
    private static int ticks = 0;
    private static String leftLabel;
    private static String rightLabel;
    /**
     * Soft key target views; switchTo resets both from the new view's lsk-view and rsk-view, so
     * setLeftSoftkeyView and setRightSoftkeyView last only until the next view change.
     */
    private static int leftView = NO_VIEW;
    private static int rightView = NO_VIEW;
    /**
     * Zero hides the bar and turns off bar taps; switchTo sets it back to 1 on every view change.
     */
    private static int softkeyMode = 1;

    private Display display;
    private Surface canvas;
    private Element markup;
    private Element viewElement;
    private Screen screen;
    /**
     * Id of the view last entered by switchTo; it stays NO_VIEW until the first transition has
     * been painted.
     */
    private int state = NO_VIEW;
    /**
     * True while the canvas or the app is not shown; the ticker then skips screen updates but
     * still asks for repaints.
     */
    private boolean hidden = false;
    /**
     * Set by showView and cleared in paint only once animateTransition reports it is finished;
     * isBusy reports it meanwhile.
     */
    private boolean transition = false;
    private boolean transitionNext;
    private int transitionView;
    /**
     * Soft key held by a touch on the bar, or 0; while it is set, pointer events go to that key
     * and not to the screen.
     */
    private int barKey = 0;
    /**
     * run loops while this is non-null; it is volatile so the running thread sees destroyApp clear
     * it.
     */
    private volatile Thread ticker;

    // The canvas hands its events to the MIDlet.
    private final class Surface extends Canvas {
        protected void paint(Graphics g) {
            // Takes the same lock as run, key and pointer, so painting never overlaps a screen
            // update or an input event.
            synchronized (MidletBase.this) {
                MidletBase.this.paint(g);
            }
        }

        protected void keyPressed(int keyCode) {
            key(true, keyCode);
        }

        protected void keyReleased(int keyCode) {
            key(false, keyCode);
        }

        protected void pointerPressed(int x, int y) {
            pointer(0, x, y);
        }

        protected void pointerDragged(int x, int y) {
            pointer(1, x, y);
        }

        protected void pointerReleased(int x, int y) {
            pointer(2, x, y);
        }

        protected void showNotify() {
            MidletBase.this.hidden = false;
        }

        protected void hideNotify() {
            MidletBase.this.hidden = true;
        }
    }

    protected void startApp() {
        this.hidden = false;
        // On resume the canvas already exists, so only hidden is reset; the one-time setup below
        // must not run again.
        if (this.canvas != null) {
            return;
        }
        instance = this;
        // Hands the shared store to layout screens before any view is built.
        LayoutScreen.dataStore = store;
        this.display = Display.getDisplay(this);
        this.canvas = new Surface();
        this.canvas.setFullScreenMode(true);
        this.display.setCurrent(this.canvas);
        setup();
        // setup must run first because it loads the markup whose start attribute gives the first
        // view id; that view appears only when the first paint runs the transition.
        showView(Integer.parseInt(getAttribute(this.markup, "start")), false);
        // The ticker starts after the first view is requested, so its early ticks can find screen
        // still null, which run allows for.
        this.ticker = new Thread(this);
        this.ticker.start();
    }

    protected void pauseApp() {
        this.hidden = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the ticker loop after its current pass.
        this.ticker = null;
    }

    public void run() {
        while (this.ticker != null) {
            // Counting and updating under the lock keeps switchTo, which runs inside paint, from
            // replacing the screen in the middle of an update.
            synchronized (this) {
                ticks++;
                if (this.screen != null && !this.hidden) {
                    this.screen.update();
                }
            }
            // Asked for after the lock is released; the paint itself happens later on the display
            // thread under the same lock.
            refresh();
            try {
                Thread.sleep(A_TICK_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    // Reads the canvas size, the view markup and the application name.
    public void setup() {
        screenWidth = this.canvas.getWidth();
        screenHeight = this.canvas.getHeight();
        // Reserves the bar as the default font height plus 4 pixels. Example: a 176 by 208 canvas
        // with a 16 pixel font gives canvasHeight 188 and bottomTextY 186.
        canvasHeight = screenHeight - Font.getDefaultFont().getHeight() - 4;
        bottomTextY = canvasHeight - 2;
        try {
            // Any failure to read or parse the markup stops startup with a RuntimeException that
            // names views.xml.
            this.markup = Element.load(getClass().getResourceAsStream("/views.xml"));
        } catch (Exception e) {
            throw new RuntimeException("views.xml: " + e);
        }
        appId = getAppProperty("MIDlet-Name");
    }

    // The screen of a view that has none of its own is a plain layout.
    public Screen createScreen(String id) {
        // Subclasses override this to map a view's screen attribute to a Screen; switchTo passes
        // "" when the view has none, and this default ignores the id.
        return new LayoutScreen();
    }

    protected Font loadFont(String name) {
        return Font.getDefaultFont();
    }

    // A soft key goes to its view, or to the screen when it has none.
    protected void onAction(boolean begin, int type) {
        // Any type other than KEY_LEFT_SOFT counts as the right soft key.
        int view = (type == KEY_LEFT_SOFT) ? leftView : rightView;
        if (view != NO_VIEW) {
            if (begin) {
                // A soft key with a target view acts on press only; its release is dropped.
                showView(view, false);
            }
        } else if (this.screen != null) {
            if (begin) {
                // Without a target, the soft key code goes to the screen as an ordinary key with
                // game action 0.
                this.screen.onKeyPress(type, 0);
            } else {
                this.screen.onKeyRelease(type, 0);
            }
        }
    }

    protected void onSettingChanged(String key, String value) {
        // Stores first, so listeners that read the property from dataChanged see the new value.
        store.put(key, value);
        LayoutScreen.dataChanged(key);
    }

    // Covers the old view, switchTo(view) when covered, then uncovers; true when done.
    protected boolean animateTransition(Graphics g, boolean isNext, int view) {
        // The default has no animation: it switches at once and reports the transition done on its
        // first paint.
        switchTo(view);
        return true;
    }

    protected void paint(Graphics g) {
        // The clip is reset to the whole canvas before and after the screen paints, so a clip the
        // screen leaves set cannot cut off the bar or the transition.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.screen != null) {
            this.screen.paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (softkeyMode != 0) {
            g.setColor(0x000000);
            g.fillRect(0, canvasHeight, screenWidth, screenHeight - canvasHeight);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            g.drawString(label(leftLabel), 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(label(rightLabel), screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // Runs after the bar so that a transition draws over everything; transition, and with it
        // isBusy, stays true until animateTransition returns true.
        if (this.transition && animateTransition(g, this.transitionNext, this.transitionView)) {
            this.transition = false;
        }
    }

    public int getState() {
        return this.state;
    }

    // Shows view id at once, its screen made anew and its soft keys from the markup.
    public void switchTo(int id) {
        this.transitionNext = false;
        Element element = null;
        // Scans every child without stopping early, so if two views share an id the last one wins.
        for (int i = 0; i < this.markup.getChildCount(); i++) {
            if (String.valueOf(id).equals(getAttribute(this.markup.getChild(i), "id"))) {
                element = this.markup.getChild(i);
            }
        }
        // An unknown id leaves the current view, screen and soft keys unchanged.
        if (element == null) {
            return;
        }
        // The old screen is told it is leaving before it is replaced.
        if (this.screen != null) {
            this.screen.onVisibility(false);
        }
        int previous = this.state;
        this.state = id;
        // viewElement must be set before the getDefault calls below, which read it through
        // instance.
        this.viewElement = element;
        leftLabel = getDefaultLeftLabel();
        rightLabel = getDefaultRightLabel();
        leftView = getDefaultLeftView();
        rightView = getDefaultRightView();
        softkeyMode = 1;
        // a view may set one property when entered: set="key=value"
        String set = getAttribute(element, "set");
        if (set != null) {
            // The key is the text before the first '=' and the value is everything after it, so
            // set="a=b=c" stores "b=c" under a; the attribute must contain '='. No listener is
            // notified.
            setProperty(set.substring(0, set.indexOf('=')), set.substring(set.indexOf('=') + 1), false);
        }
        String screenId = getAttribute(element, "screen");
        // A new screen is made on every entry, even when the same view is entered again.
        this.screen = createScreen(screenId == null ? "" : screenId);
        // The screen gets only the area above the bar.
        this.screen.setBounds(0, 0, screenWidth, canvasHeight);
        // previous is the view being left, or NO_VIEW on the first entry.
        this.screen.onEnter(id, previous, element, true);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public static void refresh() {
        // Does nothing until startApp has made the canvas; repaint only queues a paint.
        if (instance != null && instance.canvas != null) {
            instance.canvas.repaint();
        }
    }

    private void key(boolean press, int keyCode) {
        synchronized (this) {
            if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_RIGHT_SOFT) {
                onAction(press, keyCode);
            } else if (this.screen != null) {
                int action = 0;
                try {
                    // getGameAction throws for key codes that are not valid, so such keys arrive
                    // with game action 0.
                    action = this.canvas.getGameAction(keyCode);
                } catch (Exception e) {
                }
                if (press) {
                    this.screen.onKeyPress(keyCode, action);
                } else {
                    this.screen.onKeyRelease(keyCode, action);
                }
            }
        }
        refresh();
    }

    // kind: 0 press, 1 drag, 2 release; a tap on the soft key bar is that soft key
    private void pointer(int kind, int x, int y) {
        synchronized (this) {
            // Only a press on the shown bar starts a soft key; a drag or release there does not.
            if (kind == 0 && y >= canvasHeight && softkeyMode != 0) {
                // The bar splits at half the width: on a 176 pixel canvas x 0 to 87 is the left
                // key and x 88 and up is the right key.
                this.barKey = (x < screenWidth / 2) ? KEY_LEFT_SOFT : KEY_RIGHT_SOFT;
                onAction(true, this.barKey);
            } else if (this.barKey != 0) {
                if (kind == 2) {
                    onAction(false, this.barKey);
                    this.barKey = 0;
                }
            } else if (this.screen != null) {
                if (kind == 0) {
                    this.screen.onPress(x, y);
                } else if (kind == 1) {
                    this.screen.onDrag(x, y);
                } else {
                    this.screen.onRelease(x, y);
                }
            }
        }
        refresh();
    }

    private static String label(String label) {
        // A label starting with "$" names a string property: "$back" reads sys.str.back and falls
        // back to "back" when that property is missing or empty.
        if (label == null) {
            return "";
        }
        if (label.startsWith("$")) {
            return getPropertyOrDefault("sys.str." + label.substring(1), label.substring(1));
        }
        return label;
    }

    // Properties

    public static String getProperty(String key) {
        Object value = store.get(key);
        // An image stored under the same key reads as absent.
        return (value instanceof String) ? (String) value : null;
    }

    public static int getIntProperty(String key, int fallback) {
        try {
            // A missing property throws inside the try and, like text that is not a number, gives
            // fallback; spaces around the number are allowed.
            return Integer.parseInt(getProperty(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String getPropertyOrDefault(String key, String fallback) {
        String value = getProperty(key);
        // An empty string counts as unset.
        return (value == null || value.length() == 0) ? fallback : value;
    }

    public static void setProperty(String key, String value, boolean notify) {
        if (notify) {
            // With notify the value is written through onSettingChanged so that layout screens
            // hear of it; this path needs instance to be set.
            instance.onSettingChanged(key, value);
        } else {
            store.put(key, value);
        }
    }

    // Reads key=value lines from a resource.
    public static void loadProperties(String path) {
        byte[] data = loadResource(path);
        if (data == null) {
            return;
        }
        // Decoded with the platform's default encoding.
        String text = new String(data);
        int start = 0;
        while (start < text.length()) {
            // Splits on '\n' only; the trim below removes a trailing '\r' from CRLF lines.
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int sep = line.indexOf('=');
            // Skips comment lines, lines without '=', and lines starting with '=', whose key would
            // be empty; a later line overrides an earlier one with the same key. Example: " a = b
            // " sets a to "b".
            if (sep > 0 && !line.startsWith("#")) {
                setProperty(line.substring(0, sep).trim(), line.substring(sep + 1).trim(), false);
            }
            start = end + 1;
        }
    }

    // Views and soft keys

    public static void showView(int id, boolean b) {
        // Only records the target; switchTo happens in the next paint, and a second call before
        // then replaces the first target.
        instance.transitionView = id;
        instance.transitionNext = true;
        instance.transition = true;
        refresh();
    }

    public static void setLeftSoftkeyView(int id) {
        leftView = id;
    }

    public static void setRightSoftkeyView(int id) {
        rightView = id;
    }

    public static void setLeftSoftkeyLabel(String label, boolean b) {
        leftLabel = label;
    }

    public static void setRightSoftkeyLabel(String label) {
        rightLabel = label;
    }

    public static String getLeftSoftkeyLabel() {
        return leftLabel;
    }

    public static String getRightSoftkeyLabel() {
        return rightLabel;
    }

    // 0 hides the soft key bar
    public static void setSoftkeyMode(int mode) {
        softkeyMode = mode;
    }

    public static String getDefaultLeftLabel() {
        return getAttribute(instance.viewElement, "lsk-label");
    }

    public static String getDefaultRightLabel() {
        return getAttribute(instance.viewElement, "rsk-label");
    }

    public static int getDefaultLeftView() {
        return viewAttribute("lsk-view");
    }

    public static int getDefaultRightView() {
        return viewAttribute("rsk-view");
    }

    private static int viewAttribute(String name) {
        String value = getAttribute(instance.viewElement, name);
        // A missing attribute means no target; a value that is not a number throws
        // NumberFormatException.
        return (value == null) ? NO_VIEW : Integer.parseInt(value);
    }

    // Keys and input

    public static void setBlocking(boolean block) {
        blocking = block;
    }

    // busy while blocking or while a transition runs
    public static boolean isBusy() {
        // Needs instance; the transition part is true from showView until paint finishes the
        // transition.
        return blocking || instance.transition;
    }

    public static boolean hasTouchControls() {
        return instance.canvas.hasPointerEvents();
    }

    public static void clickFeedback() {
        // Vibrates for 20 milliseconds.
        instance.display.vibrate(20);
    }

    // Images, fonts, resources

    public static Image loadImage(String path, boolean cache) {
        // An image already cached is returned even when cache is false.
        Image image = getCachedImage(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                // Any failure, a missing resource included, gives null.
                return null;
            }
            if (cache) {
                // Cached under its path, in the same store as the properties.
                store.put(path, image);
            }
        }
        return image;
    }

    public static Image createImage(String key, byte[] data, boolean cache) {
        Image image = Image.createImage(data, 0, data.length);
        if (cache) {
            store.put(key, image);
        }
        return image;
    }

    public static Image getCachedImage(String key) {
        Object value = store.get(key);
        return (value instanceof Image) ? (Image) value : null;
    }

    public static void releaseImages() {
        Enumeration keys = store.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // typeOf returns 1 for images; strings, the properties, are kept.
            if (store.typeOf(key) == 1) {
                store.remove(key);
            }
        }
    }

    public static Font getFontByName(String name) {
        // A font is kept once loaded, so for names already asked for, later loadFont results are
        // never fetched.
        Font font = (Font) fonts.get(name);
        if (font == null) {
            font = instance.loadFont(name);
            fonts.put(name, font);
        }
        return font;
    }

    public static byte[] loadResource(String path) {
        try {
            // A missing resource gives a null stream, whose read throws, so the method returns
            // null.
            InputStream input = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            // Copies one byte at a time until the end of the stream.
            while ((read = input.read()) != -1) {
                output.write(read);
            }
            input.close();
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAttribute(Element element, String name) {
        // Accepts null, so before the first switchTo every attribute of viewElement reads as null.
        return (element == null) ? null : element.getAttribute(name);
    }

    public static String getText(Element element) {
        // Unlike getAttribute, element must not be null here.
        return element.getText();
    }

    // Drawing

    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        // Saves the current clip and then narrows it; clipRect intersects, so nested pushes can
        // only shrink the area.
        clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
        g.clipRect(x, y, w, h);
    }

    public static void popClip(Graphics g) {
        // Restores the clip saved by the matching pushClip; popping an empty stack throws.
        int[] clip = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // toggles every eight ticks
    public static boolean isBlinkOn() {
        // With 50 ms ticks the blink is on for ticks 0 to 7 and off for 8 to 15, about 400 ms
        // each.
        return (ticks / 8) % 2 == 0;
    }

    public static int arrowHeight() {
        return 5;
    }

    public static int getIconSize() {
        return 10;
    }

    // the left edge of a w wide box at x for the anchor
    private static int left(int x, int w, int anchor) {
        // HCENTER takes precedence over RIGHT. Example: x 50 with w 10 gives 45 when centred, 40
        // when right-anchored, and 50 otherwise.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return ((anchor & Graphics.RIGHT) != 0) ? x - w : x;
    }

    // the top edge of a h high box at y for the anchor
    private static int top(int y, int h, int anchor) {
        // VCENTER takes precedence over BOTTOM; any other anchor treats y as the top.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return ((anchor & Graphics.BOTTOM) != 0) ? y - h : y;
    }

    public static void drawUpArrow(Graphics g, int x, int y, int anchor) {
        int h = arrowHeight();
        int l = left(x, 2 * h, anchor);
        int t = top(y, h, anchor);
        // The base runs along the bottom edge and the apex sits at the middle of the top: with h 5
        // the triangle is 10 wide and 5 high.
        g.fillTriangle(l, t + h, l + 2 * h, t + h, l + h, t);
    }

    public static void drawDownArrow(Graphics g, int x, int y, int anchor) {
        int h = arrowHeight();
        int l = left(x, 2 * h, anchor);
        int t = top(y, h, anchor);
        // Mirror of the up arrow, with the base along the top and the point at the bottom middle.
        g.fillTriangle(l, t, l + 2 * h, t, l + h, t + h);
    }

    public static void drawLeftArrow(Graphics g, int x, int y, int anchor) {
        int s = getIconSize();
        int l = left(x, s, anchor);
        int t = top(y, s, anchor);
        // Fills a 10 by 10 box with the point at the middle of the left edge and the base on the
        // right edge.
        g.fillTriangle(l + s, t, l + s, t + s, l, t + s / 2);
    }

    public static void drawRightArrow(Graphics g, int x, int y, int anchor) {
        int s = getIconSize();
        int l = left(x, s, anchor);
        int t = top(y, s, anchor);
        // Mirror of the left arrow, with the point at the middle of the right edge.
        g.fillTriangle(l, t, l, t + s, l + s, t + s / 2);
    }

    // three bars
    public static void drawMenuIcon(Graphics g, int x, int y, int anchor) {
        int s = getIconSize();
        int l = left(x, s, anchor);
        int t = top(y, s, anchor);
        for (int i = 0; i < 3; i++) {
            // With size 10 each bar is 2 high, at offsets 0, 4 and 8 from i*s*2/5, leaving 2 pixel
            // gaps.
            g.fillRect(l, t + i * s * 2 / 5, s, s / 5);
        }
    }

    // Records and the rest

    public static byte[] loadRecord(String name, int id) {
        try {
            // Opened without being created, so a missing store, like a missing record, gives null;
            // the store is closed in finally.
            RecordStore records = RecordStore.openRecordStore(name, false);
            try {
                return records.getRecord(id);
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Writes data as record 1 of the store.
    public static void saveRecord(String name, byte[] data) {
        // Any failure is dropped without notice.
        try {
            RecordStore records = RecordStore.openRecordStore(name, true);
            try {
                // In a newly created store the first added record gets id 1, which later saves
                // overwrite.
                if (records.getNumRecords() == 0) {
                    records.addRecord(data, 0, data.length);
                } else {
                    records.setRecord(1, data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Plays the resource that property key names, while sys.sound is on.
    public static void playSound(String key) {
        String path = getProperty(key);
        // Plays only when sys.sound is exactly "on" and key names a resource path.
        if (!"on".equals(getProperty("sys.sound")) || path == null) {
            return;
        }
        try {
            // The stream is played as WAV; the player is closed later by playerUpdate at end of
            // media, not here.
            Player player = Manager.createPlayer(instance.getClass().getResourceAsStream(path), "audio/x-wav");
            player.addPlayerListener(instance);
            player.start();
        } catch (Exception e) {
        }
    }

    // a sound that ends releases its player
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            // Closes the player once it has finished playing.
            player.close();
        }
    }

    public static String urlEncode(String s) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            // Encodes the UTF-8 bytes, falling back to the platform encoding when UTF-8 is not
            // supported.
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masks the signed byte to 0 to 255 before testing it and escaping it as hex.
            char c = (char) (bytes[i] & 255);
            // Only letters, digits, '.', '-' and '_' pass unchanged; a space becomes %20, not '+'.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ".-_".indexOf(c) != -1) {
                encoded.append(c);
            } else {
                // Two upper-case hex digits per byte: "ü" is the bytes C3 BC and encodes as
                // %C3%BC.
                encoded.append('%').append("0123456789ABCDEF".charAt((c >> 4) & 15)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return encoded.toString();
    }

    public static void openUrl(String url) {
        try {
            // Failures of the platform request are ignored.
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void quit() {
        // Stops the ticker before telling the platform that the MIDlet has finished.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
