/*
 * Exercises the ad views end to end through the Phone helper, against a local ad server whose
 * request lines are collected in adRequests. The tests share one running app and run in name
 * order, so each one starts where the previous one left off. Properties such as the ad server URL
 * are changed between tests by calling MidletBase.setProperty through Phone.call without
 * notification.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The ads, against the stand-in ad server.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    /**
     * The ad server starts before the app, and the right soft key then leaves the first view.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startAdServer();
        Phone.start();
        Phone.waitView(1);
        Phone.press(Phone.RIGHT_SOFT, 0);
    }

    /**
     * Counts GET lines whose path starts with the given text, query included.
     */
    static long requests(String path) {
        return Phone.adRequests.stream().filter(line -> line.startsWith("GET " + path)).count();
    }

    @Test
    public void a_fullScreenAdCountsDownThenContinues() {
        // Set before the ad view opens, so the value is in place when the ad request is sent.
        Phone.call("app.ui.core.MidletBase", "setProperty", "sys.mid", "Müller 1", Boolean.FALSE);
        Phone.press(Phone.LEFT_SOFT, 2);
        Phone.waitFor(() -> Phone.pixel(88, 100) == 0xE0A020, 5000);
        assertTrue(Phone.rightLabel().startsWith("Wait [ "));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("no skipping while it counts", 2, Phone.state());
        Phone.waitFor(() -> "Continue".equals(Phone.rightLabel()), 5000);
        assertEquals("Select", Phone.leftLabel());
        // Exactly one ad request was made, matched both by its path and by its leading query
        // parameters.
        assertTrue(requests("/ad?") == 1 && requests("/ad?app=Octo&hit=1&adm=f") == 1);
        // the UTF-8 bytes of the model name, escaped
        assertTrue(Phone.adRequests.get(0).contains("&mid=M%C3%BCller%201&"));
        assertEquals(1, requests("/beacon"));
        Phone.press(Phone.RIGHT_SOFT, 9);
    }

    @Test
    public void b_withoutAnAdThePlayGoesOn() {
        Phone.home();
        // the server stopped: home
        Phone.call("app.ui.core.MidletBase", "setProperty", "url.ad-server", "http://localhost:9/ad", Boolean.FALSE);
        Phone.key(Phone.LEFT_SOFT);
        // Gives the failed connection time before the view is checked.
        Phone.pause(1000);
        Phone.waitView(0);
        // an answer with no ad: the right soft key's view, the game
        Phone.call("app.ui.core.MidletBase", "setProperty", "url.ad-server", "http://localhost:8123/none", Boolean.FALSE);
        Phone.press(Phone.LEFT_SOFT, 9);
    }

    @Test
    public void c_selectOpensTheAdAndQuits() {
        Phone.home();
        Phone.call("app.ui.core.MidletBase", "setProperty", "url.ad-server", "http://localhost:8123/ad", Boolean.FALSE);
        Phone.press(Phone.LEFT_SOFT, 2);
        Phone.waitFor(() -> "Continue".equals(Phone.rightLabel()), 8000);
        Phone.key(Phone.LEFT_SOFT);
        // -1 is the value of MidletBase.NO_VIEW.
        Phone.waitFor(() -> Phone.state() == -1, 3000);
        // The click URL must be the last URL opened.
        assertTrue(Phone.opened.get(Phone.opened.size() - 1).endsWith("http://localhost:8123/click"));
    }

    @Test
    public void d_embeddedTextAdIsCentredAndOpens() {
        // Starts the app again, since the previous test quit it.
        Phone.start();
        Phone.waitView(1);
        Phone.press(Phone.RIGHT_SOFT, 0);
        Phone.press(Phone.RIGHT_SOFT, 6);
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.RIGHT_SOFT, 7);
        // The embedded ad is requested once, with adm=e where the full-screen ad used adm=f.
        assertTrue(requests("/ad?app=Octo&hit=1&adm=e") == 1);
        // the box: x 10..150 from szh-70 (141) down
        assertEquals(0xFFCC81, Phone.pixel(12, 143));
        // left starts past the right edge and right starts at 0, so if no pixel has the colour,
        // the left < right check fails.
        int left = 176;
        int right = 0;
        for (int y = 141; y < 198; y++) {
            for (int x = 10; x < 150; x++) {
                if (Phone.pixel(x, y) == 0x677696) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(left < right);
        // The midpoint of the coloured span must be within 6 pixels of 80.
        assertEquals("centred", 80, (left + right) / 2, 6);
        Phone.tap(80, 160);
        Phone.waitFor(() -> Phone.state() == -1, 3000);
        assertTrue(Phone.opened.get(Phone.opened.size() - 1).endsWith("http://localhost:8123/click"));
    }
}
