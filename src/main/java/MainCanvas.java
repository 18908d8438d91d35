/*
 * Draws every screen of the game on a 176 by 208 canvas and turns menu choices into state changes.
 * paint dispatches on GameThread.state to private painters that share static images, menus, the
 * bitmap font and per-frame animation counters. handleAction matches a chosen caption's text
 * against Strings.texts entries and sets the next state, current menu, flags and sounds. The
 * constructor loads the font and three loose images, initResources reads the packed images from
 * /images.bin in a fixed order, and buildMenus creates the seven menus, so these must run before
 * the painters and handleAction use them. Animation counters advance once per paint call, so their
 * speed follows the repaint rate.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most drawing state is static, so static helpers such as showMessage, drawMessageBox, drawPanel
 * and drawSky work without an instance.
 */
public class MainCanvas extends InputSoundCanvas {
    private static Image bannerImage;
    private static Image logoImage;
    private static Image skyImage;
    private static Image hillImage;
    private static Image mountainImage;
    private static Image groundImage;
    private static Image slideImage;
    private static Image slideIconImage;
    private static Image wheelImage;
    private static Image headerImage;
    private static Image itemImage;
    private static Image titleBarImage;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    /**
     * Painted once by states 19 and 21 and then set to null to free its memory, so later frames of
     * those states no longer draw it.
     */
    public static Image fullscreenImage;
    /**
     * Shared by all text drawing; lineHeight + 1 is used as the row pitch in every table and box
     * below.
     */
    public static BitmapFont fontRenderer;
    /**
     * Stays open between reads; each record is an int length followed by that many bytes, read by
     * readImage and readBytes.
     */
    private static DataInputStream resourceStream;
    public static Menu mainMenu;
    public static Menu soundMenu;
    public static Menu levelMenu;
    public static Menu modeMenu;
    public static Menu pauseMenu;
    public static Menu helpMenu;
    public static Menu confirmMenu;
    /**
     * Index of the first wrapped line shown by drawMessageBox, which clamps it so the visible
     * window never runs past the last line.
     */
    public static int scrollOffset;
    /**
     * Text shown by states 13 and 20, set through showMessage.
     */
    public static String message;
    /**
     * History of the last 30 wave positions, oldest at index 0 and newest at index 29.
     */
    private int[] waveXs;
    private int[] waveYs;
    private int waveX;
    private int waveY;
    /**
     * Per-frame velocity of the wave head, flipped or re-randomised when it hits an edge in
     * drawWaves.
     */
    private int waveDx;
    private int waveDy;
    /**
     * Top-left corner of the growing clip during a transition; starts at the screen centre (88,
     * 104) and steps 4 toward 0.
     */
    public static int transitionX;
    public static int transitionY;
    public static int previousState;
    /**
     * Target state of a running transition or of a message box; reset to -1 when a transition
     * finishes.
     */
    public static int nextState;
    private int slideX;
    private int slideY;
    /**
     * Frames left before the slide banner starts; -1 means the banner is moving.
     */
    private int slideDelay;
    /**
     * wheelX is in eighths of a pixel, so 1408 is the right screen edge at 176 px.
     */
    private int wheelX;
    private int wheelY;
    private int wheelSpeed;
    private int wheelDelay;
    private int lastWheelArg;
    /**
     * Indexed by group number in drawGroupSelect; each palette has four entries, so any unlocked
     * group index drawn there must stay below 4.
     */
    private static final int[] paletteMain = {10049084, 10197401, 16288256, 38614};
    private static final int[] paletteAlt = {11756614, 10789795, 16686628, 40447};
    private static final int[] paletteBright = {13803662, 14999005, 16765592, 4904703};
    private static final int[] paletteDark = {14728881, 16645629, 16771534, 16645629};
    /**
     * When true, the next drawStatusBar call repaints the whole header; it is cleared after that
     * repaint.
     */
    public static boolean needsRedraw;
    /**
     * Speed bar width and marker columns as last drawn, compared each frame so the header is
     * repainted only on a change.
     */
    private static int speedBarWidth;
    private static final int[] cpuMarkers = new int[2];
    private static int playerMarker;
    /**
     * Compared with equals in drawStatusBar, so it must be non-null before the first game frame is
     * painted.
     */
    public static String statusText;
    /**
     * Shared by two screens: drawBackdrop counts it up and wraps it, and drawHeaderText counts it
     * down as the ticker position.
     */
    public static int scrollX;
    /**
     * Makes the next drawHeaderText call restart the ticker at the right edge of its box.
     */
    public static boolean resetScroll;
    /**
     * Side of the pulsing squares, moving between 0 and 24 in steps of 2.
     */
    private int pulseSize;
    private boolean pulseGrowing;
    /**
     * Cycles 0 to 23 in drawCheckerboard, but readImage also advances it once per loaded image,
     * which moves the loading banner in state 21.
     */
    public static int animFrame;
    /**
     * True while the chosen character slides toward the name in drawTextInput, which clears it
     * when the slide ends.
     */
    public boolean scrolling;
    private int cursorX;
    /**
     * Set false by drawScoreTable on any frame where a bonus point is still being counted, and
     * true on a frame where none is left.
     */
    public boolean refreshPending;

    /**
     * Loads the font first, outside the try, so a missing image cannot stop it. Inside the try the
     * loads stop at the first failure: if /m.png fails, bannerImage and logoImage also stay null.
     */
    public MainCanvas() {
        fontRenderer = new BitmapFont("/font.font");
        try {
            fullscreenImage = Image.createImage("/m.png");
            bannerImage = Image.createImage("/b.png");
            logoImage = Image.createImage("/f.png");
        }
        catch (Exception e) {
        }
    }

    /**
     * Must run before any painter that uses the packed images. It also resets the wave, pulse and
     * status-bar caches, but not statusText.
     */
    public void initResources() {
        // readImage catches its own exceptions, so if this resource is absent or short, each later
        // image field becomes null instead of the method throwing.
        resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/images.bin"));
        // images are stored one after another in this fixed order
        skyImage = this.readImage();
        hillImage = this.readImage();
        headerImage = this.readImage();
        groundImage = this.readImage();
        mountainImage = this.readImage();
        slideImage = this.readImage();
        slideIconImage = this.readImage();
        wheelImage = this.readImage();
        itemImage = this.readImage();
        arrowRightImage = this.readImage();
        titleBarImage = this.readImage();
        arrowLeftImage = this.readImage();
        // Fresh arrays hold zeros, so the wave trail starts collapsed at the top-left corner and
        // spreads out over the first 30 frames.
        waveXs = new int[30];
        waveYs = new int[30];
        this.waveY = 0;
        this.waveX = 0;
        // Starting velocities of the wave head: 5 px right and 2 px down per frame.
        this.waveDx = 5;
        this.waveDy = 2;
        this.pulseSize = 0;
        this.pulseGrowing = true;
        MainCanvas.speedBarWidth = 0;
        MainCanvas.playerMarker = 0;
        MainCanvas.cpuMarkers[0] = 0;
        MainCanvas.cpuMarkers[1] = 0;
    }

    /**
     * Rebuilds every menu from scratch. handleAction calls it again after a reset or unload, which
     * drops earlier enable and replace changes and checks continueGroup again.
     */
    public void buildMenus() {
        mainMenu = new Menu(3, 5902336, 16717824);
        mainMenu.setItems(new String[] { Strings.texts[81], Strings.texts[82], Strings.texts[36], Strings.texts[37], Strings.texts[38], Strings.texts[39], Strings.texts[18], Strings.texts[40] });
        // The texts[81] item stays disabled while HighScores.continueGroup is negative.
        if (HighScores.continueGroup < 0) {
            mainMenu.setEnabled(Strings.texts[81], false);
        }
        soundMenu = new Menu(3, 5902336, 16717824);
        soundMenu.setItems(new String[] { Strings.texts[42], Strings.texts[79], Strings.texts[9] });
        pauseMenu = new Menu(3, 5902336, 16717824);
        pauseMenu.setItems(new String[] { Strings.texts[53], Strings.texts[42], Strings.texts[54], Strings.texts[93], Strings.texts[94], Strings.texts[37], Strings.texts[18], Strings.texts[55] });
        // Items start with texts[42]; when sound is on, both menus switch to texts[41].
        // handleAction swaps the pair in both menus together, so the two menus stay in step.
        if (InputSoundCanvas.soundEnabled) {
            pauseMenu.replaceItem(Strings.texts[42], Strings.texts[41]);
            soundMenu.replaceItem(Strings.texts[42], Strings.texts[41]);
        }
        levelMenu = new Menu(2, 5902336, 16717824);
        levelMenu.setItems(new String[] { Strings.texts[77], Strings.texts[78] });
        modeMenu = new Menu(2, 5902336, 16717824);
        modeMenu.setItems(new String[] { Strings.texts[80], Strings.texts[78] });
        helpMenu = new Menu(2, 5902336, 16717824);
        helpMenu.setItems(new String[] { Strings.texts[84], Strings.texts[78] });
        confirmMenu = new Menu(2, 5902336, 16717824);
        confirmMenu.setItems(new String[] { Strings.texts[96], Strings.texts[78] });
    }

    /**
     * The slide banner waits 100 frames, while a wheel delay of 0 makes the wheel start on the
     * next drawWheel call.
     */
    public void resetAnimation() {
        this.slideDelay = 100;
        this.wheelDelay = 0;
    }

    public void paint(final Graphics graphics) {
        // Widens a full-width clip that starts at x 0 to the whole screen. During a transition the
        // clip reaches x 0 after 22 steps of 4 from 88, before its y reaches 0, so the remaining
        // frames paint the full screen.
        if (graphics.getClipWidth() == 176 && graphics.getClipX() == 0) {
            graphics.setClip(0, 0, 176, 208);
        }
        // Only case 21 breaks out to the loading-screen code below the switch; every other case
        // returns, and unknown states draw nothing.
        loadingScreen: {
            switch (GameThread.state) {
            default: {
                return;
            }
            // needsRedraw is forced after the scene so drawStatusBar repaints the header on top of
            // it, instead of relying on its change check.
            case 0: {
                this.drawGame(graphics);
                MainCanvas.needsRedraw = true;
                this.drawStatusBar(graphics);
                return;
            }
            case 1: {
                // State 1 hands the whole frame to the controls screen.
                GameThread.controls.draw(graphics);
                return;
            }
            case 2: {
                this.drawGame(graphics);
                MainCanvas.needsRedraw = true;
                this.drawStatusBar(graphics);
                // Shift binds looser than minus, so the whole difference is halved: a screen 100
                // wide is drawn at x (176 - 100 - 9) >> 1 = 33.
                GameThread.currentScreen.paint(graphics, 176 - GameThread.currentScreen.width - 9 >> 1, 208 - GameThread.currentScreen.height >> 1);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, 5902336);
                return;
            }
            // drawWaves leaves a tiny clip behind, so the clip is reset before the menu is painted
            // over the waves.
            case 3: {
                this.drawWaves(graphics, 32);
                graphics.setClip(0, 0, 176, 208);
                GameThread.currentScreen.paint(graphics, 176 - GameThread.currentScreen.width - 9 >> 1, 79);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, 16717824);
                return;
            }
            case 4: {
                MainCanvas.needsRedraw = true;
                this.drawTransition(graphics);
                return;
            }
            // Level selection: states 6 and 12 differ only in title text and in the left soft key
            // label.
            case 6:
            case 12: {
                this.drawCheckerboard(graphics);
                String title;
                if (GameThread.state == 6) {
                    title = Strings.texts[91];
                }
                else {
                    title = HighScores.groupName();
                }
                this.drawHeaderText(graphics, title, HighScores.slotName());
                this.drawLevelSelect(graphics);
                if (GameThread.state == 6) {
                    this.drawSoftKey(graphics, Strings.texts[9], false, 4, -1);
                }
                else {
                    this.drawSoftKey(graphics, Strings.texts[83], false, 4, -1);
                }
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, -1);
                return;
            }
            // Group selection: the ticker shows the group name, or texts[76] when groupIndex is
            // above unlockedGroups, and state 17 appends a space and texts[38].
            case 5:
            case 15:
            case 17: {
                this.drawCheckerboard(graphics);
                String title;
                if (GameThread.state == 15) {
                    title = Strings.texts[87];
                }
                else {
                    title = Strings.texts[45];
                }
                this.drawHeaderText(graphics, title, new StringBuffer().append(HighScores.groupIndex <= HighScores.unlockedGroups ? HighScores.groupName() : Strings.texts[76]).append((GameThread.state == 17) ? new StringBuffer().append(" ").append(Strings.texts[38]).toString() : "").toString());
                this.drawGroupSelect(graphics);
                this.drawSoftKey(graphics, Strings.texts[83], false, 4, -1);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, -1);
                return;
            }
            // Name entry with the bonus shown in a box centred at the top: a bonus text 20 px wide
            // gives a 24 px box at x 76.
            case 7: {
                this.drawCheckerboard(graphics);
                this.drawHeaderText(graphics, Strings.texts[109], Strings.texts[47]);
                this.drawTextInput(graphics);
                final String bonusText = String.valueOf(Game.player.bonus);
                final int boxWidth = MainCanvas.fontRenderer.stringWidth(bonusText) + 4;
                graphics.setColor(16717824);
                graphics.fillRect(176 - boxWidth >> 1, 28, boxWidth, MainCanvas.fontRenderer.lineHeight + 1 + 4);
                graphics.setColor(16356490);
                graphics.drawRect(176 - boxWidth >> 1, 28, boxWidth, MainCanvas.fontRenderer.lineHeight + 1 + 4);
                MainCanvas.fontRenderer.drawString(graphics, bonusText, 88, 31, 17);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, 16717824);
                return;
            }
            // Name entry without the bonus box.
            case 8: {
                this.drawCheckerboard(graphics);
                this.drawHeaderText(graphics, Strings.texts[48], Strings.texts[47]);
                this.drawTextInput(graphics);
                this.drawSoftKey(graphics, Strings.texts[9], false, 4, -1);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, -1);
                return;
            }
            case 9: {
                this.drawGame(graphics);
                MainCanvas.needsRedraw = true;
                this.drawStatusBar(graphics);
                // The box width is fixed from texts[43] followed by the digit 5, so it keeps one
                // size while the count runs down and when texts[43] replaces a zero count.
                MainCanvas.drawMessageBox(graphics, (Game.countdown != 0L) ? String.valueOf(Game.countdown) : Strings.texts[43], MainCanvas.fontRenderer.stringWidth(new StringBuffer().append(Strings.texts[43]).append(5).toString()));
                return;
            }
            // States 10 and 18 share the score table, whose drawing also counts bonus points into
            // totals.
            case 10:
            case 18: {
                this.drawScoreTable(graphics);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, -1);
                return;
            }
            case 11: {
                this.drawWaves(graphics, 32);
                graphics.setClip(0, 0, 176, 208);
                // Centre soft key with blink set, so the label shows only in even seconds.
                this.drawSoftKey(graphics, Strings.texts[44], true, 1, 16717824);
                return;
            }
            case 16: {
                this.drawBackdrop(graphics);
                return;
            }
            // Width 0 makes drawMessageBox use nearly the full screen width of 174 px.
            case 13:
            case 20: {
                MainCanvas.drawMessageBox(graphics, MainCanvas.message, 0);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, 16717824);
                return;
            }
            case 14: {
                this.drawCheckerboard(graphics);
                this.drawRecordTable(graphics);
                this.drawSoftKey(graphics, Strings.texts[46], false, 8, -1);
                return;
            }
            // The image is drawn on the first frame only; after it is released, later paints in
            // state 19 draw nothing.
            case 19: {
                if (MainCanvas.fullscreenImage != null) {
                    graphics.drawImage(MainCanvas.fullscreenImage, 0, 0, 20);
                    MainCanvas.fullscreenImage = null;
                    System.gc();
                    return;
                }
                return;
            }
            case 21: {
                break loadingScreen;
            }
            }
        }
        // The first loading frame draws the full image and texts[110] and frees the image; later
        // frames redraw only the band from y 79 to 135.
        if (MainCanvas.fullscreenImage != null) {
            graphics.drawImage(MainCanvas.fullscreenImage, 0, 0, 20);
            MainCanvas.fullscreenImage = null;
            System.gc();
            MainCanvas.fontRenderer.drawString(graphics, Strings.texts[110], 2, 138, 20);
        }
        graphics.setColor(12316159);
        graphics.fillRect(0, 79, 176, 57);
        // Banner x is animFrame * 3 - 60, so it starts at -60 and reaches 0 after 20 images have
        // been read.
        graphics.drawImage(MainCanvas.bannerImage, MainCanvas.animFrame * 3 - 60, 79, 20);
        graphics.drawImage(MainCanvas.logoImage, 156, 86, 20);
    }

    private void drawGame(final Graphics graphics) {
        // Positions are fixed point with 8 fraction bits, so >> 8 gives whole pixels.
        final int rearX = Game.player.rearWheel.x >> 8;
        // Caps the vertical camera at 255: a wheel y of 300 << 8 still gives 255, so the backdrop
        // stops moving below that depth.
        final int cameraY = Math.min(Game.player.rearWheel.y >> 8, 255);
        final int playerX = Game.player.worldX() >> 8;
        drawSky(graphics, playerX, cameraY);
        // Layers are drawn back to front: sky, slide banner, wheel, track, CPU bikes, then the
        // player on top.
        this.drawSlideBanner(graphics, cameraY >> 1);
        // Horizontal position is quartered and vertical halved, so the wheel moves slower than the
        // track as a parallax layer.
        this.drawWheel(graphics, rearX >> 2, cameraY >> 1);
        Game.render(graphics, rearX, cameraY << 1);
        int i = 2;
        // Runs with i = 1 then i = 0, so cpus[0] is drawn over cpus[1].
        while (i-- != 0) {
            Game.cpus[i].paint(graphics, playerX, cameraY);
        }
        Game.player.paint(graphics, 0, 0);
    }

    private void drawBackdrop(final Graphics graphics) {
        // The post-increment test lets scrollX reach 513 before it wraps back to 1, so after this
        // step it stays in 1..512 and offset in 0..256.
        if (MainCanvas.scrollX++ >= 512) {
            MainCanvas.scrollX -= 512;
        }
        final int offset = MainCanvas.scrollX >> 1;
        // Two copies 256 px apart cover the width at any offset.
        graphics.drawImage(MainCanvas.mountainImage, offset, 0, 20);
        graphics.drawImage(MainCanvas.mountainImage, offset - 256, 0, 20);
        // Strips stack downward: a 16 px band at y 82, ground at 98, then fill from 190 to the
        // bottom edge (18 px).
        int y = 82;
        graphics.setColor(4904703);
        graphics.fillRect(0, y, 176, 16);
        graphics.drawImage(MainCanvas.groundImage, 0, y += 16, 20);
        graphics.setColor(6542947);
        graphics.fillRect(0, y += 92, 176, 208 - y);
        this.drawSlideBanner(graphics, 0);
        // Fixed camera at (188, 232): the backdrop scrolls its sky but not the track.
        Game.render(graphics, 188, 232);
        int i = 2;
        while (i-- != 0) {
            // Each bike is placed by its world x minus its rear wheel x plus the fixed camera x
            // 188, at screen y 116.
            Game.cpus[i].paint(graphics, (Game.cpus[i].worldX() >> 8) - (Game.cpus[i].rearWheel.x >> 8) + 188, 116);
        }
        Game.player.paint(graphics, (Game.player.worldX() >> 8) - (Game.player.rearWheel.x >> 8) + 188, 116);
    }

    /**
     * Jumps straight to the main menu over the waves, with no transition, and starts sound 0.
     */
    public static void startGame() {
        GameThread.state = 3;
        GameThread.currentScreen = MainCanvas.mainMenu;
        InputSoundCanvas.playSound(0, 1);
    }

    /**
     * Saves the current state so drawTransition can paint it once as the starting picture.
     */
    public void startTransition(final int nextState) {
        MainCanvas.previousState = GameThread.state;
        GameThread.state = 4;
        MainCanvas.nextState = nextState;
        MainCanvas.transitionX = 88;
        MainCanvas.transitionY = 104;
    }

    /**
     * The first frame, with the corner still at the centre, paints the old state in full. Each
     * frame then sets the state to nextState, paints it through the clip and sets state 4 back
     * until done. nextState must not be 4, or the inner paint call would recurse without end.
     */
    private void drawTransition(final Graphics graphics) {
        if (MainCanvas.transitionX == 88 && MainCanvas.transitionY == 104) {
            GameThread.state = MainCanvas.previousState;
            this.paint(graphics);
            // Requests garbage collection only when the transition leaves state 3, after that
            // screen's last full paint.
            if (MainCanvas.previousState == 3) {
                System.gc();
            }
        }
        GameThread.state = MainCanvas.nextState;
        // Both corners move 4 px per frame: x reaches 0 after 22 frames and y after 26, so a
        // transition takes 26 frames.
        if (MainCanvas.transitionX > 0) {
            MainCanvas.transitionX -= 4;
        }
        if (MainCanvas.transitionY > 0) {
            MainCanvas.transitionY -= 4;
        }
        // the new screen grows outward from the centre
        graphics.setClip(MainCanvas.transitionX, MainCanvas.transitionY, 88 - MainCanvas.transitionX << 1, 104 - MainCanvas.transitionY << 1);
        this.paint(graphics);
        // Done once both coordinates reach 0; nextState is cleared to -1 so no stale target
        // remains.
        if (MainCanvas.transitionX <= 0 && MainCanvas.transitionY <= 0) {
            GameThread.state = MainCanvas.nextState;
            MainCanvas.nextState = -1;
            return;
        }
        // Puts state 4 back so the next paint continues the transition.
        GameThread.state = 4;
    }

    private void drawCheckerboard(final Graphics graphics) {
        int phase = 1;
        // rowPhase starts opposite to phase so the first row keeps phase 1.
        int rowPhase = (phase == 0) ? 1 : 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(9243139);
        // pulseSize goes up from 0 to 24 in 12 frames, then back down to 0, and repeats.
        if (this.pulseGrowing) {
            this.pulseSize += 2;
            if (this.pulseSize >= 24) {
                this.pulseGrowing = false;
            }
        }
        else {
            this.pulseSize -= 2;
            if (this.pulseSize <= 0) {
                this.pulseGrowing = true;
            }
        }
        final int inset = 12 - (this.pulseSize >> 1);
        // Cells start one cell up and left and shift by animFrame, so the grid drifts 1 px per
        // frame diagonally and lines up again after 24 frames.
        for (int i = -24 - MainCanvas.animFrame; i < 208; i += 24) {
            // Makes each row start on the opposite phase to the row above, whatever the cell
            // count: with animFrame 0 a row has 9 cells and already ends flipped, while from
            // animFrame 17 it has 10 and this check does the flip.
            if (rowPhase == phase) {
                phase = (phase == 0) ? 1 : 0;
            }
            rowPhase = phase;
            for (int j = -24 - MainCanvas.animFrame; j < 176; j += 24) {
                if (phase != 0) {
                    // One phase draws a pulseSize square and the other a (24 - pulseSize) square,
                    // so one set grows while the other shrinks. inset centres the pulseSize square in
                    // its cell: pulseSize 8 gives offset 8.
                    graphics.fillRect(j + inset, i + inset, this.pulseSize, this.pulseSize);
                }
                else {
                    graphics.fillRect(j + inset, i + inset, 24 - this.pulseSize, 24 - this.pulseSize);
                }
                phase = ((phase == 0) ? 1 : 0);
            }
        }
        // Keeps animFrame in 0..23, one full cell of drift.
        if (MainCanvas.animFrame < 23) {
            ++MainCanvas.animFrame;
        }
        else {
            MainCanvas.animFrame = 0;
        }
    }

    /**
     * Saves the clip, draws the 16 px title bar and a ticker box at y 162, clips to the inside of
     * the box while drawing the ticker, then restores the saved clip.
     */
    private void drawHeaderText(final Graphics graphics, final String title, final String ticker) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(16208384);
        graphics.fillRect(0, 0, 176, 14);
        graphics.setColor(11216648);
        graphics.fillRect(0, 14, 176, 2);
        graphics.drawImage(MainCanvas.titleBarImage, 0, 0, 20);
        // Anchor 17 is TOP | HCENTER, so the title is centred on x 92.
        MainCanvas.fontRenderer.drawString(graphics, title, 92, 1, 17);
        final int tickerWidth = MainCanvas.fontRenderer.stringWidth(ticker);
        final int boxWidth = 150;
        // Box x is (176 - 150) >> 1 = 13, so the box spans 13 to 163.
        final int boxX = 176 - boxWidth >> 1;
        graphics.setColor(16356490);
        graphics.drawRect(boxX, 162, boxWidth, MainCanvas.fontRenderer.lineHeight + 3);
        graphics.setColor(16717824);
        graphics.fillRect(boxX + 1, 163, boxWidth - 1, MainCanvas.fontRenderer.lineHeight + 2);
        graphics.clipRect(boxX + 1, 163, boxWidth - 1, MainCanvas.fontRenderer.lineHeight + 2);
        // ticker text scrolls left and restarts at the right edge
        scrollX -= 4;
        // Restarts once the text has fully left the box on the left: with a 60 px ticker it runs
        // from 163 down past -47, about 53 frames at 4 px.
        if (MainCanvas.scrollX < boxX - tickerWidth || MainCanvas.resetScroll) {
            MainCanvas.scrollX = boxX + boxWidth;
            MainCanvas.resetScroll = false;
        }
        MainCanvas.fontRenderer.drawString(graphics, ticker, MainCanvas.scrollX, 164, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws numbered 29 by 52 tiles 36 px apart. Five slots are laid out 3 then 2 (x 37, 73, 109,
     * then 55, 91 at y 99), four are laid out 2 and 2 from x 55, and other counts form one row
     * from x 55.
     */
    private void drawLevelSelect(final Graphics graphics) {
        final int slotsInGroup = HighScores.slotsInGroup();
        int x = 55;
        int y = 40;
        if (GameThread.state == 6) {
            // Here the arrows are bounded by groupSizeAt()+1, not by slotsInGroup.
            this.drawArrows(graphics, HighScores.slotIndex, HighScores.groupSizeAt() + 1);
        }
        if (slotsInGroup == 5) {
            x = 37;
        }
        for (int i = 0; i < slotsInGroup; ++i) {
            graphics.setColor(29440);
            graphics.fillRect(x, y, 29, 52);
            graphics.setColor(771072);
            graphics.fillRect(x + 2, y + 2, 25, 48);
            // The selected tile gets a white outline 1 px outside it.
            if (i == HighScores.slotIndex) {
                graphics.setColor(16777215);
                graphics.drawRect(x - 1, y - 1, 30, 53);
            }
            // The number is centred horizontally and vertically in the 52 px tile.
            MainCanvas.fontRenderer.drawString(graphics, String.valueOf(i + 1), x + 14, y + (52 - MainCanvas.fontRenderer.lineHeight >> 1), 17);
            x += 36;
            if (slotsInGroup == 5 && i == 2) {
                x = 55;
                y += 59;
            }
            else if (slotsInGroup == 4 && i == 1) {
                x = 55;
                y += 59;
            }
        }
    }

    /**
     * Lays groups out in two columns 54 px apart and rows 59 px apart. When exactly three are
     * visible the third sits alone at x 64: (37, 40), (91, 40), (64, 99). State 15 hides the
     * arrows.
     */
    private void drawGroupSelect(final Graphics graphics) {
        final int visibleGroups = HighScores.visibleGroups();
        int left = 37;
        int top = 40;
        if (GameThread.state != 15) {
            this.drawArrows(graphics, HighScores.groupIndex, visibleGroups);
        }
        for (int i = 0; i < visibleGroups; ++i) {
            int x;
            if (i < 2 || visibleGroups > 3) {
                x = left + (i & 0x1) * 54;
            }
            else {
                x = 64;
            }
            final int y = top + (i >> 1) * 59;
            if (i == HighScores.groupIndex) {
                graphics.setColor(16777215);
                graphics.drawRect(x - 1, y - 1, 48, 53);
            }
            // Groups above unlockedGroups are a flat grey block; unlocked ones get the striped
            // colours from the palettes at index i.
            if (i > HighScores.unlockedGroups) {
                graphics.setColor(5395026);
                graphics.fillRect(x, y, 47, 52);
            }
            else {
                // A 20 px body is drawn first, then six 2 px stripes from x + 13 to x + 23 go from
                // the alt colour through bright and dark to the main colour, the last three
                // overlapping the body.
                graphics.setColor(MainCanvas.paletteMain[i]);
                graphics.fillRect(x + 18, y + 6, 20, 44);
                graphics.setColor(MainCanvas.paletteAlt[i]);
                graphics.fillRect(x + 13, y + 6, 2, 26);
                // in-between stripes use the per-channel average of the neighbouring colours
                graphics.setColor((((MainCanvas.paletteAlt[i] >> 16) & 0xFF) + ((MainCanvas.paletteBright[i] >> 16) & 0xFF) >> 1 << 16)
                        + (((MainCanvas.paletteAlt[i] >> 8) & 0xFF) + ((MainCanvas.paletteBright[i] >> 8) & 0xFF) >> 1 << 8)
                        + ((MainCanvas.paletteAlt[i] & 0xFF) + (MainCanvas.paletteBright[i] & 0xFF) >> 1));
                graphics.fillRect(x + 15, y + 6, 2, 26);
                graphics.setColor(MainCanvas.paletteBright[i]);
                graphics.fillRect(x + 17, y + 6, 2, 26);
                // Each channel is masked to 8 bits before adding, so sums up to 510 never carry
                // into the next channel; red values 0x40 and 0x80 average to 0x60.
                graphics.setColor((((MainCanvas.paletteDark[i] >> 16) & 0xFF) + ((MainCanvas.paletteBright[i] >> 16) & 0xFF) >> 1 << 16)
                        + (((MainCanvas.paletteDark[i] >> 8) & 0xFF) + ((MainCanvas.paletteBright[i] >> 8) & 0xFF) >> 1 << 8)
                        + ((MainCanvas.paletteDark[i] & 0xFF) + (MainCanvas.paletteBright[i] & 0xFF) >> 1));
                graphics.fillRect(x + 19, y + 6, 2, 26);
                graphics.setColor(MainCanvas.paletteDark[i]);
                graphics.fillRect(x + 21, y + 6, 2, 26);
                graphics.setColor((((MainCanvas.paletteDark[i] >> 16) & 0xFF) + ((MainCanvas.paletteMain[i] >> 16) & 0xFF) >> 1 << 16)
                        + (((MainCanvas.paletteDark[i] >> 8) & 0xFF) + ((MainCanvas.paletteMain[i] >> 8) & 0xFF) >> 1 << 8)
                        + ((MainCanvas.paletteDark[i] & 0xFF) + (MainCanvas.paletteMain[i] & 0xFF) >> 1));
                graphics.fillRect(x + 23, y + 6, 2, 26);
            }
            // The item image is drawn over every tile, locked or not.
            graphics.drawImage(MainCanvas.itemImage, x, y, 20);
        }
    }

    /**
     * The left arrow shows when index is above 0 and the right one when index is below count - 1,
     * so a count of 1 shows neither.
     */
    private void drawArrows(final Graphics graphics, final int index, final int count) {
        graphics.setColor(16777215);
        if (index > 0) {
            graphics.drawImage(MainCanvas.arrowLeftImage, 3, 83, 20);
        }
        if (index < count - 1) {
            graphics.drawImage(MainCanvas.arrowRightImage, 143, 83, 20);
        }
    }

    /**
     * Box height is (lineHeight + 1) * (slots + 2) - 1: with lineHeight 9 and 5 slots that is 69,
     * placed at y 69 and x 10.
     */
    private void drawRecordTable(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int slotsInGroup = HighScores.slotsInGroup();
        final int boxWidth = 155;
        // The two extra rows hold the header and the padding around it.
        final int boxHeight = (MainCanvas.fontRenderer.lineHeight + 1) * (slotsInGroup + 2) - 1;
        final int boxX = 176 - boxWidth >> 1;
        int y = 208 - boxHeight >> 1;
        final int headerHeight = MainCanvas.fontRenderer.lineHeight + 1 + 3;
        this.drawBevelBox(graphics, boxX, y, boxWidth, boxHeight, 16717824, true);
        graphics.clipRect(boxX, y, boxWidth, boxHeight);
        graphics.setColor(16208384);
        graphics.fillRect(boxX + 1, y + 1, boxWidth - 1, headerHeight);
        graphics.setColor(771072);
        // The header gets a coloured cell behind the left label and another behind the right
        // label, each 2 px wider than its text.
        graphics.fillRect(boxX + 1, y + 1, MainCanvas.fontRenderer.stringWidth(Strings.texts[95]) + 2, headerHeight);
        graphics.setColor(255);
        graphics.fillRect(boxX + boxWidth - 2 - MainCanvas.fontRenderer.stringWidth(Strings.texts[97]), y + 1, MainCanvas.fontRenderer.stringWidth(Strings.texts[97]) + 2, headerHeight);
        graphics.setColor(11216648);
        graphics.fillRect(boxX + 1, y + 1 + headerHeight, boxWidth - 1, 1);
        y += 3;
        MainCanvas.fontRenderer.drawString(graphics, Strings.texts[95], boxX + 2, y, 20);
        // Anchor 24 is TOP | RIGHT, so the label ends at the inner right edge.
        MainCanvas.fontRenderer.drawString(graphics, Strings.texts[97], boxX + boxWidth - 1, y, 24);
        int rowY = y + (MainCanvas.fontRenderer.lineHeight + 1 + 4);
        for (int i = 0; i < slotsInGroup; ++i) {
            // Rows are lineHeight + 2 apart; tints start 1 px above the row, and 2 px above on the
            // first row. With the extra height the tints of neighbouring rows touch, and the last
            // one is 2 px taller.
            int tintTop = -1;
            int tintExtra = 0;
            if (i == 0) {
                --tintTop;
                ++tintExtra;
            }
            else if (i == slotsInGroup - 1) {
                tintExtra += 2;
            }
            graphics.setColor(771072);
            // The rank column is sized from the width of "3".
            graphics.fillRect(boxX + 1, rowY + tintTop, MainCanvas.fontRenderer.stringWidth("3") + 2, MainCanvas.fontRenderer.lineHeight + 1 + 1 + tintExtra);
            graphics.setColor(255);
            graphics.fillRect(boxX + boxWidth - 2 - MainCanvas.fontRenderer.stringWidth(String.valueOf(HighScores.scoreAt(i))), rowY + tintTop, MainCanvas.fontRenderer.stringWidth(String.valueOf(HighScores.scoreAt(i))) + 2, MainCanvas.fontRenderer.lineHeight + 1 + 1 + tintExtra);
            MainCanvas.fontRenderer.drawString(graphics, String.valueOf(i + 1), boxX + 2, rowY, 20);
            MainCanvas.fontRenderer.drawString(graphics, HighScores.nameAt(i), boxX + 22, rowY, 20);
            MainCanvas.fontRenderer.drawString(graphics, String.valueOf(HighScores.scoreAt(i)), boxWidth + boxX - 1, rowY, 24);
            rowY += MainCanvas.fontRenderer.lineHeight + 1 + 1;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Lists bikes in Game.sortedPlayers order with name, rank from the row position and total, in
     * a 172 px box at x 2.
     */
    private void drawScoreTable(final Graphics graphics) {
        final Bike[] sortedPlayers = Game.sortedPlayers();
        this.drawCheckerboard(graphics);
        final int boxWidth = 172;
        // Box height covers one header row plus a spare row around the listed bikes.
        final int boxHeight = (MainCanvas.fontRenderer.lineHeight + 1) * (sortedPlayers.length + 2) + 1;
        final int boxX = 176 - boxWidth >> 1;
        int y = 208 - boxHeight >> 1;
        this.drawBevelBox(graphics, boxX, y, boxWidth, boxHeight, 16717824, true);
        graphics.setColor(16208384);
        graphics.fillRect(boxX + 1, y + 1, boxWidth - 1, MainCanvas.fontRenderer.lineHeight + 1 + 3);
        graphics.setColor(11216648);
        graphics.fillRect(boxX + 1, y + 4 + MainCanvas.fontRenderer.lineHeight + 1, boxWidth - 1, 1);
        final int textX = boxX + 5;
        y += 3;
        MainCanvas.fontRenderer.drawString(graphics, Strings.texts[49], textX, y, 20);
        MainCanvas.fontRenderer.drawString(graphics, Strings.texts[50], textX + 80, y, 20);
        MainCanvas.fontRenderer.drawString(graphics, Strings.texts[51], textX + 126, y, 20);
        final int firstRowY = y + (MainCanvas.fontRenderer.lineHeight + 1 + 4);
        // Each frame moves one point per bike from roundBonus to reserve. With a roundBonus of 3
        // the table counts for three frames, and refreshPending stays true only from the fourth
        // frame.
        this.refreshPending = true;
        for (int i = 0; i < sortedPlayers.length; ++i) {
            final int rowY = firstRowY + i * (MainCanvas.fontRenderer.lineHeight + 1 + 1);
            MainCanvas.fontRenderer.drawString(graphics, sortedPlayers[i].title, textX, rowY, 20);
            MainCanvas.fontRenderer.drawString(graphics, String.valueOf(sortedPlayers[i].reserve), textX + 131, rowY, 20);
            MainCanvas.fontRenderer.drawString(graphics, String.valueOf(i + 1), textX + 90, rowY, 20);
            // bonus points are counted into the total one per frame
            if (sortedPlayers[i].roundBonus > 0) {
                --sortedPlayers[i].roundBonus;
                ++sortedPlayers[i].reserve;
                this.refreshPending = false;
            }
        }
    }

    /**
     * Switches to state 13 at once, without a transition; nextState is kept for the code that
     * leaves the message.
     */
    public static void showMessage(final String message, final int nextState) {
        MainCanvas.message = message;
        GameThread.state = 13;
        MainCanvas.nextState = nextState;
    }

    /**
     * Wraps text to width - 4 and shows at most 192 / (lineHeight + 1) - 1 lines from
     * scrollOffset: with lineHeight 9 that is 18 lines.
     */
    public static void drawMessageBox(final Graphics graphics, final String text, int width) {
        if (width == 0) {
            width = 176 - 2;
        }
        final String[] lines = MainCanvas.fontRenderer.wrapText(text, width - 4);
        if (MainCanvas.scrollOffset < 0) {
            MainCanvas.scrollOffset = 0;
        }
        int end = MainCanvas.scrollOffset + 192 / (MainCanvas.fontRenderer.lineHeight + 1) - 1;
        // keep the scroll position from running past the last line
        if (end > lines.length) {
            final int excess = end - lines.length;
            end -= excess;
            MainCanvas.scrollOffset -= excess;
            if (MainCanvas.scrollOffset < 0) {
                MainCanvas.scrollOffset = 0;
            }
        }
        // The box fits the shown lines plus 3 px and is centred; each line is centred on x 88.
        final int boxHeight = (end - MainCanvas.scrollOffset) * (MainCanvas.fontRenderer.lineHeight + 1) + 3;
        int boxX = 176 - width >> 1;
        int y = 208 - boxHeight >> 1;
        drawPanel(graphics, boxX, y, width, boxHeight);
        for (int i = MainCanvas.scrollOffset; i < end; ++i) {
            MainCanvas.fontRenderer.drawString(graphics, lines[i], 88, y + 2, 17);
            y += MainCanvas.fontRenderer.lineHeight + 1;
        }
    }

    /**
     * drawRect with width - 1 and height - 1 keeps the border inside the filled area.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(16208384);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(11216648);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * The right and bottom edges fall outside the width by height area, so the box covers one extra pixel
     * each way. closed adds the top and bottom edges, and the light edges are drawn last so they win at
     * shared corners.
     */
    private void drawBevelBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final boolean closed) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(11216648);
        if (closed) {
            graphics.fillRect(x, y + height, width + 1, 1);
        }
        graphics.fillRect(x + width, y, 1, height);
        graphics.setColor(16356490);
        if (closed) {
            graphics.fillRect(x, y, width + 1, 1);
        }
        graphics.fillRect(x, y, 1, height);
    }

    /**
     * A negative background skips the fill, as callers do with -1. Left labels sit at x 1, right
     * ones end at x 175, and centred ones sit 1 px higher on x 88.
     */
    public void drawSoftKey(final Graphics graphics, final String label, final boolean blink, int anchor, final int background) {
        // blinking labels are hidden every other second
        if (blink && (System.currentTimeMillis() / 1000L & 0x1L) != 0x0L) {
            return;
        }
        if (InputSoundCanvas.swapSoftKeys) {
            // anchor holds Graphics anchor bits (4 LEFT, 8 RIGHT, 1 HCENTER), with TOP OR-ed in when
            // drawing. When swapSoftKeys is set, the left and right positions are swapped.
            if ((anchor & 0x4) != 0x0) {
                anchor = 8;
            }
            else if ((anchor & 0x8) != 0x0) {
                anchor = 4;
            }
        }
        if ((anchor & 0x4) != 0x0) {
            if (background >= 0) {
                graphics.setColor(background);
                graphics.fillRect(0, 208 - MainCanvas.fontRenderer.lineHeight - 1, MainCanvas.fontRenderer.stringWidth(label) + 2, MainCanvas.fontRenderer.lineHeight + 1);
            }
            // 0x10 is TOP, OR-ed with the horizontal anchor bit.
            MainCanvas.fontRenderer.drawString(graphics, label, 1, 208 - MainCanvas.fontRenderer.lineHeight, 0x10 | anchor);
        }
        else if ((anchor & 0x8) != 0x0) {
            if (background >= 0) {
                graphics.setColor(background);
                graphics.fillRect(174 - MainCanvas.fontRenderer.stringWidth(label), 208 - MainCanvas.fontRenderer.lineHeight - 1, MainCanvas.fontRenderer.stringWidth(label) + 2, MainCanvas.fontRenderer.lineHeight + 1);
            }
            MainCanvas.fontRenderer.drawString(graphics, label, 175, 208 - MainCanvas.fontRenderer.lineHeight, 0x10 | anchor);
        }
        else if ((anchor & 0x1) != 0x0) {
            if (background >= 0) {
                graphics.setColor(background);
                graphics.fillRect(176 - MainCanvas.fontRenderer.stringWidth(label) - 1 >> 1, 208 - MainCanvas.fontRenderer.lineHeight - 2, MainCanvas.fontRenderer.stringWidth(label) + 2, MainCanvas.fontRenderer.lineHeight + 2);
            }
            MainCanvas.fontRenderer.drawString(graphics, label, 88, 208 - MainCanvas.fontRenderer.lineHeight - 1, 0x10 | anchor);
        }
    }

    /**
     * n is the horizontal world position and n2 the camera height. Layers are stacked down from
     * the horizon at 104 - n2 / 2: fill above, mountains, a 30 px band 82 lower, ground 30 below
     * that, then green fill 92 further. Each layer is drawn only if part of it can be on screen.
     */
    public static void drawSky(final Graphics graphics, final int n, final int n2) {
        // A quarter of the horizontal position, wrapped to 0..255, gives the parallax scroll; the
        // two tiles sit at -scroll and 256 - scroll.
        int scroll = n >> 2 & 0xFF;
        if (scroll >= 256) {
            scroll -= 256;
        }
        final int n3 = -scroll;
        final int n4 = n3 + 256;
        // With n2 = 255 the horizon is -23, so the top fill is skipped, mountains start at -23,
        // the band at 59, ground at 89 and the green at 181.
        int n5 = 104 - (n2 >> 1);
        if (n5 >= -20 && n5 < 208) {
            graphics.setColor(4904703);
            graphics.fillRect(0, 0, 176, n5);
        }
        if (n5 >= -82 && n5 <= 208) {
            graphics.drawImage(MainCanvas.mountainImage, n3, n5, 20);
            graphics.drawImage(MainCanvas.mountainImage, n4, n5, 20);
        }
        n5 += 82;
        if (n5 >= -30 && n5 <= 208) {
            graphics.setColor(4904703);
            graphics.fillRect(0, n5, 176, 30);
        }
        n5 += 30;
        if (n5 >= -92 && n5 <= 208) {
            graphics.drawImage(MainCanvas.groundImage, n3, n5, 20);
            graphics.drawImage(MainCanvas.groundImage, n4, n5, 20);
        }
        n5 += 92;
        if (n5 >= -11 && n5 <= 208) {
            graphics.setColor(6542947);
            graphics.fillRect(0, n5, 176, 120);
        }
    }

    /**
     * Compares the rank text, marker columns and speed with the cached values and repaints the
     * header only when one changed or needsRedraw was forced.
     */
    private void drawStatusBar(final Graphics graphics) {
        final String rank = String.valueOf(Game.rankChar());
        if (!MainCanvas.statusText.equals(rank)) {
            MainCanvas.statusText = rank;
            MainCanvas.needsRedraw = true;
        }
        final int playerColumn = Game.columnOf(Game.player);
        if (MainCanvas.playerMarker != playerColumn) {
            MainCanvas.playerMarker = playerColumn;
            MainCanvas.needsRedraw = true;
        }
        int i = 2;
        while (i-- != 0) {
            final int cpuColumn = Game.columnOf(Game.cpus[i]);
            if (MainCanvas.cpuMarkers[i] != cpuColumn) {
                MainCanvas.cpuMarkers[i] = cpuColumn;
                MainCanvas.needsRedraw = true;
            }
        }
        // Bar width in pixels is speed >> 5: a speed of 1600 gives a 50 px bar.
        final int speed = Game.player.speed >> 5;
        if (MainCanvas.speedBarWidth != speed) {
            MainCanvas.speedBarWidth = speed;
            MainCanvas.needsRedraw = true;
        }
        // the bar is only repainted when one of its values changed
        if (MainCanvas.needsRedraw) {
            MainCanvas.needsRedraw = false;
            graphics.drawImage(MainCanvas.headerImage, 0, 0, 20);
            MainCanvas.fontRenderer.drawString(graphics, MainCanvas.statusText, 162, 6, 20);
            graphics.setColor(16777215);
            graphics.fillRect(28, 7, MainCanvas.speedBarWidth, 8);
            graphics.setColor(4259839);
            int k = 2;
            while (k-- != 0) {
                // Markers sit at 78 + column * 1.5, so column 10 maps to x 93; the player marker
                // is drawn last, over the CPU markers.
                graphics.fillRect(78 + (MainCanvas.cpuMarkers[k] * 3 >> 1), 6, 1, 10);
            }
            graphics.setColor(16728128);
            graphics.fillRect(78 + (MainCanvas.playerMarker * 3 >> 1), 6, 1, 10);
        }
    }

    /**
     * Draws a black bar centred vertically. The left side holds a "<" char ">" picker, and the
     * right edge holds five name cells, each cellRadius * 2 + 1 wide. With cellRadius 5 the cells
     * are 11 px and start at x 121.
     */
    private void drawTextInput(final Graphics graphics) {
        final int barHeight = MainCanvas.fontRenderer.lineHeight + 3;
        final int barY = 208 - barHeight >> 1;
        graphics.setColor(0);
        graphics.fillRect(0, barY, 176, barHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, barY - 1, 176, 0);
        graphics.setColor(8421504);
        graphics.drawRect(0, barY + barHeight, 176, 0);
        int x = 10;
        final char c = (char) HighScores.currentChar;
        final int arrowOffset = MainCanvas.fontRenderer.charWidth('<') >> 1;
        MainCanvas.fontRenderer.drawString(graphics, "<", x - arrowOffset, barY + 2, 20);
        x += (MainCanvas.fontRenderer.cellRadius << 1) + 1;
        // While still, the current character is centred under the picker and its x is kept as the
        // start of the slide.
        if (!this.scrolling) {
            this.cursorX = x - (MainCanvas.fontRenderer.charWidth(c) >> 1);
            MainCanvas.fontRenderer.drawString(graphics, new String(new char[] { c }), this.cursorX, barY + 2, 20);
        }
        x += (MainCanvas.fontRenderer.cellRadius << 1) + 1;
        MainCanvas.fontRenderer.drawString(graphics, ">", x - arrowOffset, barY + 2, 20);
        graphics.setColor(128);
        graphics.fillRect(176 - ((MainCanvas.fontRenderer.cellRadius << 1) + 1) * 5, barY + 1, ((MainCanvas.fontRenderer.cellRadius << 1) + 1) * 5, barHeight - 2);
        graphics.setColor(4210943);
        final int cursor = HighScores.cursor;
        graphics.fillRect(176 - ((MainCanvas.fontRenderer.cellRadius << 1) + 1) * 5 + cursor * ((MainCanvas.fontRenderer.cellRadius << 1) + 1), barY + 1, (MainCanvas.fontRenderer.cellRadius << 1) + 1, barHeight - 2);
        int i = 5;
        while (i-- != 0) {
            // During a slide the target name cell is skipped, so its old character is not shown
            // under the moving one.
            if (this.scrolling && i == HighScores.cursor) {
                continue;
            }
            MainCanvas.fontRenderer.drawString(graphics, new String(new char[] { HighScores.nameChars[i] }), 176 - ((MainCanvas.fontRenderer.cellRadius << 1) + 1) * 5 + i * ((MainCanvas.fontRenderer.cellRadius << 1) + 1), barY + 2, 20);
        }
        // the chosen character slides to its place in the name
        if (this.scrolling) {
            // Moves 12 px per frame. A space, or a character equal to the one already in that
            // cell, snaps to the target at once, and commitChar runs once when the slide ends.
            this.cursorX += 12;
            final int targetX = 176 - ((MainCanvas.fontRenderer.cellRadius << 1) + 1) * 5 + cursor * ((MainCanvas.fontRenderer.cellRadius << 1) + 1);
            if (this.cursorX >= targetX || c == ' ' || c == HighScores.nameChars[cursor]) {
                this.cursorX = targetX;
                this.scrolling = false;
                HighScores.commitChar();
            }
            MainCanvas.fontRenderer.drawString(graphics, new String(new char[] { c }), this.cursorX, barY + 2, 20);
        }
    }

    /**
     * Reads one length-prefixed record and decodes it as an image; each successful read advances
     * animFrame and requests a repaint so the loading banner moves. Any exception yields null.
     */
    public Image readImage() {
        try {
            final int length = MainCanvas.resourceStream.readInt();
            final byte[] data = new byte[length];
            MainCanvas.resourceStream.readFully(data);
            ++MainCanvas.animFrame;
            this.repaint();
            return Image.createImage(data, 0, length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same record format without decoding. A failed length read or a negative length leaves null,
     * but if readFully fails after the allocation, a partly filled array is returned.
     */
    public static byte[] readBytes() {
        byte[] array = null;
        try {
            MainCanvas.resourceStream.readFully(array = new byte[MainCanvas.resourceStream.readInt()]);
        }
        catch (Exception ex) {}
        return array;
    }

    /**
     * Tests caption.text against specific Strings.texts entries in order and acts on the first
     * match; text matching none of them does nothing. Items shared by several menus check
     * currentScreen to tell them apart.
     */
    public void handleAction(final Caption caption) {
        // New game: with saved progress it asks first through helpMenu, otherwise it starts at
        // slot -1 of group 0 with the default name and moves to name entry (state 8).
        if (caption.text.equals(Strings.texts[82])) {
            Game.hardMode = false;
            if (HighScores.continueGroup >= 0) {
                showMessage(Strings.texts[85], 3);
                (GameThread.currentScreen = MainCanvas.helpMenu).reset();
            }
            else {
                HighScores.slotIndex = -1;
                HighScores.groupIndex = 0;
                Game.player.title = "PL 1 ";
                HighScores.setName(Game.player.title);
                MainCanvas.pauseMenu.setEnabled(Strings.texts[94], false);
                MainCanvas.pauseMenu.setEnabled(Strings.texts[93], true);
                this.startTransition(8);
                InputSoundCanvas.playSound(8, 0);
            }
        }
        else if (caption.text.equals(Strings.texts[81])) {
            HighScores.groupIndex = HighScores.continueGroup;
            HighScores.slotIndex = HighScores.continueSlot;
            Game.hardMode = false;
            MainCanvas.pauseMenu.setEnabled(Strings.texts[94], false);
            MainCanvas.pauseMenu.setEnabled(Strings.texts[93], true);
            this.startTransition(15);
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[36])) {
            HighScores.slotIndex = 0;
            HighScores.groupIndex = 0;
            Game.hardMode = true;
            MainCanvas.pauseMenu.setEnabled(Strings.texts[94], true);
            MainCanvas.pauseMenu.setEnabled(Strings.texts[93], false);
            this.startTransition(5);
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[37])) {
            if (GameThread.currentScreen == MainCanvas.mainMenu) {
                GameThread.controls.reset();
                GameThread.controls.restore();
                Bike.drawEnabled = true;
                this.startTransition(1);
                MainCanvas.pauseMenu.setEnabled(Strings.texts[94], false);
                MainCanvas.pauseMenu.setEnabled(Strings.texts[93], false);
                InputSoundCanvas.stopSound(0);
            }
            else {
                GameThread.state = 1;
            }
        }
        else if (caption.text.equals(Strings.texts[38])) {
            this.startTransition(17);
            MainCanvas.resetScroll = true;
            MainCanvas.scrollX = 0;
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[39])) {
            GameThread.currentScreen = MainCanvas.soundMenu;
        }
        else if (caption.text.equals(Strings.texts[18])) {
            // The message returns to the state active when it was chosen.
            showMessage(Strings.texts[60], GameThread.state);
        }
        else if (caption.text.equals(Strings.texts[40])) {
            GameThread.currentScreen = MainCanvas.levelMenu;
            MainCanvas.levelMenu.reset();
        }
        else if (caption.text.equals(Strings.texts[9])) {
            GameThread.currentScreen = MainCanvas.mainMenu;
        }
        else if (caption.text.equals(Strings.texts[41])) {
            MainCanvas.soundMenu.replaceItem(Strings.texts[41], Strings.texts[42]);
            MainCanvas.pauseMenu.replaceItem(Strings.texts[41], Strings.texts[42]);
            // Turning sound off also calls clearKeys before the flag is cleared.
            InputSoundCanvas.clearKeys();
            InputSoundCanvas.soundEnabled = false;
        }
        else if (caption.text.equals(Strings.texts[42])) {
            MainCanvas.soundMenu.replaceItem(Strings.texts[42], Strings.texts[41]);
            MainCanvas.pauseMenu.replaceItem(Strings.texts[42], Strings.texts[41]);
            InputSoundCanvas.soundEnabled = true;
            // A sound plays only when the change is made from the sound menu, not from the pause
            // menu.
            if (GameThread.currentScreen == MainCanvas.soundMenu) {
                InputSoundCanvas.playSound(0, 1);
            }
        }
        else if (caption.text.equals(Strings.texts[79])) {
            showMessage(Strings.texts[86], 3);
            (GameThread.currentScreen = MainCanvas.modeMenu).reset();
        }
        else if (caption.text.equals(Strings.texts[77])) {
            GameThread.exit();
        }
        else if (caption.text.equals(Strings.texts[78])) {
            // A cancel chosen in the confirm menu returns to the pause menu; in any other menu it
            // returns to the main menu.
            if (GameThread.currentScreen == MainCanvas.confirmMenu) {
                GameThread.currentScreen = MainCanvas.pauseMenu;
            }
            else {
                GameThread.currentScreen = MainCanvas.mainMenu;
            }
        }
        else if (caption.text.equals(Strings.texts[80])) {
            HighScores.reset();
            Game.player.reserve = 0;
            Game.player.title = "PL 1 ";
            HighScores.setName(Game.player.title);
            int i = 2;
            while (i-- != 0) {
                Game.cpus[i].reserve = 0;
            }
            GameThread.saveStatus();
            this.buildMenus();
            GameThread.currentScreen = MainCanvas.mainMenu;
        }
        else if (caption.text.equals(Strings.texts[84])) {
            HighScores.reset();
            Game.player.reserve = 0;
            Game.player.title = "PL 1 ";
            HighScores.setName(Game.player.title);
            int j = 2;
            while (j-- != 0) {
                Game.cpus[j].reserve = 0;
            }
            this.buildMenus();
            HighScores.slotIndex = -1;
            HighScores.groupIndex = 0;
            MainCanvas.pauseMenu.setEnabled(Strings.texts[94], false);
            MainCanvas.pauseMenu.setEnabled(Strings.texts[93], true);
            this.startTransition(8);
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[96])) {
            // Resets the game states and jumps to state 15 without a transition.
            Game.resetStates();
            GameThread.state = 15;
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[54])) {
            // State 9 shows the countdown box, and the level passed depends on ControlMenu.loaded.
            GameThread.state = 9;
            if (ControlMenu.loaded) {
                Game.startLevel(1);
            }
            else {
                Game.startLevel(3);
            }
        }
        else if (caption.text.equals(Strings.texts[93])) {
            // Shows the confirm message with state 2 as nextState and puts confirmMenu on screen.
            showMessage(Strings.texts[98], 2);
            (GameThread.currentScreen = MainCanvas.confirmMenu).reset();
        }
        else if (caption.text.equals(Strings.texts[94])) {
            GameThread.state = 5;
            InputSoundCanvas.playSound(8, 0);
        }
        else if (caption.text.equals(Strings.texts[53])) {
            GameThread.state = 0;
        }
        else if (caption.text.equals(Strings.texts[55])) {
            // Unloads the level and rebuilds the menus, then leaves through the controls screen if
            // it is loaded, or returns to the main menu.
            Game.unload();
            Game.hardMode = false;
            this.buildMenus();
            if (ControlMenu.loaded) {
                GameThread.controls.leave();
            }
            else {
                startGame();
            }
        }
    }

    /**
     * Counts the delay down, then starts the banner at x 176 with a random height and moves it 1
     * px left per frame. Once it passes -77 minus its band width, the next run is set to start
     * after 200 frames.
     */
    private void drawSlideBanner(final Graphics graphics, final int n) {
        if (this.slideDelay > 0) {
            --this.slideDelay;
            return;
        }
        if (this.slideDelay == 0) {
            this.slideDelay = -1;
            this.slideX = 176;
            if (GameThread.state == 16) {
                this.slideY = GameThread.randomBelow(104);
            }
            else {
                this.slideY = GameThread.randomBelow(176);
            }
        }
        --this.slideX;
        // n is the camera offset, so n2 is the banner's screen y.
        final int n2 = this.slideY - n;
        if (n2 > -32 && n2 < 208) {
            String s = null;
            // By default the band is 114 px wide around the icon; in state 16 it holds texts[105]
            // and is sized from that text plus 6 px.
            int n3 = 27;
            int n4 = 114;
            if (GameThread.state == 16) {
                s = Strings.texts[105];
            }
            if (s != null) {
                n4 = MainCanvas.fontRenderer.stringWidth(s) + 6;
                n3 = MainCanvas.fontRenderer.lineHeight + 1;
            }
            if (this.slideX < -77 - n4) {
                this.slideDelay = 200;
            }
            graphics.drawImage(MainCanvas.slideImage, this.slideX, n2, 20);
            graphics.setColor(15690553);
            // The coloured band starts 77 px right of the slide image and is 30 px tall; the icon
            // or text is centred in 32 px.
            graphics.fillRect(this.slideX + 77, n2, n4, 30);
            if (s == null) {
                graphics.drawImage(MainCanvas.slideIconImage, this.slideX + 77 + 2, n2 + (32 - n3 >> 1), 20);
            }
            else {
                MainCanvas.fontRenderer.drawString(graphics, s, this.slideX + 77 + 2, n2 + (32 - n3 >> 1), 20);
            }
            graphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Starts the wheel at the right edge at a random height of 284 to 313 world pixels. It drifts
     * 1/8 px per frame plus the camera's horizontal motion, and a new run is set to start 100
     * frames after it leaves on the left.
     */
    private void drawWheel(final Graphics graphics, final int n, final int n2) {
        if (this.wheelDelay > 0) {
            --this.wheelDelay;
            return;
        }
        if (this.wheelDelay == 0) {
            this.wheelDelay = -1;
            this.wheelX = 1408;
            this.wheelY = GameThread.randomBelow(30) + 208 + 76;
            this.wheelSpeed = 1;
            this.lastWheelArg = n;
        }
        // wheelX is kept in 1/8 pixel units
        this.wheelX -= this.wheelSpeed + (n - this.lastWheelArg << 3);
        if (this.wheelX < -9) {
            this.wheelDelay = 100;
        }
        final int n3 = this.wheelY - n2;
        if (n3 > -8 && n3 < 208) {
            graphics.drawImage(MainCanvas.wheelImage, this.wheelX >> 3, n3, 20);
        }
        this.lastWheelArg = n;
    }

    /**
     * Shifts the history, moves the head and bounces it inside 0..161 by 0..maxY. The top and left
     * edges reverse the speed, while the right and bottom edges choose a new speed of 1 to 8 back.
     * The hill image is then drawn through one small clip per stored position.
     */
    private void drawWaves(final Graphics graphics, final int maxY) {
        graphics.drawImage(MainCanvas.skyImage, 0, 0, 20);
        // the last 30 positions form a trail of growing clips
        System.arraycopy(this.waveXs, 1, this.waveXs, 0, 29);
        System.arraycopy(this.waveYs, 1, this.waveYs, 0, 29);
        this.waveX += this.waveDx;
        this.waveY += this.waveDy;
        if (this.waveX < 0) {
            this.waveX = 0;
            this.waveDx = -this.waveDx;
        }
        else if (this.waveX > 161) {
            this.waveX = 161;
            this.waveDx = -(1 + GameThread.randomBelow(8));
        }
        if (this.waveY < 0) {
            this.waveY = 0;
            this.waveDy = -this.waveDy;
        }
        else if (this.waveY > maxY) {
            this.waveY = maxY;
            this.waveDy = -(1 + GameThread.randomBelow(8));
        }
        this.waveXs[29] = this.waveX;
        this.waveYs[29] = this.waveY;
        int i = 30;
        while (i-- != 0) {
            // Entry i gets a clip of i >> 1 px, so the newest is 14 px and the oldest 0; the clip
            // is left tiny afterwards, which is why callers reset it.
            graphics.setClip(this.waveXs[i], this.waveYs[i], i >> 1, i >> 1);
            graphics.drawImage(MainCanvas.hillImage, 2, 0, 20);
        }
    }

    /**
     * Returns whether the splash loaded; on success it becomes fullscreenImage, which states 19
     * and 21 paint once.
     */
    public boolean loadSplash() {
        try {
            MainCanvas.fullscreenImage = Image.createImage("/s.png");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only live play (state 0) reacts when the canvas is hidden: it switches to the pause menu and
     * forces the repaint to finish before returning.
     */
    public void hideNotify() {
        if (GameThread.state == 0) {
            InputSoundCanvas.stopAll();
            GameThread.state = 2;
            GameThread.currentScreen = MainCanvas.pauseMenu;
            this.repaint();
            this.serviceRepaints();
        }
    }
}
