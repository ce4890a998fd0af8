/*
 * Runs a kart racing game on a MIDP Canvas with M3G 3D rendering. Each paint call advances the
 * frame timers, renders, and dispatches on screenState to one handler that both draws its screen
 * and reacts to the key state captured by keyPressed and keyReleased. Handlers move between
 * screens with changeState, which restarts the frame timer and prepares the next menu, or with
 * enterState, which shows a progress screen (state 26) while a second thread runs run() to load
 * whatever the target in currentState needs and then sets transitionReady. Animations and the race
 * simulation advance in fixed 33 ms steps against totalFrameTime, with at most 200 ms of backlog,
 * and profiles, the local ranking, language and music choice persist in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * Screen ids used by paint and changeState: 1 start-up, 2 first load, 3 error text, 4 race, 5 main
 * menu, 7 and 28 quick and career results, 8 kart picker, 9 colour picker, 10 track picker, 11 and
 * 32 help, 12 quick race menu, 13 profile list, 14 exit confirm, 15 mode choice, 16 career menu,
 * 17 name entry, 18 profile menu, 19 to 21 records, 22 options, 24 and 25 language, 26 load
 * progress, 29 career finished, 30 ranking reset. The ids 27 and 31 appear only as enterState
 * targets.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData, ImageKeys {
    /**
     * Screen drawn by paint. changeState reads the old value before overwriting it at its very
     * end, so during that call it still tells which screen is being left.
     */
    private int screenState;
    /**
     * Raw code of the last pressed or released key, shared with other classes. Handlers compare it
     * directly: 48 (Canvas.KEY_NUM0) toggles music in paint, and the pair -7 and 8 is treated by
     * every menu as leaving the screen.
     */
    public static int keyCode;
    /**
     * MIDP game action derived from keyCode by mapKey; the handlers here react to 2 (LEFT), 5
     * (RIGHT) and 8 (FIRE).
     */
    public static int keyAction;
    /**
     * True during the first paint after a press; at the end of that paint it is turned into
     * keyTapped, so handlers see keyDown once per press and do not repeat an action while the key
     * is held.
     */
    public static boolean keyDown;
    /**
     * Set by keyReleased; the next paint then clears every key field through clearKeys.
     */
    public static boolean keyUp;
    public static boolean keyTapped;
    /**
     * Cleared while the name entry screen (state 17) accepts text, so the music toggle in paint
     * and key code 113 in keyPressed are ignored during typing; drawNameEntry sets it again on
     * both exits.
     */
    public static boolean inputEnabled;
    /**
     * Frame timers with a single slot (index 0): lastFrameTime and currentFrameTime hold the
     * previous and current paint times, previousFrameTime the time of the last resetFrameTimers.
     */
    private static long[] lastFrameTime;
    private static long[] currentFrameTime;
    private static long[] previousFrameTime;
    /**
     * Paints counted since the last state change; the race uses frames 1 and 2 for sector
     * placement and frames up to 10 as a black lead-in, and the kart picker does its setup on
     * frame 1.
     */
    private static int[] frameNumber;
    /**
     * Milliseconds since the last resetFrameTimers, which changeState calls, so it measures time
     * spent on the current screen.
     */
    private static int[] totalFrameTime;
    /**
     * Milliseconds between the last two paints; menus receive it to animate by real elapsed time.
     */
    public static int[] frameOffset;
    /**
     * Simulated time, in totalFrameTime milliseconds, up to which the fixed-step loops have
     * advanced. Screens reset it to 0 on entry so their loop starts from the beginning of the
     * screen's clock.
     */
    private static int animStart;
    public static Graphics3D renderer;
    public static ChaseCamera chaseCamera;
    public static World world;
    /**
     * Chosen language index 0 to 5, or -1 when no settings could be read. initGame, drawLoading,
     * drawLanguageList and buildLanguageMenu treat -1 as the first-run case in which a language
     * must still be chosen.
     */
    private int selectedIndex;
    /**
     * Progress counter advanced by loading work on the loader thread (for example once per car in
     * loadCarGroup and once per track tile); progress screens show elapsedTicks / stateDuration.
     */
    public static int elapsedTicks;
    /**
     * Number of ticks the current load is expected to take, set by enterState or initGame; it
     * scales the progress bar.
     */
    private static int stateDuration;
    /**
     * Value of elapsedTicks when the splash switched to its progress bar, so that bar starts from
     * zero; -1 until the switch.
     */
    private static int startTicks;
    /**
     * Written by the loader thread when its work ends and polled by the paint thread, which then
     * leaves the loading screen.
     */
    private static boolean transitionReady;
    /**
     * Target screen of the running load: run() picks its work from it, and drawTransition picks
     * the screen to show when loading ends.
     */
    private static int currentState;
    /**
     * Three player profiles. currentSlot normally equals slots[slotIndex]; the profile list,
     * profile menu and name entry point currentSlot at another slot while it is being edited, and
     * changeState(13) sets it back.
     */
    private Profile[] slots;
    private static Profile currentSlot;
    private int slotIndex;
    /**
     * Set when the career-finished screen asks to send the best time; fetchRanking posts it and
     * clears the flag on success, and drawOnlineRanking uses it to return to state 29 and then
     * clears it.
     */
    private boolean pendingUpload;
    /**
     * Swatch colours drawn by drawColorSelect; the array length also divides the swatch row width
     * in initLayout.
     */
    private static final int[] palette;
    private static String[] modelNames;
    /**
     * Swatch side length and left edge of the swatch row in pixels, both computed once by
     * initLayout.
     */
    private static int cellWidth;
    private static int cellX;
    /**
     * Rendered name images of the three cars, indexed by model; built in setupKartSelect and
     * dropped when either picker closes.
     */
    private Image[] carImages;
    /**
     * selectedCell and selectedModel are the colour and car currently under the cursor; savedCell
     * and savedModel keep the values from setupKartSelect so backing out of the kart picker
     * restores them.
     */
    private static int selectedCell;
    private static int savedCell;
    private static int selectedModel;
    private static int savedModel;
    /**
     * Three car groups loaded once in initGame and reused by the pickers, the menu background and
     * the race.
     */
    private static Group[] carModels;
    /**
     * Carousel rotation for the kart picker: yaw eases toward targetYaw, which is -selectedModel ×
     * 120 degrees so the chosen car ends facing the camera.
     */
    private float targetYaw;
    private float yaw;
    /**
     * Per car: base facing on the carousel, extra spin while focused, and scale, which rests at
     * 1.0 and grows to 1.5 when focused.
     */
    private float[] baseAngles;
    private float[] spinAngles;
    private float[] modelScales;
    /**
     * Scene of the kart and colour pickers, built by setupKartSelect and set to null when the
     * pickers close.
     */
    private World selectWorld;
    private Group carRoot;
    /**
     * Template quad built by buildLabelMesh; labelMeshes holds copies only for cars that are still
     * locked in career mode, null elsewhere.
     */
    private Mesh labelMesh;
    private Mesh[] labelMeshes;
    private static String[] trackNames;
    /**
     * Track in the profile when the track picker opened; backing out restores it.
     */
    public static int savedTrack;
    /**
     * Track carousel state, the same scheme as the kart carousel but with six tiles 60 degrees
     * apart and scales between 7 and 10.
     */
    private float targetRotation;
    private float rotationAngle;
    private float[] baseOrientations;
    private float[] spinOffsets;
    private float[] cellScales;
    private World menuWorld;
    /**
     * Six textured sprite meshes, one per track, built in buildTrackScene and given pictures by
     * loadTrackThumbnails.
     */
    public static Mesh[] tileMeshes;
    private Group tileRoot;
    private static String statusText;
    /**
     * True for the first paint after a state change or a visibility change; screens then draw
     * their full background once and afterwards only the parts that move.
     */
    private static boolean needsRepaint;
    private static boolean paused;
    /**
     * true for career, false for quick race. It selects which profile fields apply (careerCar and
     * careerColors against car and colors) and which menu the flow returns to.
     */
    private static boolean secondMode;
    private static boolean raceWon;
    /**
     * totalFrameTime value at which the countdown ends and race time starts; it moves forward
     * whenever drawGame skips a frame backlog.
     */
    private static int raceStart;
    private Level level;
    /**
     * Help page shown by drawHelpPages, 0 to 2.
     */
    private static int tabIndex;
    /**
     * Warning text image created when a race loads and blinked during the race while
     * Race.player.showsWarning() is true.
     */
    private Image blinkImage;
    private Image resultImage;
    public static MidiPlayer midi;
    /**
     * Empty world whose background keeps the colour buffer; paint renders it before every screen
     * except an unpaused race.
     */
    private static World scene;
    public static Image cellImage;
    /**
     * Menu screens. Most are built by buildMainMenus, set to null by clearMenus while a race
     * loads, and rebuilt on the way back through target 27.
     */
    private TextEntryScreen languageMenu;
    private TextEntryScreen mainMenu;
    private TextEntryScreen slotNameMenu;
    private TextEntryScreen nameInputMenu;
    private TextEntryScreen languageConfirmMenu;
    private TextEntryScreen confirmMenu;
    private TextEntryScreen playMenu;
    private TextEntryScreen helpMenu;
    private TextEntryScreen[] tabMenus;
    private TextEntryScreen quickRaceMenu;
    private TextEntryScreen resultMenu;
    private TextEntryScreen careerMenu;
    private TextEntryScreen profileMenu;
    private TextEntryScreen recordsMenu;
    private TextEntryScreen optionsMenu;
    private TextEntryScreen trackSelectMenu;
    private TextEntryScreen carSelectMenu;
    private TextEntryScreen colorMenu;
    /**
     * Built when a race loads; drawCareerResult also uses whether it is null to tell its two
     * phases apart.
     */
    private TextEntryScreen pauseMenu;
    private TextEntryScreen careerResultMenu;
    private TextEntryScreen quickResultMenu;
    /**
     * One-page screens for the local ranking (rankingMenus) and the online ranking (statusMenus);
     * menuTab counts the page shown.
     */
    private TextEntryScreen[] rankingMenus;
    private TextEntryScreen[] statusMenus;
    /**
     * Width of image 25, the arrow; used for the swatch layout and to place the right arrow in the
     * colour picker.
     */
    private static int logoWidth;
    /**
     * Local ranking: 14 entries of {name, Integer time in ms}, where time -1 marks an empty place;
     * addRanking keeps them ordered by time with empty places after filled ones.
     */
    private Vector rankingEntries;
    /**
     * Online ranking rows flattened four elements per row by RaceStatsClient.getRaceStats.
     */
    private Vector rankingRows;
    private boolean fetched;
    private int menuTab;
    /**
     * Thread running run(); set to null when run() ends so drawTransition and drawCareerResult
     * only change the priority of a live loader.
     */
    private static Thread loaderThread;
    /**
     * Stays false until the main menu is first shown, so saveRecords writes nothing before
     * settings are loaded and profiles exist; it also gates the music toggle in paint.
     */
    public boolean saveEnabled;
    
    /**
     * Starts in state 1 with nothing loaded; the first paint creates the music player and moves to
     * state 2, which starts the loader thread.
     */
    public GameCanvas() {
        this.screenState = 1;
        this.selectedIndex = -1;
        this.slotIndex = 0;
        this.pendingUpload = false;
        this.baseAngles = new float[3];
        this.spinAngles = new float[3];
        this.modelScales = new float[3];
        this.baseOrientations = new float[6];
        this.spinOffsets = new float[6];
        this.cellScales = new float[6];
        this.tabMenus = new TextEntryScreen[3];
        this.rankingMenus = new TextEntryScreen[1];
        this.statusMenus = new TextEntryScreen[1];
        this.rankingEntries = new Vector();
        this.rankingRows = new Vector();
        this.saveEnabled = false;
        ResourceLoader.init();
        this.setFullScreenMode(true);
    }
    
    /**
     * Switches straight to the text screen (state 3) without changeState, so timers and menus are
     * left as they are; used for exceptions from paint handlers and from the loader thread.
     */
    private void showMessage(final String statusText) {
        GameCanvas.statusText = statusText;
        this.screenState = 3;
    }
    
    /**
     * Restarts timer slot n, or slot 0 when n is negative, so totalFrameTime and frameOffset read
     * 0 and frameNumber counts again from 0; the while loop body runs once.
     */
    private static void resetFrameTimers(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        int i = 1;
        if (n < 0) {
            while (i-- > 0) {
                GameCanvas.lastFrameTime[0] = (GameCanvas.currentFrameTime[0] = (GameCanvas.previousFrameTime[0] = currentTimeMillis));
                GameCanvas.totalFrameTime[0] = (GameCanvas.frameOffset[0] = 0);
                GameCanvas.frameNumber[0] = 0;
            }
        }
        else {
            GameCanvas.lastFrameTime[n] = (GameCanvas.currentFrameTime[n] = (GameCanvas.previousFrameTime[n] = currentTimeMillis));
            GameCanvas.totalFrameTime[n] = (GameCanvas.frameOffset[n] = 0);
            GameCanvas.frameNumber[n] = 0;
        }
    }
    
    /**
     * Called once per paint: moves the previous time into lastFrameTime, derives totalFrameTime
     * (since the reset) and frameOffset (since the last paint) and counts the frame. Example:
     * reset at 1000 ms and paints at 1040 and 1075 give totalFrameTime 40 then 75, frameOffset 40
     * then 35, frameNumber 1 then 2.
     */
    private static void tickFrame() {
        final long currentTimeMillis = System.currentTimeMillis();
        for (int i = 1; i-- > 0; ++GameCanvas.frameNumber[0]) {
            GameCanvas.lastFrameTime[0] = GameCanvas.currentFrameTime[0];
            GameCanvas.currentFrameTime[0] = currentTimeMillis;
            GameCanvas.totalFrameTime[0] = (int)(GameCanvas.currentFrameTime[0] - GameCanvas.previousFrameTime[0]);
            GameCanvas.frameOffset[0] = (int)(GameCanvas.currentFrameTime[0] - GameCanvas.lastFrameTime[0]);
        }
    }
    
    /**
     * Drives the whole game: every repaint advances the clock, runs exactly one screen handler
     * chosen by screenState, and then turns the fresh key press into a tap so the next frame does
     * not act on it again.
     */
    public final void paint(final Graphics graphics) {
        // Key 0 toggles music on any screen once the main menu has been reached, except while text
        // entry has disabled input.
        if (GameCanvas.keyCode == 48 && GameCanvas.keyDown && this.saveEnabled && GameCanvas.inputEnabled) {
            GameCanvas.midi.enabled = !GameCanvas.midi.enabled;
            if (GameCanvas.midi.enabled) {
                GameCanvas.midi.restart();
            }
            else {
                GameCanvas.midi.release();
            }
            // The options menu has a music entry at index 0 only when bit 0 of App.launchState is
            // clear, so its label is refreshed only then.
            if ((App.launchState & 0x1) == 0x0 && this.optionsMenu != null) {
                this.optionsMenu.setItem(0, 1, new StringBuffer().append(ResourceLoader.getText(136)).append(": ").append(ResourceLoader.getText(GameCanvas.midi.enabled ? 137 : 138)).toString());
            }
        }
        // An unpaused race renders its own world in drawGame; everywhere else the empty scene is
        // rendered first, once initGame has created the renderer and while the app is active.
        if ((this.screenState != 4 || GameCanvas.paused) && GameCanvas.renderer != null && App.active) {
            GameCanvas.renderer.bindTarget(graphics, true, 0);
            GameCanvas.renderer.render(GameCanvas.scene);
            GameCanvas.renderer.releaseTarget();
        }
        // The clock advances before the dispatch so every handler sees this frame's
        // totalFrameTime, frameOffset and frameNumber.
        tickFrame();
        if (GameCanvas.midi != null) {
            GameCanvas.midi.resume();
        }
        try {
            switch (this.screenState) {
                case 1: {
                    // Start-up: the music player must exist before changeState(2) starts the
                    // loader, because loadSettings on that thread writes midi.enabled.
                    GameCanvas.midi = new MidiPlayer();
                    if ((App.launchState & 0x1) == 0x0) {
                        GameCanvas.midi.warmUp();
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used for most images
                    // here.
                    graphics.drawImage((Image)ResourceLoader.loadResource(3, 2), 0, 0, 20);
                    this.changeState(2);
                    break;
                }
                case 2: {
                    this.drawLoading(graphics);
                    break;
                }
                case 3: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.setColor(0);
                    graphics.drawString(GameCanvas.statusText, 0, 0, 20);
                    break;
                }
                case 4: {
                    this.drawGame(graphics);
                    break;
                }
                case 5: {
                    this.drawMain(graphics);
                    break;
                }
                case 7: {
                    this.drawQuickResult(graphics);
                    break;
                }
                case 8: {
                    this.drawKartSelect(graphics);
                    break;
                }
                case 9: {
                    this.drawColorSelect(graphics);
                    break;
                }
                case 10: {
                    this.drawTrackSelect(graphics);
                    break;
                }
                case 11: {
                    this.drawHelpPages(graphics);
                    break;
                }
                case 12: {
                    this.drawQuickRaceMenu(graphics);
                    break;
                }
                case 13: {
                    this.drawProfileList(graphics);
                    break;
                }
                case 14: {
                    this.drawExitConfirm(graphics);
                    break;
                }
                case 15: {
                    this.drawModeSelect(graphics);
                    break;
                }
                case 16: {
                    this.drawCareerMenu(graphics);
                    break;
                }
                case 17: {
                    this.drawNameEntry(graphics);
                    break;
                }
                case 18: {
                    this.drawProfileMenu(graphics);
                    break;
                }
                case 19: {
                    this.drawRecordsMenu(graphics);
                    break;
                }
                case 20: {
                    this.drawLocalRecords(graphics);
                    break;
                }
                case 21: {
                    this.drawOnlineRanking(graphics);
                    break;
                }
                case 22: {
                    this.drawOptions(graphics);
                    break;
                }
                case 24: {
                    this.drawLanguageList(graphics);
                    break;
                }
                case 25: {
                    this.drawLanguageConfirm(graphics);
                    break;
                }
                case 26: {
                    this.drawTransition(graphics);
                    break;
                }
                case 28: {
                    this.drawCareerResult(graphics);
                    break;
                }
                case 29: {
                    this.drawCareerComplete(graphics);
                    break;
                }
                case 30: {
                    this.drawResetConfirm(graphics);
                    break;
                }
                case 32: {
                    this.drawHelpMenu(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
            App.wake();
            // Key edge handling: a release clears all key state; otherwise a press seen this frame
            // is demoted from keyDown to keyTapped, so keyDown is true for one paint per press.
            if (GameCanvas.keyUp) {
                clearKeys();
            }
            else if (GameCanvas.keyDown) {
                GameCanvas.keyTapped = true;
                GameCanvas.keyDown = false;
            }
        }
        catch (Exception ex) {
            // Any exception from a handler replaces the screen with the exception text.
            this.showMessage(ex.toString());
        }
    }
    
    /**
     * Confirms erasing the local ranking: item 0 resets it to 14 empty places, rebuilds the
     * ranking page and shows it (state 20); item 1 or the back keys return to the records menu
     * without changes.
     */
    private void drawResetConfirm(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.confirmMenu.render(graphics, GameCanvas.frameOffset[0]);
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(19);
        }
        else {
            final int result;
            if ((result = this.confirmMenu.resultIndex) == 0) {
                this.clearRanking();
                this.buildRanking();
                this.changeState(20);
            }
            else if (result == 1) {
                this.changeState(19);
            }
        }
    }
    
    /**
     * Menu shown once every career stage is done. Items are the summary block (0), an upload entry
     * present only when the stats client is ready and the best time is unsent, then a career reset
     * and a main-menu entry, so their indices shift: with upload available 3 is main menu and 2
     * reset, without it 2 and 1.
     */
    private void drawCareerComplete(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.resultMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result = this.resultMenu.resultIndex;
        final boolean canUpload = RaceStatsClient.ready && !GameCanvas.currentSlot.submitted;
        if (result == (canUpload ? 3 : 2) || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            if (result == (canUpload ? 3 : 2)) {
                this.resultMenu.pendingIndex = 1;
            }
            this.changeState(5);
        }
        else if (result == 1 && canUpload) {
            // Uploading goes through the online ranking load (target 21); fetchRanking posts the
            // best time there because pendingUpload is set.
            this.pendingUpload = true;
            this.enterState(21);
        }
        else if (result == (canUpload ? 2 : 1)) {
            // After the reset, target 16 makes run() call refreshMenus, which now builds a career
            // menu instead of this result screen.
            GameCanvas.currentSlot.resetCareer();
            this.enterState(16);
        }
    }
    
    /**
     * Progress screen while the loader thread works for currentState. The first paint fills the
     * screen and draws the complete progress screen; later paints redraw only the 15-pixel strip
     * at y 32 with the sweep, except for target 21, whose full redraw repeats every frame.
     */
    private void drawTransition(final Graphics graphics) {
        if (GameCanvas.needsRepaint) {
            graphics.setColor(5927820);
            graphics.fillRect(0, 0, 320, 240);
            TextEntryScreen.drawScreen(graphics, GameCanvas.elapsedTicks / (float)GameCanvas.stateDuration, true);
            if (GameCanvas.currentState != 21) {
                GameCanvas.needsRepaint = false;
            }
            final Thread loader = GameCanvas.loaderThread;
            if (loader != null) {
                // Priority 5 is Thread.NORM_PRIORITY; run() lowers itself to MIN_PRIORITY for
                // targets 27 and 31, and this raises it again once the full screen has been drawn.
                loader.setPriority(5);
            }
        }
        else {
            graphics.setColor(5927820);
            graphics.fillRect(0, 32, 320, 15);
            TextEntryScreen.drawSweep(graphics, GameCanvas.elapsedTicks / (float)GameCanvas.stateDuration);
        }
        if (GameCanvas.transitionReady) {
            // Target 27 means leaving a race: the menu tune restarts and the career or quick race
            // menu opens depending on secondMode. Target 31 (language change) lands in the main
            // menu; any other target is shown directly.
            if (GameCanvas.currentState == 27) {
                GameCanvas.midi.play(0, true, 50);
                GameCanvas.midi.trackIndex = 0;
                this.changeState(GameCanvas.secondMode ? 16 : 12);
            }
            else if (GameCanvas.currentState == 31) {
                this.changeState(5);
            }
            else {
                this.changeState(GameCanvas.currentState);
            }
        }
    }
    
    /**
     * Item 0 of this menu is the text block, so the two choices are 1 (apply) and 2 (cancel).
     * Applying copies the language list's pick into selectedIndex and reloads texts and menus
     * through target 31.
     */
    private void drawLanguageConfirm(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.languageConfirmMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.languageConfirmMenu.resultIndex) == 1) {
            this.selectedIndex = this.languageMenu.resultIndex;
            this.enterState(31);
        }
        else if (result == 2 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            this.changeState(24);
        }
    }
    
    /**
     * Results 0 to 5 are languages. On first run (selectedIndex -1) the pick is taken at once and
     * profile setup loads (target 17); later a pick goes to the confirm screen. Back works only
     * when a language is already set and returns to options.
     */
    private void drawLanguageList(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.languageMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.languageMenu.resultIndex) >= 0 && result < 6) {
            if (this.selectedIndex < 0) {
                this.selectedIndex = result;
                this.enterState(17);
            }
            else {
                this.changeState(25);
            }
        }
        else if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown && this.selectedIndex >= 0) {
            this.changeState(22);
        }
    }
    
    /**
     * Item indices depend on the music entry, present when bit 0 of App.launchState is clear: with
     * it, 0 toggles music, 1 opens languages and 2 goes back; without it, 0 is languages and 1
     * back.
     */
    private void drawOptions(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.optionsMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result = this.optionsMenu.resultIndex;
        if ((App.launchState & 0x1) == 0x0) {
            if (result == 0) {
                GameCanvas.midi.enabled = !GameCanvas.midi.enabled;
                if (GameCanvas.midi.enabled) {
                    GameCanvas.midi.restart();
                }
                else {
                    GameCanvas.midi.release();
                }
                // The options label is rebuilt from texts 136 and 137 or 138 so it shows the new
                // music setting.
                this.optionsMenu.setItem(0, 1, new StringBuffer().append(ResourceLoader.getText(136)).append(": ").append(ResourceLoader.getText(GameCanvas.midi.enabled ? 137 : 138)).toString());
                this.optionsMenu.reset();
            }
            else if (result == 1) {
                this.changeState(24);
            }
            else if (result == 2 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
                if (this.optionsMenu.selectedItem == 2) {
                    this.optionsMenu.pendingIndex = 0;
                }
                this.changeState(5);
            }
        }
        else if (result == 0) {
            this.changeState(24);
        }
        else if (result == 1 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            if (this.optionsMenu.selectedItem == 2) {
                this.optionsMenu.pendingIndex = 0;
            }
            this.changeState(5);
        }
    }
    
    /**
     * Colour picker for the car chosen in the kart picker: spins and enlarges that car, draws one
     * swatch per palette entry with the current one full size and outlined, and applies the colour
     * to the model as left and right are pressed. n is the time since the last animation step,
     * taken before the backlog clamp, and drives the menu's slide-in.
     */
    private void drawColorSelect(final Graphics graphics) throws Exception {
        final int n = GameCanvas.totalFrameTime[0] - GameCanvas.animStart;
        // Caps the backlog at 200 ms so a stall replays at most seven steps. Example:
        // totalFrameTime 500 with animStart 0 becomes animStart 300; steps run at 300, 333, ...
        // 498 and leave animStart at 531.
        if (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 200) {
            GameCanvas.animStart = GameCanvas.totalFrameTime[0] - 200;
        }
        // advance the animation in fixed 33 ms steps
        while (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 0) {
            // Wraps yaw by 360 degrees so the easing turns the short way: target -240 from yaw 0
            // becomes yaw -360, a 120 degree turn.
            if (this.targetYaw - this.yaw < -180.0f) {
                this.yaw -= 360.0f;
            }
            if (this.targetYaw - this.yaw > 180.0f) {
                this.yaw += 360.0f;
            }
            // Each 33 ms step closes 13.2 % of the gap (4 × 0.033); within 0.1 degree the angle
            // snaps to the target so the easing ends.
            this.yaw += (this.targetYaw - this.yaw) * 4.0f * 0.033f;
            if (this.targetYaw - this.yaw > -0.1 && this.targetYaw - this.yaw < 0.1) {
                this.yaw = this.targetYaw;
            }
            // 2.97 degrees per 33 ms step is 90 degrees per second.
            this.spinAngles[GameCanvas.selectedModel] += 2.97f;
            if (this.spinAngles[GameCanvas.selectedModel] > 360.0f) {
                this.spinAngles[GameCanvas.selectedModel] -= 360.0f;
            }
            // Grows by 0.033 per step up to 1.5, about 16 steps from the resting scale 1.
            if (this.modelScales[GameCanvas.selectedModel] < 1.5f) {
                this.modelScales[GameCanvas.selectedModel] += 0.033f;
            }
            else {
                this.modelScales[GameCanvas.selectedModel] = 1.5f;
            }
            GameCanvas.animStart = (int)(GameCanvas.animStart + 33.0f);
        }
        GameCanvas.carModels[GameCanvas.selectedModel].setOrientation(this.baseAngles[GameCanvas.selectedModel] - this.spinAngles[GameCanvas.selectedModel], 0.0f, 1.0f, 0.0f);
        GameCanvas.carModels[GameCanvas.selectedModel].setScale(this.modelScales[GameCanvas.selectedModel], this.modelScales[GameCanvas.selectedModel], this.modelScales[GameCanvas.selectedModel]);
        this.carRoot.setOrientation(this.yaw, 0.0f, 1.0f, 0.0f);
        graphics.setColor(5927820);
        graphics.fillRect(0, 0, 320, 240);
        GameCanvas.renderer.bindTarget(graphics, true, 0);
        GameCanvas.renderer.render(this.selectWorld);
        GameCanvas.renderer.releaseTarget();
        this.colorMenu.render(graphics, n);
        // Swatches are clipped to the part of the screen the menu has slid over so far.
        graphics.setClip(0, 0, this.colorMenu.slideOffset, 240);
        final int contentTop = TextEntryScreen.contentTop;
        int length = GameCanvas.palette.length;
        while (length-- > 0) {
            graphics.setColor(GameCanvas.palette[length]);
            // The current colour fills the whole cell with an inner outline and a second outline
            // one pixel outside; other colours are half-size squares inset by a quarter cell, for
            // example 19 pixels inset by 9 when the cell is 38.
            if (length == GameCanvas.selectedCell) {
                graphics.fillRect(GameCanvas.cellX + GameCanvas.cellWidth * length, contentTop, GameCanvas.cellWidth, GameCanvas.cellWidth);
                graphics.setColor(16777215);
                graphics.drawRect(GameCanvas.cellX + GameCanvas.cellWidth * length, contentTop, GameCanvas.cellWidth, GameCanvas.cellWidth);
                graphics.setColor(0);
                graphics.drawRect(GameCanvas.cellX + GameCanvas.cellWidth * length - 1, contentTop - 1, GameCanvas.cellWidth + 2, GameCanvas.cellWidth + 2);
            }
            else {
                graphics.fillRect(GameCanvas.cellX + GameCanvas.cellWidth * length + GameCanvas.cellWidth / 4, contentTop + GameCanvas.cellWidth / 4 + 1, GameCanvas.cellWidth / 2, GameCanvas.cellWidth / 2);
            }
        }
        // Centres the arrows vertically on the swatch row.
        final int arrowY = contentTop + (GameCanvas.cellWidth - ResourceLoader.getImage(25).getHeight()) / 2;
        // Arrows are drawn only in the second half of each second, so they blink once per second.
        if (GameCanvas.totalFrameTime[0] % 1000 > 500) {
            graphics.drawImage(ResourceLoader.getImage(25), 8, arrowY, 20);
            graphics.drawImage(ResourceLoader.getImage(ImageKeys.ARROW_RIGHT), 320 - GameCanvas.logoWidth - 8, arrowY, 20);
        }
        // The back keys take the else branch; otherwise left, right and fire act only on the paint
        // where the key went down.
        if ((GameCanvas.keyCode != -7 && GameCanvas.keyCode != 8) || !GameCanvas.keyDown) {
            switch (GameCanvas.keyAction) {
                case 2:
                    if (GameCanvas.keyDown) {
                        // Below 0 the colour wraps to the last one; SceneTextures.colorCount
                        // bounds the cycle in both directions.
                        if (--GameCanvas.selectedCell < 0) {
                            GameCanvas.selectedCell = SceneTextures.colorCount - 1;
                        }
                        SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
                        break;
                    }
                    break;
                case 5:
                    if (GameCanvas.keyDown) {
                        if (++GameCanvas.selectedCell == SceneTextures.colorCount) {
                            GameCanvas.selectedCell = 0;
                        }
                        SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
                        break;
                    }
                    break;
                case 8:
                    if (GameCanvas.keyDown) {
                        // Confirm: all three cars leave the carousel, the ones not chosen lose
                        // their textures, and the active mode's menu shows the chosen car.
                        // changeState then stores model and colour in the profile because
                        // screenState is still 9 at that point.
                        this.carImages = null;
                        for (int i = 0; i < 3; ++i) {
                            this.carRoot.removeChild(GameCanvas.carModels[i]);
                            if (i != GameCanvas.selectedModel) {
                                SceneTextures.clearTextures(GameCanvas.carModels[i]);
                            }
                        }
                        this.selectWorld = null;
                        (GameCanvas.secondMode ? this.careerMenu : this.quickRaceMenu).setItem(1, 1, new StringBuffer().append(ResourceLoader.getText(107)).append(": ").append(GameCanvas.modelNames[GameCanvas.selectedModel]).toString());
                        SceneTextures.reset();
                        resetTransform(GameCanvas.carModels[GameCanvas.selectedModel]);
                        this.changeState(GameCanvas.secondMode ? 16 : 12);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // Back returns to the kart picker with its animation restarted; selectedCell is set to
            // 1 here and taken from the profile again when fire is pressed there.
            GameCanvas.animStart = 0;
            GameCanvas.selectedCell = 1;
            clearKeys();
            this.changeState(8);
        }
    }
    
    /**
     * Splash and first-load screen. After 7 s, and once TextEntryScreen reports loaded, the splash
     * image is freed and replaced by a progress screen whose bar counts only the ticks since that
     * switch.
     */
    private void drawLoading(final Graphics graphics) {
        if (GameCanvas.totalFrameTime[0] >= 7000 && TextEntryScreen.loaded) {
            if (GameCanvas.startTicks < 0) {
                ResourceLoader.unload(3, 3);
                GameCanvas.needsRepaint = true;
                // startTicks ≥ 0 marks the switch as done. Example: duration 83, switch at tick
                // 40, now tick 60 gives a bar at 20 / 43 ≈ 0.47.
                GameCanvas.startTicks = GameCanvas.elapsedTicks;
            }
            if (GameCanvas.needsRepaint) {
                graphics.drawImage(ResourceLoader.getImage(4), 0, 0, 20);
                graphics.drawImage(ResourceLoader.getImage(5), 0, 240 - ResourceLoader.getImage(5).getHeight(), 20);
                TextEntryScreen.drawScreen(graphics, (GameCanvas.elapsedTicks - GameCanvas.startTicks) / (float)(GameCanvas.stateDuration - GameCanvas.startTicks), false);
                GameCanvas.needsRepaint = false;
            }
            else {
                // After the first full draw only the 15-pixel strip at y 32 is redrawn with the
                // sweep.
                graphics.setClip(0, 32, 320, 15);
                graphics.drawImage(ResourceLoader.getImage(4), 0, 0, 20);
                TextEntryScreen.drawSweep(graphics, (GameCanvas.elapsedTicks - GameCanvas.startTicks) / (float)(GameCanvas.stateDuration - GameCanvas.startTicks));
            }
        }
        else if (GameCanvas.needsRepaint) {
            graphics.drawImage(ResourceLoader.getImage(3), 0, 0, 20);
            GameCanvas.needsRepaint = false;
        }
        // Leaves after 10 s once loading has finished: to the language list on first run, else to
        // the main menu; both background images are freed first.
        if (GameCanvas.transitionReady && GameCanvas.totalFrameTime[0] > 10000) {
            ResourceLoader.unload(4, 3);
            ResourceLoader.unload(5, 3);
            this.changeState((this.selectedIndex < 0) ? 24 : 5);
        }
    }
    
    /**
     * Resets every key field; used on release and when a screen must not see a press carried over
     * from the previous one.
     */
    public static void clearKeys() {
        GameCanvas.keyCode = 0;
        GameCanvas.keyAction = 0;
        GameCanvas.keyTapped = false;
        GameCanvas.keyUp = false;
        GameCanvas.keyDown = false;
    }
    
    /**
     * Two phases, told apart by pauseMenu. While it is still set from the race, back or fire swaps
     * in the win or lose picture (image 8 or 9), a matching heading and tune, and sets pauseMenu
     * to null; the next press frees the result screen, stops music and rebuilds the menus through
     * target 27.
     */
    private void drawCareerResult(final Graphics graphics) throws Exception {
        graphics.setColor(5927820);
        graphics.fillRect(0, 0, 320, 240);
        this.careerResultMenu.draw(graphics);
        if (this.pauseMenu == null) {
            // Anchor 40 is BOTTOM | RIGHT, so x = (320 + width) / 2 centres the picture
            // horizontally with its bottom edge at y 235.
            graphics.drawImage(this.resultImage, (320 + this.resultImage.getWidth()) / 2, 235, 40);
        }
        if (((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) || (GameCanvas.keyAction == 8 && GameCanvas.keyDown)) {
            if (this.pauseMenu == null) {
                this.resultImage = null;
                this.pauseMenu = null;
                this.careerResultMenu = null;
                GameCanvas.midi.release();
                this.enterState(27);
                return;
            }
            final int imageId = GameCanvas.raceWon ? 8 : 9;
            // The picture is requested, loaded, kept in resultImage and then dropped from the
            // loader's cache.
            ResourceLoader.request(imageId, 2);
            ResourceLoader.loadRequested();
            this.resultImage = ResourceLoader.getImage(imageId);
            ResourceLoader.unload(imageId, 3);
            this.blinkImage = null;
            this.pauseMenu = null;
            this.careerResultMenu = new TextEntryScreen(ResourceLoader.getText(GameCanvas.raceWon ? 185 : 186));
            this.careerResultMenu.addItem(4, new Object[] { TextEntryScreen.makeItem(1, 1, " ") });
            this.careerResultMenu.reset();
            GameCanvas.needsRepaint = true;
            // Track 1 follows a win and track 2 a loss, played once rather than looped.
            GameCanvas.midi.play(GameCanvas.raceWon ? 1 : 2, false, 50);
            final Thread loader = GameCanvas.loaderThread;
            if (loader != null) {
                loader.setPriority(1);
            }
        }
    }
    
    /**
     * Shows the finishing list built by changeState(7); back or fire frees the race-time screens
     * and rebuilds the menus through target 27.
     */
    private void drawQuickResult(final Graphics graphics) {
        graphics.setColor(5927820);
        graphics.fillRect(0, 0, 320, 240);
        this.quickResultMenu.draw(graphics);
        if (((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) || (GameCanvas.keyAction == 8 && GameCanvas.keyDown)) {
            this.blinkImage = null;
            this.pauseMenu = null;
            this.quickResultMenu = null;
            this.enterState(27);
        }
    }
    
    /**
     * Items: 0 help pages, 1 an entry present only when App.dataValid that sets App.openUrl and
     * quits, then back. Without that entry back sits at index 1, which the last condition covers.
     */
    private void drawHelpMenu(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.helpMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.helpMenu.resultIndex) == 0) {
            this.changeState(11);
        }
        else if (result == 1 && App.dataValid) {
            App.openUrl = true;
            App.quit();
        }
        else if (result == 2 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) || (result == 1 && !App.dataValid)) {
            if (this.helpMenu.selectedItem == 2) {
                this.helpMenu.pendingIndex = 0;
            }
            this.changeState(5);
        }
    }
    
    /**
     * Three pages in tabMenus. A fresh press of any key except key 0 turns the page; after the
     * third, or on back, the help menu returns. Key 0 is excluded because paint uses it to toggle
     * music.
     */
    private void drawHelpPages(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.tabMenus[GameCanvas.tabIndex].render(graphics, GameCanvas.frameOffset[0]);
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(32);
        }
        else if (GameCanvas.keyDown && GameCanvas.keyCode != 48 && ++GameCanvas.tabIndex == 3) {
            this.changeState(32);
        }
    }
    
    /**
     * Builds "label: name" from text 120 and, when it is wider than 276 pixels in the menu font,
     * drops characters from the end until it fits into 276 minus the width of "...", then appends
     * "...". If the label alone is too wide it is cut as well.
     */
    private static String fitLabel(final String str) {
        String s = new StringBuffer().append(ResourceLoader.getText(120)).append(": ").append(str).toString();
        final int width = TextEntryScreen.font.measure(s);
        if (width > 276) {
            final String string = "...";
            final int maxWidth = 276 - TextEntryScreen.font.measure(string);
            while (TextEntryScreen.font.measure(s) > maxWidth) {
                s = s.substring(0, s.length() - 1);
            }
            s = new StringBuffer().append(s).append(string).toString();
        }
        return s;
    }
    
    /**
     * Result 0 confirms the typed name: the slot picked in slotNameMenu gets a new Profile under
     * that name, becomes current, the menus show it, its career is reset and the main menu loads
     * (target 5). With the overlay shown, key -7 cancels to the profile list when the slot has no
     * name and to the profile menu otherwise; first-run setup turns the overlay off, so cancelling
     * is not offered there.
     */
    private void drawNameEntry(final Graphics graphics) {
        final int result = this.nameInputMenu.resultIndex;
        if (this.nameInputMenu.showOverlay && GameCanvas.keyCode == -7 && GameCanvas.keyDown) {
            this.changeState((GameCanvas.currentSlot.name.length() == 0) ? 13 : 18);
            GameCanvas.inputEnabled = true;
        }
        else if (result == 0) {
            this.slotIndex = this.slotNameMenu.selectedItem;
            GameCanvas.currentSlot.name = this.nameInputMenu.getText(0);
            this.slots[this.slotIndex] = new Profile(GameCanvas.currentSlot.name);
            GameCanvas.currentSlot = this.slots[this.slotIndex];
            this.mainMenu.setItem(1, 1, fitLabel(GameCanvas.currentSlot.name));
            this.slotNameMenu.setHeading(fitLabel(GameCanvas.currentSlot.name));
            this.slotNameMenu.setItem(this.slotIndex, 1, GameCanvas.currentSlot.name);
            GameCanvas.currentSlot.resetCareer();
            this.enterState(5);
            GameCanvas.inputEnabled = true;
            return;
        }
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.nameInputMenu.render(graphics, GameCanvas.frameOffset[0]);
    }
    
    /**
     * Items: 0 use this profile, 1 rename, 2 back. Choosing the active profile just returns to the
     * main menu; another one becomes current and the main menu loads through target 5, where
     * refreshMenus(true) rebuilds the labels and restores that profile's car.
     */
    private void drawProfileMenu(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.profileMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.profileMenu.resultIndex) == 2 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            this.changeState(13);
        }
        else if (result == 0) {
            if (this.slotIndex == this.slotNameMenu.selectedItem) {
                this.changeState(5);
            }
            else {
                this.slotIndex = this.slotNameMenu.selectedItem;
                GameCanvas.currentSlot = this.slots[this.slotIndex];
                this.enterState(5);
            }
        }
        else if (result == 1) {
            GameCanvas.currentSlot = this.slots[this.slotNameMenu.selectedItem];
            this.changeState(17);
            this.nameInputMenu.showOverlay = true;
        }
    }
    
    /**
     * menuTab counts pages; with a single page, the first fire press returns to the records menu.
     */
    private void drawLocalRecords(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.rankingMenus[this.menuTab].render(graphics, GameCanvas.frameOffset[0]);
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(19);
        }
        else if (GameCanvas.keyAction == 8 && GameCanvas.keyDown && ++this.menuTab == 1) {
            this.changeState(19);
        }
    }
    
    /**
     * Back or fire returns to the career-finished screen when the visit was started for an upload
     * that is still pending, otherwise to the records menu; pendingUpload is cleared on both
     * paths.
     */
    private void drawOnlineRanking(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.statusMenus[this.menuTab].render(graphics, GameCanvas.frameOffset[0]);
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(this.pendingUpload ? 29 : 19);
            this.pendingUpload = false;
        }
        else {
            if (GameCanvas.keyAction != 8 || !GameCanvas.keyDown) {
                return;
            }
            if (this.pendingUpload) {
                this.changeState(29);
            }
            else if (++this.menuTab == 1) {
                this.changeState(19);
            }
            this.pendingUpload = false;
        }
    }
    
    /**
     * Items: 0 local ranking, 1 online ranking only when RaceStatsClient.ready, then reset and
     * back. Without the online entry the reset and back indices are one lower, which the
     * conditional expressions handle.
     */
    private void drawRecordsMenu(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.recordsMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.recordsMenu.resultIndex) == (RaceStatsClient.ready ? 3 : 2) || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            if (this.recordsMenu.selectedItem == (RaceStatsClient.ready ? 3 : 2)) {
                this.recordsMenu.pendingIndex = 0;
            }
            this.changeState(5);
        }
        else if (result == 0) {
            this.changeState(20);
        }
        else if (result == 1 && RaceStatsClient.ready) {
            this.enterState(21);
        }
        else if (result == (RaceStatsClient.ready ? 2 : 1)) {
            this.changeState(30);
        }
    }
    
    /**
     * Items 0 to 2 are profile slots and 3 is back. An empty slot (name length 0) opens name entry
     * with that slot as currentSlot; a named slot opens the profile menu headed by its name.
     */
    private void drawProfileList(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.slotNameMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.slotNameMenu.resultIndex) == 3 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            this.changeState(5);
        }
        else if (result >= 0 && result < 3) {
            final String name;
            if ((name = this.slots[result].name).length() == 0) {
                GameCanvas.currentSlot = this.slots[this.slotNameMenu.selectedItem];
                this.changeState(17);
                this.nameInputMenu.showOverlay = true;
            }
            else {
                this.profileMenu.setHeading(fitLabel(name));
                this.changeState(18);
            }
        }
    }
    
    /**
     * Sets secondMode, which decides for the rest of the flow whether career or quick race fields
     * are used: 0 quick race, 1 career, 2 or back the main menu.
     */
    private void drawModeSelect(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.playMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.playMenu.resultIndex) == 0) {
            GameCanvas.secondMode = false;
            this.changeState(12);
        }
        else if (result == 1) {
            GameCanvas.secondMode = true;
            this.changeState(16);
        }
        else if (result == 2 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            if (this.playMenu.selectedItem == 2) {
                this.playMenu.pendingIndex = 0;
            }
            this.changeState(5);
        }
    }
    
    /**
     * Items: 0 start race, 1 choose car, 2 and 3 show the track and lap count fixed by the career
     * stage, 4 back. Starting clears the menu background model and loads the race (target 4);
     * choosing a car opens the kart picker preset to the career car and its colour.
     */
    private void drawCareerMenu(final Graphics graphics) throws Exception {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.careerMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result = this.careerMenu.resultIndex;
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(15);
        }
        else if (result >= 0) {
            if (result == 4) {
                this.changeState(15);
            }
            else if (result == 0) {
                MenuBackground.clear();
                this.enterState(4);
            }
            else if (result == 1) {
                MenuBackground.clear();
                clearKeys();
                GameCanvas.selectedModel = GameCanvas.currentSlot.careerCar;
                GameCanvas.selectedCell = GameCanvas.currentSlot.careerColors[GameCanvas.currentSlot.careerCar];
                this.enterState(8);
            }
        }
    }
    
    /**
     * Items: 0 start, 1 car, 2 track, 3 laps, 4 back. The car and track pickers are loaded through
     * enterState because they build 3D scenes on the loader thread.
     */
    private void drawQuickRaceMenu(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.quickRaceMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result = this.quickRaceMenu.resultIndex;
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(15);
        }
        else if (result >= 0) {
            if (result == 4) {
                this.changeState(15);
            }
            else if (result == 3) {
                // Laps cycle 1 to 5: from 5 the next press gives 1, and the label is rebuilt to
                // match.
                if (++GameCanvas.currentSlot.laps > 5) {
                    GameCanvas.currentSlot.laps = 1;
                }
                this.quickRaceMenu.setItem(3, 1, new StringBuffer().append(ResourceLoader.getText(118)).append(": ").append(GameCanvas.currentSlot.laps).toString());
                this.quickRaceMenu.reset();
            }
            else if (result == 0) {
                MenuBackground.clear();
                this.enterState(4);
            }
            else if (result == 2) {
                clearKeys();
                this.enterState(10);
            }
            else if (result == 1) {
                MenuBackground.clear();
                clearKeys();
                GameCanvas.selectedModel = GameCanvas.currentSlot.car;
                GameCanvas.selectedCell = GameCanvas.currentSlot.colors[GameCanvas.currentSlot.car];
                this.enterState(8);
            }
        }
    }
    
    /**
     * Exit confirm: item 0 quits the application, item 1 or the back keys return to the main menu.
     */
    private void drawExitConfirm(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.confirmMenu.render(graphics, GameCanvas.frameOffset[0]);
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            this.changeState(5);
        }
        else {
            final int result;
            if ((result = this.confirmMenu.resultIndex) == 0) {
                App.quit();
            }
            else if (result == 1) {
                this.changeState(5);
            }
        }
    }
    
    /**
     * Items 0 to 5 open mode choice, profile list, records, options, help and the exit confirm;
     * the back keys also open the exit confirm.
     */
    private void drawMain(final Graphics graphics) {
        MenuBackground.draw(graphics, GameCanvas.frameOffset[0]);
        this.mainMenu.render(graphics, GameCanvas.frameOffset[0]);
        final int result;
        if ((result = this.mainMenu.resultIndex) == 0) {
            this.changeState(15);
        }
        else if (result == 1) {
            this.changeState(13);
        }
        else if (result == 2) {
            this.changeState(19);
        }
        else if (result == 3) {
            this.changeState(22);
        }
        else if (result == 4) {
            this.changeState(32);
        }
        else if (result == 5 || ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown)) {
            this.changeState(14);
        }
    }
    
    /**
     * Builds the track carousel world: a camera behind and above the origin tilted down 20
     * degrees, a light, a background that keeps the colour already drawn, and six sprite meshes
     * under tileRoot with a placeholder texture each, later filled by loadTrackThumbnails.
     */
    private void buildTrackScene() {
        this.menuWorld = new World();
        // Field of view 90 degrees, aspect 4:3 to match the 320 × 240 screen, near 0.1 and far
        // 2000.
        final Camera camera;
        (camera = new Camera()).setPerspective(90.0f, 1.3333334f, 0.1f, 2000.0f);
        // Transforms apply in order: lift 7 units down, turn 180 degrees about Y, tilt down 20
        // degrees, then move 60 units back along the tilted axis.
        final Transform transform;
        (transform = new Transform()).postTranslate(0.0f, -7.0f, 0.0f);
        transform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
        transform.postRotate(-20.0f, 1.0f, 0.0f, 0.0f);
        transform.postTranslate(0.0f, 0.0f, 60.0f);
        camera.setTransform(transform);
        this.menuWorld.addChild(camera);
        this.menuWorld.setActiveCamera(camera);
        final Light light;
        (light = new Light()).setColor(16777215);
        light.setIntensity(2.0f);
        light.setMode(128);
        this.menuWorld.addChild(light);
        final Background background;
        (background = new Background()).setColorClearEnable(false);
        this.menuWorld.setBackground(background);
        this.tileRoot = new Group();
        this.menuWorld.addChild(this.tileRoot);
        for (int i = 0; i < 6; ++i) {
            final Appearance appearance = new Appearance();
            final PolygonMode polygonMode;
            (polygonMode = new PolygonMode()).setCulling(161);
            polygonMode.setPerspectiveCorrectionEnable(true);
            appearance.setPolygonMode(polygonMode);
            final Texture2D texture;
            (texture = SceneTextures.placeholderTexture()).setFiltering(209, 209);
            texture.setWrapping(240, 240);
            texture.setBlending(228);
            appearance.setTexture(0, texture);
            final CompositingMode compositingMode;
            (compositingMode = new CompositingMode()).setBlending(64);
            appearance.setCompositingMode(compositingMode);
            GameCanvas.tileMeshes[i] = SceneTextures.buildSpriteMesh(appearance, 1);
            this.tileRoot.addChild(GameCanvas.tileMeshes[i]);
        }
    }
    
    /**
     * Runs on the loader thread: decodes each of the six track pictures, copies it centred into a
     * 64 × 128 ARGB texture, places tile i on a circle of radius 35 about the origin facing 60 × i
     * degrees further round, and turns the carousel so the current track faces the camera.
     */
    private void loadTrackThumbnails() throws Exception {
        this.trackSelectMenu.setItem(0, 3, new Object[] { TextEntryScreen.makeItem(0, 1, GameCanvas.trackNames[GameCanvas.currentSlot.track]) });
        this.trackSelectMenu.reset();
        GameCanvas.savedTrack = GameCanvas.currentSlot.track;
        GameCanvas.animStart = 0;
        this.targetRotation = 0.0f;
        this.rotationAngle = 0.0f;
        final float[] array = { 0.0f, 0.0f, -35.0f, 1.0f };
        final Transform transform;
        (transform = new Transform()).postRotate(60.0f, 0.0f, 1.0f, 0.0f);
        // The six pictures are requested as one group; each is then read by id 327756 + i and
        // unloaded right after decoding.
        ResourceLoader.requestGroup(327756, 1);
        ResourceLoader.loadRequested();
        for (int i = 0; i < 6; ++i) {
            // One progress tick per tile.
            ++GameCanvas.elapsedTicks;
            final int[] array2 = new int[8192];
            final Image image = Image.createImage(ResourceLoader.getData(327756 + i), 0, ResourceLoader.getData(327756 + i).length);
            ResourceLoader.unload(327756 + i, 3);
            final int[] array3;
            image.getRGB(array3 = new int[image.getWidth() * image.getHeight()], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            // Margins that centre the picture: a 48 × 96 picture gives n = 8 and n2 = 16, so
            // destination column j reads source column j - 8 and row k reads row k - 16.
            final int n = (64 - image.getWidth()) / 2;
            final int n2 = (128 - image.getHeight()) / 2;
            // center the picture in a 64x128 texture with a transparent border
            int j = 64;
            while (j-- > 0) {
                int k = 128;
                while (k-- > 0) {
                    // Pixels outside the centred window end as 0, fully transparent in ARGB.
                    array2[k * 64 + j] = -1;
                    if (j > n && j < 64 - n && k > n2 && k < 128 - n2) {
                        array2[k * 64 + j] = array3[(k - n2) * image.getWidth() + j - n];
                    }
                    else if (j >= 0 && j < 64 && k >= 0 && k < 128) {
                        array2[k * 64 + j] = 0;
                    }
                }
            }
            final Image2D texture;
            SceneTextures.fillImage(texture = SceneTextures.newImage2D(64, 128, 100), array2);
            GameCanvas.tileMeshes[i].getAppearance(0).getTexture(0).setImage(texture);
            GameCanvas.tileMeshes[i].setTranslation(array[0], array[1], array[2]);
            // Turning the position 60 degrees about Y after each tile spreads the six tiles round
            // the circle.
            transform.transform(array);
            this.baseOrientations[i] = 180.0f - 360.0f * i / 6.0f;
            // Tiles start at full scale 10; drawTrackSelect then shrinks all but the current one
            // to 7.
            this.cellScales[i] = 10.0f;
            this.spinOffsets[i] = 0.0f;
            GameCanvas.tileMeshes[i].setOrientation(this.baseOrientations[i], 0.0f, 1.0f, 0.0f);
            GameCanvas.tileMeshes[i].setRenderingEnable(true);
        }
        // Both angles get the same value so nothing turns on entry; for track 2 both are -120
        // degrees.
        this.rotationAngle = (this.targetRotation = -GameCanvas.currentSlot.track * 360.0f / 6.0f);
    }
    
    /**
     * Starts a loaded transition: records the target, zeroes the tick counter, sets the expected
     * tick count for the progress bar, shows state 26 and starts a thread running run(). Targets
     * without a case here keep the previous stateDuration.
     */
    private void enterState(final int currentState) {
        GameCanvas.transitionReady = false;
        GameCanvas.currentState = currentState;
        GameCanvas.elapsedTicks = 0;
        if (currentState == 10) {
            GameCanvas.stateDuration = 7;
            this.trackSelectMenu.slideOffset = 0;
        }
        else if (currentState == 8) {
            GameCanvas.stateDuration = 7;
            this.carSelectMenu.slideOffset = 0;
        }
        else if (currentState == 17) {
            GameCanvas.stateDuration = 122;
        }
        else if (currentState == 5 || currentState == 16) {
            GameCanvas.stateDuration = 14;
        }
        else if (currentState == 4) {
            // Race loading is expected to take Level.sectorCount(track) + 12 ticks, so longer
            // tracks get a longer bar.
            GameCanvas.stateDuration = Level.sectorCount(GameCanvas.currentSlot.track) + 12;
        }
        else if (currentState == 27) {
            GameCanvas.stateDuration = 24;
        }
        else if (currentState == 21) {
            GameCanvas.stateDuration = 10;
        }
        else if (currentState == 31) {
            GameCanvas.stateDuration = 105;
        }
        // changeState(26) runs before the thread starts, so run() finds screenState 26 when it
        // checks it.
        this.changeState(26);
        (GameCanvas.loaderThread = new Thread(this)).start();
    }
    
    /**
     * Track picker: left and right change currentSlot.track modulo 6 and retarget the carousel;
     * fire keeps the choice and back restores savedTrack. Both exits put the placeholder texture
     * back on every tile and return to the quick race menu.
     */
    private void drawTrackSelect(final Graphics graphics) throws IOException {
        switch (GameCanvas.keyAction) {
            case 2: {
                if (GameCanvas.keyDown) {
                    // Adding 6 before the modulo keeps the value non-negative: from 0 it gives 5.
                    GameCanvas.currentSlot.track = (GameCanvas.currentSlot.track - 1 + 6) % 6;
                    this.targetRotation = -GameCanvas.currentSlot.track * 360.0f / 6.0f;
                    this.trackSelectMenu.setItem(0, 3, new Object[] { TextEntryScreen.makeItem(0, 1, GameCanvas.trackNames[GameCanvas.currentSlot.track]) });
                    break;
                }
                break;
            }
            case 5: {
                if (GameCanvas.keyDown) {
                    GameCanvas.currentSlot.track = (GameCanvas.currentSlot.track + 1) % 6;
                    this.targetRotation = -GameCanvas.currentSlot.track * 360.0f / 6.0f;
                    this.trackSelectMenu.setItem(0, 3, new Object[] { TextEntryScreen.makeItem(0, 1, GameCanvas.trackNames[GameCanvas.currentSlot.track]) });
                    break;
                }
                break;
            }
            case 8: {
                if (GameCanvas.keyDown) {
                    for (int i = 0; i < 6; ++i) {
                        GameCanvas.tileMeshes[i].getAppearance(0).getTexture(0).setImage(SceneTextures.placeholder);
                    }
                    SceneTextures.resetTextures();
                    GameCanvas.animStart = 0;
                    this.quickRaceMenu.setItem(2, 1, new StringBuffer().append(ResourceLoader.getText(110)).append(": ").append(GameCanvas.trackNames[GameCanvas.currentSlot.track]).toString());
                    this.changeState(12);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Same fixed-step scheme as the other pickers: at most 200 ms of backlog, 33 ms per step.
        final int n = GameCanvas.totalFrameTime[0] - GameCanvas.animStart;
        if (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 200) {
            GameCanvas.animStart = GameCanvas.totalFrameTime[0] - 200;
        }
        // advance the animation in fixed 33 ms steps
        while (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 0) {
            if (this.targetRotation - this.rotationAngle < -180.0f) {
                this.rotationAngle -= 360.0f;
            }
            if (this.targetRotation - this.rotationAngle > 180.0f) {
                this.rotationAngle += 360.0f;
            }
            this.rotationAngle += (this.targetRotation - this.rotationAngle) * 4.0f * 0.033f;
            if (this.targetRotation - this.rotationAngle > -0.1 && this.targetRotation - this.rotationAngle < 0.1) {
                this.rotationAngle = this.targetRotation;
            }
            for (int j = 0; j < 6; ++j) {
                // The current tile spins and grows back to scale 10, the others shrink to 7, by
                // 0.33 per step, about 10 steps for the full range.
                if (j == GameCanvas.currentSlot.track) {
                    this.spinOffsets[j] += 2.97f;
                    if (this.spinOffsets[j] > 360.0f) {
                        this.spinOffsets[j] -= 360.0f;
                    }
                    if (this.cellScales[j] < 10.0f) {
                        this.cellScales[j] += 0.32999998f;
                    }
                    else {
                        this.cellScales[j] = 10.0f;
                    }
                }
                else {
                    // A tile that was spinning keeps turning until it passes 360 degrees, then its
                    // spin resets to 0 so it settles at its base facing.
                    if (this.spinOffsets[j] > 0.0f) {
                        this.spinOffsets[j] += 2.97f;
                        if (this.spinOffsets[j] > 360.0f) {
                            this.spinOffsets[j] = 0.0f;
                        }
                    }
                    if (this.cellScales[j] > 7.0f) {
                        this.cellScales[j] -= 0.32999998f;
                    }
                    else {
                        this.cellScales[j] = 7.0f;
                    }
                }
            }
            GameCanvas.animStart = (int)(GameCanvas.animStart + 33.0f);
        }
        for (int k = 0; k < 6; ++k) {
            GameCanvas.tileMeshes[k].setOrientation(this.baseOrientations[k] - this.spinOffsets[k], 0.0f, 1.0f, 0.0f);
            GameCanvas.tileMeshes[k].setScale(this.cellScales[k], this.cellScales[k], this.cellScales[k]);
        }
        this.tileRoot.setOrientation(this.rotationAngle, 0.0f, 1.0f, 0.0f);
        graphics.setColor(5927820);
        graphics.fillRect(0, 0, 320, 240);
        // The 3D view is clipped to the part of the screen the menu has slid over so far.
        graphics.setClip(0, 0, this.trackSelectMenu.slideOffset, 240);
        GameCanvas.renderer.bindTarget(graphics, true, 0);
        GameCanvas.renderer.render(this.menuWorld);
        GameCanvas.renderer.releaseTarget();
        this.trackSelectMenu.render(graphics, n);
        // Centres the arrows on the first text line of the menu's content area.
        final int arrowY = (TextEntryScreen.font.baseHeight - ResourceLoader.getImage(25).getHeight()) / 2 + TextEntryScreen.contentTop;
        if (GameCanvas.totalFrameTime[0] % 1000 > 500) {
            graphics.drawImage(ResourceLoader.getImage(25), 8, arrowY, 20);
            graphics.drawImage(ResourceLoader.getImage(ImageKeys.ARROW_RIGHT), 312 - ResourceLoader.getImage(ImageKeys.ARROW_RIGHT).getWidth(), arrowY, 20);
        }
        if ((GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown) {
            for (int l = 0; l < 6; ++l) {
                GameCanvas.tileMeshes[l].getAppearance(0).getTexture(0).setImage(SceneTextures.placeholder);
            }
            SceneTextures.resetTextures();
            GameCanvas.animStart = 0;
            GameCanvas.currentSlot.track = GameCanvas.savedTrack;
            clearKeys();
            this.changeState(12);
        }
    }
    
    /**
     * Kart picker: three cars on a turning carousel. The focused car spins and grows to 1.5 while
     * the others return to rest, locked career cars carry a label that appears only when focused,
     * left and right move the focus, fire opens the colour picker, and back restores the saved car
     * and colour.
     */
    private void drawKartSelect(final Graphics graphics) throws Exception {
        final int n = GameCanvas.totalFrameTime[0] - GameCanvas.animStart;
        if (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 200) {
            GameCanvas.animStart = GameCanvas.totalFrameTime[0] - 200;
        }
        // advance the animation in fixed 33 ms steps
        while (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 0) {
            if (this.targetYaw - this.yaw < -180.0f) {
                this.yaw -= 360.0f;
            }
            if (this.targetYaw - this.yaw > 180.0f) {
                this.yaw += 360.0f;
            }
            this.yaw += (this.targetYaw - this.yaw) * 4.0f * 0.033f;
            if (this.targetYaw - this.yaw > -0.1 && this.targetYaw - this.yaw < 0.1) {
                this.yaw = this.targetYaw;
            }
            for (int i = 0; i < 3; ++i) {
                if (i == GameCanvas.selectedModel) {
                    this.spinAngles[i] += 2.97f;
                    if (this.spinAngles[i] > 360.0f) {
                        this.spinAngles[i] -= 360.0f;
                    }
                    if (this.modelScales[i] < 1.5f) {
                        this.modelScales[i] += 0.033f;
                    }
                    else {
                        this.modelScales[i] = 1.5f;
                    }
                }
                else {
                    // A car that lost focus finishes its turn, then its spin resets to 0 so it
                    // settles at its base facing.
                    if (this.spinAngles[i] > 0.0f) {
                        this.spinAngles[i] += 2.97f;
                        if (this.spinAngles[i] > 360.0f) {
                            this.spinAngles[i] = 0.0f;
                        }
                    }
                    if (this.modelScales[i] > 1.0f) {
                        this.modelScales[i] -= 0.033f;
                    }
                    else {
                        this.modelScales[i] = 1.0f;
                    }
                }
            }
            GameCanvas.animStart = (int)(GameCanvas.animStart + 33.0f);
        }
        this.carRoot.setOrientation(this.yaw, 0.0f, 1.0f, 0.0f);
        final Transform transform = new Transform();
        final float[] array = new float[16];
        final float offsetY = 25.0f;
        final float offsetZ = -70.0f;
        for (int j = 0; j < 3; ++j) {
            GameCanvas.carModels[j].setOrientation(this.baseAngles[j] - this.spinAngles[j], 0.0f, 1.0f, 0.0f);
            GameCanvas.carModels[j].setScale(this.modelScales[j], this.modelScales[j], this.modelScales[j]);
            if (this.labelMeshes[j] != null) {
                // getTransformTo yields the car's world matrix; M3G's array is row-major, so
                // elements 3, 7 and 11 are its position.
                GameCanvas.carModels[j].getTransformTo(this.selectWorld, transform);
                transform.get(array);
                final float[] direction;
                // Direction from the car towards the point (0, 25, -70) in world space; the label
                // sits 18.5 units along it and is then aligned to the camera.
                AngleMath.normalize(direction = new float[] { -array[3], offsetY - array[7], offsetZ - array[11] });
                this.labelMeshes[j].setTranslation(array[3] + direction[0] * 18.5f, array[7] + direction[1] * 18.5f, array[11] + direction[2] * 18.5f);
                this.labelMeshes[j].align(this.selectWorld.getActiveCamera());
                // Label scale (scale - 1) × 2 is 0 for a resting car and 1 at the full focus scale
                // 1.5, so only the focused locked car shows a visible label.
                final float scale = (this.modelScales[j] - 1.0f) * 2.0f;
                this.labelMeshes[j].setScale(scale, scale, scale);
            }
        }
        graphics.setColor(5927820);
        // The area the menu has covered gets the background colour before the 3D pass and the rest
        // after it.
        graphics.fillRect(0, 0, this.carSelectMenu.slideOffset, 240);
        GameCanvas.renderer.bindTarget(graphics, true, 0);
        GameCanvas.renderer.render(this.selectWorld);
        GameCanvas.renderer.releaseTarget();
        graphics.fillRect(this.carSelectMenu.slideOffset, 0, 320 - this.carSelectMenu.slideOffset, 240);
        graphics.setClip(0, 0, this.carSelectMenu.slideOffset, 240);
        this.carSelectMenu.render(graphics, n);
        final int contentTop = TextEntryScreen.contentTop;
        graphics.setClip(0, 0, this.carSelectMenu.slideOffset, 240);
        graphics.drawImage(this.carImages[GameCanvas.selectedModel], (320 - this.carImages[GameCanvas.selectedModel].getWidth()) / 2, contentTop, 20);
        final int arrowY = (TextEntryScreen.font.baseHeight - ResourceLoader.getImage(25).getHeight()) / 2 + TextEntryScreen.contentTop;
        if (GameCanvas.totalFrameTime[0] % 1000 > 500) {
            graphics.drawImage(ResourceLoader.getImage(25), 8, arrowY, 20);
            graphics.drawImage(ResourceLoader.getImage(ImageKeys.ARROW_RIGHT), 312 - ResourceLoader.getImage(ImageKeys.ARROW_RIGHT).getWidth(), arrowY, 20);
        }
        // On the first frame of the picker every car and label is enabled and the focused car gets
        // its saved colour for the current mode.
        if (GameCanvas.frameNumber[0] == 1) {
            SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], (GameCanvas.secondMode ? GameCanvas.currentSlot.careerColors : GameCanvas.currentSlot.colors)[GameCanvas.selectedModel]);
            int k = GameCanvas.carModels.length;
            while (k-- > 0) {
                GameCanvas.carModels[k].setRenderingEnable(true);
                if (this.labelMeshes[k] != null) {
                    this.labelMeshes[k].setRenderingEnable(true);
                }
            }
        }
        if ((GameCanvas.keyCode != -7 && GameCanvas.keyCode != 8) || !GameCanvas.keyDown) {
            switch (GameCanvas.keyAction) {
                case 2: {
                    if (GameCanvas.keyDown) {
                        GameCanvas.selectedModel = (GameCanvas.selectedModel - 1 + 3) % 3;
                        // Example: car 2 gives targetYaw -240, and the wrap in the step loop turns
                        // that into the short 120 degree path.
                        this.targetYaw = -GameCanvas.selectedModel * 360.0f / 3.0f;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.keyDown) {
                        GameCanvas.selectedModel = (GameCanvas.selectedModel + 1) % 3;
                        this.targetYaw = -GameCanvas.selectedModel * 360.0f / 3.0f;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (GameCanvas.keyDown) {
                        // In career mode a car with index at or above unlockedCars() cannot be
                        // picked; fire is ignored for it.
                        if (GameCanvas.secondMode && GameCanvas.selectedModel >= GameCanvas.currentSlot.unlockedCars()) {
                            break;
                        }
                        GameCanvas.animStart = 0;
                        // Only the chosen car stays visible and keeps its spin; labels are hidden
                        // before the colour picker opens.
                        GameCanvas.selectedCell = (GameCanvas.secondMode ? GameCanvas.currentSlot.careerColors : GameCanvas.currentSlot.colors)[GameCanvas.selectedModel];
                        int l = GameCanvas.carModels.length;
                        while (l-- > 0) {
                            GameCanvas.carModels[l].setRenderingEnable(l == GameCanvas.selectedModel);
                            if (this.labelMeshes[l] != null) {
                                this.labelMeshes[l].setRenderingEnable(false);
                            }
                            if (l != GameCanvas.selectedModel) {
                                this.spinAngles[l] = 0.0f;
                            }
                        }
                        this.changeState(9);
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            // Back: restores the car and colour saved on entry, detaches all cars from the
            // carousel, frees textures of the others and returns to the mode's menu. screenState
            // is 8 here, so changeState leaves the profile unchanged.
            this.carImages = null;
            GameCanvas.selectedModel = GameCanvas.savedModel;
            GameCanvas.selectedCell = GameCanvas.savedCell;
            for (int index = 0; index < 3; ++index) {
                this.carRoot.removeChild(GameCanvas.carModels[index]);
                if (index != GameCanvas.selectedModel) {
                    SceneTextures.clearTextures(GameCanvas.carModels[index]);
                }
            }
            SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
            SceneTextures.reset();
            clearKeys();
            this.selectWorld = null;
            resetTransform(GameCanvas.carModels[GameCanvas.selectedModel]);
            this.changeState(GameCanvas.secondMode ? 16 : 12);
        }
    }
    
    /**
     * Returns a node to identity placement: zero translation, no rotation, unit scale and no extra
     * matrix, so the same car group can be placed anew by the next scene.
     */
    private static void resetTransform(final Node node) {
        node.setTranslation(0.0f, 0.0f, 0.0f);
        node.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        node.setScale(1.0f, 1.0f, 1.0f);
        node.setTransform(null);
    }
    
    /**
     * Loads a car from resource 131130 + n with the M3G Loader, finds the World among the loaded
     * roots, and detaches and returns the Group child nearest the end of its child list after
     * resetting its placement. Returns null when loading yields nothing, no World or no Group;
     * counts one progress tick.
     */
    private static Group loadCarGroup(final int n) throws Exception {
        ++GameCanvas.elapsedTicks;
        World world = null;
        final Object3D[] load;
        if ((load = Loader.load(ResourceLoader.readData(131130 + n, 0), 0)) == null) {
            return null;
        }
        int length = load.length;
        while (length-- > 0) {
            if (load[length].getClass() == World.class) {
                world = (World)load[length];
                break;
            }
        }
        if (world == null) {
            return null;
        }
        int childCount = world.getChildCount();
        Node child;
        while (childCount-- > 0) {
            if ((child = world.getChild(childCount)) instanceof Group) {
                world.removeChild(child);
                resetTransform(child);
                return (Group)child;
            }
        }
        return null;
    }
    
    /**
     * Runs on the loader thread: saves the current car and colour for cancelling, builds the
     * picker world with camera, light and carousel, places the three cars 120 degrees apart with
     * the mode's colours, adds labels to locked career cars and renders the car names.
     */
    private void setupKartSelect() throws Exception {
        GameCanvas.savedModel = GameCanvas.selectedModel;
        GameCanvas.savedCell = GameCanvas.selectedCell;
        GameCanvas.animStart = 0;
        this.targetYaw = 0.0f;
        this.yaw = 0.0f;
        this.selectWorld = new World();
        // Same camera setup as the track carousel but lifted 5 units up and moved 75 units back.
        final Camera camera;
        (camera = new Camera()).setPerspective(90.0f, 1.3333334f, 0.1f, 2000.0f);
        final Transform transform;
        (transform = new Transform()).postTranslate(0.0f, 5.0f, 0.0f);
        transform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
        transform.postRotate(-20.0f, 1.0f, 0.0f, 0.0f);
        transform.postTranslate(0.0f, 0.0f, 75.0f);
        camera.setTransform(transform);
        this.selectWorld.addChild(camera);
        this.selectWorld.setActiveCamera(camera);
        final Light light;
        (light = new Light()).setColor(16777215);
        light.setIntensity(2.0f);
        light.setMode(128);
        this.selectWorld.addChild(light);
        final Background background;
        (background = new Background()).setColorClearEnable(false);
        this.selectWorld.setBackground(background);
        this.carRoot = new Group();
        this.selectWorld.addChild(this.carRoot);
        // Cars start at (0, 0, -35) and the point turns 120 degrees about Y per car, giving three
        // places on a circle of radius 35.
        final float[] array = { 0.0f, 0.0f, -35.0f, 1.0f };
        final Transform transform2;
        (transform2 = new Transform()).postRotate(120.0f, 0.0f, 1.0f, 0.0f);
        this.labelMeshes = new Mesh[3];
        for (int i = 0; i < 3; ++i) {
            // In career mode cars from unlockedCars() on are locked and get a copy of the label
            // quad.
            if (GameCanvas.secondMode) {
                if (i >= GameCanvas.currentSlot.unlockedCars()) {
                    SceneTextures.applyColor(GameCanvas.carModels[i], GameCanvas.currentSlot.careerColors[i]);
                    this.labelMeshes[i] = SceneTextures.copyMesh(this.labelMesh);
                    this.selectWorld.addChild(this.labelMeshes[i]);
                    this.labelMeshes[i].setAlignment(this.selectWorld.getActiveCamera(), 144, this.selectWorld.getActiveCamera(), 148);
                    this.labelMeshes[i].setRenderingEnable(true);
                }
                else {
                    SceneTextures.applyColor(GameCanvas.carModels[i], GameCanvas.currentSlot.careerColors[i]);
                }
            }
            else {
                SceneTextures.applyColor(GameCanvas.carModels[i], GameCanvas.currentSlot.colors[i]);
            }
            this.carRoot.addChild(GameCanvas.carModels[i]);
            GameCanvas.carModels[i].setTranslation(array[0], array[1], array[2]);
            GameCanvas.carModels[i].setRenderingEnable(true);
            transform2.transform(array);
            // Base facing 180 - 120 × i: car 0 at 180, car 1 at 60, car 2 at -60 degrees.
            this.baseAngles[i] = 180.0f - 360.0f * i / 3.0f;
            this.modelScales[i] = 1.0f;
            this.spinAngles[i] = 0.0f;
            GameCanvas.carModels[i].setOrientation(this.baseAngles[i], 0.0f, 1.0f, 0.0f);
        }
        SceneTextures.reset();
        this.carSelectMenu.setItem(0, 3, new Object[] { TextEntryScreen.makeItem(0, 1, " ") });
        // Starting yaw equals its target, so the chosen car faces the camera without a turn on
        // entry.
        this.yaw = (this.targetYaw = -GameCanvas.selectedModel * 360.0f / 3.0f);
        this.carImages = new Image[3];
        int j = this.carImages.length;
        while (j-- > 0) {
            // Element 0 of the font's render result is the image kept for each name.
            this.carImages[j] = TextEntryScreen.font.render(GameCanvas.modelNames[j], true)[0];
        }
    }
    
    /**
     * Race frame. Back toggles the pause menu after the lead-in while the player has not finished;
     * paused frames only draw that menu. Otherwise it advances the race in fixed 33 ms steps,
     * renders the world and HUD, and three seconds after the player finishes tears the race down
     * and opens the results.
     */
    private void drawGame(final Graphics graphics) throws Exception {
        if (GameCanvas.frameNumber[0] > 10 && (GameCanvas.keyCode == -7 || GameCanvas.keyCode == 8) && GameCanvas.keyDown && Race.player.finishTime < 0) {
            GameCanvas.paused = !GameCanvas.paused;
            this.pauseMenu.reset();
            this.pauseMenu.selectedItem = 0;
        }
        else if (GameCanvas.paused) {
            graphics.setColor(5927820);
            graphics.fillRect(0, 0, 320, 240);
            this.pauseMenu.draw(graphics);
            final int result;
            // Pause result 0 resumes, 1 quits to the menus through target 27 after releasing the
            // race, and any other value keeps the menu open.
            if ((result = this.pauseMenu.resultIndex) != 0) {
                if (result != 1) {
                    return;
                }
                Race.resetKarts();
                Race.player.dispose();
                SceneTextures.resetTextures();
                if (this.level != null) {
                    this.level.release();
                }
                this.level = null;
                this.pauseMenu = null;
                this.quickResultMenu = null;
                this.careerResultMenu = null;
                this.enterState(27);
            }
            GameCanvas.paused = false;
        }
        else {
            final int time;
            if (Race.player.finishTime > 0) {
                // finishTime is counted from raceStart, so finishTime + raceStart is the finishing
                // frame time; results open 3 s after it and the trail is switched off after 2 s.
                if (Race.player.finishTime + GameCanvas.raceStart < GameCanvas.totalFrameTime[0] - 3000) {
                    Race.sortRacers();
                    Race.resetKarts();
                    Race.player.dispose();
                    SceneTextures.resetTextures();
                    if (this.level != null) {
                        this.level.release();
                    }
                    this.level = null;
                    loadMenuText();
                    this.changeState(GameCanvas.secondMode ? 28 : 7);
                    return;
                }
                if (Race.player.finishTime + GameCanvas.raceStart < GameCanvas.totalFrameTime[0] - 2000) {
                    RaceHud.setTrail(false, Race.player);
                }
                time = Race.player.finishTime;
            }
            else {
                time = GameCanvas.totalFrameTime[0] - GameCanvas.raceStart;
            }
            RaceHud.setRaceTime(time);
            // Backlog over 200 ms is skipped, and raceStart moves forward by the skipped time so
            // the race clock does not count the stall. Example: totalFrameTime 1000 with animStart
            // 500 adds 300 to raceStart and sets animStart to 800.
            if (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 200) {
                GameCanvas.raceStart += GameCanvas.totalFrameTime[0] - 200 - GameCanvas.animStart;
                GameCanvas.animStart = GameCanvas.totalFrameTime[0] - 200;
            }
            // run the simulation in fixed 33 ms steps
            float step = 0.0f;
            // Collisions and the chase camera advance once per 33 ms step; step accumulates the
            // simulated seconds for Race.update.
            while (GameCanvas.totalFrameTime[0] - GameCanvas.animStart > 0) {
                Race.collide();
                GameCanvas.chaseCamera.update();
                GameCanvas.animStart = (int)(GameCanvas.animStart + 33.0f);
                step += 0.033f;
            }
            GameCanvas.chaseCamera.apply();
            // The simulation proper runs only after the ten-frame lead-in and when at least one
            // step passed; CPU drivers start once the countdown has ended.
            if (GameCanvas.frameNumber[0] > 10 && step > 0.0f) {
                if (GameCanvas.totalFrameTime[0] > GameCanvas.raceStart) {
                    Race.updateCpus();
                }
                Race.update(step);
                this.level.drawBackground(graphics);
                this.level.updateCurrentSector();
                Race.postUpdate();
                // Scene animation time wraps every 30 s.
                GameCanvas.world.animate(GameCanvas.totalFrameTime[0] % 30000);
                // Positive before the start, so the HUD can show the countdown.
                RaceHud.setCountdown(GameCanvas.raceStart - GameCanvas.totalFrameTime[0]);
            }
            else {
                // Frames 1 and 2 place the track sectors in two passes before the race runs.
                if (GameCanvas.frameNumber[0] == 1) {
                    this.level.placeSectors(true);
                }
                if (GameCanvas.frameNumber[0] == 2) {
                    this.level.placeSectors(false);
                }
            }
            GameCanvas.renderer.bindTarget(graphics, true, 0);
            GameCanvas.renderer.render(GameCanvas.world);
            GameCanvas.renderer.releaseTarget();
            RaceHud.render(graphics, step);
            if (Race.player.showsWarning() && GameCanvas.totalFrameTime[0] % 1000 > 500) {
                graphics.drawImage(this.blinkImage, (320 - this.blinkImage.getWidth()) / 2, 80, 20);
            }
            // The first ten frames are painted black; on the tenth the race start is set 3 s
            // ahead, which is the countdown.
            if (GameCanvas.frameNumber[0] <= 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                if (GameCanvas.frameNumber[0] == 10) {
                    GameCanvas.raceStart = GameCanvas.totalFrameTime[0] + 3000;
                }
            }
        }
    }
    
    /**
     * Formats milliseconds as MM:SS.hh, capping at 59:59.99 from one hour on. Example: 83456 ms
     * gives 1 minute, 23456 ms left, 23 seconds and 45 hundredths, "01:23.45".
     */
    private static String formatTime(final int n) {
        final int n2 = n / 60000;
        final int n3;
        final int n4 = (n3 = n - n2 * 60 * 1000) / 1000;
        final int n5 = (n3 - n4 * 1000) / 10;
        if (n2 > 59) {
            return "59:59.99";
        }
        return new StringBuffer().append(n2 / 10).append("").append(n2 % 10).append(":").append(n4 / 10).append(n4 % 10).append(".").append(n5 / 10).append(n5 % 10).toString();
    }
    
    /**
     * Switches screens: restarts the frame clock, asks for a full redraw, prepares the target's
     * menu or data, and stores the new screenState last so the branches can still see the screen
     * being left.
     */
    private void changeState(final int screenState) {
        resetFrameTimers(0);
        GameCanvas.needsRepaint = true;
        // State 2 starts the loader thread, which runs initGame because screenState is 2 and not
        // 26 by the time it checks.
        if (screenState == 2) {
            (GameCanvas.loaderThread = new Thread(this)).start();
        }
        else if (screenState == 4) {
            ChaseCamera.active.reset();
        }
        else if (screenState == 5) {
            this.mainMenu.reset();
            GameCanvas.animStart = 0;
            GameCanvas.midi.play(0, true, 50);
            GameCanvas.midi.trackIndex = 0;
            this.saveEnabled = true;
        }
        else if (screenState == 7) {
            // Finishing list with a blank line between names: four karts give 7 slots, rows at 0,
            // 2, 4 and 6 and spacers at 1, 3 and 5.
            if (Race.sorted.size() > 0) {
                final Object[] array = new Object[Race.sorted.size() * 2 - 1];
                int n = Race.sorted.size();
                while (n-- > 0) {
                    final Kart kart = (Kart)Race.sorted.elementAt(n);
                    array[n * 2] = TextEntryScreen.makeItem(3, 0, new String[] { new StringBuffer().append(kart.name).append(":").toString(), formatTime(kart.finishTime) });
                    if (n * 2 + 1 < array.length - 1) {
                        array[n * 2 + 1] = TextEntryScreen.makeItem(0, 0, " ");
                    }
                }
                this.quickResultMenu.addItem(3, array);
            }
        }
        else if (screenState == 8) {
            // The kart picker starts with no menu item selected.
            this.carSelectMenu.reset();
            this.carSelectMenu.selectedItem = -1;
        }
        else if (screenState == 11) {
            GameCanvas.animStart = 0;
            this.tabMenus[0].reset();
            GameCanvas.tabIndex = 0;
        }
        else if (screenState == 12) {
            GameCanvas.midi.play(0, true, 50);
            GameCanvas.midi.trackIndex = 0;
            this.quickRaceMenu.reset();
            GameCanvas.animStart = 0;
            // Returning from the colour picker stores the chosen car and colour as the quick race
            // defaults; this relies on screenState still holding 9.
            if (this.screenState == 9) {
                GameCanvas.currentSlot.car = GameCanvas.selectedModel;
                GameCanvas.currentSlot.colors[GameCanvas.selectedModel] = GameCanvas.selectedCell;
            }
            // The menu background shows the current car and is reset only when the car differs.
            if (MenuBackground.model != GameCanvas.carModels[GameCanvas.selectedModel]) {
                MenuBackground.setModel(GameCanvas.carModels[GameCanvas.selectedModel]);
            }
            this.quickRaceMenu.selectedItem = 0;
        }
        else if (screenState == 13) {
            GameCanvas.currentSlot = this.slots[this.slotIndex];
            GameCanvas.animStart = 0;
            this.slotNameMenu.reset();
            this.slotNameMenu.selectedItem = this.slotIndex;
        }
        else if (screenState == 14) {
            this.confirmMenu.reset();
            this.confirmMenu.selectedItem = 1;
            GameCanvas.animStart = 0;
        }
        else if (screenState == 15) {
            GameCanvas.animStart = 0;
            this.playMenu.reset();
        }
        else if (screenState == 16) {
            GameCanvas.midi.play(0, true, 50);
            GameCanvas.midi.trackIndex = 0;
            GameCanvas.animStart = 0;
            // A finished career shows state 29 instead; the recursive call sets screenState
            // itself, so this call returns before its own assignment.
            if (GameCanvas.currentSlot.isCareerDone()) {
                this.changeState(29);
                return;
            }
            this.careerMenu.reset();
            // Returning from the colour picker stores the chosen car and colour for the career.
            if (this.screenState == 9) {
                GameCanvas.currentSlot.careerCar = GameCanvas.selectedModel;
                GameCanvas.currentSlot.careerColors[GameCanvas.selectedModel] = GameCanvas.selectedCell;
            }
            if (MenuBackground.model != GameCanvas.carModels[GameCanvas.selectedModel]) {
                MenuBackground.setModel(GameCanvas.carModels[GameCanvas.selectedModel]);
            }
            this.careerMenu.selectedItem = 0;
        }
        else if (screenState == 17) {
            this.nameInputMenu.reset();
            GameCanvas.animStart = 0;
            this.nameInputMenu.setItem(0, 2, ResourceLoader.getText(197));
            this.nameInputMenu.beginInput(true);
            // Turns off the global keys while the name is typed.
            GameCanvas.inputEnabled = false;
        }
        else if (screenState == 18) {
            this.profileMenu.reset();
            this.profileMenu.selectedItem = 0;
            GameCanvas.animStart = 0;
        }
        else if (screenState == 19) {
            this.recordsMenu.reset();
            GameCanvas.animStart = 0;
        }
        else if (screenState == 20) {
            this.rankingMenus[0].reset();
            GameCanvas.animStart = 0;
            this.menuTab = 0;
        }
        else if (screenState == 21) {
            this.statusMenus[0].reset();
            GameCanvas.animStart = 0;
            this.menuTab = 0;
        }
        else if (screenState == 22) {
            this.optionsMenu.reset();
            GameCanvas.animStart = 0;
        }
        else if (screenState == 24) {
            this.languageMenu.reset();
            GameCanvas.animStart = 0;
        }
        else if (screenState == 25) {
            this.languageConfirmMenu.reset();
            this.languageConfirmMenu.selectedItem = 2;
            GameCanvas.animStart = 0;
        }
        else if (screenState == 28) {
            // Career results: same list layout as the quick race, and the winner's row decides
            // raceWon.
            GameCanvas.raceWon = false;
            if (Race.sorted.size() > 0) {
                final Object[] array = new Object[Race.sorted.size() * 2 - 1];
                int n = Race.sorted.size();
                while (n-- > 0) {
                    final Kart kart = (Kart)Race.sorted.elementAt(n);
                    array[n * 2] = TextEntryScreen.makeItem(3, 0, new String[] { new StringBuffer().append(kart.name).append(":").toString(), formatTime(kart.finishTime) });
                    if (n * 2 + 1 < array.length - 1) {
                        array[n * 2 + 1] = TextEntryScreen.makeItem(0, 0, " ");
                    }
                    // the player won this race
                    if (n == 0 && kart == Race.player) {
                        GameCanvas.raceWon = true;
                        // A win advances the career stage and adds the finish time to the career
                        // total. When that completes the career, a lower total becomes the best
                        // time (marked unsent), the total enters the local ranking, and the data
                        // is saved after every win.
                        ++GameCanvas.currentSlot.careerStage;
                        GameCanvas.currentSlot.careerTime += kart.finishTime;
                        if (GameCanvas.currentSlot.isCareerDone()) {
                            if (GameCanvas.currentSlot.careerTime < GameCanvas.currentSlot.bestTime) {
                                GameCanvas.currentSlot.bestTime = GameCanvas.currentSlot.careerTime;
                                GameCanvas.currentSlot.submitted = false;
                            }
                            this.addRanking();
                        }
                        this.saveRecords();
                    }
                }
                this.careerResultMenu.addItem(4, array);
            }
        }
        else if (screenState == 29) {
            this.resultMenu.reset();
            this.resultMenu.selectedItem = 1;
        }
        else if (screenState == 30) {
            this.confirmMenu.reset();
            this.confirmMenu.selectedItem = 1;
        }
        else if (screenState == 32) {
            GameCanvas.animStart = 0;
            this.helpMenu.reset();
        }
        this.screenState = screenState;
    }
    
    /**
     * Inserts the current profile's career time in the local ranking: it skips filled entries
     * whose time is not greater, so equal times keep the older entry first, inserts before the
     * first slower or empty entry, and drops the fifteenth entry. Example: times 50000, 60000 then
     * empty places, new 55000 goes to index 1.
     */
    private void addRanking() {
        int i = 0;
        int time;
        while ((time = ((Integer)((Object[])this.rankingEntries.elementAt(i))[1]).intValue()) >= 0 && time <= GameCanvas.currentSlot.careerTime) {
            ++i;
            if (i >= this.rankingEntries.size()) {
                break;
            }
        }
        this.rankingEntries.insertElementAt(new Object[] { GameCanvas.currentSlot.name, new Integer(GameCanvas.currentSlot.careerTime) }, i);
        if (this.rankingEntries.size() > 14) {
            this.rankingEntries.removeElementAt(this.rankingEntries.size() - 1);
        }
        this.buildRanking();
    }
    
    /**
     * Lays out the swatch row between the two arrows. Example with a 16-pixel arrow: cellWidth =
     * (304 - 32) / 7 = 38, cellX = 24, then the leftover 320 - 48 - 266 = 6 pixels are split,
     * giving cellX 27.
     */
    private static void initLayout() {
        GameCanvas.logoWidth = ResourceLoader.getImage(25).getWidth();
        GameCanvas.cellWidth = (304 - GameCanvas.logoWidth * 2) / GameCanvas.palette.length;
        GameCanvas.cellX = 8 + GameCanvas.logoWidth;
        GameCanvas.cellX += (320 - GameCanvas.cellX * 2 - GameCanvas.cellWidth * GameCanvas.palette.length) / 2;
        final int[] array = new int[GameCanvas.cellWidth];
        int n = GameCanvas.cellWidth;
        while (--n >= 0) {
            array[n] = 0;
        }
        // A 1-pixel-wide, fully transparent image cellWidth pixels tall; the colour menu uses it
        // as its item.
        GameCanvas.cellImage = Image.createRGBImage(array, 1, GameCanvas.cellWidth, true);
    }
    
    /**
     * First load on the loader thread: reads settings, loads texts for the saved language or the
     * default, creates the renderer and menu scene, builds the right arrow, loads textures, cars,
     * level data, light, chase camera and HUD, then builds either the first-run language menu or
     * the full menus and sets transitionReady.
     */
    private void initGame() throws Exception {
        this.loadSettings();
        // The first run loads fewer resources, so its progress bar expects 83 ticks against 196.
        if (this.selectedIndex < 0) {
            ResourceLoader.loadTexts(0, 0);
            GameCanvas.stateDuration = 83;
        }
        else {
            ResourceLoader.loadTexts(0, 0 + this.selectedIndex);
            GameCanvas.stateDuration = 196;
        }
        GameCanvas.scene = new World();
        final Background background;
        (background = new Background()).setColorClearEnable(false);
        GameCanvas.scene.setBackground(background);
        final Camera camera = new Camera();
        GameCanvas.scene.addChild(camera);
        GameCanvas.scene.setActiveCamera(camera);
        GameCanvas.renderer = Graphics3D.getInstance();
        ResourceLoader.requestGroup(6357095, 2);
        ResourceLoader.loadResource(4, 2);
        ResourceLoader.loadResource(5, 2);
        TextEntryScreen.loadAssets();
        TextEntryScreen.loadLayout();
        final Image image;
        final int width = (image = (Image)ResourceLoader.loadResource(25, 2)).getWidth();
        final int height = image.getHeight();
        final int[] array;
        image.getRGB(array = new int[width * height], 0, width, 0, 0, width, height);
        // mirror the arrow horizontally
        int i = height;
        while (i-- > 0) {
            final int n = i * width;
            int j = width / 2;
            while (j-- > 0) {
                // Each row swaps column j with width - 1 - j over the left half; for width 10,
                // column 0 swaps with 9 and 4 with 5.
                final int n2 = width - 1 - j;
                final int n3 = array[n + j];
                array[n + j] = array[n + n2];
                array[n + n2] = n3;
            }
        }
        final Image rgbImage = Image.createRGBImage(array, width, height, true);
        ResourceLoader.putImage(ImageKeys.ARROW_RIGHT, rgbImage);
        ResourceLoader.loadRequested();
        SceneTextures.loadTextures();
        ResourceLoader.loadRequested();
        this.buildLabelMesh((Image)ResourceLoader.loadResource(61, 0));
        Race.loadAssets();
        Particle.init(GameCanvas.world, Race.player.emitters);
        Particle.loadTextures();
        ResourceLoader.loadRequested();
        // Each car must get its textures before the colour of the selected one is applied.
        for (int k = 0; k < 3; ++k) {
            GameCanvas.carModels[k] = loadCarGroup(k);
            SceneTextures.ensureTextures(GameCanvas.carModels[k]);
        }
        SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
        SceneTextures.flushTextures();
        ResourceLoader.requestGroup(327762, 1);
        ResourceLoader.requestGroup(786520, 2);
        ResourceLoader.loadRequested();
        Level.loadData();
        ResourceLoader.unloadGroup(327762, 3);
        SegmentModel.loadAll();
        new Light();
        final Light light;
        (light = new Light()).setColor(16777215);
        light.setIntensity(2.0f);
        light.setMode(128);
        GameCanvas.world.addChild(light);
        GameCanvas.chaseCamera = new ChaseCamera(0.0f, -6.0f, 30.0f);
        GameCanvas.renderer.addLight(light, new Transform());
        RaceHud.initialize();
        this.buildTrackScene();
        RaceStatsClient.load();
        initLayout();
        // First run: only the language list and an empty local ranking exist until a language is
        // chosen.
        if (this.selectedIndex < 0) {
            loadMenuText();
            this.buildLanguageMenu();
            this.languageMenu.showOverlay = false;
            this.clearRanking();
        }
        else {
            loadMenuText();
            this.buildMainMenus();
            this.mainMenu.setItem(1, 1, fitLabel(GameCanvas.currentSlot.name));
            this.slotNameMenu.setHeading(fitLabel(GameCanvas.currentSlot.name));
        }
        MenuBackground.setModel(GameCanvas.carModels[GameCanvas.selectedModel]);
        GameCanvas.transitionReady = true;
    }
    
    /**
     * Builds the label template: a 16 × 16 quad lying in the XZ plane around the origin with the
     * given image as texture; drawKartSelect aligns copies of it to the camera.
     */
    private void buildLabelMesh(final Image image) {
        final Appearance appearance = SceneTextures.makeAppearance(image);
        final VertexArray vertexArray;
        (vertexArray = new VertexArray(4, 3, 2)).set(0, 4, new short[] { -8, 0, -8, 8, 0, -8, 8, 0, 8, -8, 0, 8 });
        final VertexArray vertexArray2;
        (vertexArray2 = new VertexArray(4, 2, 1)).set(0, 4, new byte[] { 1, 1, 0, 1, 0, 0, 1, 0 });
        final VertexArray vertexArray3;
        (vertexArray3 = new VertexArray(4, 3, 2)).set(0, 4, new short[] { 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, -1 });
        final VertexBuffer vertexBuffer;
        (vertexBuffer = new VertexBuffer()).setPositions(vertexArray, 1.0f, new float[] { 0.0f, 0.0f, 0.0f });
        vertexBuffer.setNormals(vertexArray3);
        vertexBuffer.setDefaultColor(0);
        vertexBuffer.setTexCoords(0, vertexArray2, 1.0f, new float[] { 0.0f, 0.0f, 0.0f });
        // Strip order 0, 1, 3, 2 forms the quad from two triangles sharing the 1 to 3 diagonal.
        this.labelMesh = new Mesh(vertexBuffer, new TriangleStripArray(new int[] { 0, 1, 3, 2 }, new int[] { 4 }), appearance);
    }
    
    /**
     * Loads the large and small bitmap fonts, hands them to the menu and HUD, and reloads track
     * and car names from texts 112 to 117 and 198 to 200; called whenever texts may have changed.
     */
    private static void loadMenuText() throws Exception {
        ResourceLoader.loadRequested();
        final BitmapFont largeFont = BitmapFont.load(20, ResourceLoader.readData(101, 0), 5, true);
        final BitmapFont smallFont = BitmapFont.load(8, ResourceLoader.readData(102, 0), -3, false);
        ResourceLoader.loadRequested();
        TextEntryScreen.init(largeFont, smallFont, ResourceLoader.getText(180));
        RaceHud.loadGlyphs(largeFont);
        GameCanvas.trackNames = new String[] { ResourceLoader.getText(112), ResourceLoader.getText(113), ResourceLoader.getText(114), ResourceLoader.getText(115), ResourceLoader.getText(116), ResourceLoader.getText(117) };
        GameCanvas.modelNames = new String[] { ResourceLoader.getText(198), ResourceLoader.getText(199), ResourceLoader.getText(200) };
    }
    
    /**
     * Builds the language list: the heading is text 140 on first run, otherwise text 139 with the
     * current language. The current language is added as kind 0 and the others as kind 1, and
     * pendingIndex points at index 1 when the current language is 0, else at 0.
     */
    private void buildLanguageMenu() {
        String s = ResourceLoader.getText(140);
        if (this.selectedIndex >= 0) {
            s = new StringBuffer().append(ResourceLoader.getText(139)).append(": ").append(ResourceLoader.getText(141 + this.selectedIndex)).toString();
        }
        this.languageMenu = new TextEntryScreen(s);
        for (int i = 0; i < 6; ++i) {
            this.languageMenu.addItem((this.selectedIndex == i) ? 0 : 1, ResourceLoader.getText(141 + i));
        }
        this.languageMenu.pendingIndex = ((this.selectedIndex == 0) ? 1 : 0);
    }
    
    /**
     * Drops the menus before a race loads; helpMenu and nameInputMenu are not cleared here.
     */
    private void clearMenus() {
        this.languageConfirmMenu = null;
        this.confirmMenu = null;
        this.mainMenu = null;
        this.playMenu = null;
        for (int i = 0; i < 3; ++i) {
            this.tabMenus[i] = null;
        }
        this.quickRaceMenu = null;
        this.careerMenu = null;
        this.resultMenu = null;
        this.slotNameMenu = null;
        this.profileMenu = null;
        this.recordsMenu = null;
        this.optionsMenu = null;
        this.languageMenu = null;
        for (int j = 0; j < 1; ++j) {
            this.rankingMenus[0] = null;
            this.statusMenus[0] = null;
        }
        this.trackSelectMenu = null;
        this.carSelectMenu = null;
        this.colorMenu = null;
    }
    
    /**
     * Updates menus after the profile or career changed. With b true it also clears the menu
     * background and restores the mode's car and colour on a reset model. It then rebuilds either
     * the career-finished screen or the career menu, depending on isCareerDone, and refreshes the
     * profile and quick race labels.
     */
    private void refreshMenus(final boolean b) throws Exception {
        if (b) {
            MenuBackground.clear();
            if (GameCanvas.secondMode) {
                GameCanvas.selectedModel = GameCanvas.currentSlot.careerCar;
                GameCanvas.selectedCell = GameCanvas.currentSlot.careerColors[GameCanvas.selectedModel];
            }
            else {
                GameCanvas.selectedModel = GameCanvas.currentSlot.car;
                GameCanvas.selectedCell = GameCanvas.currentSlot.colors[GameCanvas.selectedModel];
            }
            resetTransform(GameCanvas.carModels[GameCanvas.selectedModel]);
            SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
            MenuBackground.setModel(GameCanvas.carModels[GameCanvas.selectedModel]);
            GameCanvas.carModels[GameCanvas.selectedModel].setRenderingEnable(true);
        }
        this.mainMenu.setItem(1, 1, fitLabel(GameCanvas.currentSlot.name));
        if (GameCanvas.currentSlot.isCareerDone()) {
            this.careerMenu = null;
            this.resultMenu = new TextEntryScreen(ResourceLoader.getText(183));
            this.resultMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(187)), TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(188)), TextEntryScreen.makeItem(1, 1, " "), TextEntryScreen.makeItem(5, 0, new String[] { "", new StringBuffer().append(ResourceLoader.getText(190)).append(": ").toString(), formatTime(GameCanvas.currentSlot.bestTime) }), TextEntryScreen.makeItem(5, 0, new String[] { "", new StringBuffer().append(ResourceLoader.getText(189)).append(": ").toString(), formatTime(GameCanvas.currentSlot.careerTime) }) });
            if (RaceStatsClient.ready && !GameCanvas.currentSlot.submitted) {
                this.resultMenu.addItem(1, ResourceLoader.getText(191));
            }
            this.resultMenu.addItem(1, ResourceLoader.getText(192));
            this.resultMenu.addItem(1, ResourceLoader.getText(103));
        }
        else {
            this.resultMenu = null;
            this.careerMenu = new TextEntryScreen(ResourceLoader.getText(119));
            this.careerMenu.addItem(1, ResourceLoader.getText(106));
            this.careerMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(107)).append(": ").append(GameCanvas.modelNames[GameCanvas.currentSlot.careerCar]).toString());
            this.careerMenu.addItem(0, new StringBuffer().append(ResourceLoader.getText(110)).append(": ").append(GameCanvas.trackNames[GameCanvas.currentSlot.careerTrack()]).toString());
            this.careerMenu.addItem(0, new StringBuffer().append(ResourceLoader.getText(118)).append(": ").append(GameCanvas.currentSlot.careerLaps()).toString());
            this.careerMenu.addItem(1, ResourceLoader.getText(124));
            this.careerMenu.selectedItem = 0;
        }
        this.mainMenu.setItem(1, 1, fitLabel(GameCanvas.currentSlot.name));
        this.slotNameMenu.setHeading(fitLabel(GameCanvas.currentSlot.name));
        this.slotNameMenu.setItem(this.slotIndex, 1, GameCanvas.currentSlot.name);
        this.quickRaceMenu.setItem(1, 1, new StringBuffer().append(ResourceLoader.getText(107)).append(": ").append(GameCanvas.modelNames[GameCanvas.currentSlot.car]).toString());
        this.quickRaceMenu.setItem(2, 1, new StringBuffer().append(ResourceLoader.getText(110)).append(": ").append(GameCanvas.trackNames[GameCanvas.currentSlot.track]).toString());
        this.quickRaceMenu.setItem(3, 1, new StringBuffer().append(ResourceLoader.getText(118)).append(": ").append(GameCanvas.currentSlot.laps).toString());
    }
    
    /**
     * Resets the local ranking to 14 empty places (name " ", time -1).
     */
    private void clearRanking() {
        this.rankingEntries.removeAllElements();
        for (int i = 0; i < 14; ++i) {
            this.rankingEntries.addElement(new Object[] { " ", new Integer(-1) });
        }
    }
    
    /**
     * Rebuilds the local ranking page. Empty places come after filled ones, so an empty first
     * place means the ranking is empty and only text 128 is shown.
     */
    private void buildRanking() {
        for (int i = 0; i < 1; ++i) {
            this.rankingMenus[0] = new TextEntryScreen(ResourceLoader.getText(127));
            Object[] array;
            if (((Integer)((Object[])this.rankingEntries.elementAt(0))[1]).intValue() >= 0) {
                array = new Object[14];
                int n = 14;
                while (n-- > 0) {
                    final int n2 = 0 + n;
                    final Object[] entry = (Object[])this.rankingEntries.elementAt(n2);
                    // Rows read rank, ". name " and the formatted time; empty places show as a
                    // blank line.
                    final String string = new StringBuffer().append(". ").append((String)entry[0]).append(" ").toString();
                    final int time;
                    if ((time = ((Integer)entry[1]).intValue()) < 0) {
                        array[n] = TextEntryScreen.makeItem(1, 0, " ");
                    }
                    else {
                        final String formatted = formatTime(time);
                        array[n] = TextEntryScreen.makeItem(5, 0, new String[] { new StringBuffer().append("").append(n2 + 1).toString(), string, formatted });
                    }
                }
            }
            else {
                (array = new Object[1])[0] = TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(128));
            }
            this.rankingMenus[0].addItem(4, array);
        }
    }
    
    /**
     * Builds every menu from the current texts, profile and settings. Optional entries (music,
     * help link, upload, online ranking) are added only when their conditions hold, which is why
     * the handlers compute indices from the same conditions.
     */
    private void buildMainMenus() {
        this.languageConfirmMenu = new TextEntryScreen(ResourceLoader.getText(177));
        this.languageConfirmMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(147)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(148)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(149)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(150)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(151)) });
        this.languageConfirmMenu.addItem(1, ResourceLoader.getText(178));
        this.languageConfirmMenu.addItem(1, ResourceLoader.getText(179));
        this.languageConfirmMenu.selectedItem = 2;
        this.confirmMenu = new TextEntryScreen(ResourceLoader.getText(177));
        this.confirmMenu.addItem(1, ResourceLoader.getText(178));
        this.confirmMenu.addItem(1, ResourceLoader.getText(179));
        this.confirmMenu.selectedItem = 1;
        this.mainMenu = new TextEntryScreen(ResourceLoader.getText(103));
        this.mainMenu.addItem(1, ResourceLoader.getText(104));
        this.mainMenu.addItem(1, fitLabel(GameCanvas.currentSlot.name));
        this.mainMenu.addItem(1, ResourceLoader.getText(125));
        this.mainMenu.addItem(1, ResourceLoader.getText(135));
        this.mainMenu.addItem(1, ResourceLoader.getText(196));
        this.mainMenu.addItem(1, ResourceLoader.getText(176));
        this.mainMenu.selectedItem = 0;
        this.playMenu = new TextEntryScreen(ResourceLoader.getText(104));
        this.playMenu.addItem(1, ResourceLoader.getText(105));
        this.playMenu.addItem(1, ResourceLoader.getText(119));
        this.playMenu.addItem(1, ResourceLoader.getText(124));
        this.helpMenu = new TextEntryScreen(ResourceLoader.getText(196));
        this.helpMenu.addItem(1, ResourceLoader.getText(152));
        if (App.dataValid) {
            this.helpMenu.addItem(1, ResourceLoader.getText(195));
        }
        this.helpMenu.addItem(1, ResourceLoader.getText(124));
        this.tabMenus[0] = new TextEntryScreen(ResourceLoader.getText(153));
        this.tabMenus[0].addItem(4, new Object[] { TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(154)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(155)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(156)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(157)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(158)), TextEntryScreen.makeItem(2, 1, ResourceLoader.getImage(91)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(159)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(160)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(161)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(162)) });
        this.tabMenus[0].setCounter(1, 3);
        this.tabMenus[1] = new TextEntryScreen(ResourceLoader.getText(163));
        this.tabMenus[1].addItem(4, new Object[] { TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(164)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(165)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(166)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(167)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(168)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(169)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(170)), TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(171)), TextEntryScreen.makeItem(2, 1, ResourceLoader.getImage(96)) });
        this.tabMenus[1].setCounter(2, 3);
        this.tabMenus[2] = new TextEntryScreen(ResourceLoader.getText(172));
        final Object[] array;
        // Without the music option the third help page omits text 174.
        if ((App.launchState & 0x1) == 0x0) {
            array = new Object[3];
            array[0] = TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(173));
            array[1] = TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(174));
            array[2] = TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(175));
        }
        else {
            array = new Object[2];
            array[0] = TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(173));
            array[1] = TextEntryScreen.makeItem(1, 0, ResourceLoader.getText(175));
        }
        this.tabMenus[2].addItem(4, array);
        this.tabMenus[2].setCounter(3, 3);
        this.quickRaceMenu = new TextEntryScreen(ResourceLoader.getText(105));
        this.quickRaceMenu.addItem(1, ResourceLoader.getText(106));
        this.quickRaceMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(107)).append(": ").append(GameCanvas.modelNames[GameCanvas.currentSlot.car]).toString());
        this.quickRaceMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(110)).append(": ").append(GameCanvas.trackNames[GameCanvas.currentSlot.track]).toString());
        this.quickRaceMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(118)).append(": ").append(GameCanvas.currentSlot.laps).toString());
        this.quickRaceMenu.addItem(1, ResourceLoader.getText(124));
        // A finished career gets the result screen instead of the career menu, with the same item
        // order drawCareerComplete expects.
        if (GameCanvas.currentSlot.isCareerDone()) {
            this.resultMenu = new TextEntryScreen(ResourceLoader.getText(187));
            this.resultMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(188)), TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(119)), TextEntryScreen.makeItem(1, 1, " "), TextEntryScreen.makeItem(5, 0, new String[] { "", new StringBuffer().append(ResourceLoader.getText(190)).append(": ").toString(), formatTime(GameCanvas.currentSlot.bestTime) }), TextEntryScreen.makeItem(5, 0, new String[] { "", new StringBuffer().append(ResourceLoader.getText(189)).append(": ").toString(), formatTime(GameCanvas.currentSlot.careerTime) }) });
            if (RaceStatsClient.ready && !GameCanvas.currentSlot.submitted) {
                this.resultMenu.addItem(1, ResourceLoader.getText(191));
            }
            this.resultMenu.addItem(1, ResourceLoader.getText(192));
            this.resultMenu.addItem(1, ResourceLoader.getText(103));
        }
        else {
            this.careerMenu = new TextEntryScreen(ResourceLoader.getText(119));
            this.careerMenu.addItem(1, ResourceLoader.getText(106));
            this.careerMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(107)).append(": ").append(GameCanvas.modelNames[GameCanvas.currentSlot.careerCar]).toString());
            this.careerMenu.addItem(0, new StringBuffer().append(ResourceLoader.getText(110)).append(": ").append(GameCanvas.trackNames[GameCanvas.currentSlot.careerTrack()]).toString());
            this.careerMenu.addItem(0, new StringBuffer().append(ResourceLoader.getText(118)).append(": ").append(GameCanvas.currentSlot.careerLaps()).toString());
            this.careerMenu.addItem(1, ResourceLoader.getText(124));
            this.careerMenu.selectedItem = 0;
        }
        final String fitLabel = fitLabel(GameCanvas.currentSlot.name);
        this.slotNameMenu = new TextEntryScreen(fitLabel);
        // Empty slots are listed with the placeholder text 121.
        for (int i = 0; i < this.slots.length; ++i) {
            this.slotNameMenu.addItem(1, (this.slots[i].name.length() == 0) ? ResourceLoader.getText(121) : this.slots[i].name);
        }
        this.slotNameMenu.addItem(1, ResourceLoader.getText(124));
        this.slotNameMenu.selectedItem = 0;
        this.profileMenu = new TextEntryScreen("");
        this.profileMenu.addItem(1, ResourceLoader.getText(122));
        this.profileMenu.addItem(1, ResourceLoader.getText(123));
        this.profileMenu.addItem(1, ResourceLoader.getText(124));
        this.profileMenu.selectedItem = 0;
        this.recordsMenu = new TextEntryScreen(ResourceLoader.getText(125));
        this.recordsMenu.addItem(1, ResourceLoader.getText(126));
        if (RaceStatsClient.ready) {
            this.recordsMenu.addItem(1, ResourceLoader.getText(129));
        }
        this.recordsMenu.addItem(1, ResourceLoader.getText(194));
        this.recordsMenu.addItem(1, ResourceLoader.getText(124));
        this.optionsMenu = new TextEntryScreen(ResourceLoader.getText(135));
        if ((App.launchState & 0x1) == 0x0) {
            this.optionsMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(136)).append(": ").append(ResourceLoader.getText(GameCanvas.midi.enabled ? 137 : 138)).toString());
        }
        this.optionsMenu.addItem(1, new StringBuffer().append(ResourceLoader.getText(139)).append(": ").append(ResourceLoader.getText(141 + this.selectedIndex)).toString());
        this.optionsMenu.addItem(1, ResourceLoader.getText(124));
        this.buildLanguageMenu();
        this.languageMenu.showOverlay = true;
        this.buildRanking();
        this.trackSelectMenu = new TextEntryScreen(ResourceLoader.getText(111));
        this.trackSelectMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(0, 1, GameCanvas.trackNames[GameCanvas.currentSlot.track]) });
        this.carSelectMenu = new TextEntryScreen(ResourceLoader.getText(108));
        this.carSelectMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(0, 1, " ") });
        this.colorMenu = new TextEntryScreen(ResourceLoader.getText(109));
        this.colorMenu.addItem(3, new Object[] { TextEntryScreen.makeItem(2, 1, GameCanvas.cellImage) });
        this.nameInputMenu = new TextEntryScreen(ResourceLoader.getText(121));
        this.nameInputMenu.addItem(2, "");
        this.nameInputMenu.selectedItem = 0;
        this.nameInputMenu.showOverlay = true;
        // Frees the replaced menu objects before the next load continues.
        System.gc();
        Thread.yield();
    }
    
    /**
     * Maps keys to MIDP game actions: key -6 and key code 10 act as FIRE; the digits 2, 4, 5, 6
     * and 8 map to UP, LEFT, FIRE, RIGHT and DOWN; other digits, * and # give 0 so they move
     * nothing. Any other key uses getGameAction, and an exception from it gives 0.
     */
    private int mapKey(final int n) {
        try {
            int gameAction = 0;
            gameAction = ((n == -6) ? 8 : this.getGameAction(n));
            if (n == 49) {
                gameAction = 0;
            }
            if (n == 50) {
                gameAction = 1;
            }
            if (n == 51) {
                gameAction = 0;
            }
            if (n == 52) {
                gameAction = 2;
            }
            if (n == 53) {
                gameAction = 8;
            }
            if (n == 10) {
                gameAction = 8;
            }
            if (n == 54) {
                gameAction = 5;
            }
            if (n == 55) {
                gameAction = 0;
            }
            if (n == 56) {
                gameAction = 6;
            }
            if (n == 57) {
                gameAction = 0;
            }
            if (n == 48) {
                gameAction = 0;
            }
            if (n == 35) {
                gameAction = 0;
            }
            if (n == 42) {
                gameAction = 0;
            }
            return gameAction;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Key code 113 quits at once unless text entry has disabled input.
     */
    public final void keyPressed(final int keyCode) {
        if (keyCode == 113 && GameCanvas.inputEnabled) {
            App.quit();
        }
        GameCanvas.keyCode = keyCode;
        GameCanvas.keyAction = this.mapKey(keyCode);
        GameCanvas.keyDown = true;
    }
    
    /**
     * A release leaves keyDown alone; paint clears all key state on the next frame because keyUp
     * is set.
     */
    public final void keyReleased(final int keyCode) {
        GameCanvas.keyCode = keyCode;
        GameCanvas.keyAction = this.mapKey(keyCode);
        GameCanvas.keyUp = true;
    }
    
    /**
     * Loader thread body, chosen by target: 27 rebuilds menus after a race, 31 reloads the
     * language, and with screenState 26 the pickers, profile setup, online ranking, race or menu
     * refresh load; without a transition it runs initGame. It sets transitionReady when the work
     * ends, shows any exception message and clears loaderThread.
     */
    public final void run() {
        try {
            // The status fields are read only after this pause; changeState(2) stores screenState
            // right after starting the thread.
            Thread.sleep(100L);
            if (GameCanvas.currentState == 27) {
                GameCanvas.loaderThread.setPriority(1);
                System.gc();
                if (TextEntryScreen.font == null) {
                    loadMenuText();
                }
                resetTransform(GameCanvas.carModels[GameCanvas.selectedModel]);
                SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
                SceneTextures.reset();
                MenuBackground.setModel(GameCanvas.carModels[GameCanvas.selectedModel]);
                this.buildMainMenus();
                GameCanvas.transitionReady = true;
            }
            else if (GameCanvas.currentState == 31) {
                GameCanvas.loaderThread.setPriority(1);
                ResourceLoader.loadTexts(0, 0 + this.selectedIndex);
                ResourceLoader.requestGroup(6357095, 2);
                ResourceLoader.loadRequested();
                loadMenuText();
                this.buildMainMenus();
                GameCanvas.transitionReady = true;
            }
            else if (this.screenState == 26) {
                if (GameCanvas.currentState == 10) {
                    this.loadTrackThumbnails();
                }
                else if (GameCanvas.currentState == 8) {
                    this.setupKartSelect();
                }
                else if (GameCanvas.currentState != 5 && GameCanvas.currentState != 16) {
                    if (GameCanvas.currentState == 17) {
                        // First-run setup: three blank profiles with slot 0 current, texts for the
                        // chosen language, and menus; the name entry overlay is turned off.
                        this.slots = new Profile[3];
                        GameCanvas.currentSlot = (this.slots[0] = new Profile(""));
                        this.slots[1] = new Profile("");
                        this.slots[2] = new Profile("");
                        ResourceLoader.loadTexts(0, 0 + this.selectedIndex);
                        ResourceLoader.requestGroup(6357095, 2);
                        ResourceLoader.loadRequested();
                        loadMenuText();
                        this.buildMainMenus();
                        this.nameInputMenu.showOverlay = false;
                    }
                    else if (GameCanvas.currentState == 21) {
                        // Menus are refreshed only after a successful fetch, since upload or
                        // re-registration may change the career-finished screen.
                        this.fetched = this.fetchRanking();
                        if (this.fetched) {
                            this.refreshMenus(false);
                        }
                    }
                    else if (GameCanvas.currentState == 4) {
                        // Race load: frees menu music and menus, builds the pause menu and warning
                        // image, sets CPU difficulty and lap count for the mode, switches to the
                        // mode's car and colour when they differ, then loads the level and places
                        // the karts.
                        GameCanvas.midi.trackIndex = -1;
                        GameCanvas.midi.release();
                        this.clearMenus();
                        this.pauseMenu = new TextEntryScreen(ResourceLoader.getText(182));
                        this.pauseMenu.addItem(1, ResourceLoader.getText(183));
                        this.pauseMenu.addItem(1, ResourceLoader.getText(184));
                        this.blinkImage = TextEntryScreen.font.image(ResourceLoader.getText(193), 16711680);
                        GameCanvas.animStart = 0;
                        boolean modelChanged = false;
                        MenuBackground.clear();
                        final int track;
                        if (GameCanvas.secondMode) {
                            // Career difficulty comes from the profile; quick races use 2.
                            Cpu.difficulty = GameCanvas.currentSlot.careerDifficulty();
                            this.careerResultMenu = new TextEntryScreen(ResourceLoader.getText(181));
                            track = GameCanvas.currentSlot.careerTrack();
                            RaceHud.setLapCount(GameCanvas.currentSlot.careerLaps());
                            RaceHud.setLap(1);
                            RaceHud.setTrail(GameData.trailFlags[GameCanvas.currentSlot.careerTrack()], Race.player);
                            if (GameCanvas.selectedModel != GameCanvas.currentSlot.careerCar || GameCanvas.selectedCell != GameCanvas.currentSlot.careerColors[GameCanvas.selectedModel]) {
                                GameCanvas.selectedModel = GameCanvas.currentSlot.careerCar;
                                GameCanvas.selectedCell = GameCanvas.currentSlot.careerColors[GameCanvas.selectedModel];
                                modelChanged = true;
                            }
                        }
                        else {
                            Cpu.difficulty = 2;
                            this.quickResultMenu = new TextEntryScreen(ResourceLoader.getText(181));
                            track = GameCanvas.currentSlot.track;
                            RaceHud.setLapCount(GameCanvas.currentSlot.laps);
                            RaceHud.setLap(1);
                            RaceHud.setTrail(GameData.trailFlags[GameCanvas.currentSlot.track], Race.player);
                            if (GameCanvas.selectedModel != GameCanvas.currentSlot.car || GameCanvas.selectedCell != GameCanvas.currentSlot.colors[GameCanvas.selectedModel]) {
                                GameCanvas.selectedModel = GameCanvas.currentSlot.car;
                                GameCanvas.selectedCell = GameCanvas.currentSlot.colors[GameCanvas.selectedModel];
                                modelChanged = true;
                            }
                        }
                        if (modelChanged) {
                            GameCanvas.carModels[GameCanvas.selectedModel].setRenderingEnable(true);
                            SceneTextures.applyColor(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedCell);
                        }
                        resetTransform(GameCanvas.carModels[GameCanvas.selectedModel]);
                        // The player's kart uses the selected car group, and the other karts'
                        // skins are chosen from the player's colour.
                        Race.player.setModel(GameCanvas.carModels[GameCanvas.selectedModel], GameCanvas.selectedModel);
                        Race.assignSkins(GameCanvas.selectedCell);
                        System.gc();
                        this.level = Level.load(track);
                        this.level.applyTextures();
                        SceneTextures.flushTextures();
                        Race.prepare();
                        Race.placeOnGrid();
                        Race.player.name = GameCanvas.currentSlot.name;
                    }
                }
                else {
                    this.refreshMenus(true);
                }
                GameCanvas.transitionReady = true;
            }
            else {
                this.initGame();
            }
        }
        catch (Exception ex) {
            this.showMessage(ex.getMessage());
        }
        // Cleared even after an exception, so priority changes elsewhere find no stale thread.
        GameCanvas.loaderThread = null;
    }
    
    /**
     * Signs in to the stats service and builds the online ranking page. With no token it registers
     * the profile name; with a token it logs in, and a 401 reply re-registers, marks the best time
     * unsent and saves. Any other reply besides 200 counts as failure. On success a pending upload
     * posts the best time, and the page lists the rows returned; on failure it shows four message
     * lines.
     */
    private boolean fetchRanking() throws IOException {
        boolean b = false;
        if (GameCanvas.currentSlot.token == null) {
            b = ((GameCanvas.currentSlot.token = RaceStatsClient.register(GameCanvas.currentSlot.name)) != null);
        }
        else {
            final int status;
            if ((status = RaceStatsClient.login(GameCanvas.currentSlot.token)) == 401) {
                if (b = ((GameCanvas.currentSlot.token = RaceStatsClient.register(GameCanvas.currentSlot.name)) != null)) {
                    GameCanvas.currentSlot.submitted = false;
                }
                this.saveRecords();
            }
            else if (status == 200) {
                b = true;
            }
        }
        if (this.pendingUpload && b) {
            RaceStatsClient.postBestRaceStats(GameCanvas.currentSlot.bestTime);
            GameCanvas.currentSlot.submitted = true;
            this.saveRecords();
            this.pendingUpload = false;
        }
        for (int i = 0; i < 1; ++i) {
            this.statusMenus[i] = new TextEntryScreen(ResourceLoader.getText(130));
            this.rankingRows.removeAllElements();
            if (!b) {
                this.statusMenus[i].addItem(4, new Object[] { TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(131)), TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(132)), TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(133)), TextEntryScreen.makeItem(1, 1, ResourceLoader.getText(134)) });
                return false;
            }
            RaceStatsClient.getRaceStats(this.rankingRows, 14);
            // each row is stored as four elements: rank, name, time, own-entry flag
            final int n = (this.rankingRows.size() / 4 > 14) ? 12 : 14;
            final Object[] array = new Object[14];
            for (int j = 0; j < n; ++j) {
                if (j < this.rankingRows.size() / 4) {
                    final int rank = ((Integer)this.rankingRows.elementAt(j * 4 + 0)).intValue();
                    final String string = new StringBuffer().append(". ").append((String)this.rankingRows.elementAt(j * 4 + 1)).toString();
                    final int time = ((Integer)this.rankingRows.elementAt(j * 4 + 2)).intValue();
                    // A non-zero fourth element selects item kind 4 instead of 5 for that row.
                    if (((Integer)this.rankingRows.elementAt(j * 4 + 3)).intValue() != 0) {
                        array[j] = TextEntryScreen.makeItem(4, 0, new String[] { new StringBuffer().append("").append(rank + 1).toString(), string, formatTime(time) });
                    }
                    else {
                        array[j] = TextEntryScreen.makeItem(5, 0, new String[] { new StringBuffer().append("").append(rank + 1).toString(), string, formatTime(time) });
                    }
                }
                else {
                    array[j] = TextEntryScreen.makeItem(1, 0, " ");
                }
            }
            if (this.rankingRows.size() / 4 > 14) {
                array[n] = TextEntryScreen.makeItem(1, 0, "--------------------------------");
                final int last = this.rankingRows.size() / 4 - 1;
                final int rank = ((Integer)this.rankingRows.elementAt(last * 4 + 0)).intValue();
                final String string2 = new StringBuffer().append(". ").append((String)this.rankingRows.elementAt(last * 4 + 1)).toString();
                final int time = ((Integer)this.rankingRows.elementAt(last * 4 + 2)).intValue();
                array[n + 1] = TextEntryScreen.makeItem(4, 0, new String[] { new StringBuffer().append("").append(rank + 1).toString(), string2, formatTime(time) });
            }
            this.statusMenus[i].addItem(4, array);
        }
        return true;
    }
    
    /**
     * Race time in milliseconds; negative during the countdown.
     */
    public static int playTime() {
        return GameCanvas.totalFrameTime[0] - GameCanvas.raceStart;
    }
    
    /**
     * Reads record 1 of store "parameters": language byte, profile index byte, three profiles, car
     * and colour bytes, 14 ranking entries of UTF name and int time, and the music flag. midi must
     * already exist. Any failure, including a missing record on first start, leaves selectedIndex
     * -1 and slotIndex 0, which starts the first-run flow.
     */
    private void loadSettings() {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("parameters", true);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
            this.selectedIndex = dataInputStream.readByte();
            this.slotIndex = dataInputStream.readByte();
            this.slots = new Profile[3];
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i] = new Profile(dataInputStream);
            }
            GameCanvas.currentSlot = this.slots[this.slotIndex];
            GameCanvas.selectedModel = dataInputStream.readByte();
            GameCanvas.selectedCell = dataInputStream.readByte();
            this.rankingEntries.removeAllElements();
            int n = 14;
            while (n-- > 0) {
                this.rankingEntries.addElement(new Object[] { dataInputStream.readUTF(), new Integer(dataInputStream.readInt()) });
            }
            GameCanvas.midi.enabled = dataInputStream.readBoolean();
            openRecordStore.closeRecordStore();
            dataInputStream.close();
        }
        catch (Exception ex) {
            this.selectedIndex = -1;
            this.slotIndex = 0;
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Writes the same layout loadSettings reads, adding the record when the store is empty and
     * replacing record 1 otherwise, since the first record added to a new store gets id 1. Errors
     * are swallowed after closing the store.
     */
    public final void saveRecords() {
        if (!this.saveEnabled) {
            return;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("parameters", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.selectedIndex);
            dataOutputStream.writeByte(this.slotIndex);
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i].write(dataOutputStream);
            }
            dataOutputStream.writeByte(GameCanvas.selectedModel);
            dataOutputStream.writeByte(GameCanvas.selectedCell);
            for (int j = 0; j < 14; ++j) {
                final Object[] array = (Object[])this.rankingEntries.elementAt(j);
                dataOutputStream.writeUTF((String)array[0]);
                dataOutputStream.writeInt(((Integer)array[1]).intValue());
            }
            dataOutputStream.writeBoolean(GameCanvas.midi.enabled);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    /**
     * Lap count for the current race: the career stage's laps or the quick race setting.
     */
    public static int raceLaps() {
        return GameCanvas.secondMode ? GameCanvas.currentSlot.careerLaps() : GameCanvas.currentSlot.laps;
    }
    
    public final void shutdown() {
        if (GameCanvas.midi != null) {
            GameCanvas.midi.release();
        }
    }
    
    /**
     * Hiding the canvas pauses a running race after its lead-in and stops music only while
     * trackIndex is 0, the value set whenever the menu tune is started; the next paint redraws
     * fully.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (this.screenState == 4 && GameCanvas.frameNumber[0] > 10) {
            GameCanvas.paused = true;
            this.pauseMenu.reset();
            this.pauseMenu.selectedItem = 0;
        }
        if (GameCanvas.midi != null && GameCanvas.midi.trackIndex == 0) {
            GameCanvas.midi.stop();
        }
        GameCanvas.needsRepaint = true;
    }
    
    /**
     * The next paint after the canvas becomes visible redraws fully.
     */
    public final void showNotify() {
        super.showNotify();
        GameCanvas.needsRepaint = true;
    }
    
    static {
        // One timer slot each; startTicks -1 means the splash has not switched to its progress
        // bar, and the world is created here so initGame can add particles and a light to it.
        GameCanvas.inputEnabled = true;
        GameCanvas.lastFrameTime = new long[1];
        GameCanvas.currentFrameTime = new long[1];
        GameCanvas.previousFrameTime = new long[1];
        GameCanvas.frameNumber = new int[1];
        GameCanvas.totalFrameTime = new int[1];
        GameCanvas.frameOffset = new int[1];
        GameCanvas.world = new World();
        GameCanvas.elapsedTicks = 0;
        GameCanvas.startTicks = -1;
        GameCanvas.transitionReady = false;
        palette = new int[] { 0, 16777215, 8421504, 16045105, 4784128, 9898765, 7493 };
        GameCanvas.selectedCell = 0;
        GameCanvas.savedCell = 0;
        GameCanvas.carModels = new Group[3];
        GameCanvas.tileMeshes = new Mesh[6];
        GameCanvas.needsRepaint = true;
        GameCanvas.paused = false;
        GameCanvas.secondMode = false;
        GameCanvas.tabIndex = 0;
    }
}
