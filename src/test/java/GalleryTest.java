import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// The MIDlet's state is static and it starts once in the JVM: the tests run in name order on the one MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {
    // the colours of the placeholder art in src/main/resources/files
    static final int SPLASH = 0x000080, LOADING = 0x006000, BANNER = 0x404040, FRAME = 0xff8000, ICON = 0x00ffff;
    static final int[] PICTURES = { 0xc80000, 0x00a000, 0x0000c8 };
    static long started;

    @BeforeClass
    public static void start() {
        if (GameCanvas.instance == null) {
            started = System.currentTimeMillis();
            Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5L);
        }
    }

    static int pixel(Image image, int x, int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // the host paints the screen while the test reads it: wait for a whole frame that shows the colour
    static void seeOnScreen(int x, int y, int rgb) throws InterruptedException {
        waitUntil(Integer.toHexString(rgb) + " at " + x + "," + y,
                () -> pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y) == rgb);
    }

    @Test
    public void job01And02StartThenEnterGallery() throws Exception {
        waitUntil("the splash", () -> GameCanvas.state > 1);
        seeOnScreen(88, 110, SPLASH);
        waitUntil("the loading screen", () -> GameCanvas.state == 5);
        assertTrue(System.currentTimeMillis() - started >= 2500L);
        seeOnScreen(88, 110, LOADING);
        assertEquals(PageTransition.pageCount - 2, PageTransition.loadedCount);

        GameCanvas.instance.keyPressed(53);
        waitUntil("the gallery", () -> GameCanvas.state == 6);
        assertEquals(1, PageTransition.pageCursor);
        assertEquals(PICTURES[0], pixel(PageTransition.frontBuffer, 88, 110));
        seeOnScreen(100, 200, BANNER);
        seeOnScreen(40, 215, FRAME);
        seeOnScreen(150, 201, ICON);
    }
}
