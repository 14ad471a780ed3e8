package app.ui.core;

import app.markup.dom.Element;

import javax.microedition.lcdui.Graphics;

// A view's screen, or a component inside a layout screen.
public interface Screen {
    // fullScreen is true for a view's own screen, false for a component of a LayoutScreen
    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen);

    public void setBounds(int x, int y, int width, int height);

    public void moveBy(int dx, int dy);

    public void paint(Graphics graphics);

    // called once a tick
    public void update();

    public void onKeyPress(int keyCode, int gameAction);

    public void onKeyRelease(int keyCode, int gameAction);

    // called when the screen leaves the display
    public void onVisibility(boolean visible);

    public void onPress(int x, int y);

    public void onDrag(int x, int y);

    public void onRelease(int x, int y);
}
