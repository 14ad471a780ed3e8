/*
 * Lays out a menu screen: onEnter reads markup attributes and a memory property to pick a menu
 * mode, a message style and the images to load, and paint draws those images under the layout
 * drawn by the superclass. The mode set on entry decides how onKeyPress treats the soft keys, so
 * onEnter has to run before key handling and painting. Low-memory devices get a smaller image set
 * and draw the shared OctoGame backdrop first. Entry can also record the view to return to after
 * the sound choice, and can turn game sound off and save settings.
 */
import app.ui.core.MidletBase;
import app.ui.widget.LayoutScreen;
import app.markup.dom.Element;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends LayoutScreen {
    private Image background;
    private Image overlay;
    private boolean lowMemory;
    /**
     * 0 for a plain menu, 1 for the sound prompt, 2 for reset, 3 for win, taken from the octo-menu
     * attribute.
     */
    private int menuMode;
    private boolean messageStyle;

    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen) {
        this.menuMode = 0;
        this.messageStyle = false;
        String menu;
        // Matching is by substring and checked in order, so a value such as "win-sound" gives mode
        // 3, not 1.
        if ((menu = MidletBase.getAttribute(element, "octo-menu")) != null && menu.length() > 0) {
            if (menu.indexOf("win") != -1) {
                this.menuMode = 3;
            } else if (menu.indexOf("sound") != -1) {
                this.menuMode = 1;
            } else if (menu.indexOf("reset") != -1) {
                this.menuMode = 2;
            }
        }

        String style;
        if ((style = MidletBase.getAttribute(element, "octo-menu-style")) != null && style.length() > 0 && style.indexOf("message") != -1) {
            this.messageStyle = true;
        }

        this.lowMemory = false;
        String memory;
        // On low memory only the title image becomes the background and no overlay is loaded;
        // lowMemory makes paint draw the backdrop first.
        if ((memory = MidletBase.getProperty("octo.memory")) != null && memory.indexOf("low") != -1) {
            MidletBase.loadImage("/stdmenu_on.png", true);
            this.background = MidletBase.loadImage("/title.png", true);
            this.lowMemory = true;
        } else if (this.menuMode == 3) {
            // The win screen releases earlier images before loading its own, and falls back to the
            // title image when the win image cannot be loaded.
            MidletBase.releaseImages();
            this.background = MidletBase.loadImage("/win.png", true);
            if (this.background == null) {
                this.background = MidletBase.loadImage("/title.png", true);
            }
        } else {
            MidletBase.loadImage("/stdmenu_on.png", true);
            this.background = MidletBase.loadImage("/pharo_loading_bg.png", true);
            this.overlay = MidletBase.loadImage("/dark_overlay.png", true);
        }

        // Only views 3 and 6 are stored as the view to come back to after the sound setting; other
        // view ids leave the stored value as it was.
        if (viewId == 3) {
            MidletBase.setProperty("octo.after-set-sound-view", "3", true);
        } else if (viewId == 6) {
            MidletBase.setProperty("octo.after-set-sound-view", "6", true);
        }

        String unlock;
        if ((unlock = MidletBase.getAttribute(element, "octo-unlock")) != null && unlock.length() > 0 && unlock.indexOf("true") != -1) {
            OctoGame.soundEnabled = false;
            MIDletEntry.saveSettings();
        }

        super.onEnter(viewId, previousViewId, element, fullScreen);
    }

    public void onKeyPress(int keyCode, int gameAction) {
        // Only in sound-prompt mode do the soft keys act: left stores sound on, right stores it
        // off, and both switch to view 0; the key still reaches the superclass afterwards.
        if (this.menuMode == 1) {
            if (keyCode == MidletBase.KEY_LEFT_SOFT) {
                MidletBase.setProperty("sys.sound", "on", true);
                MidletBase.showView(0, false);
            }

            if (keyCode == MidletBase.KEY_RIGHT_SOFT) {
                MidletBase.setProperty("sys.sound", "off", true);
                MidletBase.showView(0, false);
            }
        }

        super.onKeyPress(keyCode, gameAction);
    }

    public void onKeyRelease(int keyCode, int gameAction) {
        super.onKeyRelease(keyCode, gameAction);
    }

    public void paint(Graphics graphics) {
        if (this.background != null) {
            if (this.lowMemory) {
                OctoGame.paintBackdrop(graphics);
                // On low memory the title image is skipped for message style and on screens 116
                // pixels tall or less, leaving only the backdrop.
                if (!this.messageStyle && MidletBase.screenHeight > 116) {
                    graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.messageStyle && this.overlay != null) {
            // the overlay is tiled over the whole screen as square cells
            int tileSize = this.overlay.getWidth();
            // One extra column and row cover the remainder: a 240-wide screen with 32-pixel tiles
            // gives 240/32+1 = 8 columns, reaching 256 pixels.
            int columns = MidletBase.screenWidth / tileSize + 1;
            int rows = MidletBase.screenHeight / tileSize + 1;

            for(int column = 0; column < columns; ++column) {
                for(int row = 0; row < rows; ++row) {
                    graphics.drawImage(this.overlay, column * tileSize, row * tileSize, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Bubbles go over the images, and the superclass then paints the layout on top of
        // everything.
        OctoGame.paintBubbles(graphics);
        super.paint(graphics);
    }
}
