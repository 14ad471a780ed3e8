/*
 * Drives the menu views through one shared MIDlet: the class start brings it up once, and the
 * tests run in name order, each starting from the view and saved settings the test before left.
 * The reset test checks its value again after a restart, so the value must reach the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu views, their soft keys, transitions and saved progress.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startAdServer();
        Phone.start();
        Phone.waitView(1);
        // Answering the sound question with the left soft key leads home (view 0), where the first
        // test begins.
        Phone.press(Phone.LEFT_SOFT, 0);
    }

    @Test
    public void a_homeShowsTheMenuBoxAndBubbles() {
        assertEquals("56", Phone.property("sz-menu-x"));
        assertEquals("80", Phone.property("sz-menu-y"));
        assertEquals(0x2060C0, Phone.pixel(58, 82));
        Phone.waitFor(() -> Phone.count(0xA0E0FF, 0, 0, 176, 202) > 0, 30000);
    }

    @Test
    public void b_everyMenuViewLeadsOnAndHome() {
        Phone.press(Phone.RIGHT_SOFT, 6);
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.RIGHT_SOFT, 7);
        Phone.press(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void c_aViewChangeCoversSwitchesAndUncovers() {
        boolean coveredBefore = false;
        boolean busyAfter = false;
        Phone.key(Phone.RIGHT_SOFT);
        // Polling while the switch is busy catches both halves: a black corner while the state
        // still reads 0, then view 6's id before the cover is lifted.
        while ((Boolean) Phone.call("app.ui.core.MidletBase", "isBusy")) {
            int state = Phone.state();
            coveredBefore |= state == 0 && Phone.pixel(1, 1) == 0;
            busyAfter |= state == 6;
            Phone.pause(10);
        }
        assertTrue(coveredBefore);
        assertTrue(busyAfter);
        assertEquals(6, Phone.state());
        Phone.pause(200);
        assertTrue(Phone.pixel(1, 1) != 0);
    }

    @Test
    public void d_resetSetsTheFirstLevelBackAndSavesIt() {
        Phone.setProperty("octo.unlocked", "7");
        Phone.press(Phone.RIGHT_SOFT, 11);
        Phone.press(Phone.LEFT_SOFT, 0);
        assertEquals("1", Phone.property("octo.unlocked"));
        Phone.restart();
        assertEquals("1", Phone.property("octo.unlocked"));
    }
}
