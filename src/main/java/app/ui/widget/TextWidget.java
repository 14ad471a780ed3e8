/*
 * Draws text inside a clipped box, either as wrapped lines that scroll vertically or as one line
 * that scrolls horizontally. onEnter reads font, colour, alignment, spacing, scroll settings and
 * the text source from the element, then loadText builds and measures the lines; bound widgets
 * register for data changes and reload. update moves scrollOffset each tick, in auto mode through
 * a wait, scroll, wait, return cycle and in manual mode from keys, while onDrag scrolls manual
 * vertical text directly. paint sets atStart and atEnd, which update and onDrag read afterwards,
 * so vertical scrolling depends on paint running between updates.
 */
package app.ui.widget;

import app.ui.core.MidletBase;
import app.ui.core.Screen;
import app.ui.core.TextUtils;
import app.markup.dom.Element;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWidget implements DataListener, Screen {
    private Element attributes;
    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines;
    private Font font;
    private int color;
    /**
     * 1 for wrapped vertical lines, 2 for a single horizontal line.
     */
    private int scrollDirection;
    /**
     * 0 for none, 1 for auto, 2 for manual.
     */
    private int scrollMode;
    private int lineSpacing;
    private boolean arrowInside;
    /**
     * Auto-scroll phase: 0 waiting at the start, 1 scrolling, 2 waiting at the end, 3 returning.
     */
    private int scrollState;
    private int scrollSpeed;
    /**
     * Time in milliseconds when the current wait began.
     */
    private long stateTime;
    /**
     * Pixels scrolled, leftwards for horizontal text and upwards for vertical text.
     */
    private int scrollOffset;
    /**
     * Set by paint once the last line has been drawn inside the box.
     */
    private boolean atEnd;
    private boolean atStart;
    private boolean scrollBackward;
    private boolean scrollForward;
    private boolean shadow;
    /**
     * Set on key or pointer release; update then clears the key scroll flags after applying that
     * tick's step.
     */
    private boolean released;
    private int pressX;
    private int pressY;
    private int hAlign;
    private int vAlign;
    /**
     * For vertical text this holds the total height of all lines rather than a width.
     */
    private int textWidth;

    /**
     * The owner and access arguments are unused; fields get defaults here and most are set again
     * by onEnter.
     */
    TextWidget(LayoutScreen owner, WidgetAccess access) {
        this.attributes = null;
        this.lines = null;
        this.font = null;
        this.color = 16777215;
        this.scrollDirection = 1;
        this.scrollMode = 0;
        this.lineSpacing = 0;
        this.arrowInside = true;
        this.scrollState = 0;
        this.scrollSpeed = -1;
        this.stateTime = 0L;
        this.scrollOffset = 0;
        this.atEnd = false;
        this.atStart = true;
        this.scrollBackward = false;
        this.scrollForward = false;
        this.released = false;
    }

    // A text widget set up as its onEnter sets one up from these attributes.
    public static TextWidget create(String text, int x, int y, int width, int height, boolean vertical,
            boolean autoScroll, String font, int color, String hAlign, String vAlign) {
        Element element = Element.create("text", text);
        element.setAttribute("scroll-direction", vertical ? "vertical" : "horizontal");
        element.setAttribute("scroll-mode", autoScroll ? "auto" : "none");
        element.setAttribute("font", font);
        // The colour goes in as a decimal string, which onEnter parses back with Integer.parseInt.
        element.setAttribute("color", "" + color);
        element.setAttribute("halign", hAlign);
        element.setAttribute("valign", vAlign);
        TextWidget widget = new TextWidget(null, null);
        widget.setBounds(x, y, width, height);
        // Bounds are set before onEnter because loadText wraps the text to the current width.
        widget.onEnter(0, 0, element, false);
        return widget;
    }

    /**
     * Tries the bound value, then the resource named by src, then the element's own text; returns
     * whether a binding exists so the caller registers for changes.
     */
    private boolean loadText() {
        String binding = MidletBase.getAttribute(this.attributes, "data-binding");
        String text = "";
        if (binding != null) {
            text = LayoutScreen.resolveBinding(binding);
        }

        if (text.length() == 0) {
            if ((text = MidletBase.getAttribute(this.attributes, "src")) != null && text.length() > 0) {
                byte[] data;
                if ((data = MidletBase.loadResource(text)) != null) {
                    // Resource bytes are decoded with the platform default encoding.
                    text = new String(data);
                }
            } else {
                text = MidletBase.getText(this.attributes);
            }
        }

        if (text != null && text.length() > 0) {
            // Vertical text is wrapped to the widget width, so setBounds has to come first;
            // horizontal text stays one unwrapped line.
            if (this.scrollDirection != 2) {
                this.lines = TextUtils.wrapText(text, this.width, this.font);
            } else {
                this.lines = new String[1];
                this.lines[0] = text;
            }
        } else {
            // Empty or missing text becomes a single empty line.
            this.lines = new String[1];
            this.lines[0] = "";
        }

        // horizontal text keeps its pixel width, vertical text its total height
        if (this.scrollDirection == 2) {
            this.textWidth = this.font.stringWidth(this.lines[0]);
        } else {
            // For example, 5 lines of a 12-pixel font with spacing 2 give 5 * 14 = 70.
            this.textWidth = this.lines.length * (this.font.getHeight() + this.lineSpacing);
        }

        // A reload starts again from offset 0 and restarts the wait timer; scrollState is left as
        // it was.
        this.stateTime = System.currentTimeMillis();
        this.scrollOffset = 0;
        return binding != null;
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void onEnter(int viewId, int previousViewId, Element element, boolean fullScreen) {
        String value;
        this.attributes = element;
        // Most settings go back to defaults before the attributes are read; colour keeps its
        // previous value when the attribute is missing.
        this.scrollDirection = 1;
        this.scrollMode = 0;
        this.lineSpacing = 0;
        this.arrowInside = true;
        this.scrollState = 0;
        this.hAlign = Graphics.LEFT;
        this.vAlign = Graphics.TOP;
        // The empty name selects the font used when no font attribute is present.
        this.font = MidletBase.getFontByName("");
        if ((value = MidletBase.getAttribute(element, "font")) != null) {
            this.font = MidletBase.getFontByName(value);
        }

        if ((value = MidletBase.getAttribute(element, "scroll-direction")) != null) {
            if (value.compareTo("vertical") == 0) {
                this.scrollDirection = 1;
            } else if (value.compareTo("horizontal") == 0) {
                this.scrollDirection = 2;
            }
        }

        if ((value = MidletBase.getAttribute(element, "scroll-mode")) != null) {
            if (value.compareTo("auto") == 0) {
                this.scrollMode = 1;
            } else if (value.compareTo("manual") == 0) {
                this.scrollMode = 2;
            }
        }

        if ((value = MidletBase.getAttribute(element, "halign")) != null) {
            if (value.compareTo("right") == 0) {
                this.hAlign = Graphics.RIGHT;
            } else if (value.compareTo("center") == 0) {
                this.hAlign = Graphics.HCENTER;
            }
        }

        if ((value = MidletBase.getAttribute(element, "valign")) != null) {
            if (value.compareTo("bottom") == 0) {
                this.vAlign = Graphics.BOTTOM;
            } else if (value.compareTo("center") == 0) {
                this.vAlign = Graphics.VCENTER;
            }
        }

        // Unparseable numbers are ignored and the default stays.
        if ((value = MidletBase.getAttribute(element, "line-spacing")) != null) {
            try {
                this.lineSpacing = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        if ((value = MidletBase.getAttribute(element, "arrow-pos")) != null && value.compareTo("outside") == 0) {
            this.arrowInside = false;
        }

        if ((value = MidletBase.getAttribute(element, "color")) != null) {
            try {
                this.color = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        value = MidletBase.getAttribute(element, "style");
        this.shadow = false;
        if (value != null && value.indexOf("shadow") > -1) {
            this.shadow = true;
        }

        // Manual mode moves 10 pixels per step and other modes 2, unless scroll-speed gives a
        // value.
        if (this.scrollMode == 2) {
            this.scrollSpeed = 10;
        } else {
            this.scrollSpeed = 2;
        }

        if ((value = MidletBase.getAttribute(element, "scroll-speed")) != null) {
            try {
                this.scrollSpeed = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        // Text is loaded last, after the font, direction and spacing it depends on are set.
        if (this.loadText()) {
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
        int lineIndex = 0;
        int lineY;
        int clipBottom;
        int drawY;
        MidletBase.pushClip(graphics, this.x, this.y, this.width, this.height);
        graphics.setColor(this.color);
        graphics.setFont(this.font);
        if (this.scrollDirection == 2) {
            int textX = this.x - this.scrollOffset;
            int textY = this.y;
            if (this.hAlign == Graphics.HCENTER) {
                if (this.textWidth < this.width) {
                    // Centring applies only when the text is narrower than the box: 60-wide text
                    // in a 100-wide box starts 20 pixels in; wider text starts at the left edge
                    // and scrolls.
                    textX += (this.width - this.textWidth) / 2;
                }
            } else if (this.hAlign == Graphics.RIGHT && this.textWidth < this.width) {
                textX += this.width - this.textWidth;
            }

            if (this.vAlign == Graphics.VCENTER) {
                textY += this.height / 2 - this.font.getHeight() / 2;
            } else if (this.vAlign == Graphics.BOTTOM) {
                textY += this.height - this.font.getHeight();
            }

            graphics.drawString(this.lines[0], textX, textY, Graphics.TOP | Graphics.LEFT);
        } else {
            this.atEnd = false;
            // atStart and atEnd are worked out again on every paint and feed the next update and
            // drag.
            this.atStart = this.scrollOffset == 0;
            lineY = this.y;
            clipBottom = this.y + this.height;
            int arrowHeight = MidletBase.arrowHeight();
            // inside arrows take room from the text area in manual mode
            if (this.arrowInside && this.scrollMode == 2) {
                lineY += arrowHeight + 2;
                clipBottom -= arrowHeight + 2;
            }

            MidletBase.pushClip(graphics, this.x, lineY, this.width, clipBottom);
            int firstLine = 0;
            if (this.scrollMode == 2) {
                // Manual mode starts drawing one line before the first visible one: offset 50 with
                // 14-pixel lines gives 50/14 - 1 = 2, clamped at 0.
                firstLine = this.scrollOffset / (this.font.getHeight() + this.lineSpacing) - 1;
                if (firstLine < 0) {
                    firstLine = 0;
                }
            }
            lineY += firstLine * (this.font.getHeight() + this.lineSpacing);

            // Stops after the last line or when the next line's bottom would reach clipBottom, so
            // a partly hidden line is not drawn.
            for(lineIndex = firstLine; lineIndex < this.lines.length && lineY + this.font.getHeight() - this.scrollOffset < clipBottom; lineY += this.font.getHeight() + this.lineSpacing) {
                int lineX = this.x;
                drawY = lineY - this.scrollOffset;
                int anchor = 0;
                int previousColor = 0;
                if (this.hAlign == Graphics.HCENTER) {
                    lineX += this.width / 2;
                    anchor |= Graphics.HCENTER;
                } else if (this.hAlign == Graphics.RIGHT) {
                    lineX += this.width;
                    anchor |= Graphics.RIGHT;
                } else {
                    anchor |= Graphics.LEFT;
                }

                if (this.vAlign == Graphics.VCENTER) {
                    anchor |= Graphics.TOP;
                    // Vertical centring uses the total text height and applies only when the text
                    // fits; taller text is drawn from the top and scrolls.
                    if (this.textWidth < this.height) {
                        drawY += (this.height - this.textWidth) / 2;
                    }
                } else if (this.vAlign == Graphics.BOTTOM) {
                    anchor |= Graphics.TOP;
                    if (this.textWidth < this.height) {
                        drawY += this.height - this.textWidth;
                    }
                } else {
                    anchor |= Graphics.TOP;
                }

                if (this.lines[lineIndex] != null) {
                    // The shadow is the same line in black, one pixel down and right, drawn first;
                    // the text colour is then restored.
                    if (this.shadow) {
                        previousColor = graphics.getColor();
                        graphics.setColor(0);
                        graphics.drawString(this.lines[lineIndex], lineX + 1, drawY + 1, anchor);
                        graphics.setColor(previousColor);
                    }

                    graphics.drawString(this.lines[lineIndex], lineX, drawY, anchor);
                }

                // atEnd becomes true only once the last line fits, which is what stops forward
                // scrolling.
                if (lineIndex == this.lines.length - 1) {
                    this.atEnd = true;
                }

                ++lineIndex;
            }

            if (this.scrollMode == 2) {
                // The clip opens to the full screen so arrows drawn outside the box show.
                graphics.setClip(0, 0, MidletBase.screenWidth, MidletBase.screenHeight);
                if (this.arrowInside) {
                    drawY = this.y;
                } else {
                    drawY = this.y - arrowHeight - 1;
                }

                // Arrows blink, and each shows only while there is more text in its direction.
                if (!this.atStart && MidletBase.isBlinkOn()) {
                    MidletBase.drawUpArrow(graphics, this.x + this.width / 2, drawY, Graphics.TOP | Graphics.HCENTER);
                }

                if (this.arrowInside) {
                    drawY = this.y + this.height;
                } else {
                    drawY = this.y + this.height + arrowHeight + 1;
                }

                if (!this.atEnd && MidletBase.isBlinkOn()) {
                    MidletBase.drawDownArrow(graphics, this.x + this.width / 2, drawY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            MidletBase.popClip(graphics);
        }

        MidletBase.popClip(graphics);
    }

    public void onKeyPress(int keyCode, int gameAction) {
        this.released = false;
        // Only DOWN and UP set a direction; any other key clears both.
        this.scrollForward = gameAction == Canvas.DOWN;
        this.scrollBackward = gameAction == Canvas.UP;
    }

    public void onKeyRelease(int keyCode, int gameAction) {
        this.released = true;
    }

    public void onVisibility(boolean visible) {
        this.scrollSpeed = 0;
    }

    public void update() {
        int amount;
        // auto mode: wait, scroll to the end, wait, then scroll back to the start
        if (this.scrollDirection == 2) {
            if (this.scrollMode == 1) {
                if (this.scrollState == 0) {
                    if (this.stateTime + 1500L < System.currentTimeMillis()) {
                        this.scrollState = 1;
                    }
                } else if (this.scrollState == 1) {
                    // Text no wider than the box stays in phase 1 without moving.
                    if ((amount = this.font.stringWidth(this.lines[0])) > this.width) {
                        this.scrollOffset += this.scrollSpeed;
                        // The phase ends once the right end is reached: 300-wide text in a
                        // 100-wide box stops after the offset passes 200.
                        if (this.scrollOffset > amount - this.width) {
                            this.scrollState = 2;
                            this.stateTime = System.currentTimeMillis();
                        }
                    }
                } else if (this.scrollState == 2) {
                    if (this.stateTime + 1500L < System.currentTimeMillis()) {
                        this.scrollState = 3;
                    }
                } else if (this.scrollState == 3 && this.scrollOffset > 0) {
                    // The return step grows with how many box widths the text spans: 300/100*10 =
                    // 30 pixels per tick; text narrower than the box would give 0, so 5 is used.
                    amount = this.font.stringWidth(this.lines[0]) / this.width * 10;
                    if (amount <= 0) {
                        amount = 5;
                    }

                    this.scrollOffset -= amount;
                    if (this.scrollOffset <= 0) {
                        this.scrollOffset = 0;
                        this.scrollState = 0;
                        this.stateTime = System.currentTimeMillis();
                    }
                }
            }
        } else if (this.scrollMode == 2) {
            // Scrolls by scrollSpeed per tick while a key direction is held and paint has not
            // reported the end or start.
            if (this.scrollForward && !this.atEnd) {
                this.scrollOffset += this.scrollSpeed;
            }

            if (this.scrollBackward && !this.atStart) {
                this.scrollOffset -= this.scrollSpeed;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
        } else if (this.scrollMode == 1) {
            if (this.scrollState == 0) {
                if (this.stateTime + 1500L < System.currentTimeMillis()) {
                    this.scrollState = 1;
                }
            } else if (this.scrollState == 1) {
                // Vertical auto scroll continues until paint sets atEnd.
                if (!this.atEnd) {
                    this.scrollOffset += this.scrollSpeed;
                } else {
                    this.scrollState = 2;
                    this.stateTime = System.currentTimeMillis();
                }
            } else if (this.scrollState == 2) {
                if (this.stateTime + 1500L < System.currentTimeMillis()) {
                    this.scrollState = 3;
                }
            } else if (this.scrollState == 3 && this.scrollOffset > 0) {
                // For example, 70 pixels of text in a 35-pixel box returns 70/35*10 = 20 pixels
                // per tick.
                amount = this.lines.length * (this.font.getHeight() + this.lineSpacing) / this.height * 10;
                if (amount <= 0) {
                    amount = 5;
                }

                this.scrollOffset -= amount;
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                    this.scrollState = 0;
                    this.stateTime = System.currentTimeMillis();
                }
            }
        }

        // Flags are cleared only after this tick's step, so a quick press and release still
        // scrolls once.
        if (this.released) {
            this.scrollBackward = false;
            this.scrollForward = false;
        }

    }

    public void onDataChanged(String key) {
        String binding;
        if ((binding = MidletBase.getAttribute(this.attributes, "data-binding")) != null && LayoutScreen.bindingMatches(binding, key)) {
            this.loadText();
        }

    }

    public void onDrag(int x, int y) {
        // Dragging counts only when the press landed inside the box; otherwise both press
        // coordinates are -1.
        if (this.pressX != -1 || this.pressY != -1) {
            if (this.scrollMode == 2 && this.scrollDirection != 2) {
                // Each move scrolls by the distance since the previous move: moving up 8 pixels
                // scrolls 8 further, stopped at the top by clamping and at the end by atEnd.
                int delta = this.pressY - y;
                this.pressY = y;
                if (delta > 0 && !this.atEnd) {
                    this.scrollOffset += delta;
                }

                if (delta < 0 && !this.atStart) {
                    this.scrollOffset += delta;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            }

        }
    }

    public void onPress(int x, int y) {
        this.pressX = -1;
        this.pressY = -1;
        // The bounds test is strict, so a press exactly on the edge counts as outside.
        if (x > this.x && x < this.x + this.width && y > this.y && y < this.y + this.height) {
            this.pressX = x;
            this.pressY = y;
        }

    }

    public void onRelease(int x, int y) {
        // Release stops key scrolling after the next update but keeps the press point, so later
        // drags still scroll.
        this.released = true;
    }
}
