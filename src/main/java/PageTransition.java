/*
 * Animates page changes and zoom steps on a 176x220 screen, and loads the page images they use
 * from the /files resource. loadResources reads the offset table and creates frontBuffer. run then
 * reads five images for GameCanvas and the remaining pages into one byte block, and creates
 * backBuffer and slideBuffer. Each runFrame call, driven by state, prepares a transition once
 * (kind, counters, next or previous page) and then either advances one step of the chosen effect
 * through drawFrame or performs one zoom step. Effects draw into frontBuffer, often via the shared
 * backBuffer and slideBuffer, and set state to -1 when finished; runFrame then frees per-kind
 * arrays and clears prepared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only run is an instance member, and instance holds the one object created by loadResources, so
 * all other state is static and shared between run and the drawing methods.
 */
public final class PageTransition implements Runnable {

    /**
     * Opened by loadResources and read strictly in sequence by readPageImage and run; run sets it
     * to null once every page is read.
     */
    public static DataInputStream dataStream;
    /**
     * The static block counts the true flags into enabledCount, which also bounds the random kind
     * rolled in prepareTransition.
     */
    public static final boolean[] slotEnabled;
    /**
     * Configured effect kind. prepareTransition copies it into currentKind unless it rolls another
     * one, and runFrame tests its slot when freeing per-kind arrays.
     */
    public static byte transitionType = 3;
    public static final byte slotFlagCount;
    public static final byte enabledCount;
    public static final byte popupColumns;
    public static final byte[] popupRowCounts;
    public static final int popupWidth;
    public static final int popupX;
    /**
     * Pairs of (column, row) cells of a 5x5 grid of 36x44 cells, ordered as a spiral from the
     * top-left corner inward to (2, 2); stepPath reads it two bytes at a time.
     */
    public static final byte[] positions;
    /**
     * Page number, kept between 1 and lastPage by loadPageImage. The first forward step moves it
     * from 125 to 126, which the wrap check brings back to 1 unless lastPage is at least 126.
     */
    public static byte pageCursor;
    // View rectangle in 16.16 fixed point
    public static long viewX;
    public static long viewY;
    /**
     * A full view is 176 << 16 = 11534336 wide and 220 << 16 = 14417920 tall, matching the 176x220
     * page; these two constants recur as the right and bottom bounds.
     */
    public static long viewWidth;
    public static long viewHeight;
    /**
     * Set by prepareTransition and cleared by runFrame when a transition ends, so preparation runs
     * once per transition.
     */
    public static boolean prepared;
    /**
     * -1 means idle; 0 runs an effect backward, 1 and 2 run it forward, 3 zooms in and 4 zooms
     * out. Each effect sets it back to -1 when it is done.
     */
    public static byte state;
    /**
     * Pixels the current slide or wipe has covered. prepareTransition resets X for kinds 1, 3 and
     * 5, and Y for kinds 2 and 4.
     */
    public static int slideOffsetX;
    public static int slideOffsetY;
    /**
     * Incoming page decoded by loadPageImage; it is null if decoding failed.
     */
    public static Image transitionImage;
    /**
     * Target of every effect step through frontGraphics; each step then raises
     * GameCanvas.needsRepaint.
     */
    public static Image frontBuffer;
    /**
     * Scratch 176x220 image. Effects compose here before copying to frontBuffer, and
     * drawScaledStrips leaves its output here.
     */
    public static Image backBuffer;
    /**
     * Holds the column-scaled first pass of drawScaledStrips before the row pass.
     */
    public static Image slideBuffer;
    public static Graphics frontGraphics;
    public static Graphics backGraphics;
    public static Graphics slideGraphics;
    /**
     * First the temporary buffer of readPageImage, then the contiguous block of pages 7 onward
     * that loadPageImage decodes from.
     */
    public static byte[] imageBytes;
    public static int pageCount;
    /**
     * pageCount + 1 byte offsets into the resource; entries i and i + 1 bound page i.
     */
    public static int[] pageOffsets;
    /**
     * Counts finished reads in run: five single images plus lastPage block pages.
     */
    public static byte loadedCount;
    /**
     * While true, every read in run waits in waitForLoad.
     */
    public static boolean loading;
    public static PageTransition instance;
    /**
     * Number of pages in the block, pageCount - 7.
     */
    public static byte lastPage;
    /**
     * Kind used by the current transition; drawFrame dispatches on it.
     */
    private static int currentKind;
    private static int previousKind;
    /**
     * Grid for kind 6, indexed [row 0-4][column 0-6], that marks placed tiles.
     */
    public static boolean[][] occupied;
    /**
     * Per-column done flags: 7 columns for kind 6, 18 for kind 7.
     */
    public static boolean[] filled;
    /**
     * For kind 7, the cells revealed per column; for kind 8, each row's speed in pixels per step.
     */
    public static byte[] rowLevels;
    /**
     * For kinds 8 and 9, how far each row has scrolled in, capped at 176.
     */
    public static short[] offsets;
    public static Random random;
    /**
     * Step counter shared by kinds 6, 7 and 10; for kind 10 it is an index into positions.
     */
    public static short progress;

    static {
        slotEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        slotFlagCount = (byte) slotEnabled.length;
        int count = 0;
        for (int i = 0; i < slotFlagCount; i++) {
            if (slotEnabled[i]) {
                count++;
            }
        }
        enabledCount = (byte) count;
        // With all ten flags set: popupColumns = 1 + 9/2 = 5, popupRowCounts = {5, 5} and
        // popupWidth = 5*23 + 6 + 4*3 = 133.
        popupColumns = (byte) (1 + (enabledCount - 1) / 2);
        popupRowCounts = new byte[2];
        popupRowCounts[0] = popupColumns;
        popupRowCounts[1] = (byte) (enabledCount - popupColumns);
        popupWidth = popupColumns * 23 + 3 * 2 + (popupColumns - 1) * 3;
        // Subtraction binds tighter than the shift, so this centres the popup: (176 - 133) >> 1 =
        // 21.
        popupX = 176 - popupWidth >> 1;
        positions = new byte[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4, 0, 4, 0, 3, 0, 2, 0, 1, 1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2, 2, 2};
        pageCursor = 125;
        viewX = 0L;
        viewY = 0L;
        viewWidth = 11534336L;
        viewHeight = 14417920L;
        // Starts idle, so runFrame does nothing until state is set to a value from 0 to 4.
        state = -1;
        // run's reads block until this is cleared.
        loading = true;
        random = new Random();
    }

    // Scales the source rectangle onto the back buffer, first by columns, then by rows
    public static final void drawScaledStrips(Image image, long srcX, long srcY, long srcWidth, long srcHeight, int destWidth, int destHeight) {
        // Nearest-neighbour scaling in 16.16 fixed point. Each destination column takes the source
        // column at posX, which starts half a step in so samples land mid-interval. Example: 88
        // source columns onto 176 give stepX = 32768 (0.5), so destination columns 0, 1, 2 and 3
        // sample source columns 0, 0, 1 and 1.
        int x = (int) (srcX >> 16);
        int y = (int) (srcY >> 16);
        int width = (int) (srcWidth >> 16);
        int height = (int) (srcHeight >> 16);
        long stepX = (width << 16) / destWidth;
        long posX = stepX / 2L;
        for (int col = 0; col < destWidth; col++) {
            slideGraphics.setClip(col, 0, 1, height);
            // The 1-pixel clip keeps only image column x + (posX >> 16) at col. Drawing at -y also
            // removes the source top offset, so the second pass starts at row 0. Anchor 20 is TOP
            // | LEFT.
            slideGraphics.drawImage(image, (int) (col - (posX >> 16) - x), -y, 20);
            posX += stepX;
        }

        // The second pass repeats the sampling vertically, reading rows of slideBuffer into
        // backBuffer. The result sits at (0, 0) of backBuffer with size destWidth x destHeight.
        long stepY = (height << 16) / destHeight;
        long posY = stepY / 2L;
        for (int row = 0; row < destHeight; row++) {
            backGraphics.setClip(0, row, destWidth, 1);
            backGraphics.drawImage(slideBuffer, 0, (int) (row - (posY >> 16)), 20);
            posY += stepY;
        }

    }

    /**
     * Pans by one step in direction -2 (up), 2 (down), -1 (left) or 1 (right) without rescaling
     * the whole screen. The current picture is shifted by the strip size, and only the newly
     * exposed strip is scaled from transitionImage.
     */
    public static final void panView(int direction) {
        int clipX = 0;
        int clipY = 0;
        int stripWidth;
        int stripHeight;
        long srcY;
        long delta;
        long srcWidth;
        long srcHeight;
        long srcX;
        if (Math.abs(direction) == 2) {
            // A step is at most 10 screen pixels' worth of source. With the full height, maxStep
            // is 10 << 16, so delta is 10 source rows and stripHeight = 10*220/220 + 1 = 11; the
            // extra pixel covers rounding.
            long maxStep = 10L * viewHeight / 220L;
            if (direction == -2) {
                delta = Math.min(maxStep, viewY);
                // Stops when less than one whole source pixel remains toward the image edge,
                // leaving the view and the screen unchanged.
                if (delta >> 16 < 1L) {
                    return;
                }

                srcY = viewY - delta;
                viewY -= delta;
            } else {
                // Limited by the gap between the view bottom and the image bottom at 220 << 16.
                delta = Math.min(maxStep, 14417920L - (viewY + viewHeight));
                if (delta >> 16 < 1L) {
                    return;
                }

                // The source strip is the rows just below the old view, taken before viewY moves.
                srcY = viewY + viewHeight;
                viewY += delta;
            }
            srcWidth = viewWidth;
            srcHeight = delta;
            srcX = viewX;
            stripWidth = 176;
            stripHeight = (int) (delta * 220L / viewHeight + 1L);
        } else {
            long maxStep = 10L * viewWidth / 176L;
            if (direction == 1) {
                delta = Math.min(maxStep, 11534336L - (viewX + viewWidth));
                if (delta >> 16 < 1L) {
                    return;
                }

                srcX = viewX + viewWidth;
                viewX += delta;
            } else {
                delta = Math.min(maxStep, viewX);
                if (delta >> 16 < 1L) {
                    return;
                }

                srcX = viewX - delta;
                viewX -= delta;
            }
            srcWidth = delta;
            srcY = viewY;
            srcHeight = viewHeight;
            stripWidth = (int) (delta * 176L / viewWidth + 1L);
            stripHeight = 220;
        }
        frontGraphics.setClip(0, 0, 176, 220);
        backGraphics.setClip(0, 0, 176, 220);
        // Moving the picture down or right goes through a copy in backBuffer, while moving it up
        // or left draws frontBuffer onto itself. The exposed strip is at the top or left (clip
        // origin 0), or at the bottom or right, where clipX or clipY is set.
        if (direction == -2) {
            backGraphics.drawImage(frontBuffer, 0, 0, 0);
            frontGraphics.drawImage(backBuffer, 0, stripHeight, 0);
        } else if (direction == 2) {
            frontGraphics.drawImage(frontBuffer, 0, -stripHeight, 0);
            clipY = 220 - stripHeight;
        } else if (direction == 1) {
            frontGraphics.drawImage(frontBuffer, -stripWidth, 0, 0);
            clipX = 176 - stripWidth;
        } else {
            backGraphics.drawImage(frontBuffer, 0, 0, 0);
            frontGraphics.drawImage(backBuffer, stripWidth, 0, 0);
        }
        // Renders the strip at (0, 0) of backBuffer, which is then copied only into the exposed
        // edge of frontBuffer.
        drawScaledStrips(transitionImage, srcX, srcY, srcWidth, srcHeight, stripWidth, stripHeight);
        frontGraphics.setClip(clipX, clipY, stripWidth, stripHeight);
        frontGraphics.drawImage(backBuffer, clipX, clipY, 0);
        GameCanvas.clipScreen(frontGraphics);
        System.gc();
        GameCanvas.needsRepaint = true;
    }

    public static final void prepareTransition() {
        // State 0 runs backward and states 1 and 2 run forward, matching the argument runFrame
        // passes to drawFrame.
        boolean forward = state != 0;
        currentKind = transitionType;
        if (GameCanvas.subState == 3) {
            // Pick a random kind different from the configured one
            previousKind = currentKind;
            while (previousKind == currentKind) {
                currentKind = randomInRange(1, enabledCount);
            }
        }
        // The switch value is one more than GameCanvas.findSlot of the kind. Cases 1 to 10 reset
        // the counters and arrays that the matching drawFrame case uses.
        switch (1 + GameCanvas.findSlot(currentKind)) {
            case 1:
                slideOffsetX = 0;
                break;

            case 2:
                slideOffsetY = 0;
                break;

            case 3:
                slideOffsetX = 0;
                break;

            case 4:
                slideOffsetY = 0;
                break;

            case 5:
                slideOffsetX = 0;
                break;

            case 6:
                // 35 tiles on a 5-row by 7-column grid; placeTile ends when progress reaches 35.
                occupied = new boolean[5][7];
                filled = new boolean[7];
                progress = 0;
                break;

            case 7:
                // 18 columns, each marked filled once its level reaches 15.
                rowLevels = new byte[18];
                filled = new boolean[18];
                progress = 0;
                break;

            case 8:
                rowLevels = new byte[22];
                offsets = new short[22];
                // Row speeds run 15, 16, ... 36 and offsets start at 0. Row 0 is the slowest, so
                // scrollRowsLeft ends by checking only row 0.
                rowLevels[0] = 15;
                for (int i = 1; i < 22; i++) {
                    rowLevels[i] = (byte) (rowLevels[i - 1] + 1);
                }

                break;

            case 9:
                // Row offsets follow a circle of radius 110
                offsets = new short[20];
                for (int j = 0; j < 10; j++) {
                    // Rows 9 - j and 10 + j share the value for 110 squared minus (11j) squared,
                    // mirroring around the centre; for j = 9 the argument is 12100 - 9801 = 2299.
                    int halfWidth = GameCanvas.isqrt(110 * 110 - j * j * 11 * 11);
                    offsets[9 - j] = (short) halfWidth;
                    offsets[10 + j] = (short) halfWidth;
                }

                // Subtracting the centre value makes rows 9 and 10 start at 0 and sets the other
                // rows relative to them. progress only carries the value here, since
                // scrollRowsRight does not read it.
                progress = offsets[10];
                for (int i = 0; i < 20; i++) {
                    offsets[i] -= progress;
                }

                break;

            case 10:
                // Backward walks positions from index 0, the top-left corner, inward. Forward
                // walks from the last pair at index 48, the centre, outward.
                if (!forward) {
                    progress = 0;
                } else {
                    progress = (short) (positions.length - 2);
                }
                break;

            default:
                break;
        }
        GameCanvas.clipScreen(frontGraphics);
        // Every transition starts from the full, unzoomed view.
        resetView();
        loadPageImage(forward);
        prepared = true;
    }

    /**
     * Steps pageCursor by one, wrapping between 1 and lastPage, and decodes that page from the
     * shared block.
     */
    public static final void loadPageImage(boolean forward) {

        try {
            // Cleared first, so a failed decode leaves null rather than the old page.
            transitionImage = null;
            if (forward) {
                pageCursor++;
            } else {
                pageCursor--;
            }

            if (pageCursor > lastPage) {
                pageCursor = 1;
            } else if (pageCursor < 1) {
                pageCursor = lastPage;
            }
            // Page k spans block entries k + 6 to k + 7, rebased by pageOffsets[7]. Page 1 starts
            // at 0 and is pageOffsets[8] - pageOffsets[7] bytes long, and page lastPage ends at
            // pageOffsets[pageCount].
            transitionImage = Image.createImage(imageBytes, pageOffsets[pageCursor - 1 + 7] - pageOffsets[7], pageOffsets[pageCursor + 7] - pageOffsets[pageCursor - 1 + 7]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances the active transition by one step; does nothing while state is negative.
     */
    public static final void runFrame() {
        if (state < 0) {
            return;
        }
        GameCanvas.clipScreen(backGraphics);
        GameCanvas.clipScreen(frontGraphics);
        // Zoom states 3 and 4 skip preparation, keeping the current view and page.
        if (!prepared && state < 3) {
            prepareTransition();
        }
        // States 1 and 2 behave the same here.
        switch (state) {
            case 0:
                drawFrame(false);
                break;

            case 1:
                drawFrame(true);
                break;

            case 2:
                drawFrame(true);
                break;

            case 3:
                zoomView(true);
                break;

            case 4:
                zoomView(false);
                break;

            default:
                break;
        }
        // The step just finished the transition. Per-kind arrays are dropped when transitionType's
        // slot number is at most 6, and prepared is cleared so the next transition prepares again.
        if (state < 0) {
            if (1 + GameCanvas.findSlot(transitionType) <= 6) {
                occupied = null;
                filled = null;
                rowLevels = null;
                offsets = null;
            }
            prepared = false;
            GameCanvas.markDirty();
            System.gc();
        }
    }

    /**
     * Runs one step of the effect for currentKind.
     */
    public static final void drawFrame(boolean forward) {
        // Only kind 5 composes in backBuffer and needs the final copy. It reports false on its
        // last step, when it has already drawn the full page itself.
        boolean copyBack = true;
        switch (1 + GameCanvas.findSlot(currentKind)) {
            case 1:
                slideColumns(forward);
                copyBack = false;
                break;

            case 2:
                slideRows(forward);
                copyBack = false;
                break;

            case 3:
                wipeColumns(forward);
                copyBack = false;
                break;

            case 4:
                wipeRows(forward);
                copyBack = false;
                break;

            case 5:
                copyBack = slideHorizontal(forward);
                break;

            case 6:
                placeTile();
                copyBack = false;
                break;

            case 7:
                revealCells();
                copyBack = false;
                break;

            case 8:
                scrollRowsLeft(forward);
                copyBack = false;
                break;

            case 9:
                scrollRowsRight(forward);
                copyBack = false;
                break;

            case 10:
                stepPath(forward);
                copyBack = false;
                break;

            default:
                break;
        }
        if (copyBack) {
            frontGraphics.drawImage(backBuffer, 0, 0, 0);
        }
        GameCanvas.needsRepaint = true;
    }

    /**
     * Squeezes the full 176-pixel width into 44 * stage columns at the left of backBuffer, copying
     * strips of 2, 4 or 6 pixels for stage 1, 2 or 3. For stage 1, step is 4.0 and pos starts at
     * 2.0, so destination x 0-1 shows source columns 2-3 and x 2-3 shows columns 10-11.
     */
    public static final void drawColumns(Image image, int stage) {
        int width = 44 * stage;
        long step = 11534336 / width;
        long pos = step / 2L;
        if (stage == 1) {
            for (int x = 0; x < width; x += 2) {
                backGraphics.setClip(x, 0, 2, 220);
                backGraphics.drawImage(image, (int) (x - (pos >> 16)), 0, 20);
                pos += 2L * step;
            }

        }
        if (stage == 2) {
            for (int x = 0; x < width; x += 4) {
                backGraphics.setClip(x, 0, 4, 220);
                backGraphics.drawImage(image, (int) (x - (pos >> 16)), 0, 20);
                pos += 4L * step;
            }

        } else if (stage == 3) {
            for (int x = 0; x < width; x += 6) {
                backGraphics.setClip(x, 0, 6, 220);
                backGraphics.drawImage(image, (int) (x - (pos >> 16)), 0, 20);
                pos += 6L * step;
            }

        }
    }

    /**
     * Vertical counterpart of drawColumns: squeezes the 220-pixel height into 55 * stage rows at
     * the top of backBuffer, in strips of 2, 4 or 6 rows. For stage 1, step is 4.0, so rows 0-1
     * show source rows 2-3.
     */
    public static final void drawRows(Image image, int stage) {
        int height = 55 * stage;
        long step = 14417920 / height;
        long pos = step / 2L;
        if (stage == 1) {
            for (int y = 0; y < height; y += 2) {
                backGraphics.setClip(0, y, 176, 2);
                backGraphics.drawImage(image, 0, (int) (y - (pos >> 16)), 20);
                pos += step << 1;
            }

        }
        if (stage == 2) {
            for (int y = 0; y < height; y += 4) {
                backGraphics.setClip(0, y, 176, 4);
                backGraphics.drawImage(image, 0, (int) (y - (pos >> 16)), 20);
                pos += step << 2;
            }

        } else if (stage == 3) {
            for (int y = 0; y < height; y += 6) {
                backGraphics.setClip(0, y, 176, 6);
                backGraphics.drawImage(image, 0, (int) (y - (pos >> 16)), 20);
                pos += 6L * step;
            }

        }
    }

    /**
     * Applies one zoom step of 20 percent of the current size, renders the view across the whole
     * screen and sets state to -1, so each zoom request gives one step.
     */
    public static final void zoomView(boolean zoomIn) {
        long deltaWidth = 20L * viewWidth / 100L;
        long deltaHeight = 20L * viewHeight / 100L;
        if (zoomIn) {
            long newWidth = viewWidth - deltaWidth;
            long newHeight = viewHeight - deltaHeight;
            // Zooms in only if a 10-pixel pan step would still cover at least 2 source pixels,
            // that is, a new width of at least 35.2 and a new height of at least 44 source pixels.
            // Otherwise the view stays the same and only the redraw happens.
            if ((10L * newWidth) / 176L >> 16 >= 2L && (10L * newHeight) / 220L >> 16 >= 2L) {
                // Half the shrink goes to each side, keeping the centre. From full width, viewX
                // moves by 17.6 pixels and the width becomes 140.8.
                viewX += deltaWidth >> 1;
                viewY += deltaHeight >> 1;
                viewWidth = newWidth;
                viewHeight = newHeight;
                if (viewX + viewWidth > 11534336L) {
                    viewX = 11534336L - viewWidth;
                }
                if (viewY + viewHeight > 14417920L) {
                    viewY = 14417920L - viewHeight;
                }
            }
        } else {
            // Zooming out grows the view about its centre. It then clamps the view to the right
            // and bottom edges, caps the size at the full page, and finally moves any negative
            // origin back to 0.
            viewX -= deltaWidth >> 1;
            viewY -= deltaHeight >> 1;
            viewWidth += deltaWidth;
            viewHeight += deltaHeight;
            if (viewX + viewWidth > 11534336L) {
                viewX = 11534336L - viewWidth;
            }
            if (viewY + viewHeight > 14417920L) {
                viewY = 14417920L - viewHeight;
            }
            if (viewWidth > 11534336L) {
                viewX = 0L;
                viewWidth = 11534336L;
            }
            if (viewHeight > 14417920L) {
                viewY = 0L;
                viewHeight = 14417920L;
            }
            if (viewX < 0L) {
                viewX = 0L;
            }
            if (viewY < 0L) {
                viewY = 0L;
            }
        }
        drawScaledStrips(transitionImage, viewX, viewY, viewWidth, viewHeight, 176, 220);
        frontGraphics.drawImage(backBuffer, 0, 0, 0);
        state = -1;
        GameCanvas.needsRepaint = true;
        System.gc();
    }

    public static final void resetView() {
        viewX = 0L;
        viewY = 0L;
        viewWidth = 11534336L;
        viewHeight = 14417920L;
    }

    /**
     * Must run before run and before any drawing. It creates instance and frontBuffer, then reads
     * the resource header: an unused int, an unsigned short page count and pageCount + 1 offsets.
     */
    public static final void loadResources() {
        instance = new PageTransition();
        frontBuffer = Image.createImage(176, 220);
        frontGraphics = frontBuffer.getGraphics();
        dataStream = openResources();
        try {
            dataStream.readInt();
            pageCount = dataStream.readUnsignedShort();
            pageOffsets = new int[pageCount + 1];
            for (int i = 0; i <= pageCount; i++) {
                pageOffsets[i] = dataStream.readInt();
            }

            // Entries 7 onward form the page block. For example, a pageCount of 12 makes pages 7
            // to 11 the block, so lastPage is 5.
            lastPage = (byte) (pageCount - 7);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the next bytes of the stream as one image. index only sets the length, so calls must
     * follow the order of pages in the resource.
     */
    public static final Image readPageImage(int index) {
        try {
            imageBytes = new byte[pageOffsets[index + 1] - pageOffsets[index]];
            dataStream.readFully(imageBytes);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * Opens the /files resource through the midlet's class and wraps it for the typed reads of
     * loadResources.
     */
    public static final DataInputStream openResources() {
        InputStream inputstream = MainMidlet.instance.getClass().getResourceAsStream("/files");
        return new DataInputStream(inputstream);
    }

    /**
     * Loads images 2 to 6 into GameCanvas fields, then the page block, with each read gated by
     * waitForLoad; loadedCount ends at 5 + lastPage.
     */
    public final void run() {
        waitForLoad();
        GameCanvas.titleIcon = readPageImage(2);
        loading = false;
        loadedCount++;
        waitForLoad();
        GameCanvas.selectIcon = readPageImage(3);
        loading = false;
        loadedCount++;
        waitForLoad();
        GameCanvas.menuBackground = readPageImage(4);
        loading = false;
        loadedCount++;
        waitForLoad();
        GameCanvas.effectIcons = readPageImage(5);
        loading = false;
        loadedCount++;
        waitForLoad();
        GameCanvas.panArrows = readPageImage(6);
        loading = false;
        loadedCount++;
        // Pages from index 7 on are kept as one contiguous byte block
        imageBytes = new byte[pageOffsets[pageCount] - pageOffsets[7]];
        try {
            // Each page is stored at its offset relative to pageOffsets[7], the same rebasing that
            // loadPageImage uses to find it.
            for (int page = 7; page < lastPage + 7; page++) {
                waitForLoad();
                dataStream.readFully(imageBytes, pageOffsets[page] - pageOffsets[7], pageOffsets[page + 1] - pageOffsets[page]);
                loading = false;
                loadedCount++;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        dataStream = null;
        // The back and slide buffers exist only after every page is read, so the effects that use
        // them depend on run having finished.
        backBuffer = Image.createImage(176, 220);
        backGraphics = backBuffer.getGraphics();
        slideBuffer = Image.createImage(176, 220);
        slideGraphics = slideBuffer.getGraphics();
    }

    /**
     * Polls every 20 ms until loading is false.
     */
    public static final void waitForLoad() {
        while (loading) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inclusive on both ends; masking the sign bit keeps the remainder non-negative.
     * randomInRange(0, 4) returns 0 to 4, and min >= max returns min.
     */
    public static final int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        } else {
            return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
        }
    }

    /**
     * Scans rows startRow to 4, then 0 to startRow - 1, and returns the first unoccupied row. A
     * column with no free row is marked filled, so later calls return -1 at once. Example:
     * startRow 3, with rows 3 and 4 taken, returns 0 if row 0 is free.
     */
    public static final int findFreeRow(int startRow, int column) {
        if (filled[column]) {
            return -1;
        }
        for (int row = startRow; row < 5; row++) {
            if (!occupied[row][column]) {
                return row;
            }
        }

        for (int row = 0; row < startRow; row++) {
            if (!occupied[row][column]) {
                return row;
            }
        }

        filled[column] = true;
        return -1;
    }

    /**
     * Kind 1 moves in steps of 44 pixels. Each step shifts the old picture 44 pixels (left when
     * forward) and shows the new page squeezed to slideOffsetX columns, at the right edge when
     * forward and at the left when backward. The fourth step draws the full page and the fifth
     * ends the run.
     */
    public static final void slideColumns(boolean forward) {
        if (slideOffsetX >= 176) {
            state = -1;
            return;
        }
        slideOffsetX += 44;
        int shift = 0;
        int targetX = 0;
        if (forward) {
            shift = -44;
            targetX = -slideOffsetX + 176;
        } else {
            shift = 44;
        }
        // The shift goes through backBuffer and back to frontBuffer before drawColumns overwrites
        // the left part of backBuffer.
        backGraphics.drawImage(frontBuffer, shift, 0, 0);
        frontGraphics.drawImage(backBuffer, 0, 0, 0);
        if (slideOffsetX >= 176) {
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }
        // Stages 1 to 3 match offsets 44, 88 and 132.
        drawColumns(transitionImage, slideOffsetX / 44);
        frontGraphics.drawImage(backBuffer, targetX, 0, 0);
    }

    /**
     * Kind 2 is the vertical version in steps of 55. Here forward shifts the old picture down and
     * puts the squeezed page at the top; backward shifts it up and puts the page at the bottom
     * (targetY = 220 - slideOffsetY).
     */
    public static final void slideRows(boolean forward) {
        if (slideOffsetY >= 220) {
            state = -1;
            return;
        }
        int step = Math.min(55, 220 - slideOffsetY);
        slideOffsetY += step;
        int shift = 0;
        int targetY = 0;
        if (!forward) {
            shift = -55;
            targetY = -slideOffsetY + 220;
        } else {
            shift = 55;
        }
        backGraphics.drawImage(frontBuffer, 0, shift, 0);
        frontGraphics.drawImage(backBuffer, 0, 0, 0);
        if (slideOffsetY >= 220) {
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }
        drawRows(transitionImage, slideOffsetY / 55);
        frontGraphics.drawImage(backBuffer, 0, targetY, 0);
    }

    /**
     * Kind 3 grows by 15 pixels up to 176 (15, 30, ... 165, 176), giving twelve drawing steps.
     * Forward reveals a band centred on the screen; backward reveals two bands of slideOffsetX / 2
     * from both edges inward.
     */
    public static final void wipeColumns(boolean forward) {
        if (slideOffsetX >= 176) {
            state = -1;
            return;
        }
        slideOffsetX += Math.min(15, 176 - slideOffsetX);
        if (!forward) {
            int half = slideOffsetX >> 1;
            int rightX = 176 - half;
            frontGraphics.setClip(0, 0, half, 220);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            frontGraphics.setClip(rightX, 0, half, 220);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        } else {
            // Precedence gives (176 - slideOffsetX) >> 1, the left edge of the centred band.
            int leftX = 176 - slideOffsetX >> 1;
            frontGraphics.setClip(leftX, 0, slideOffsetX, 220);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        }
        if (slideOffsetX >= 176) {
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        }
    }

    /**
     * Kind 4 is a vertical wipe in 18-pixel steps (18, 36, ... 216, 220). Forward opens a band
     * from the centre row 110; backward grows two bands from the top and bottom edges.
     */
    public static final void wipeRows(boolean forward) {
        if (slideOffsetY >= 220) {
            state = -1;
        }
        slideOffsetY += Math.min(18, 220 - slideOffsetY);
        if (forward) {
            int topY = 110 - (slideOffsetY >> 1);
            frontGraphics.setClip(0, topY, 176, slideOffsetY);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        } else {
            int half = slideOffsetY >> 1;
            int bottomY = 220 - half;
            frontGraphics.setClip(0, 0, 176, half);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            frontGraphics.setClip(0, bottomY, 176, half);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        }
        if (slideOffsetY >= 220) {
            frontGraphics.setClip(0, 0, 176, 220);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        }
    }

    /**
     * Kind 5 pushes the old picture 12 pixels per step in backBuffer and draws the new page
     * entering beside it; drawFrame then copies backBuffer to the screen. Offsets run 12, 24, ...
     * 168, 180, so the 15th step passes 176, draws the full page directly and returns false.
     */
    public static final boolean slideHorizontal(boolean forward) {
        if (slideOffsetX >= 176) {
            state = -1;
            return false;
        }
        slideOffsetX += 12;
        if (forward) {
            int edge = -slideOffsetX + 176;
            backGraphics.drawImage(frontBuffer, -12, 0, 0);
            backGraphics.drawImage(transitionImage, edge, 0, 0);
        } else {
            backGraphics.drawImage(frontBuffer, 12, 0, 0);
            // The clip limits the new page to the uncovered left slideOffsetX columns, with its
            // right part aligned to that strip.
            backGraphics.setClip(0, 0, slideOffsetX, 220);
            backGraphics.drawImage(transitionImage, -176 + slideOffsetX, 0, 0);
        }
        if (slideOffsetX >= 176) {
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Kind 6 reveals one 36x36 tile per step at a random free cell, 35 steps in all. The search
     * starts at a random column and row and takes the first column from there, wrapping around,
     * that still has a free row.
     */
    public static final void placeTile() {
        if (progress >= 35) {
            state = -1;
            return;
        }
        int startRow = randomInRange(0, 4);
        int startColumn = randomInRange(0, 6);
        int row = -1;
        int column = -1;
        for (int c = startColumn; c < 7; c++) {
            row = findFreeRow(startRow, c);
            if (row >= 0) {
                column = c;
                break;
            }
        }

        if (column == -1) {
            for (int c = 0; c < startColumn; c++) {
                row = findFreeRow(startRow, c);
                if (row >= 0) {
                    column = c;
                    break;
                }
            }

        }
        if (column >= 0) {
            occupied[row][column] = true;
            progress++;
            // The row index sets x and the column index sets y, so the 5 x 7 grid maps to 180 x
            // 252 pixels.
            frontGraphics.setClip(row * 36, column * 36, 36, 36);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
        }
    }

    /**
     * Kind 7 uses 18 columns of 10-pixel cells, each filled top-down in 15 cells of 15 pixels.
     * Each step reveals five cells, each one in the first unfilled column at or after a random
     * start, wrapping around.
     */
    public static final void revealCells() {
        if (progress >= 18) {
            state = -1;
            return;
        }
        for (int i = 0; i < 5; i++) {
            int start = randomInRange(0, 17);
            int column = -1;
            for (int c = start; c < 18; c++) {
                if (!filled[c]) {
                    rowLevels[c]++;
                    column = c;
                    break;
                }
            }

            if (column == -1) {
                for (int c = 0; c < start; c++) {
                    if (!filled[c]) {
                        rowLevels[c]++;
                        column = c;
                        break;
                    }
                }

            }
            // The cell index is level - 1, so a column's first cell is drawn at y = 0 and its
            // fifteenth at y = 210.
            frontGraphics.setClip(column * 10, (rowLevels[column] - 1) * 15, 10, 15);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            if (rowLevels[column] >= 15) {
                filled[column] = true;
                progress++;
                // Stops mid-step once all 18 columns are filled.
                if (progress >= 18) {
                    return;
                }
            }
        }

    }

    /**
     * Kind 8 slides in 22 rows of 10 pixels, row i moving rowLevels[i] pixels per step, capped at
     * 176. Row 0, the slowest at 15, reaches 176 after 12 steps, when every faster row has too, so
     * the next call ends the run.
     */
    public static final void scrollRowsLeft(boolean forward) {
        if (offsets[0] >= 176) {
            state = -1;
            return;
        }
        if (forward) {
            for (int i = 0; i < 22; i++) {
                offsets[i] += rowLevels[i];
                if (offsets[i] > 176) {
                    offsets[i] = 176;
                }
                // Forward shows the page's left part growing in from the right edge; backward
                // shows its right part growing from the left edge.
                frontGraphics.setClip(176 - offsets[i], i * 10, offsets[i], 10);
                frontGraphics.drawImage(transitionImage, 176 - offsets[i], 0, 0);
            }

        } else {
            for (int j = 0; j < 22; j++) {
                offsets[j] += rowLevels[j];
                if (offsets[j] > 176) {
                    offsets[j] = 176;
                }
                frontGraphics.setClip(0, j * 10, offsets[j], 10);
                frontGraphics.drawImage(transitionImage, offsets[j] - 176, 0, 0);
            }

        }
    }

    /**
     * Kind 9 advances 20 rows of 11 pixels by 10 pixels per step, from the circle-shaped start
     * offsets set in prepareTransition, capped at 176. The run ends once row 0 reaches 176.
     */
    public static final void scrollRowsRight(boolean forward) {
        if (offsets[0] >= 176) {
            state = -1;
            return;
        }
        if (forward) {
            for (int i = 0; i < 20; i++) {
                offsets[i] += 10;
                if (offsets[i] > 176) {
                    offsets[i] = 176;
                }
                frontGraphics.setClip(176 - offsets[i], i * 11, offsets[i], 11);
                frontGraphics.drawImage(transitionImage, 176 - offsets[i], 0, 0);
            }

        } else {
            for (int j = 0; j < 20; j++) {
                offsets[j] += 10;
                if (offsets[j] > 176) {
                    offsets[j] = 176;
                }
                frontGraphics.setClip(0, j * 11, offsets[j], 11);
                frontGraphics.drawImage(transitionImage, offsets[j] - 176, 0, 0);
            }

        }
    }

    /**
     * Kind 10 reveals one 36x44 cell of the 5x5 grid per step at positions[progress] and
     * positions[progress + 1]. Backward moves progress up from 0 and forward moves it down from
     * 48; leaving the range 0 to 48 ends the run after 25 cells.
     */
    public static final void stepPath(boolean forward) {
        if (progress > positions.length - 2 || progress < 0) {
            state = -1;
            return;
        } else {
            byte cellX = positions[progress];
            byte cellY = positions[progress + 1];
            if (!forward) {
                progress += 2;
            } else {
                progress -= 2;
            }
            frontGraphics.setClip(cellX * 36, cellY * 44, 36, 44);
            frontGraphics.drawImage(transitionImage, 0, 0, 0);
            GameCanvas.clipScreen(frontGraphics);
            return;
        }
    }

}
