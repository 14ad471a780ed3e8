/*
 * Checks the views' drawn widgets by counting pixels of known colours and reading widget fields
 * through Phone. The tests run in name order on one MIDlet, which the class start leaves at the
 * sound question (view 1). Test b moves home, d to view 6, e through 11 to 7, and f shows view 8
 * directly. A blinking part is judged by the spread of its counts over 30 samples.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The text and image widgets of the views, as drawn.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startAdServer();
        Phone.start();
        Phone.waitView(1);
    }

    // the least and the most pixels of colour rgb seen in the rectangle over a while
    static int[] blink(int rgb, int x, int y, int w, int h) {
        // The least count starts at Integer.MAX_VALUE so that the first sample always replaces it.
        // The 30 samples, 50 ms apart, span at least 1.5 s.
        int[] seen = {Integer.MAX_VALUE, 0};
        for (int i = 0; i < 30; i++) {
            int n = Phone.count(rgb, x, y, w, h);
            seen[0] = Math.min(seen[0], n);
            seen[1] = Math.max(seen[1], n);
            Phone.pause(50);
        }
        return seen;
    }

    // how many pixels of colour rgb each row holds between x and x + w
    static int[] rows(int rgb, int x, int w, int h) {
        int[] rows = new int[h];
        for (int y = 0; y < h; y++) {
            rows[y] = Phone.count(rgb, x, y, w, 1);
        }
        return rows;
    }

    @Test
    public void a_ownTextShadowedAndCentred() {
        // The bounds start inverted, with left at the width 176 and right at 0, so the first white
        // pixel sets all four. Black pixels count as shadow.
        int left = 176, right = 0, top = 202, bottom = 0, shadow = 0;
        for (int y = 60; y < 141; y++) {
            for (int x = 5; x < 163; x++) {
                int rgb = Phone.pixel(x, y);
                if (rgb == 0xFFFFFF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                } else if (rgb == 0) {
                    shadow++;
                }
            }
        }
        assertTrue(shadow > 0);
        // The centre of the white text's box must lie within 6 of x 84 and within 8 of y 100.
        assertEquals(84, (left + right) / 2, 6);
        assertEquals(100, (top + bottom) / 2, 8);
    }

    @Test
    public void b_boundTickerScrollsBackAndForthAndFollowsItsProperty() {
        Phone.press(Phone.LEFT_SOFT, 0);
        Object ticker = Phone.component(3);
        Phone.waitFor(() -> Phone.intField(ticker, "scrollOffset") > 20, 5000);
        // The offset must first pass 20 and then return to 0, which shows the ticker scrolls back
        // and not only forward.
        Phone.waitFor(() -> Phone.intField(ticker, "scrollOffset") == 0, 8000);
        Phone.setProperty("octo.str.news", "Hi");
        Phone.pause(200);
        assertEquals("Hi", ((String[]) Phone.field(ticker, "lines"))[0]);
        // "Hi" fits in the first 40 pixels of the row at y 123, so white appears there and none in
        // the rest.
        assertTrue(Phone.count(0xFFFFFF, 0, 123, 40, 20) > 0);
        assertEquals(0, Phone.count(0xFFFFFF, 40, 123, 136, 20));
    }

    @Test
    public void c_boundImageFromAResourceOrTheStore() {
        assertEquals(0xF09020, Phone.pixel(5, 5));
        byte[] png = (byte[]) Phone.call("app.ui.core.MidletBase", "loadResource", "/win.png");
        // The image is stored under a name first, so the property can then point at that name.
        // Setting the resource path back restores the title's orange.
        Phone.call("app.ui.core.MidletBase", "createImage", "octo.win-image", png, Boolean.TRUE);
        Phone.setProperty("octo.title-image", "octo.win-image");
        Phone.pause(200);
        assertEquals(0x20A040, Phone.pixel(5, 5));
        Phone.setProperty("octo.title-image", "/title.png");
        Phone.pause(200);
        assertEquals(0xF09020, Phone.pixel(5, 5));
    }

    @Test
    public void d_textFromAResourceScrollsByKeysAndDragWithBlinkingArrows() {
        Phone.press(Phone.RIGHT_SOFT, 6);
        Object help = Phone.component(0);
        int[] arrow = blink(0xFFFFFF, 75, 166, 11, 5);
        assertTrue("down arrow blinks", arrow[1] > arrow[0]);
        int[] before = rows(0xFFFFFF, 10, 96, 202);
        // The loop stops at the first offset of 40 or more, and the row check uses that value. For
        // an offset of 42, after-row 20 must match before-row 62.
        while (Phone.intField(help, "scrollOffset") < 40) {
            Phone.hold(Phone.DOWN, 100);
        }
        int offset = Phone.intField(help, "scrollOffset");
        int[] after = rows(0xFFFFFF, 10, 96, 202);
        // the lines wholly shown both times have moved up by the offset, no more
        for (int y = 20; y < 150 - offset; y++) {
            assertEquals(before[y + offset], after[y]);
        }
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, Phone.intField(help, "scrollOffset"));
        Phone.drag(80, 150, 80, 60);
        assertTrue(Phone.intField(help, "scrollOffset") > 0);
    }

    @Test
    public void e_longTextScrollsByItself() {
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.RIGHT_SOFT, 7);
        Object about = Phone.component(0);
        Phone.waitFor(() -> Phone.intField(about, "scrollOffset") > 0, 4000);
    }

    @Test
    public void f_flashingImageAndArrowsOutsideTheText() {
        Phone.call("app.ui.core.MidletBase", "showView", 8, Boolean.FALSE);
        Phone.waitView(8);
        int[] image = blink(0x2060C0, 28, 20, 120, 20);
        // A full flash means all 120×20 = 2400 pixels are blue in one sample and none are blue in
        // another.
        assertTrue(image[0] == 0 && image[1] == 120 * 20);
        int[] arrow = blink(0xFFFFFF, 75, 141, 11, 5);
        assertTrue(arrow[0] == 0 && arrow[1] > 0);
    }
}
