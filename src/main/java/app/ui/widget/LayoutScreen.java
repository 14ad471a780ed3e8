/*
 * Builds a view from its markup. Each child element becomes a component: a TextWidget, an
 * ImageWidget, or a screen that the MIDlet creates from the child's "screen" attribute. Each
 * component is placed inside this screen's bounds, and every Screen call is then forwarded to each
 * component in child order. The listener list is static and shared by all instances, and
 * dataChanged walks that list.
 */
package app.ui.widget;

import java.util.Vector;

import app.markup.dom.Element;
import app.ui.core.MidletBase;
import app.ui.core.Screen;

import javax.microedition.lcdui.Graphics;

// A view laid out from its markup: <text> and <image> children become widgets,
// any other child the screen that the MIDlet creates for its "screen" attribute.
public class LayoutScreen implements Screen, WidgetAccess {
    public static DataStore dataStore = null;
    /**
     * There is one list for all instances, and each onEnter empties it.
     */
    private static Vector dataListeners = new Vector();
    private Vector components = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;

    public static void addDataListener(DataListener listener) {
        dataListeners.addElement(listener);
    }

    // Tells the widgets of the shown layout that property key has changed.
    public static void dataChanged(String key) {
        for (int i = 0; i < dataListeners.size(); i++) {
            ((DataListener) dataListeners.elementAt(i)).onDataChanged(key);
        }
    }

    // The value of the property a widget is bound to; "" when unset.
    public static String resolveBinding(String binding) {
        String value = MidletBase.getProperty(binding);
        return (value == null) ? "" : value;
    }

    /**
     * The match is exact string equality, with no prefix or pattern matching.
     */
    public static boolean bindingMatches(String binding, String key) {
        return binding.equals(key);
    }

    // A bound: a number, or the name of a property that holds one.
    private static int size(Element element, String name, int fallback) {
        // For example, w="120" gives 120. A value that is not a number is used as a property name
        // and read with getIntProperty, which is passed the fallback.
        String value = MidletBase.getAttribute(element, name);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return MidletBase.getIntProperty(value, fallback);
        }
    }

    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen) {
        // The list is emptied before the new components are built, so listeners from the previous
        // layout stop getting dataChanged.
        dataListeners.removeAllElements();
        this.components.removeAllElements();
        for (int i = 0; i < element.getChildCount(); i++) {
            Element child = element.getChild(i);
            Screen component;
            if (child.getName().equals("text")) {
                component = new TextWidget(this, this);
            } else if (child.getName().equals("image")) {
                component = new ImageWidget(this, this);
            } else {
                component = MidletBase.instance.createScreen(MidletBase.getAttribute(child, "screen"));
            }
            // Offsets are relative to this screen's origin, and a missing w or h fills the space
            // that remains. For example, with bounds (10,20,240,300), a child with x=40 and no w
            // gets x 50 and width 200.
            int left = size(child, "x", 0);
            int top = size(child, "y", 0);
            component.setBounds(this.x + left, this.y + top,
                    size(child, "w", this.width - left), size(child, "h", this.height - top));
            // Bounds are set before the component's onEnter, and fullScreen is false because the
            // component is part of this layout.
            component.onEnter(viewId, previousViewId, child, false);
            this.components.addElement(component);
        }
    }

    private Screen component(int index) {
        return (Screen) this.components.elementAt(index);
    }

    /**
     * This only stores the values. It must be called before onEnter, which computes child bounds
     * from them, and a later call leaves existing components where they are.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Unlike setBounds, this also shifts every component by the same amount.
     */
    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
        for (int i = 0; i < this.components.size(); i++) {
            component(i).moveBy(dx, dy);
        }
    }

    public void paint(Graphics graphics) {
        // Children are painted in markup order, so later ones draw over earlier ones.
        for (int i = 0; i < this.components.size(); i++) {
            component(i).paint(graphics);
        }
    }

    public void update() {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).update();
        }
    }

    public void onKeyPress(int keyCode, int gameAction) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onKeyPress(keyCode, gameAction);
        }
    }

    public void onKeyRelease(int keyCode, int gameAction) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onKeyRelease(keyCode, gameAction);
        }
    }

    public void onVisibility(boolean visible) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onVisibility(visible);
        }
    }

    /**
     * There is no hit-testing here: every component gets every press with the same coordinates and
     * must decide for itself whether it applies.
     */
    public void onPress(int x, int y) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onPress(x, y);
        }
    }

    public void onDrag(int x, int y) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onDrag(x, y);
        }
    }

    public void onRelease(int x, int y) {
        for (int i = 0; i < this.components.size(); i++) {
            component(i).onRelease(x, y);
        }
    }
}
