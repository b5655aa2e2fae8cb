/*
 * Runs a full-screen MIDP canvas whose paint method also serves as the main loop: each call steps
 * a byte state machine and ends with repaint, so frames follow one another. States 1 to 5 show a
 * splash page, build a banner buffer, start the PageTransition loader thread and draw a loading
 * bar until enough pages are loaded; state 6 is the page viewer. In the viewer, key handlers only
 * set shared static flags and sub-states, and the next paint reads them to drive PageTransition,
 * slide the 176x34 menu banner, show pan arrows or draw an effect-picker pop-up. State changes are
 * queued in pendingState and take effect at the start of the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Current paint phase, 1 to 6, chosen in paint's if-chain.
     */
    public static byte state;
    /**
     * Zero means nothing is queued; a non-zero value is copied into state at the start of the next
     * paint, and that frame does nothing else.
     */
    public static byte pendingState;
    /**
     * Index 0..6 into menuX; left and right wrap around at both ends.
     */
    public static byte menuIndex;
    /**
     * Left x of each of the seven 23-pixel menu cells inside the banner, spaced 22 pixels apart.
     */
    public static final short[] menuX;
    public static Image menuBackground;
    /**
     * Strip of 23-pixel frames: frame 0 marks a fresh selection, frame 1 a settled one, and frame
     * 2 the pop-up highlight.
     */
    public static Image selectIcon;
    public static Image titleIcon;
    private static Image bannerImage;
    private static Graphics bufferGraphics;
    public static Image effectIcons;
    public static Image panArrows;
    public static boolean selectionChanged;
    /**
     * Cleared at the end of every viewer frame; left and right menu moves are taken only while it
     * is false, so the highlight steps at most once per frame.
     */
    public static boolean needsRepaint;
    /**
     * When true, the next viewer frame skips PageTransition.runFrame and rebuilds the banner
     * buffer instead; paint clears it after every viewer frame.
     */
    public static boolean dirty;
    public static GameCanvas instance;
    /**
     * +1 slides the banner down out of view, -1 slides it back up, 0 means still; updateMenu moves
     * it 3 pixels per frame.
     */
    private static byte slideDirection;
    /**
     * Top y of the banner: 186 (220 - 34) shows it fully, above 220 hides it.
     */
    private static short slideY;
    /**
     * Auto-play mode step, 1 to 4, advanced by updateState; 0 means off.
     */
    public static byte subState;
    private static long startTime;
    private static long lastTime;
    private static boolean finishRequested;
    /**
     * Pan mode step, 1 to 4, advanced by updateSecondaryState; 0 means off.
     */
    private static byte secondaryState;
    /**
     * Held pan direction passed to PageTransition.panView: -2 up, 2 down, -1 left, 1 right, 0
     * none.
     */
    private static byte keyDirection;
    private static boolean popupOpen;
    /**
     * Effect chosen when the pop-up opened, put back if it is cancelled.
     */
    private static byte savedTransitionType;
    /**
     * Cached pop-up background, built when the pop-up opens and dropped when it closes.
     */
    private static Image popupImage;

    static {
        GameCanvas.state = 1;
        GameCanvas.menuIndex = 1;
        menuX = new short[] { 11, 33, 55, 77, 99, 121, 143 };
        GameCanvas.selectionChanged = true;
        GameCanvas.needsRepaint = true;
        GameCanvas.dirty = true;
        // 186 puts the 34-pixel banner flush with the bottom of the 220-pixel screen, so it starts
        // fully visible.
        GameCanvas.slideY = 186;
    }

    public GameCanvas() {
        GameCanvas.instance = this;
        this.setFullScreenMode(true);
        // Resources must be loaded before page 0 is read as the splash image that state 1 draws.
        PageTransition.loadResources();
        PageTransition.transitionImage = PageTransition.readPageImage(0);
    }

    public final void paint(final Graphics graphics) {
        try {
            // A queued state is applied here and the frame draws nothing else, so each switch
            // costs one frame.
            if (GameCanvas.pendingState > 0) {
                // Entering the viewer loads the first page and copies it into the front buffer
                // before state 6 first draws it.
                if (GameCanvas.pendingState == 6) {
                    GameCanvas.needsRepaint = true;
                    PageTransition.loadPageImage(true);
                    PageTransition.frontGraphics.drawImage(PageTransition.transitionImage, 0, 0, 0);
                }
                GameCanvas.state = GameCanvas.pendingState;
                GameCanvas.pendingState = 0;
            }
            else if (GameCanvas.state == 1) {
                graphics.drawImage(PageTransition.transitionImage, 0, 0, 0);
                GameCanvas.lastTime = System.currentTimeMillis();
                GameCanvas.pendingState = 2;
            }
            else if (GameCanvas.state == 2) {
                // The banner buffer is created once; updateMenu draws into it through
                // bufferGraphics and drawBanner copies it to screen.
                GameCanvas.bannerImage = Image.createImage(176, 34);
                GameCanvas.bufferGraphics = GameCanvas.bannerImage.getGraphics();
                GameCanvas.pendingState = 3;
            }
            else if (GameCanvas.state == 3) {
                // Keeps the splash up at least 2500 ms, measured from the time stored in state 1.
                if (System.currentTimeMillis() - GameCanvas.lastTime > 2500L) {
                    PageTransition.transitionImage = PageTransition.readPageImage(1);
                    // The loader thread runs in the background; this loop only watches
                    // PageTransition.loadedCount.
                    new Thread(PageTransition.instance).start();
                    GameCanvas.pendingState = 4;
                }
            }
            else if (GameCanvas.state == 4) {
                graphics.drawImage(PageTransition.transitionImage, 0, 0, 0);
                graphics.setColor(255);
                // Bar width is 176 * loadedCount / 5, so the bar is full at five pages; for
                // example 2 loaded pages give 352 / 5 = 70 pixels.
                graphics.fillRect(0, 216, 176 * PageTransition.loadedCount / 5, 4);
                PageTransition.loading = false;
                // The viewer becomes available once pageCount - 2 pages are in; for example with 7
                // pages it waits for 5.
                if (PageTransition.loadedCount >= PageTransition.pageCount - 2) {
                    GameCanvas.pendingState = 5;
                }
            }
            else if (GameCanvas.state == 5) {
                graphics.drawImage(PageTransition.transitionImage, 0, 0, 0);
            }
            else if (GameCanvas.state == 6) {
                // Auto-play takes precedence; pan mode is only advanced while subState is 0.
                if (GameCanvas.subState > 0) {
                    updateState();
                }
                else if (GameCanvas.secondaryState > 0) {
                    updateSecondaryState();
                }
                // On a frame right after a key set dirty, the page is not advanced, so the banner
                // change is drawn first.
                if (!GameCanvas.dirty) {
                    PageTransition.runFrame();
                }
                // While either mode is in its active step 3 the banner is hidden, so its rebuild
                // and slide are skipped.
                if (GameCanvas.subState != 3 && GameCanvas.secondaryState != 3) {
                    updateMenu();
                }
                graphics.drawImage(PageTransition.frontBuffer, 0, 0, 0);
                // view coordinates are 16.16 fixed point
                final int x = (int)(PageTransition.viewX >> 16);
                final int y = (int)(PageTransition.viewY >> 16);
                // The shift truncates the fraction; adding one makes a partly covered pixel count
                // toward the extent used in the edge tests below.
                final int width = (int)((PageTransition.viewWidth >> 16) + 1L);
                final int height = (int)((PageTransition.viewHeight >> 16) + 1L);
                if (GameCanvas.secondaryState == 3) {
                    // Maps the held direction to a column of panArrows (0 down, 1 up, 2 right, 3
                    // left); -1 matches no arrow, so none is highlighted.
                    int currentDir = -1;
                    if (GameCanvas.keyDirection != 0) {
                        if (GameCanvas.keyDirection == -2) {
                            currentDir = 1;
                        }
                        else if (GameCanvas.keyDirection == 2) {
                            currentDir = 0;
                        }
                        else if (GameCanvas.keyDirection == -1) {
                            currentDir = 3;
                        }
                        else if (GameCanvas.keyDirection == 1) {
                            currentDir = 2;
                        }
                    }
                    // An arrow is drawn only if the view can still move that way; for example x =
                    // 0 hides the left arrow.
                    final boolean canUp = y > 0;
                    final boolean canLeft = x > 0;
                    final boolean canDown = y + height + 1 < 220;
                    final boolean canRight = x + width + 1 < 176;
                    if (canUp) {
                        drawCell(graphics, 1, currentDir, 83, 0);
                    }
                    if (canDown) {
                        drawCell(graphics, 0, currentDir, 83, 210);
                    }
                    if (canLeft) {
                        drawCell(graphics, 3, currentDir, 0, 83);
                    }
                    if (canRight) {
                        drawCell(graphics, 2, currentDir, 166, 83);
                    }
                }
                // dirty always ends a viewer frame false.
                GameCanvas.dirty = true;
                drawBanner(graphics);
                GameCanvas.dirty = false;
                GameCanvas.needsRepaint = false;
                if (GameCanvas.popupOpen) {
                    drawPopup(graphics);
                }
            }
        }
        catch (Exception ex) {
            // A failing frame is printed and skipped; the repaint below still runs, so the loop
            // continues.
            ex.printStackTrace();
        }
        // Requesting the next repaint from inside paint keeps frames coming without a separate
        // timer thread.
        this.repaint();
    }

    /**
     * When dirty, rebuilds the banner buffer in layers (background, highlight clipped to the
     * selected cell, title icon, current effect icon, progress bar), then advances the slide
     * animation whether or not anything was redrawn.
     */
    public static final void updateMenu() {
        if (GameCanvas.dirty) {
            try {
                clipScreen(GameCanvas.bufferGraphics);
                GameCanvas.bufferGraphics.drawImage(GameCanvas.menuBackground, 0, 0, 0);
                // selectionChanged picks frame 0 of selectIcon; otherwise the strip is shifted 23
                // pixels left so the clip below shows frame 1.
                final int xPos = GameCanvas.selectionChanged ? GameCanvas.menuX[GameCanvas.menuIndex] : (GameCanvas.menuX[GameCanvas.menuIndex] - 23);
                GameCanvas.bufferGraphics.setClip(GameCanvas.menuX[GameCanvas.menuIndex], 8, 23, 23);
                GameCanvas.bufferGraphics.drawImage(GameCanvas.selectIcon, xPos, 8, 0);
                clipScreen(GameCanvas.bufferGraphics);
                GameCanvas.bufferGraphics.drawImage(GameCanvas.titleIcon, 18, 12, 0);
                drawChosenEffect(GameCanvas.bufferGraphics);
                clipScreen(GameCanvas.bufferGraphics);
                // Scales pageCursor against lastPage onto 172 pixels; for example cursor 5 of 10
                // gives 86.
                final int progressWidth = PageTransition.pageCursor * 172 / PageTransition.lastPage;
                GameCanvas.bufferGraphics.setColor(13684747);
                GameCanvas.bufferGraphics.fillRect(2, 3, progressWidth, 2);
                GameCanvas.bufferGraphics.setColor(16776960);
                // The yellow lines above, below and at both ends outline the filled bar.
                GameCanvas.bufferGraphics.drawLine(2, 2, 2 + progressWidth - 1, 2);
                GameCanvas.bufferGraphics.drawLine(2, 5, 2 + progressWidth - 1, 5);
                GameCanvas.bufferGraphics.drawLine(1, 3, 1, 4);
                GameCanvas.bufferGraphics.drawLine(2 + progressWidth, 3, 2 + progressWidth, 4);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (GameCanvas.slideDirection != 0) {
            // At 3 pixels per frame, hiding from 186 passes 220 on the twelfth frame (186 + 36 =
            // 222).
            GameCanvas.slideY += GameCanvas.slideDirection * 3;
            // Stops only once past 220, since drawBanner skips the banner at 220 and below-screen
            // values.
            if (GameCanvas.slideDirection > 0 && GameCanvas.slideY > 220) {
                GameCanvas.slideDirection = 0;
            }
            if (GameCanvas.slideDirection < 0 && GameCanvas.slideY < 186) {
                // Steps of 3 can overshoot, so the resting position is snapped back to exactly
                // 186.
                GameCanvas.slideY = 186;
                GameCanvas.slideDirection = 0;
            }
            GameCanvas.needsRepaint = true;
        }
    }

    public static final void drawBanner(final Graphics graphics) {
        try {
            if (GameCanvas.slideY < 220) {
                clipScreen(graphics);
                graphics.drawImage(GameCanvas.bannerImage, 0, GameCanvas.slideY, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void keyPressed(final int keyCode) {
        // Any key leaves the loading-complete screen for the viewer.
        if (GameCanvas.state == 5) {
            GameCanvas.pendingState = 6;
        }
        else if (GameCanvas.state == 6) {
            // Any key ends auto-play: if a page transition is running (state >= 0) it only raises
            // finishRequested for updateState to handle, otherwise it exits at once through step
            // 4.
            if (GameCanvas.subState == 3) {
                if (PageTransition.state >= 0) {
                    GameCanvas.finishRequested = true;
                }
                else {
                    GameCanvas.dirty = true;
                    GameCanvas.subState = 4;
                }
                GameCanvas.needsRepaint = true;
            }
            else {
                // Keys are ignored while a transition runs, while the banner slides, or during
                // sub-states 2 and 5.
                if (PageTransition.state >= 0 || GameCanvas.slideDirection != 0 || GameCanvas.subState == 2 || GameCanvas.subState == 5) {
                    return;
                }
                final int key = mapKey(keyCode);
                if (GameCanvas.secondaryState == 3) {
                    // A new direction is taken only while none is held; keyReleased clears it, so
                    // panning lasts for one press.
                    if (GameCanvas.keyDirection == 0) {
                        switch (key) {
                            case 1: {
                                GameCanvas.keyDirection = -2;
                                break;
                            }
                            case 5: {
                                GameCanvas.keyDirection = 1;
                                break;
                            }
                            case 6: {
                                GameCanvas.keyDirection = 2;
                                break;
                            }
                            case 2: {
                                GameCanvas.keyDirection = -1;
                                break;
                            }
                            // Fire or either mapped soft key leaves pan mode through step 4, which
                            // slides the banner back.
                            case 8:
                            case 200:
                            case 201: {
                                GameCanvas.secondaryState = 4;
                                GameCanvas.selectionChanged = true;
                                GameCanvas.dirty = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    if (GameCanvas.popupOpen) {
                        switch (key) {
                            case 1: {
                                // Up moves back one row by the first row's length, only if the
                                // current type lies beyond the first row's length; for example
                                // with 6 per row, type 8 becomes 2 and type 3 stays.
                                if (PageTransition.transitionType >= PageTransition.popupRowCounts[0]) {
                                    PageTransition.transitionType -= PageTransition.popupRowCounts[0];
                                    if (PageTransition.transitionType < 1) {
                                        PageTransition.transitionType = 1;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                ++PageTransition.transitionType;
                                if (PageTransition.transitionType > PageTransition.enabledCount) {
                                    PageTransition.transitionType = PageTransition.enabledCount;
                                }
                                break;
                            }
                            case 6: {
                                // Down adds the last row's length unless that would pass
                                // enabledCount; for example with 10 enabled and 4 in the last row,
                                // type 7 stays and type 5 becomes 9.
                                if (PageTransition.transitionType > PageTransition.enabledCount - PageTransition.popupRowCounts[PageTransition.popupRowCounts.length - 1]) {
                                    return;
                                }
                                PageTransition.transitionType += PageTransition.popupRowCounts[PageTransition.popupRowCounts.length - 1];
                                if (PageTransition.transitionType > PageTransition.enabledCount) {
                                    PageTransition.transitionType = PageTransition.enabledCount;
                                }
                                break;
                            }
                            case 2: {
                                --PageTransition.transitionType;
                                if (PageTransition.transitionType < 1) {
                                    PageTransition.transitionType = 1;
                                }
                                break;
                            }
                            case 8:
                            case 200:
                            case 201: {
                                GameCanvas.popupOpen = false;
                                GameCanvas.selectionChanged = true;
                                GameCanvas.dirty = true;
                                GameCanvas.needsRepaint = true;
                                // Only 201 cancels and restores the saved effect; 8 and 200 keep
                                // the new choice.
                                if (key == 201) {
                                    PageTransition.transitionType = GameCanvas.savedTransitionType;
                                }
                                GameCanvas.popupImage = null;
                                break;
                            }
                        }
                        // While the pop-up is open it takes every key, so the menu below sees
                        // none.
                        return;
                    }
                    // Raw code -6 toggles the banner and -7 ends the MIDlet; both are tested
                    // before mapKey's results are used.
                    if (keyCode == -6) {
                        if (GameCanvas.slideY == 186) {
                            GameCanvas.slideDirection = 1;
                            return;
                        }
                        GameCanvas.slideDirection = -1;
                        return;
                    }
                    else if (keyCode == -7) {
                        MainMidlet.instance.notifyDestroyed();
                    }
                    else {
                        switch (key) {
                            case 1: {
                                return;
                            }
                            case 2: {
                                // Guarded by needsRepaint so a repeated key moves the highlight
                                // only once per frame.
                                if (!GameCanvas.needsRepaint) {
                                    GameCanvas.selectionChanged = true;
                                    --GameCanvas.menuIndex;
                                    if (GameCanvas.menuIndex < 0) {
                                        GameCanvas.menuIndex = 6;
                                    }
                                    GameCanvas.dirty = true;
                                }
                                break;
                            }
                            case 5: {
                                if (!GameCanvas.needsRepaint) {
                                    GameCanvas.selectionChanged = true;
                                    ++GameCanvas.menuIndex;
                                    if (GameCanvas.menuIndex >= 7) {
                                        GameCanvas.menuIndex = 0;
                                    }
                                    GameCanvas.dirty = true;
                                }
                                break;
                            }
                            case 6: {
                                return;
                            }
                            case 8: {
                                // Index 1 starts auto-play, 0, 2, 3 and 4 are handed to
                                // PageTransition.state, 5 starts pan mode and 6 opens the effect
                                // pop-up.
                                if (GameCanvas.menuIndex == 1) {
                                    GameCanvas.subState = 1;
                                    GameCanvas.finishRequested = false;
                                    GameCanvas.selectionChanged = false;
                                    GameCanvas.slideDirection = 1;
                                }
                                else if (GameCanvas.menuIndex <= 4) {
                                    PageTransition.state = GameCanvas.menuIndex;
                                    GameCanvas.selectionChanged = false;
                                }
                                else if (GameCanvas.menuIndex == 5) {
                                    GameCanvas.secondaryState = 1;
                                    GameCanvas.finishRequested = false;
                                    GameCanvas.selectionChanged = false;
                                    GameCanvas.slideDirection = 1;
                                }
                                else if (GameCanvas.menuIndex == 6) {
                                    buildPopup();
                                    GameCanvas.popupOpen = true;
                                    GameCanvas.selectionChanged = false;
                                    // Saved so a later 201 can undo changes made in the pop-up.
                                    GameCanvas.savedTransitionType = PageTransition.transitionType;
                                }
                                GameCanvas.dirty = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        // Releasing any key stops panning, which lets keyPressed accept the next direction.
        if (GameCanvas.secondaryState == 3) {
            GameCanvas.keyDirection = 0;
        }
    }

    /**
     * Resets the clip to the full 176x220 screen after drawing through small cell clips.
     */
    public static final void clipScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void markDirty() {
        GameCanvas.dirty = true;
        GameCanvas.selectionChanged = true;
    }

    /**
     * Called once per viewer frame: step 1 starts hiding the banner and the timer, step 2 waits
     * for the slide to stop, step 3 sets PageTransition.state to 1 every 4000 ms until
     * finishRequested, and step 4 brings the banner back and turns auto-play off.
     */
    public static final void updateState() {
        if (GameCanvas.subState == 1) {
            GameCanvas.slideDirection = 1;
            GameCanvas.subState = 2;
            GameCanvas.startTime = System.currentTimeMillis();
            return;
        }
        if (GameCanvas.subState == 2 && GameCanvas.slideDirection == 0) {
            GameCanvas.subState = 3;
            return;
        }
        if (GameCanvas.subState == 3) {
            if (System.currentTimeMillis() - GameCanvas.startTime >= 4000L) {
                PageTransition.state = 1;
                GameCanvas.startTime = System.currentTimeMillis();
            }
            if (GameCanvas.finishRequested) {
                GameCanvas.dirty = true;
                GameCanvas.subState = 4;
            }
        }
        else if (GameCanvas.subState == 4) {
            GameCanvas.slideDirection = -1;
            GameCanvas.subState = 0;
        }
    }

    /**
     * Mirrors updateState for pan mode: slide the banner away, wait for it to stop, pan by the
     * held direction each frame, then slide back; the exit step also clears subState.
     */
    public static final void updateSecondaryState() {
        if (GameCanvas.secondaryState == 1) {
            GameCanvas.slideDirection = 1;
            GameCanvas.secondaryState = 2;
            return;
        }
        if (GameCanvas.secondaryState == 2 && GameCanvas.slideDirection == 0) {
            GameCanvas.secondaryState = 3;
            GameCanvas.needsRepaint = true;
            return;
        }
        if (GameCanvas.secondaryState == 3) {
            if (GameCanvas.keyDirection != 0) {
                PageTransition.panView(GameCanvas.keyDirection);
            }
            if (GameCanvas.finishRequested) {
                GameCanvas.dirty = true;
                GameCanvas.secondaryState = 4;
            }
        }
        else if (GameCanvas.secondaryState == 4) {
            GameCanvas.slideDirection = -1;
            GameCanvas.secondaryState = 0;
            GameCanvas.subState = 0;
        }
    }

    /**
     * Draws the effect picker once into popupImage: page background, a grey rounded panel with a
     * black border, then the effect icons for the first two rows only.
     */
    public static final void buildPopup() {
        GameCanvas.popupImage = Image.createImage(PageTransition.popupWidth + 1, 56);
        final Graphics graphics = GameCanvas.popupImage.getGraphics();
        // Copies the part of the front buffer under the pop-up so the corners outside the rounded
        // panel still match the page.
        graphics.drawImage(PageTransition.frontBuffer, -PageTransition.popupX, -65, 0);
        graphics.setColor(7105644);
        graphics.fillRoundRect(0, 0, PageTransition.popupWidth, 55, 10, 10);
        graphics.setColor(0);
        graphics.drawRoundRect(0, 0, PageTransition.popupWidth - 1, 54, 10, 10);
        graphics.setColor(16777215);
        for (int i = 0; i < 2; ++i) {
            final int count = PageTransition.popupRowCounts[i];
            // Centres a shorter row; for example 6 columns with 4 icons give (2 * 23) >> 1 = 23
            // pixels of indent.
            final int indent = (PageTransition.popupColumns - count) * 23 >> 1;
            for (int j = 0; j < count; ++j) {
                // Effect kinds are numbered from 1, row by row, popupColumns per row.
                final int kind = j + PageTransition.popupColumns * i + 1;
                final int x = 3 + j * 26 + indent;
                final int y = 3 + i * 26;
                drawEffectIcon(graphics, kind, x, y);
            }
        }
    }

    /**
     * Draws the cached pop-up, then the highlight on the selected cell; for example with 6
     * columns, type 8 gives column 1 and row 1, at x = popupX + 3 + 26 + indent.
     */
    public static final void drawPopup(final Graphics graphics) {
        graphics.drawImage(GameCanvas.popupImage, PageTransition.popupX, 65, 0);
        graphics.setColor(16777215);
        final int column = (PageTransition.transitionType - 1) % PageTransition.popupColumns;
        final int row = (PageTransition.transitionType - 1) / PageTransition.popupColumns;
        final int count = PageTransition.popupRowCounts[row];
        final int indent = (PageTransition.popupColumns - count) * 23 >> 1;
        final int x = PageTransition.popupX + 3 + column * 26 + indent;
        final int y = 65 + 3 + row * 26;
        graphics.setClip(x, y, 23, 23);
        // Shifting the strip 46 pixels shows its third frame inside the 23x23 clip.
        graphics.drawImage(GameCanvas.selectIcon, x - 23 * 2, y, 0);
        // The icon is drawn again so it appears on top of the highlight.
        drawEffectIcon(graphics, column + PageTransition.popupColumns * row + 1, x, y);
    }

    // integer square root by eight Newton iterations
    public static final int isqrt(final int n) {
        // Starts from (n + 1) / 2; for example n = 100 goes 50, 26, 14, 10 and then stays at 10.
        int root = n + 1 >> 1;
        for (int i = 0; i < 8; ++i) {
            root = root + n / root >> 1;
        }
        return root;
    }

    /**
     * Returns the index of the kind-th enabled slot, counting from 1; for example with enabled
     * flags {true, false, true}, kind 2 gives 2. If fewer slots are enabled, it returns 0.
     */
    public static final byte findSlot(final int kind) {
        int count = 0;
        byte slot = 0;
        for (int i = 0; i < PageTransition.slotFlagCount; ++i) {
            if (PageTransition.slotEnabled[i]) {
                ++count;
                if (count >= kind) {
                    slot = (byte)i;
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * Keypad codes for 2, 4, 6, 8 and 5 become the Canvas game actions UP, LEFT, RIGHT, DOWN and
     * FIRE (1, 2, 5, 6, 8); -6 and -7 become 200 and 201; any other code goes through
     * getGameAction.
     */
    public static final int mapKey(final int keyCode) {
        if (keyCode == -6) {
            return 200;
        }
        if (keyCode == -7) {
            return 201;
        }
        if (keyCode == 52) {
            return 2;
        }
        if (keyCode == 54) {
            return 5;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 6;
        }
        if (keyCode == 53) {
            return 8;
        }
        return GameCanvas.instance.getGameAction(keyCode);
    }

    /**
     * Icons are 10 pixels wide in a strip indexed by slot and are inset 6 pixels in the cell; for
     * example slot 3 at x = 0 draws the strip at -24, so the clip from 6 to 16 shows strip columns
     * 30 to 40.
     */
    public static final void drawEffectIcon(final Graphics graphics, final int kind, final int x, final int y) {
        final byte slot = findSlot(kind);
        graphics.setClip(x + 6, y + 6, 10, 10);
        graphics.drawImage(GameCanvas.effectIcons, x - (slot * 10 - 6), y + 6, 0);
    }

    public static final void drawChosenEffect(final Graphics graphics) {
        // The current effect's icon sits in the last menu cell, at x 143.
        drawEffectIcon(graphics, PageTransition.transitionType, GameCanvas.menuX[GameCanvas.menuX.length - 1], 8);
    }

    public static final void drawCell(final Graphics graphics, final int arrow, final int heldArrow, final int x, final int y) {
        // The arrow index picks the 10-pixel column in panArrows; the held arrow uses the lower
        // row, 10 pixels down.
        final int frameY = (heldArrow == arrow) ? 10 : 0;
        graphics.setClip(x, y, 10, 10);
        graphics.drawImage(GameCanvas.panArrows, x - arrow * 10, y - frameY, 0);
    }
}
