/*
 * Shows one image clipped to the widget bounds and aligned inside them, with optional blinking.
 * onEnter reads alignment and the flash flag from the element, then loads the image from a data
 * binding or from the src attribute; bound widgets register as data listeners so onDataChanged
 * reloads the image when a matching key changes. paint draws nothing while the image is null,
 * which is the state after a failed load and after onVisibility.
 */
package app.ui.widget;

import app.ui.core.MidletBase;
import app.ui.core.Screen;
import app.markup.dom.Element;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageWidget implements DataListener, Screen {
    private Element attributes;
    private int x;
    private int y;
    private int width;
    private int height;
    private Image icon;
    private boolean flash;
    private int hAlign;
    private int vAlign;

    /**
     * Both arguments are unused here.
     */
    ImageWidget(LayoutScreen owner, WidgetAccess access) {
        this.icon = null;
    }

    /**
     * Returns whether a data-binding attribute exists, which tells onEnter to register for
     * changes, even when the bound path resolves to nothing.
     */
    private boolean loadImage() {
        String binding = MidletBase.getAttribute(this.attributes, "data-binding");
        String path = "";
        this.icon = null;
        if (binding != null) {
            path = LayoutScreen.resolveBinding(binding);
        }

        // An empty resolved path falls back to the src attribute; with no data store, a non-empty
        // path leaves the icon null.
        if (path.length() != 0) {
            DataStore store;
            if ((store = LayoutScreen.dataStore) != null) {
                // paths starting with "/" are resources, anything else is looked up in the data store
                if (path.indexOf("/") == 0) {
                    this.icon = MidletBase.loadImage(path, false);
                } else if (store.typeOf(path) == 1) {
                    if ((this.icon = MidletBase.getCachedImage(path)) == null) {
                        this.icon = (Image)store.get(path);
                    }
                }
            }
        } else {
            String source;
            // Any failure while reading src or loading the image leaves the icon null instead of
            // propagating.
            try {
                source = MidletBase.getAttribute(this.attributes, "src");
                this.icon = MidletBase.loadImage(source, false);
            } catch (Exception e) {
                this.icon = null;
            }
        }

        return binding != null;
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen) {
        this.attributes = element;
        this.flash = false;
        // Top and left apply when an alignment attribute is missing or holds any other value.
        this.vAlign = Graphics.TOP;
        this.hAlign = Graphics.LEFT;
        String flashValue;
        // Only the exact string "true" turns flashing on.
        if ((flashValue = MidletBase.getAttribute(element, "flash")) != null && flashValue.compareTo("true") == 0) {
            this.flash = true;
        }

        String vAlignValue;
        if ((vAlignValue = MidletBase.getAttribute(element, "valign")) != null) {
            if (vAlignValue.compareTo("bottom") == 0) {
                this.vAlign = Graphics.BOTTOM;
            } else if (vAlignValue.compareTo("center") == 0) {
                this.vAlign = Graphics.VCENTER;
            }
        }

        String hAlignValue;
        if ((hAlignValue = MidletBase.getAttribute(element, "halign")) != null) {
            if (hAlignValue.compareTo("right") == 0) {
                this.hAlign = Graphics.RIGHT;
            } else if (hAlignValue.compareTo("center") == 0) {
                this.hAlign = Graphics.HCENTER;
            }
        }

        if (this.loadImage()) {
            LayoutScreen.addDataListener(this);
        }

    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void paint(Graphics graphics) {
        if (this.icon != null) {
            // A flashing image is drawn only during the on phase of the blink.
            if (!this.flash || MidletBase.isBlinkOn()) {
                MidletBase.pushClip(graphics, this.x, this.y, this.width, this.height);
                int drawX = this.x;
                int drawY = this.y;
                if (this.hAlign == Graphics.RIGHT) {
                    // Alignment uses the full image size: a 40-wide box centring a 60-wide image
                    // gives drawX = x + 20 - 30 = x - 10, and the clip trims both sides.
                    drawX = this.x + this.width - this.icon.getWidth();
                } else if (this.hAlign == Graphics.HCENTER) {
                    drawX = this.x + (this.width >> 1) - (this.icon.getWidth() >> 1);
                }

                if (this.vAlign == Graphics.BOTTOM) {
                    drawY = this.y + this.height - this.icon.getHeight();
                } else if (this.vAlign == Graphics.VCENTER) {
                    drawY = this.y + (this.height >> 1) - (this.icon.getHeight() >> 1);
                }

                graphics.drawImage(this.icon, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                MidletBase.popClip(graphics);
            }
        }
    }

    public void onKeyPress(int keyCode, int gameAction) {
    }

    public void onKeyRelease(int keyCode, int gameAction) {
    }

    /**
     * Drops the image on any visibility change, so nothing is drawn until the image is loaded
     * again.
     */
    public void onVisibility(boolean visible) {
        this.icon = null;
    }

    public void update() {
    }

    public void onDataChanged(String key) {
        String binding;
        // Reloads only when the changed key matches this widget's binding.
        if ((binding = MidletBase.getAttribute(this.attributes, "data-binding")) != null && LayoutScreen.bindingMatches(binding, key)) {
            this.loadImage();
        }

    }

    public void onDrag(int x, int y) {
    }

    public void onPress(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }
}
