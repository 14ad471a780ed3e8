import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The MIDlet starts on the sound question; either answer leads home.
public class StartTest {
    @Test
    public void soundQuestionThenHome() {
        Phone.start();
        Phone.waitView(1);
        assertTrue("question drawn", Phone.count(0xFFFFFF, 0, 60, 176, 80) > 50);
        // The left soft key answers yes, the right one no.
        Phone.press(Phone.LEFT_SOFT, 0);
        assertEquals("MenuScreen", Phone.screen().getClass().getName());
        assertEquals("on", Phone.property("sys.sound"));
        // Follows the answer: 1 after yes, 2 after no.
        assertEquals("1", Phone.property("sound.item-select"));

        // options, then the sound question again, answered no
        Phone.press(Phone.RIGHT_SOFT, 6);
        assertEquals("6", Phone.property("octo.after-set-sound-view"));
        Phone.press(Phone.LEFT_SOFT, 1);
        Phone.press(Phone.RIGHT_SOFT, 0);
        assertEquals("off", Phone.property("sys.sound"));
        assertEquals("2", Phone.property("sound.item-select"));
    }
}
