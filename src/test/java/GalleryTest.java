/*
 * Tests a gallery MIDlet by starting it once in a headless emulator and driving it through its
 * keypad. The tests read the static state of GameCanvas and PageTransition and sample pixels from
 * the emulator's display image. Each test takes up where the one before left off, so the same
 * MIDlet carries its picture, menu item and chosen effect from job01 to job11. Keys are queued
 * through DisplayAccess. The handled and settle steps make each check wait until the keys have
 * been processed and any page turn or zoom has finished.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// The MIDlet's state is static and it starts once in the JVM: the tests run in name order on the one MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {
    // the colours of the placeholder art in src/main/resources/files
    static final int SPLASH = 0x000080, LOADING = 0x006000, BANNER = 0x404040, FRAME = 0xff8000, ICON = 0x00ffff;
    static final int BAR = 0xffff00, ARROW = 0xff00ff, POPUP = 0x6c6c6c;
    /**
     * UP, LEFT, FIRE, RIGHT and DOWN are the MIDP codes of keypad keys 2, 4, 5, 6 and 8, so
     * directions arrive as number keys.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Screen size 176 by 220 in 16.16 fixed point, the form the view fields take: the tests shift
     * them right by 16 or divide by 65536 to get pixels.
     */
    static final long FULL_WIDTH = 176L << 16, FULL_HEIGHT = 220L << 16;
    /**
     * Indexed by pageCursor minus one: picture 1 is red, 2 green, 3 blue.
     */
    static final int[] PICTURES = { 0xc80000, 0x00a000, 0x0000c8 };
    /**
     * Set just before the emulator is launched, so job01 can check how long the splash and loading
     * took.
     */
    static long started;

    @BeforeClass
    public static void start() {
        // The emulator is launched only if no canvas exists yet, since its state is static and
        // would outlive a second start.
        if (GameCanvas.instance == null) {
            started = System.currentTimeMillis();
            // The system class loader loads the MIDlet classes, so the statics the tests read
            // belong to the classes the running MIDlet uses.
            Headless.main(new String[] { "--appclassloader", "system", "MainMidlet" });
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 s. A condition that is already true passes without
        // sleeping.
        final long end = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5L);
        }
    }

    static int pixel(Image image, int x, int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off the alpha lets the result match the 24-bit colour
        // constants.
        return rgb[0] & 0xffffff;
    }

    static boolean whole(Image image, int rgb) {
        // Assumes a full 176 by 220 image; one mismatching pixel anywhere makes the result false.
        final int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != rgb) {
                return false;
            }
        }
        return true;
    }

    static int picture() {
        // Example: pageCursor 3 gives PICTURES[2], blue.
        return PICTURES[PageTransition.pageCursor - 1];
    }

    // The host paints the screen while the test reads it: wait until the colour is seen in a whole frame,
    // or, where something must be gone from the screen, in that many reads one after the other.
    static void seeOnScreen(int reads, int x, int y, int rgb) throws InterruptedException {
        final int[] seen = new int[1];
        waitUntil(Integer.toHexString(rgb) + " at " + x + "," + y, () -> {
            // Any mismatch resets the count to zero, so reads counts matches in a row; 20 reads
            // need about 95 ms of 5 ms sleeps with the colour never missing.
            seen[0] = pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y) == rgb ? seen[0] + 1 : 0;
            return seen[0] >= reads;
        });
    }

    static void seeOnScreen(int x, int y, int rgb) throws InterruptedException {
        seeOnScreen(1, x, y, rgb);
    }

    // no page turn or zoom running and a frame painted since
    static void settle() throws InterruptedException {
        waitUntil("the menu to settle", () -> PageTransition.state < 0 && !GameCanvas.needsRepaint);
    }

    static DisplayAccess keypad() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Keys go through the host's event queue, as the phone's keypad sends them, so that they never run during a paint;
    // a call queued behind them tells when they have been handled.
    static void handled() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs after the key events queued before it, so the latch opens only once
        // those keys have been handled.
        Display.getDisplay(MainMidlet.instance).callSerially(latch::countDown);
        assertTrue(latch.await(10L, TimeUnit.SECONDS));
    }

    static void press(int key) throws InterruptedException {
        // Waiting before the key keeps it from landing mid-animation; waiting after lets the
        // caller assert on the finished state.
        settle();
        keypad().keyPressed(key);
        keypad().keyReleased(key);
        handled();
        settle();
    }

    static void select(int item) throws InterruptedException {
        // Seven presses are enough to go once round the seven items 0 to 6, since RIGHT wraps from
        // 6 to 0.
        for (int i = 0; i < 7 && GameCanvas.menuIndex != item; i++) {
            press(RIGHT);
        }
        assertEquals(item, GameCanvas.menuIndex);
    }

    @Test
    public void job01And02StartThenEnterGallery() throws Exception {
        waitUntil("the splash", () -> GameCanvas.state > 1);
        seeOnScreen(88, 110, SPLASH);
        waitUntil("the loading screen", () -> GameCanvas.state == 5);
        // At least 2.5 s must pass between launch and the loading screen.
        assertTrue(System.currentTimeMillis() - started >= 2500L);
        seeOnScreen(88, 110, LOADING);
        assertEquals(PageTransition.pageCount - 2, PageTransition.loadedCount);

        // Sent without press, which would wait on settle first; the gallery is awaited through
        // state 6 instead.
        keypad().keyPressed(FIRE);
        waitUntil("the gallery", () -> GameCanvas.state == 6);
        assertEquals(1, PageTransition.pageCursor);
        assertEquals(PICTURES[0], pixel(PageTransition.frontBuffer, 88, 110));
        seeOnScreen(100, 200, BANNER);
        seeOnScreen(40, 215, FRAME);
        seeOnScreen(150, 201, ICON);

        // a stream may hand out fewer bytes than asked for: the pages from 2 on, read again that way, come out whole
        final byte[] files = Files.readAllBytes(Paths.get("target/classes/files"));
        // Skips 6 bytes and then 4 bytes for each of the pageCount + 1 offsets. With 10 pages this
        // is 6 + 44 = 50, the point where page data begins and from which pageOffsets count.
        final int header = 6 + 4 * (PageTransition.pageCount + 1);
        // The stream starts at page 2's data. Because ByteArrayInputStream caps the length at the
        // array's end, it runs to the end of the file.
        PageTransition.dataStream = new DataInputStream(new ByteArrayInputStream(files, header + PageTransition.pageOffsets[2], files.length) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most 7 bytes, so any loader that expects one read to fill
                // its buffer would get short data.
                return super.read(b, off, Math.min(len, 7));
            }
        });
        // The loader runs again on the test thread, so the checks below see its finished result.
        PageTransition.instance.run();
        assertEquals(ARROW, pixel(GameCanvas.panArrows, 39, 19));
        // The bytes from page 7's offset to the end of the file must come back unchanged, showing
        // that no short read dropped data.
        assertArrayEquals(Arrays.copyOfRange(files, header + PageTransition.pageOffsets[7], files.length), PageTransition.imageBytes);
    }

    @Test
    public void job03MenuMovesTheSelectionAndWraps() throws Exception {
        // Entering the gallery leaves item 1 selected.
        assertEquals(1, GameCanvas.menuIndex);
        press(LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        press(LEFT);
        // LEFT from item 0 wraps to item 6.
        assertEquals(6, GameCanvas.menuIndex);
        seeOnScreen(145, 215, FRAME);
        // UP and DOWN leave the menu item unchanged.
        press(UP);
        press(DOWN);
        assertEquals(6, GameCanvas.menuIndex);
        press(RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        press(RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void job04PreviousAndNextPictureWrapAtBothEnds() throws Exception {
        assertEquals(1, PageTransition.pageCursor);
        select(0);
        press(FIRE);
        // Going back from picture 1 wraps to the last picture, numbered pageCount - 7.
        assertEquals(PageTransition.pageCount - 7, PageTransition.pageCursor);
        assertTrue(whole(PageTransition.frontBuffer, picture()));
        // On the last picture the bar colour is seen at x 173; on the first it is seen at x 58,
        // with the banner at x 100.
        seeOnScreen(173, 188, BAR);
        select(2);
        press(FIRE);
        assertEquals(1, PageTransition.pageCursor);
        seeOnScreen(100, 188, BANNER);
        seeOnScreen(58, 188, BAR);
        select(1);
    }

    @Test
    public void job05EachEffectForwardAndBackEndsWithTheWholeNewPicture() throws Exception {
        // Saved and put back at the end, so job06 still finds effect 3.
        final byte chosen = PageTransition.transitionType;
        // Item 2 steps forward and item 0 steps back through all ten effects. Example: from
        // picture 1, forward gives (1+3)%3+1 = 2 and back gives (1+1)%3+1 = 3.
        for (int item = 2; item >= 0; item -= 2) {
            select(item);
            for (byte type = 1; type <= 10; type++) {
                PageTransition.transitionType = type;
                final int before = PageTransition.pageCursor;
                press(FIRE);
                assertEquals("effect " + type, (before + item + 1) % 3 + 1, PageTransition.pageCursor);
                assertTrue("effect " + type + (item == 2 ? " forward" : " back"), whole(PageTransition.frontBuffer, picture()));
            }
        }
        PageTransition.transitionType = chosen;
        select(1);
    }

    @Test
    public void job06EffectPickerHoldsTheChoiceAndPutsItBack() throws Exception {
        assertEquals(3, PageTransition.transitionType);
        select(6);
        press(FIRE);
        seeOnScreen(88, 92, POPUP);
        // LEFT and RIGHT move the choice by one, UP and DOWN by five, and nothing wraps. UP from 3
        // stays at 3, DOWN from 1 gives 6, DOWN from 6 stays, and RIGHT stops at 10.
        final int[] keys = { UP, LEFT, LEFT, LEFT, DOWN, DOWN, UP, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT };
        final int[] choices = { 3, 2, 1, 1, 6, 6, 1, 6, 7, 8, 9, 10, 10 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("key " + i, choices[i], PageTransition.transitionType);
        }
        // The right soft key cancels: effect 3 comes back and the picture shows where the popup
        // was.
        press(RIGHT_SOFT);
        assertEquals(3, PageTransition.transitionType);
        seeOnScreen(88, 92, picture());
        press(FIRE);
        press(RIGHT);
        // The left soft key confirms the choice made with RIGHT, keeping effect 4.
        press(LEFT_SOFT);
        assertEquals(4, PageTransition.transitionType);
        press(FIRE);
        press(LEFT);
        // FIRE confirms too, keeping the 3 chosen with LEFT.
        press(FIRE);
        assertEquals(3, PageTransition.transitionType);
        seeOnScreen(88, 92, picture());
        select(1);
    }

    @Test
    public void job07SlideshowTurnsWithAnotherEffectUntilAKey() throws Exception {
        // currentKind is private, so reflection reads the effect the slideshow last used.
        final Field kind = PageTransition.class.getDeclaredField("currentKind");
        kind.setAccessible(true);
        final int first = PageTransition.pageCursor;
        select(1);
        press(FIRE);
        waitUntil("the slideshow", () -> GameCanvas.subState == 3);
        // Twenty picture-coloured reads in a row at the bottom edge show the banner is hidden
        // during the slideshow.
        seeOnScreen(20, 100, 219, picture());
        waitUntil("the next picture", () -> PageTransition.pageCursor != first);
        keypad().keyPressed(FIRE);
        handled();
        settle();
        // The key stops the slideshow after exactly one step forward.
        assertEquals(first % 3 + 1, PageTransition.pageCursor);
        assertTrue(whole(PageTransition.frontBuffer, picture()));
        final int effect = kind.getInt(null);
        // The slideshow used some effect other than the one chosen in the picker.
        assertTrue(effect >= 1 && effect <= 10 && effect != PageTransition.transitionType);
        waitUntil("the menu", () -> GameCanvas.subState == 0);
        seeOnScreen(100, 186, BANNER);
    }

    @Test
    public void job08ZoomInToTheSmallestViewAndOutToTheWholePicture() throws Exception {
        select(3);
        long width = 0L;
        // Presses zoom in until a press leaves viewWidth unchanged, at most 20 times.
        for (int i = 0; i < 20 && width != PageTransition.viewWidth; i++) {
            width = PageTransition.viewWidth;
            press(FIRE);
        }
        // The smallest view is 36 by 46 pixels.
        assertEquals(36L, PageTransition.viewWidth >> 16);
        assertEquals(46L, PageTransition.viewHeight >> 16);
        // Zooming keeps the view centred on 88,110, the middle of the 176 by 220 screen.
        assertEquals(88.0, (PageTransition.viewX + PageTransition.viewWidth / 2) / 65536.0, 0.01);
        assertEquals(110.0, (PageTransition.viewY + PageTransition.viewHeight / 2) / 65536.0, 0.01);
        assertTrue(whole(PageTransition.frontBuffer, picture()));
        select(4);
        // Zooms out until the view is the full width, at most 10 presses.
        for (int i = 0; i < 10 && PageTransition.viewWidth != FULL_WIDTH; i++) {
            press(FIRE);
        }
        assertEquals(0L, PageTransition.viewX);
        assertEquals(0L, PageTransition.viewY);
        assertEquals(FULL_WIDTH, PageTransition.viewWidth);
        assertEquals(FULL_HEIGHT, PageTransition.viewHeight);
        select(1);
    }

    // holds the key down until the view stops moving
    static void hold(int key) throws InterruptedException {
        keypad().keyPressed(key);
        handled();
        long x, y;
        int i = 0;
        // Samples the view every 100 ms and stops once it has not moved in one interval, or after
        // 100 samples, about 10 s.
        do {
            x = PageTransition.viewX;
            y = PageTransition.viewY;
            Thread.sleep(100L);
        } while ((x != PageTransition.viewX || y != PageTransition.viewY) && ++i < 100);
        keypad().keyReleased(key);
        handled();
    }

    @Test
    public void job09PanMovesTheZoomedViewToEachEdge() throws Exception {
        select(3);
        // Two zoom-in steps leave room to pan in every direction.
        press(FIRE);
        press(FIRE);
        final long width = PageTransition.viewWidth, height = PageTransition.viewHeight;
        select(5);
        press(FIRE);
        // each key with the place of the arrow that stands at its edge while more of the picture lies there
        final int[][] moves = { { RIGHT, 170, 88 }, { DOWN, 88, 215 }, { LEFT, 5, 88 }, { UP, 88, 5 } };
        for (final int[] move : moves) {
            seeOnScreen(move[1], move[2], ARROW);
            hold(move[0]);
            // Once the view reaches that edge, the arrow there must be gone for 20 reads in a row.
            seeOnScreen(20, move[1], move[2], picture());
            // Panning never moves the view outside the picture.
            assertTrue(PageTransition.viewX >= 0L && PageTransition.viewX + width <= FULL_WIDTH);
            assertTrue(PageTransition.viewY >= 0L && PageTransition.viewY + height <= FULL_HEIGHT);
        }
        // Panning moves the view without changing its size.
        assertEquals(width, PageTransition.viewWidth);
        assertEquals(height, PageTransition.viewHeight);
        assertTrue(whole(PageTransition.frontBuffer, picture()));
        // FIRE ends panning and the banner comes back.
        press(FIRE);
        seeOnScreen(100, 186, BANNER);
        select(4);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Three zoom-out presses after two zoom-ins restore the full view.
        assertEquals(FULL_WIDTH, PageTransition.viewWidth);
        select(1);
    }

    @Test
    public void job10LeftSoftKeyHidesAndShowsTheBanner() throws Exception {
        // The left soft key toggles the banner: the first press hides it and the second shows it
        // again.
        press(LEFT_SOFT);
        seeOnScreen(20, 100, 219, picture());
        press(LEFT_SOFT);
        seeOnScreen(100, 186, BANNER);
    }

    @Test
    public void job11RightSoftKeyExits() throws Exception {
        keypad().keyPressed(RIGHT_SOFT);
        // Ends once the emulator no longer reports this MIDlet as its current one.
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
    }
}
