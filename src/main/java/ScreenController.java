/*
 * Adapts the screen interface to one shared OctoGame instance: view entry creates it on demand and
 * sets its menu mode from a stored property, paint and key events pass straight through, and
 * pointer events are filtered into drags and taps. The instance is static, so every controller and
 * ensureWidget share it, and it takes the size known when it is first created. Press, drag and
 * release are expected in that order, since drag and release read the press point and the dragged
 * flag that onPress resets.
 */
import app.ui.core.MidletBase;
import app.ui.core.Screen;
import app.markup.dom.Element;

import javax.microedition.lcdui.Graphics;

public final class ScreenController implements Screen {
    private static OctoGame widget = null;
    private int viewWidth;
    private int viewHeight;
    private int pressX = -1;
    private int pressY = -1;
    private boolean dragged = false;

    /**
     * Creates the shared game only when none exists, so later calls with other sizes leave it
     * unchanged.
     */
    public static void ensureWidget(int width, int height) {
        if (widget == null) {
            widget = new OctoGame();
            widget.setScreenSize(width, height);
        }

    }

    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen) {
        // View 10 leaves the game untouched; other views size it from the last setBounds call and
        // set rotation 16 when no octo.rotation property is stored.
        if (viewId != 10) {
            if (widget == null) {
                widget = new OctoGame();
                widget.setScreenSize(this.viewWidth, this.viewHeight);
            }

            widget.setMenuMode(MidletBase.getIntProperty("octo.rotation", 16));
        }

    }

    public void setBounds(int x, int y, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void moveBy(int dx, int dy) {
    }

    public void paint(Graphics graphics) {
        widget.paintFrame(graphics);
    }

    public void onKeyPress(int keyCode, int gameAction) {
        widget.onKeyDown(keyCode, gameAction);
    }

    public void onKeyRelease(int keyCode, int gameAction) {
        widget.onKeyUp(keyCode, gameAction);
    }

    public void onVisibility(boolean visible) {
    }

    public void update() {
    }

    public void onDrag(int x, int y) {
        // Touches at or below the canvas height are ignored. Once either axis moves more than 22
        // pixels the flag stays set until the next press, so moving 30 pixels away and back to 10
        // still counts as a drag.
        if (y < MidletBase.canvasHeight) {
            // a move of more than 22 pixels from the press point counts as a drag
            int distanceY = y - this.pressY;
            if (distanceY < 0) {
                distanceY = -distanceY;
            }

            if (distanceY > 22) {
                this.dragged = true;
            }

            int distanceX = x - this.pressX;
            if (distanceX < 0) {
                distanceX = -distanceX;
            }

            if (distanceX > 22) {
                this.dragged = true;
            }

            if (this.dragged) {
                widget.onPointerDragged(x, y);
            }
        }
    }

    public void onPress(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        this.dragged = false;
    }

    /**
     * In mode -1 every release above the bottom 5 pixels is a press at the release point;
     * otherwise only a release without a drag counts, and it replays the original press point as a
     * drag and then a press.
     */
    public void onRelease(int x, int y) {
        if (widget.mode == -1) {
            if (y < MidletBase.canvasHeight - 5) {
                widget.onPointerPressed(x, y);
                MidletBase.refresh();
            }
        } else if (!this.dragged && y < MidletBase.canvasHeight - 5) {
            widget.onPointerDragged(this.pressX, this.pressY);
            widget.onPointerPressed(this.pressX, this.pressY);
            MidletBase.refresh();
        }

    }
}
