import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

// A run of the MIDlet built with octo.memory=low.
public class LowMemoryTest {
    @Test
    public void lowMemorySetUp() throws Exception {
        File jar = new File("target/octo-low.jar");
        // Copies octo.jar entry by entry, changing only the text octo.memory=high in build.prop;
        // where that text is absent, the copy runs as octo.jar does.
        try (ZipFile in = new ZipFile("target/octo.jar"); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("build.prop")) {
                    data = new String(data).replace("octo.memory=high", "octo.memory=low").getBytes();
                }
                // A fresh entry rather than the one read: the read one carries the old sizes,
                // which need not fit the rewritten data.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        // Every later start in this JVM, including the restart below, also reads this jar.
        System.setProperty("octo.jar", jar.getPath());
        Phone.start();
        Phone.waitView(1);
        Phone.press(Phone.LEFT_SOFT, 0);
        // the menu box centred at 30% of the height
        assertEquals("28", Phone.property("sz-menu-x"));
        assertEquals(Phone.property("szh-30"), Phone.property("sz-menu-y"));
        assertEquals(0x2060C0, Phone.pixel(30, 62));
        // the title over the game's backdrop
        assertEquals(0xF09020, Phone.pixel(5, 5));
        assertEquals(0x1060A0, Phone.pixel(5, 170));
        // a wide screen: the backdrop's last deflate block holds whole rows (480 of 40 a block)
        Phone.restart("800", "480");
        Phone.press(Phone.LEFT_SOFT, 0);
        // More than 7000 of the 100 x 80 = 8000 pixels at the bottom right.
        assertTrue(Phone.count(0x1060A0, 600, 380, 100, 80) > 7000);
    }
}
