/*
 * Runs a side-scrolling platform game on one full-screen canvas. A background thread repaints
 * every 20 ms, and paint drives a screen state machine: screenState selects what is drawn, and
 * nextScreen requests a change that is applied at the start of the next paint. Codes from
 * TASK_LOAD upwards are jobs rather than screens. Paint moves them into pendingAction and runs
 * them one paint later, so an intro page can be drawn before a slow level load. Asset loading,
 * level parsing, player physics, enemy behaviour, projectiles, the wrapping tile buffer, menus,
 * high scores, options and save records all work on shared static fields. Key handlers and paint
 * are serialized by synchronizing on the canvas.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Fixed screen size in pixels. Drawing, clipping and layout use these constants instead of
     * asking the canvas, so every position assumes a 132 by 176 display.
     */
    private static final int WIDTH = 132, HEIGHT = 176;

    //<editor-fold defaultstate="collapsed" desc="Screens and deferred tasks">
    private static final int STARTUP = 101,
            SPLASH = 103,
            LOADING = 104,
            TITLE = 105,
            MAP_BACKGROUND = 109,
            LEVEL = 112,
            MAINMENU = 113,
            ABOUT = 114,
            OPTIONS = 115,
            HIGHSCORES = 116,
            INPUTNAME = 117,
            HELP = 118,
            MESSAGEPAGE = 123,
            RETURNMENU = 124,
            RELOADLEVEL = 125,
            PLAYERDIED = 126,
            RESUMELEVEL = 127,
            LEVELENDPAGE = 128,
            MESSAGE = 129,
            LEVELEND = 130;

    // screen codes from TASK_LOAD upwards are run on the next paint
    private static final int TASK_LOAD = 1000,
            TASK_EXIT = 1001,
            TASK_LOADLEVEL = 1003,
            TASK_CLOSEPROMPT = 1004,
            TASK_SAVEOPTIONS = 1005,
            TASK_LOADGAME = 1007;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Fields">
    public static GameCanvas instance;
    /**
     * Cleared at the start of each level and set by startLevel when an enemy of the matching kind
     * (59, 57, 58 or 56) is present at the chosen difficulty.
     */
    public static boolean levelHasType59 = false;
    public static boolean levelHasType57 = false;
    public static boolean levelHasType58 = false;
    public static boolean levelHasType56 = false;
    /**
     * True while the pause panel is over a level. Set by showNotify, hideNotify and action 22;
     * cleared by the -1 and -4 soft keys, by any key on a non-level screen, and by paint when the
     * screen is not LEVEL.
     */
    public static boolean paused;
    // game action bits for the number keys 0..9
    public static final byte[] numberKeyActions = {23, 15, 16, 17, 2, 8, 5, 0, 6, 24};
    /**
     * Step counter of the LOADING screen; loadAsset runs the step with the same number, 1 to 11.
     */
    public static int loadingStep = 0;
    /**
     * Time in ms when the current splash ends; zero until the first SPLASH paint sets it.
     */
    public static long splashDeadline;
    /**
     * Becomes true when the first splash expires and the second splash image is loaded, and only
     * then does LOADING start calling loadAsset.
     */
    public static boolean assetsLoaded = false;
    public static Image splashImage;
    /**
     * Width of the pause panel: the width of text 26 in font 0 plus 4, computed once the fonts are
     * in. Paint clips hudImage to this width.
     */
    public static int panelWidth;
    /**
     * Hand-off slot between startGameThread and run: it is set before the thread starts and
     * cleared by run once read.
     */
    public static int nextTask = 0;
    /**
     * Indexed by an alignment code. For code 1 the shift is half the size (centre), for code 2 it
     * is the full size (right or bottom), and for code 0 it is size >>> 31, which is 0 for any
     * non-negative size.
     */
    public static final int[] alignShifts = {31, 1, 0};

    private static final int FONT_COUNT = 2;
    /**
     * Per font, the source x of each glyph inside fontImages; drawGlyph offsets the whole image by
     * it so that only that glyph shows through the clip.
     */
    public static final byte[][] glyphX = new byte[FONT_COUNT][];
    public static final byte[][] glyphY = new byte[FONT_COUNT][];
    /**
     * Per font, the pixel width of each glyph, used both as its clip width and as the base of its
     * advance.
     */
    public static final byte[][] glyphWidths = new byte[FONT_COUNT][];
    public static final byte[] fontHeight = new byte[FONT_COUNT];
    /**
     * Advance used for negative codes, which draw no glyph.
     */
    public static final byte[] spaceAdvance = new byte[FONT_COUNT];
    /**
     * Subtracted from every advance after adding 1, so a value of 1 packs glyphs with no gap.
     */
    public static final byte[] glyphSpacing = new byte[FONT_COUNT];
    public static final Image[] fontImages = new Image[FONT_COUNT];
    /**
     * Start of each text in textCodes; text t ends where textStarts[t + 1] begins.
     */
    public static short[] textStarts;
    /**
     * Glyph indices of all texts back to back. Code -1 draws as a space, and code -2 is a line
     * break in buildTextPage.
     */
    public static byte[] textCodes;

    /**
     * Sprite tables from loadSpriteTables, all indexed by sprite number: which sheet of
     * spriteImages holds the sprite, its source rectangle, and the transform passed to drawRegion.
     */
    public static byte[] spriteImageIdx;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;
    public static short[] spriteFlags;
    /**
     * An object state is a run of sprites. Entries objectStarts[s] up to objectStarts[s + 1] of
     * objectSprite, objectDX and objectDY give each sprite and its offset from the object's
     * anchor.
     */
    public static short[] objectStarts;
    public static byte[] objectDX;
    public static byte[] objectDY;
    public static byte[] objectSprite;
    /**
     * Eight sprite sheets, filled once by loadSpriteSheet during loading step 8.
     */
    public static Image[] spriteImages = new Image[8];

    /**
     * Store most recently opened by the record helpers; each helper closes it before returning.
     */
    public static RecordStore recordStore;
    /**
     * Time at which the last waitMillis returned. Setting it to zero makes the next wait return at
     * once.
     */
    public static long lastFrameTime;
    public static final Random random = new Random();

    /**
     * Animation data from loadFrameTables. frameIndex[s] is where state s starts in frameData, and
     * stateTimes[s] is its frame count; frameByte reads a single entry.
     */
    public static byte[] frameData;
    public static byte[] stateTimes;
    public static short[] frameIndex;

    /**
     * Current screen code. Codes up to MAP_BACKGROUND are handled inside paint itself, and the
     * others by renderScreen.
     */
    public static int screenState = STARTUP;
    /**
     * Requested screen or task code, zero when nothing is requested. Key handlers and game logic
     * set it, and the next paint consumes it.
     */
    public static int nextScreen;
    /**
     * Bit set of held game actions, with bit n for action n from mapKeyCode. It is cleared on
     * screen changes and on show or hide.
     */
    public static int keysHeld;
    /**
     * When true and sound is on, entering the main menu plays feedback code 0 once.
     */
    public static boolean menuNeedsInit = true;
    /**
     * Whether a saved game record exists. Together with isNewGame it decides whether the resume
     * entry of the main menu is shown.
     */
    public static boolean hasSave;
    /**
     * Task taken from nextScreen and run by runPendingTask on the following paint. While it is
     * nonzero, key presses are ignored.
     */
    public static int pendingAction;
    /**
     * Screen graphics of the current paint, stored by renderScreen so that the static drawing
     * helpers can reach it.
     */
    public static Graphics graphics;
    /**
     * Fall speed above which horizontal speed is scaled down, in the same fixed point as velocityY
     * (256 per pixel).
     */
    public static final int MAX_SPEED = 2560;

    /**
     * Player foot position in level pixels. setPlayerX and setPlayerY keep tileCol, tileRow and
     * the head fields in step, so change it only through them.
     */
    public static int playerX;
    public static int playerY;
    public static int playerHeadY;
    /**
     * Horizontal speed in pixels per tick. Running ramps it from 1 to 4, and a jump reuses it as
     * the horizontal jump speed.
     */
    public static int jumpSpeed;
    public static int spawnX;
    public static int spawnY;
    /**
     * Y where the current fall began, or -1 while not falling. Landing compares against it to
     * decide on landing effects and fall damage.
     */
    public static int fallStartY;
    /**
     * Tile column of playerX.
     */
    public static int tileCol;
    /**
     * Tile row of the pixel just above the feet.
     */
    public static int tileRow;
    public static int headRow;
    public static int headTileIdx;
    /**
     * 0 on the ground, 1 the second ground stance (37 pixels tall, can drop through platforms), 2
     * rising while a jump key is held, and 3 airborne with the keys released or falling.
     */
    public static int movementMode;
    public static int runCounter;
    public static int velocityX;
    /**
     * Vertical speed in fixed point with 256 per pixel; negative values move up.
     */
    public static int velocityY;
    /**
     * Ticks since the player last walked. It is set to 999 while an animation plays and at a new
     * game.
     */
    public static int idleTicks;
    /**
     * Action of the jump key pressed this tick, read by updateGame and cleared at the end of it.
     */
    public static int jumpAction;
    public static int score;
    public static int health;
    public static int lives;
    public static int playerAnim;
    /**
     * Frame of the running player animation, counting down to 0, or -1 when none is running.
     */
    public static int playerAnimFrame;
    /**
     * Combo step 0 to 2. Step 1 uses the attack data of weapon slot 3.
     */
    public static int powerLevel;
    /**
     * Hits that are absorbed whole before health is lost, 0 to 2.
     */
    public static int shieldHits;
    /**
     * Current weapon, 0 to 2. Weapon 2 also enables the throw key, bit 24 of keysHeld.
     */
    public static int weaponType;
    public static int prevWeapon;
    public static int fireCooldown;
    public static int comboTimer;
    public static int crouchTimer;
    /**
     * frameCounter at a hard landing, or -1 when there is none pending.
     */
    public static int landFrame = -1;
    /**
     * frameCounter at the last hit. While positive, hurtPlayer ignores damage and the player
     * blinks.
     */
    public static int hitCooldown = -1;
    public static int maxPlayerX;
    public static boolean playerFacingLeft;
    public static boolean lookingDown;
    public static boolean stanceToggle;
    public static boolean blocking;
    /**
     * Text id shown by MESSAGEPAGE and LEVELENDPAGE.
     */
    public static int pageText = 0;
    public static int enemiesLeft;
    public static int coinCount;
    public static int pickupCount;
    /**
     * Exit conditions from the level data: bit 1 needs all enemies gone, bit 4 all kind 6 and 7
     * pickups, and bit 2 all coins.
     */
    public static int levelFlags;
    /**
     * Level width in tiles; levelHeight below is in pixels.
     */
    public static int levelWidth;
    public static int levelHeight;

    /**
     * Tile indices row by row, levelWidth per row, followed by levelWidth + 1 spare zero entries.
     */
    public static byte[] tileMap;
    /**
     * Per tile: bit 7 for class 5 walls, bit 5 for classes 3 to 5 that block the head and can't be
     * dropped through, and the low 5 bits for the clear run to the left.
     */
    public static byte[] tileFlags;
    /**
     * Class of each tile index in the loaded tileset. Classes 1 and 4 hurt, 2 and up carry ground,
     * and 5 and up are solid.
     */
    public static byte[] tileClass;
    /**
     * Ground shape per class: tileShapes[class * 16 + x] is the y offset of the ground line inside
     * a tile at sub-column x. It holds 8 classes of 16 columns.
     */
    public static final byte[] tileShapes = new byte[128];
    /**
     * 0 for an empty slot, kinds below 50 for pickups and the exit, and 50 and up for enemies of
     * type kind - 50. Kind 90 is handled on its own in updateGame and drawLevel.
     */
    public static byte[] objKind;
    /**
     * Object anchors in level pixels, stored in the level data in units of 8.
     */
    public static short[] objX;
    public static short[] objY;
    /**
     * Patrol limits per enemy, covering object numbers 0 to enemyCount - 1.
     */
    public static short[] minX;
    public static short[] maxX;
    public static boolean[] facingRight;
    public static byte[] objHealth;
    public static byte[] objState;
    public static byte[] objTimer;
    public static byte[] objAnim;
    public static byte[] objAlert;
    public static byte[] objFlags;

    /**
     * Fixed pool of short-lived actors. spawnActor silently drops a new actor when every slot is
     * busy.
     */
    private static final int MAX_ACTORS = 35;
    /**
     * 0 for a free slot. Kinds 1 and 2 are spawned where hits land, 3 comes from enemy attacks and
     * hurts the player, and 4 is thrown by the player.
     */
    public static final byte[] actorKind = new byte[MAX_ACTORS];
    /**
     * Frames left for kinds 1 to 3. For kind 4 it is 0 while flying, -1 after a hit, and -2 once
     * it rests on the ground.
     */
    public static final byte[] actorSubtype = new byte[MAX_ACTORS];
    public static final short[] actorX = new short[MAX_ACTORS];
    public static final short[] actorY = new short[MAX_ACTORS];
    public static final boolean[] actorFacing = new boolean[MAX_ACTORS];

    /**
     * Objects are bucketed into 128-pixel grid cells. gridStarts[cell] to gridStarts[cell + 1]
     * index gridObjects, and only the cell holding the camera's top-left corner is updated and
     * drawn.
     */
    public static int columnCount;
    public static int maxColumn;
    public static int maxRow;
    public static short[] gridStarts;
    public static short[] gridObjects;
    public static int gridFirst;
    public static int gridLast;

    public static int levelIndex = 0;
    /**
     * Tileset now loaded, or -1 before the first level.
     */
    public static int loadedLevel = -1;
    /**
     * Difficulty of the running game, 0 to 2, copied from difficultySetting at a new game or read
     * from the save.
     */
    public static int difficulty;
    public static boolean isNewGame = false;
    /**
     * Distance at which an enemy that sees the player stops closing in, indexed by attack state 0
     * to 2.
     */
    public static final int[] attackRanges = {0, 48, 28};
    public static int frameCounter = 1;

    /**
     * Top-left of the view in level pixels.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTileX;
    public static int cameraTileY;
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Forces drawLevel to redraw the whole tile buffer instead of only the newly exposed edges.
     */
    public static boolean bufferStale;
    /**
     * Level column held by each of the 10 buffer columns; the buffer wraps, so slot order is not
     * screen order.
     */
    public static final int[] bufferColumns = new int[10];
    public static final int[] bufferRows = new int[12];
    /**
     * Buffer x of the leftmost visible column, bufferCol * 16; the vertical counterpart is
     * bufferOffsetY.
     */
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    /**
     * Buffer slot of the leftmost visible column; bufferRow is the same for rows.
     */
    public static int bufferCol;
    public static int bufferRow;
    public static Image levelBuffer;
    public static Graphics bufferGraphics;
    /**
     * Distance from cameraY down to cameraTarget: 126 normally, and down to 63 while looking down.
     */
    public static int cameraLag;
    /**
     * Source position of each tile in tilesetImage, per tile index.
     */
    public static byte[] tileSrcX;
    public static byte[] tileSrcY;
    public static Image tilesetImage;
    public static int lastPlayerX;
    /**
     * Y the camera follows, eased towards playerY while the player is on the ground.
     */
    public static int cameraTarget;
    /**
     * 10-pixel strip holding two texts. It is drawn at the bottom of the level, and when clipped
     * to panelWidth it serves as the pause panel.
     */
    public static Image hudImage;

    /**
     * Menu entry that is neither drawn nor reachable by the cursor, or -1 for none.
     */
    public static int hiddenEntry;
    public static int menuOriginY;
    /**
     * Number of menu entries; on text pages, the number of lines beyond one page that can be
     * scrolled.
     */
    public static int menuCount;
    /**
     * Selected menu entry; on text pages, the number of lines scrolled.
     */
    public static int menuCursor = 0;
    /**
     * Set once an option changes, so that back saves the options record.
     */
    public static boolean menuDirty;
    /**
     * Main menu cursor kept while another screen is open.
     */
    public static int savedCursor;
    /**
     * Difficulty for the next new game, 0 to 2.
     */
    public static int difficultySetting = 1;
    public static boolean tutorialOn = true;

    /**
     * Name-entry grid layout computed by drawNameEntry: column count, cell count, cell size and
     * the position of the first cell's centre.
     */
    public static int menuCols;
    public static int menuItems;
    public static int cellW;
    public static int cellH;
    public static int gridX;
    public static int gridY;
    /**
     * Glyph codes typed so far. Its width is capped at 58 pixels, which keeps the length far below
     * 66.
     */
    public static final byte[] inputBuffer = new byte[66];
    public static byte inputLength;
    public static int selectedIndex;
    public static final int nameSlots = 10;
    public static final int lastSlotIndex = nameSlots - 1;
    /**
     * Top of the 10-row score list, centred: (176 - 100) >> 1 = 38.
     */
    public static final int listY = HEIGHT - nameSlots * 10 >> 1;
    /**
     * Slot to frame on the next high score draw, or -1.
     */
    public static int highlightedSlot = -1;
    /**
     * Ten names of 30 glyph codes each; slotLengths gives how many codes are in use.
     */
    public static final byte[][] slotNames = new byte[nameSlots][30];
    public static final byte[] slotLengths = new byte[nameSlots];
    public static final int[] slotScores = new int[nameSlots];

    /**
     * Menu layout as read by showMenu: the entry text ids, then the title, left and right soft key
     * texts, and the alignment code.
     */
    public static final int[] optionsMenu = {12, 16, 19, 69, 4, 10, 11, 0};
    public static final int[] mainMenu = {1, 2, 3, 4, 5, 6, 7, 11, 10, 8, 1};
    // screen or task opened by each main menu entry
    public static final int[] menuTargets = {LEVEL, 0, HIGHSCORES, OPTIONS, HELP, ABOUT, TASK_EXIT};
    /**
     * Options persisted by saveOptions.
     */
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Vibration length in ms for each feedback code; 0 means no vibration.
     */
    public static final short[] vibrateDurations = {0, 0, 0, 20, 20, 20, 0, 100};
    /**
     * Only code 0 is allowed through to the MIDI path of playFeedback.
     */
    private static final boolean[] soundAllowed = {true, false, false, false, false, false, false, false, false};
    private static Player midiPlayer;
    private static int currentMidi = -1;
    /**
     * Earliest time at which playFeedback accepts another MIDI request, 700 ms after the last
     * start.
     */
    private static long nextMidiAllowed;
    /**
     * MIDI file number waiting for updateMusic, or -1.
     */
    private static int pendingMidi = -1;
    /**
     * A pending MIDI request waits until the clock passes this time.
     */
    public static long midiHoldUntil;

    public static int lineCount;
    public static int linesPerPage;
    /**
     * Start of each wrapped line in textCodes; line i ends where line i + 1 starts.
     */
    public static short[] lineStarts;
    /**
     * Top and bottom y of the visible text list in the buffer.
     */
    public static int listTop;
    public static int listBottom;
    //</editor-fold>

    private static boolean isLastLevel() {
        // On level index 5 the shield item at full shields acts as the exit, and its hint page is
        // shown as the level end.
        return levelIndex == 5;
    }

    //<editor-fold defaultstate="collapsed" desc="Startup">
    public GameCanvas() {
        // instance must be set first, because startGameThread builds the thread from it.
        instance = this;
        splashImage = loadImage("/l");
        // Blocks until the new thread has taken its task.
        startGameThread(TASK_MAINLOOP);
        setFullScreenMode(true);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Event handlers">
    public final void showNotify() {
        // Dropping held keys avoids keys stuck from before the interruption. The level pauses only
        // when no screen change or task is waiting.
        keysHeld = 0;
        if (screenState == LEVEL && nextScreen == 0 && pendingAction == 0) {
            paused = true;
        }
    }

    public final void hideNotify() {
        // Hiding reacts exactly like showing.
        showNotify();
    }

    private int mapKeyCode(int keyCode) {
        // Number keys map through numberKeyActions. getGameAction throws on unknown codes, which
        // then map to 0.
        if (keyCode == -1) {
            // Key code -1 maps to action 22, which pauses a level; on other screens
            // handleKeyAction turns -1 into FIRE instead.
            return 22;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return numberKeyActions[keyCode - KEY_NUM0];
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        synchronized (this) {
            // Pause only holds on the level screen, so a key elsewhere clears it first.
            if (paused && screenState != LEVEL) {
                paused = false;
            }

            if (keyCode == -10) {
                return;
            }

            if (paused) // handle pause-menu
            {
                keysHeld = 0;
                // In the pause panel, -1 resumes and -4 resumes and leaves for the main menu;
                // other keys only clear held keys.
                if (keyCode == -1) {
                    paused = false;
                } else if (keyCode == -4) {
                    nextScreen = MAINMENU;
                    paused = false;
                }
                return;
            }

            // Presses are dropped while a screen change or task is queued, so they don't act on
            // the screen being left.
            if (pendingAction != 0 || nextScreen != 0) {
                return;
            }

            final int key = mapKeyCode(keyCode);
            // The bit is set before dispatch, so both the handlers and updateGame see the key as
            // held.
            keysHeld |= 1 << key;
            handleKeyAction(keyCode, key);
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (this) {
            final int key = mapKeyCode(keyCode);
            // The bit is cleared even when the press was swallowed.
            keysHeld &= ~(1 << key);
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            // A MIDI request queued by playFeedback is started here.
            updateMusic();
            // A task queued on the previous paint runs now, and this paint draws nothing else.
            if (pendingAction != 0) {
                runPendingTask();
                pendingAction = 0;
                return;
            }
            if (nextScreen != 0) {
                if (nextScreen >= TASK_LOAD) {
                    pendingAction = nextScreen; // defer the work to the next paint
                    nextScreen = 0;
                    // For level loads, the intro page of the target level is drawn now, so it
                    // stays on screen during the load that runs on the next paint.
                    if (pendingAction == TASK_LOADLEVEL
                            || pendingAction == TASK_LOADGAME) {
                        if (pendingAction == TASK_LOADGAME) {
                            try {
                                // Only the first byte of the save, the level index, is needed to
                                // pick the intro text; loadGame reads the whole record later.
                                final DataInputStream dis = openRecord("s");
                                levelIndex = dis.read();
                                System.gc();
                            } catch (Exception e) {
                            }
                        }
                        // level intro text is shown while the level loads
                        buildTextPage(31 + levelIndex);
                        drawTextPage();
                        System.gc();
                        waitMillis(10);
                    }
                    return;
                }
                applyScreenChange();
            }
            // Startup screens draw straight onto the paint graphics, without renderScreen.
            if (screenState <= MAP_BACKGROUND) {
                switch (screenState) {
                    case STARTUP:
                        nextScreen = SPLASH;
                        return;

                    case SPLASH:
                        graphics.setColor(0x58A1CE);
                        graphics.fillRect(0, 0, WIDTH, HEIGHT);
                        graphics.drawImage(splashImage, WIDTH / 2, HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
                        nextScreen = LOADING;
                        // Each SPLASH paint restarts the deadline 2.5 s from now.
                        splashDeadline = System.currentTimeMillis() + 2500;
                        return;

                    // assetsLoaded turns true only when the first splash's 2.5 s are up, and until
                    // then the step counter is undone each paint. After that one step loads per
                    // paint, 11 in all, 300 ms apart, with the red bar at loadingStep / 11 of the
                    // width.
                    case LOADING:
                        splashImage = null;
                        System.gc();
                        if (++loadingStep > 11) {
                            if (splashDeadline != 0 && System.currentTimeMillis() > splashDeadline
                                    || assetsLoaded) {
                                nextScreen = MAINMENU;
                            }
                            break;
                        }
                        if (assetsLoaded) {
                            waitMillis(300);
                            graphics.setClip(0, 0, WIDTH, HEIGHT);
                            graphics.setColor(0xFF0000);
                            // For example, step 6 fills 6 * 132 / 11 = 72 pixels of the bar.
                            graphics.fillRect(0, HEIGHT - 3, loadingStep * WIDTH / 11, 3);
                            loadAsset(loadingStep);
                            break;
                        }
                        --loadingStep;
                        break;

                    default:
                        break;
                }

                // This check runs after the switch on every startup paint, including LOADING ones.
                if (splashDeadline != 0 && System.currentTimeMillis() > splashDeadline) {
                    if (assetsLoaded) {
                        if (screenState == TITLE) {
                            nextScreen = MAINMENU;
                        }
                    } else {
                        // The first deadline swaps in the second splash and reruns SPLASH with a
                        // new deadline.
                        assetsLoaded = true;
                        splashImage = loadImage("/m");
                        nextScreen = SPLASH;
                    }
                }
                return;
            }

            try {
                renderScreen(graphics);
                if (paused) {
                    if (screenState != LEVEL) {
                        paused = false;
                    } else {
                        // Throttles the paused screen to one frame per 95 ms.
                        waitMillis(95);
                        // Centres a panelWidth-wide slice of hudImage: x = 66 - panelWidth / 2.
                        final int x = WIDTH / 2 - (panelWidth >> 1);
                        graphics.setClip(x, 0, panelWidth, HEIGHT);
                        graphics.drawImage(hudImage, x, HEIGHT / 2, 0);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Threading">
    private static final int TASK_MAINLOOP = -1;

    /**
     * Starts run on a new thread with the given task, lowers the caller's priority, and spins
     * until run has taken the task, so nextTask is free again on return.
     */
    private static void startGameThread(int task) {
        nextTask = task;
        (new Thread(instance)).start();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (nextTask != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        final int task = nextTask;
        nextTask = 0;
        switch (task) {
            case TASK_MAINLOOP:
                // Requests a repaint every 20 ms and waits for it; game timing then comes from
                // paint and waitMillis.
                while (true) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(20);
                    } catch (Exception ex) {
                    }
                }
            default:
                return;
        }
    }
    //</editor-fold>

    static DataInputStream openResource(String name) {
        // Resources are read through the midlet's class.
        return new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream(name));
    }

    /**
     * For example, centring text 40 pixels wide uses key 1 and gives -(40 >>> 1) = -20.
     */
    private static int computeShift(int key, int value) {
        return -(value >>> alignShifts[key]);
    }

    //<editor-fold defaultstate="collapsed" desc="Text drawing">
    private static void loadFonts() throws Exception {
        // For each font: a glyph count, three byte tables of that length, height, space advance
        // and spacing, then an image in readImage's format. The text tables follow both fonts.
        final DataInputStream dais = openResource("/f");
        for (int i = 0; i < FONT_COUNT; ++i) {
            final int glyphCount = dais.readUnsignedByte();
            glyphX[i] = readBytes(dais, glyphCount);
            glyphY[i] = readBytes(dais, glyphCount);
            glyphWidths[i] = readBytes(dais, glyphCount);
            fontHeight[i] = dais.readByte();
            spaceAdvance[i] = dais.readByte();
            glyphSpacing[i] = dais.readByte();
            fontImages[i] = readImage(dais);
        }
        textStarts = readShorts(dais, dais.readUnsignedShort());
        textCodes = readBytes(dais, dais.readUnsignedShort());
        dais.close();
    }

    private static int glyphInc(int fontId, int glyphIndex) {
        // The advance is the glyph width, or spaceAdvance for negative codes such as -1, plus 1
        // minus glyphSpacing.
        return (glyphIndex < 0 ? spaceAdvance[fontId] // special symbol, no glyph image
                : glyphWidths[fontId][glyphIndex])
                + 1 - glyphSpacing[fontId];
    }

    /**
     * The clip shows only the glyph cell, while the whole font image is offset so that the glyph's
     * source corner lands on drawX, drawY. Negative codes draw nothing but still advance.
     */
    private static int drawGlyph(Graphics g, int fontId, int glyphIndex, int drawX, int drawY) {
        if (glyphIndex >= 0) {
            g.setClip(drawX, drawY, glyphWidths[fontId][glyphIndex], glyphHeight(fontId));
            g.drawImage(fontImages[fontId], drawX - glyphX[fontId][glyphIndex],
                    drawY - glyphY[fontId][glyphIndex],
                    Graphics.TOP | Graphics.LEFT);
        }
        return glyphInc(fontId, glyphIndex);
    }

    /**
     * Text t spans textCodes from textStarts[t] to textStarts[t + 1].
     */
    private static int textLength(int textId) {
        return textStarts[textId + 1] - textStarts[textId];
    }

    private static int textWidth(int fontId, int textId) {
        return substrWidth(fontId, textCodes, textStarts[textId], textStarts[textId + 1]);
    }

    private static int substrWidth(int fontId, byte[] text, int start, int limit) {
        int strWidth = 0;
        // For example, glyphs of width 5 and 3 with spacing 1 measure 5 + 3 = 8.
        for (int i = start; i < limit; ++i) {
            strWidth += glyphInc(fontId, text[i]);
        }
        return strWidth;
    }

    private static int glyphHeight(int fontId) {
        return fontHeight[fontId];
    }

    /**
     * The low two bits of an alignment code pick the horizontal shift and the bits above them the
     * vertical shift, both through alignShifts. For example, 6 is right aligned (2) and vertically
     * centred (1).
     */
    private static final int ALIGN_H_MASK = 3;

    private static void drawText(Graphics g, int fontId, int textId, int drawX, int drawY, int align) {
        drawSubstr(g, fontId, textCodes, textStarts[textId], textStarts[textId + 1], drawX, drawY, align);
    }

    private static void drawSubstr(Graphics g, int fontId, byte[] text, int start, int limit,
            int drawX, int drawY, int align) {
        if ((align & ALIGN_H_MASK) != 0) {
            drawX += computeShift(align & ALIGN_H_MASK, substrWidth(fontId, text, start, limit));
        }
        // Any value above 3 carries vertical alignment bits.
        if (align > ALIGN_H_MASK) {
            drawY += computeShift(align >>> 2, glyphHeight(fontId));
        }
        for (int i = start; i < limit; ++i) {
            drawX += drawGlyph(g, fontId, text[i], drawX, drawY);
        }
    }

    /**
     * Counts the digits first, then fills them from the least significant end. Digit values 0 to 9
     * index glyphs directly. For example, 305 gives len 3 and codes 3, 0, 5, and 0 gives a single
     * 0.
     */
    private static void drawNumber(Graphics g, int fontId, int number, int drawX, int drawY, int align) {
        final byte[] digits = new byte[10];
        int len = 0, integer = number;
        do {
            ++len;
        } while ((integer /= 10) != 0);
        int power = len;
        int rest = number;
        do {
            digits[--power] = (byte) (rest % 10);
            rest /= 10;
        } while (power > 0);
        drawSubstr(g, fontId, digits, 0, len, drawX, drawY, align);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="sprite graphics">
    private static void loadSpriteTables() throws Exception {
        // Layout: the sprite count, five byte tables and one short table of that length, then the
        // object state index and three parallel byte tables for the object parts.
        final DataInputStream dais = openResource("/ch");
        final short spriteCount = dais.readShort();
        spriteImageIdx = readBytes(dais, spriteCount);
        spriteOffsetX = readBytes(dais, spriteCount);
        spriteOffsetY = readBytes(dais, spriteCount);
        spriteWidth = readBytes(dais, spriteCount);
        spriteHeight = readBytes(dais, spriteCount);
        spriteFlags = readShorts(dais, spriteCount);
        objectStarts = readShorts(dais, dais.readShort());
        final short objectDataSize = dais.readShort();
        objectSprite = readBytes(dais, objectDataSize);
        objectDX = readBytes(dais, objectDataSize);
        objectDY = readBytes(dais, objectDataSize);
        dais.close();
    }

    /**
     * Draws into the off-screen buffer with no transform; the menu frames are built this way.
     */
    private static void drawSprite(int sprite, int spriteX, int spriteY) {
        bufferGraphics.setClip(spriteX, spriteY, spriteWidth[sprite], spriteHeight[sprite]);
        bufferGraphics.drawImage(spriteImages[spriteImageIdx[sprite]],
                spriteX - spriteOffsetX[sprite], spriteY - spriteOffsetY[sprite],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the parts of one object state on the screen graphics and skips parts that are wholly
     * off screen. Sprite numbers are read unsigned, so up to 256 sprites can be addressed.
     */
    private static void drawObjectSprites(int objectState, int objectX, int objectY) {
        final short to = objectStarts[objectState + 1];
        for (int i = objectStarts[objectState]; i < to; ++i) {
            final int sprite = objectSprite[i] & 0xFF;
            if (clipIfVisible(objectX + objectDX[i], objectY + objectDY[i],
                    spriteWidth[sprite], spriteHeight[sprite])) {
                graphics.drawRegion(spriteImages[spriteImageIdx[sprite]],
                        spriteOffsetX[sprite], spriteOffsetY[sprite],
                        spriteWidth[sprite], spriteHeight[sprite], spriteFlags[sprite],
                        objectX + objectDX[i], objectY + objectDY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void drawObject(int objectState, int objectX, int objectY, boolean mirrored) {
        if (!mirrored) {
            drawObjectSprites(objectState, objectX, objectY);
            return;
        }
        final short to = objectStarts[objectState + 1];
        for (int i = objectStarts[objectState]; i < to; ++i) {
            final int sprite = objectSprite[i] & 0xFF;
            final byte spriteW = spriteWidth[sprite];
            // Mirroring reflects each part around the anchor: a part spanning dx to dx + w lands
            // at -dx - w to -dx, and TRANS_MIRROR is toggled on the part's own transform. For
            // example, dx 4 and w 10 start the part at x - 14.
            if (clipIfVisible(objectX - objectDX[i] - spriteW, objectY + objectDY[i],
                    spriteW, spriteHeight[sprite])) {
                graphics.drawRegion(spriteImages[spriteImageIdx[sprite]],
                        spriteOffsetX[sprite], spriteOffsetY[sprite],
                        spriteW, spriteHeight[sprite], spriteFlags[sprite] ^ Sprite.TRANS_MIRROR,
                        objectX - objectDX[i] - spriteW, objectY + objectDY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="clipping">
    private static boolean clipIfVisible(int x, int y, int w, int h) {
        // Parts whose edges only touch the screen still count as visible; otherwise the clip is
        // left unchanged.
        if (w + x >= 0 && h + y >= 0 && x <= WIDTH && y <= HEIGHT) {
            graphics.setClip(x, y, w, h);
            return true;
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Save/load">
    private static DataInputStream openRecord(String name) throws Exception {
        // Reads record 1 of an existing store. A missing store throws, which callers treat as no
        // data.
        recordStore = RecordStore.openRecordStore(name, false);
        final byte[] data = recordStore.getRecord(1);
        recordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void writeRecord(String name, ByteArrayOutputStream baos) throws Exception {
        deleteRecord(name); // don't use rollbacks, simply overwrite
        // In the freshly created store the added record gets id 1, which is the id openRecord
        // reads.
        recordStore = RecordStore.openRecordStore(name, true);
        recordStore.addRecord(baos.toByteArray(), 0, baos.size());
        recordStore.closeRecordStore();
    }

    /**
     * A missing store is ignored.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    private static boolean recordExists(String name) {
        try {
            final RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    //</editor-fold>

    static void waitMillis(int millis) {
        // Yields until millis have passed since the previous stamp, then stamps the time. For
        // example, updateGame's 95 ms wait caps the level at about ten ticks a second, load time
        // included.
        long currentTime;
        while ((currentTime = System.currentTimeMillis()) - lastFrameTime < millis) {
            Thread.yield();
        }
        lastFrameTime = currentTime;
    }

    /**
     * Mask 1 gives a coin flip, and 15 gives a value from 0 to 15.
     */
    private static int randomBits(int mask) {
        return random.nextInt() & mask;
    }

    private static byte[] readBytes(DataInputStream dais, int count) throws Exception {
        final byte[] data = new byte[count];
        dais.readFully(data);
        return data;
    }

    private static short[] readShorts(DataInputStream dais, int count) throws Exception {
        final short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            shorts[i] = dais.readShort();
        }
        return shorts;
    }

    /**
     * Each unsigned byte becomes a short shifted left. Shift 3 turns units of 8 into pixels; for
     * example, 25 becomes 200.
     */
    private static short[] readShiftedShorts(DataInputStream dais, int count, int shift) throws Exception {
        final short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            shorts[i] = (short) (dais.readUnsignedByte() << shift);
        }
        return shorts;
    }

    /**
     * Entries are read unsigned, 0 to 255.
     */
    private static int frameByte(int state, int frame) {
        // frameData also serves as lookup tables: 10 points per kind, 14 damage, 15 cooldown, 20
        // to 23 hitbox per weapon, 88 projectile damage, 89 actor speed, and 90 to 93 enemy attack
        // delay, health, damage and score.
        return frameData[frameIndex[state] + frame] & 0xFF;
    }

    //<editor-fold defaultstate="collapsed" desc="resource loading">
    private static void loadAsset(int count) {
        // Called with loadingStep 1 to 11. Steps without a case do nothing, and failures are
        // swallowed so loading carries on.
        try {
            switch (count) {
                case 1:
                    loadSpriteTables();
                    break;

                case 3:
                    loadFrameTables();
                    break;

                case 5:
                    loadFonts();
                    // panelWidth needs font 0, so it is computed right after loading.
                    panelWidth = textWidth(0, 26) + 4;
                    break;

                case 6:
                    createLevelBuffer();
                    break;

                case 7:
                    // The HUD strip draws text, so it needs the fonts from step 5.
                    createHud();
                    break;

                case 8:
                    for (int i = 0; i < 8; ++i) {
                        loadSpriteSheet(i);
                    }
                    break;

                case 9: // high scores
                    loadHighScores();
                    break;

                case 10: // saved game
                    hasSave = recordExists("s");
                    break;

                case 11: // options
                    try {
                        // Field order matches saveOptions. A missing record keeps the defaults.
                        final DataInputStream dais = openRecord("o");
                        soundEnabled = dais.readBoolean();
                        vibrationEnabled = dais.readBoolean();
                        difficultySetting = dais.readByte();
                        tutorialOn = dais.readBoolean();
                    } catch (Exception ex) {
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Leaves the old screen, prepares the new one, then sets screenState. Requesting the current
     * screen again only clears nextScreen.
     */
    private static void applyScreenChange() {
        if (nextScreen != screenState) {
            switch (screenState) {
                case MAINMENU:
                    savedCursor = menuCursor;
                    break;

                default:
                    break;
            }

            switch (nextScreen) {
                case LEVEL:
                    stopMusic();
                    // Menus and text pages draw into levelBuffer as well, so the level tiles must
                    // be redrawn in full.
                    bufferStale = true;
                    isNewGame = true;
                    break;

                case MAINMENU: {
                    // The resume entry, index 0, is hidden unless a game was started this session
                    // or a save exists.
                    final boolean canResume = isNewGame || hasSave;
                    showMenu(mainMenu, canResume ? -1 : 0);
                    menuCursor = savedCursor;
                    if (screenState == LEVEL) // back from gameplay
                    {
                        menuCursor = 0;
                    }

                    // With entry 0 hidden, the cursor must not start on it.
                    if (!canResume && menuCursor == 0) {
                        menuCursor = 1; // the resume entry is hidden
                    }

                    if (menuNeedsInit && soundEnabled) {
                        menuNeedsInit = false;
                        playFeedback(0);
                    }
                }
                break;

                case ABOUT:
                    buildTextPage(9);
                    break;

                case OPTIONS:
                    menuDirty = false; // becomes true once an option was changed
                    showMenu(optionsMenu, -1);
                    break;

                case HIGHSCORES:
                    // The score table is drawn once into the buffer; HIGHSCORES then only copies
                    // the buffer.
                    drawHighScores();
                    break;

                case INPUTNAME:
                    hasSave = false;
                    drawNameEntry();
                    break;

                case HELP:
                    buildTextPage(20);
                    break;

                case MESSAGEPAGE:
                case LEVELENDPAGE:
                    buildTextPage(pageText);
                    break;

                case RELOADLEVEL:
                case LEVELEND:
                    // release the level data
                    tileFlags = null;
                    tileMap = null;
                    gridStarts = null;
                    gridObjects = null;
                    objKind = null;
                    objX = null;
                    objY = null;
                    minX = null;
                    maxX = null;
                    facingRight = null;
                    objHealth = null;
                    objState = null;
                    objTimer = null;
                    objAnim = null;
                    objAlert = null;
                    objFlags = null;
                    break;

                default:
                    break;
            }
            // Zeroing lastFrameTime lets the first wait on the new screen return at once.
            keysHeld = 0;
            screenState = nextScreen;
            lastFrameTime = 0;
        }
        nextScreen = 0;
        System.gc();
    }

    private static void runPendingTask() {
        switch (pendingAction) {
            case TASK_EXIT:
                GameMidlet.exitApp();
                return;

            case TASK_LOADLEVEL:
                // startLevel loads synchronously, and the level screen follows.
                startLevel();
                nextScreen = LEVEL;
                return;

            case TASK_CLOSEPROMPT: {
                // insert the new score in the last slot and bubble it up
                slotLengths[lastSlotIndex] = inputLength;
                System.arraycopy(inputBuffer, 0, slotNames[lastSlotIndex],
                        0, inputLength);
                slotScores[lastSlotIndex] = score;
                highlightedSlot = lastSlotIndex;
                // A strict comparison keeps an equal older score above the new one. For example,
                // with 70 in slot 7 and 20 in slot 8, a new 40 swaps once and highlightedSlot ends
                // at 8.
                while (highlightedSlot > 0 && slotScores[highlightedSlot] > slotScores[highlightedSlot - 1]) {
                    // The whole name arrays swap places, while the entry that was in the last slot
                    // was already overwritten by the new name.
                    final byte[] newName = slotNames[highlightedSlot];
                    final int newScore = slotScores[highlightedSlot];
                    final byte newLength = slotLengths[highlightedSlot];
                    slotNames[highlightedSlot] = slotNames[highlightedSlot - 1];
                    slotScores[highlightedSlot] = slotScores[highlightedSlot - 1];
                    slotLengths[highlightedSlot] = slotLengths[highlightedSlot - 1];
                    slotNames[--highlightedSlot] = newName;
                    slotScores[highlightedSlot] = newScore;
                    slotLengths[highlightedSlot] = newLength;
                }
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // Layout: ten length bytes, then 30 name bytes and a 4-byte score per slot, in
                    // the order loadHighScores reads them.
                    dos.write(slotLengths);
                    for (int i = 0; i < nameSlots; ++i) {
                        dos.write(slotNames[i]);
                        dos.writeInt(slotScores[i]);
                    }
                    writeRecord("h", baos);
                } catch (Exception ex) {
                }
                nextScreen = HIGHSCORES;
                return;
            }

            case TASK_SAVEOPTIONS:
                saveOptions();
                nextScreen = MAINMENU;
                break;

            case TASK_LOADGAME:
                loadGame();
                nextScreen = LEVEL;
                return;

            default:
                break;
        }
    }

    /**
     * Four bytes in the order loading step 11 reads them; write keeps only the low byte of
     * difficultySetting.
     */
    private static void saveOptions() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.write(difficultySetting);
            dos.writeBoolean(tutorialOn);
            writeRecord("o", baos);
        } catch (Exception ex) {
        }
    }

    /**
     * startLevel needs levelIndex and difficulty, so it runs before the rest of the record is
     * read. pendingAction is still TASK_LOADGAME here, so startLevel does not overwrite the record
     * being read.
     */
    private static void loadGame() {
        try {
            final DataInputStream dais = openRecord("s");
            levelIndex = dais.read();
            difficulty = dais.read();
            startLevel();
            lives = dais.read();
            shieldHits = dais.read();
            weaponType = dais.read();
            prevWeapon = dais.read();
            score = dais.readInt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Byte order matches loadGame. Starting level 0 deletes any earlier save instead of writing
     * one.
     */
    private static void saveGame() {
        if (levelIndex > 0) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.write(levelIndex);
                dos.write(difficulty);
                dos.write(lives);
                dos.write(shieldHits);
                dos.write(weaponType);
                dos.write(prevWeapon);
                dos.writeInt(score);
                writeRecord("s", baos);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (levelIndex == 0) {
            deleteRecord("s");
        }
    }

    private static void loadSpriteSheet(int index) {
        if (spriteImages[index] == null) {
            spriteImages[index] = loadImage("/m" + index);
        }
    }

    private static void loadFrameTables() throws Exception {
        final DataInputStream dais = openResource("/a");
        final short frameCount = dais.readShort();
        final short frameDataSize = dais.readShort();
        frameIndex = readShorts(dais, frameCount);
        stateTimes = readBytes(dais, frameCount);
        frameData = readBytes(dais, frameDataSize);
        dais.close();
        // Frame state 94 also holds the 128-entry ground shape table used by findGround and
        // isSolidAt.
        System.arraycopy(frameData, frameIndex[94], tileShapes, 0, 128);
    }

    private static void loadHighScores() {
        try {
            final DataInputStream dais = openRecord("h");
            dais.read(slotLengths);
            for (int i = 0; i < nameSlots; i++) {
                dais.read(slotNames[i]);
                slotScores[i] = dais.readInt();
            }
        } catch (Exception ex) {
            // no table yet: fill it with the default name
            for (int i = 0; i < nameSlots; i++) {
                // Every slot gets the name in text 25 and a score of 0.
                final int length = textLength(25);
                slotLengths[i] = (byte) length;
                System.arraycopy(textCodes, textStarts[25], slotNames[i], 0, length);
                slotScores[i] = 0;
            }
        }
    }

    /**
     * Returns null on any failure.
     */
    private static Image loadImage(String name) {
        try {
            final DataInputStream dais = openResource(name);
            final Image image = readImage(dais);
            dais.close();
            return image;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A length of -1 marks an absent chunk. Otherwise the length, chunk type, data and stored
     * 4-byte CRC are written as a PNG chunk, so one chunk can hold at most 32767 bytes.
     */
    private static void copyChunk(DataInputStream dais, DataOutputStream dos, int chunkType) throws Exception {
        final short length;
        if ((length = dais.readShort()) == -1) {
            return;
        }
        final byte[] data = new byte[length + 4]; // chunk data and CRC
        dais.readFully(data);
        dos.writeInt(length);
        dos.writeInt(chunkType);
        dos.write(data);
    }

    // rebuilds a PNG file from the stripped chunk data in the resource
    private static Image readImage(DataInputStream dais) throws Exception {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(0x89504E47); // PNG signature
        dos.writeInt(0x0D0A1A0A);
        copyChunk(dais, dos, 0x49484452); // IHDR
        copyChunk(dais, dos, 0x504C5445); // PLTE
        copyChunk(dais, dos, 0x74524E53); // tRNS
        copyChunk(dais, dos, 0x49444154); // IDAT
        // IEND has zero length and a fixed CRC.
        dos.writeInt(0);
        dos.writeInt(0x49454E44); // IEND
        dos.writeInt(0xAE426082);
        final byte[] data = baos.toByteArray();
        System.gc();
        return Image.createImage(data, 0, data.length);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Input">
    private static void handleKeyAction(int keyCode, int action) {
        if (screenState == LEVEL) {
            handleGameKey(keyCode, action);
            return;
        }
        // Outside a level, the soft keys act as select (-1) and back (-4, action 22).
        if (keyCode == -1) {
            action = FIRE;
        }
        if (keyCode == -4) {
            action = 22;
        }
        // Action 16 moves up in menus as well.
        if (action == 16) {
            action = UP;
        }
        switch (screenState) {
            case MAINMENU:
                if (menuNavigate(action)) {
                    if (menuCursor == 0 || menuCursor == 1) {
                        menuNeedsInit = true;
                    }
                    // Entries 0 and 1 both start play, so the menu sound is armed again for the
                    // next return.
                    if (menuCursor == 1) { // new game
                        levelIndex = 0;
                        score = 0;
                        lives = 3;
                        health = 100;
                        powerLevel = 0;
                        prevWeapon = 0;
                        weaponType = 0;
                        shieldHits = 2;
                        hasSave = false;
                        isNewGame = true;
                        stanceToggle = false;
                        jumpAction = 0;
                        // A high idleTicks means the first straight jump gets no run-up speed.
                        idleTicks = 999;
                        difficulty = difficultySetting;
                        nextScreen = TASK_LOADLEVEL;
                        return;
                    }
                    // Entry 0 loads the save unless a game is already running this session, in
                    // which case it reopens LEVEL with the current state.
                    nextScreen = menuCursor == 0 && !isNewGame ? TASK_LOADGAME : menuTargets[menuCursor];
                    return;
                }
                break;

            case ABOUT:
            case HIGHSCORES:
            case HELP:
                if (action == 22) {
                    nextScreen = MAINMENU;
                    return;
                }
                break;

            case OPTIONS:
                // Back saves only after a change; otherwise menuNavigate's own back handling
                // returns to the main menu.
                if (action == 22 && menuDirty) {
                    nextScreen = TASK_SAVEOPTIONS;
                    return;
                }
                if (menuNavigate(action)) {
                    menuDirty = true;
                    switch (menuCursor) {
                        case 0:
                            // Difficulty cycles 0, 1, 2, 0 and takes effect at the next new game.
                            if (++difficultySetting >= 3) {
                                difficultySetting = 0;
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            vibrationEnabled = !vibrationEnabled;
                            break;
                        case 3:
                            tutorialOn = !tutorialOn;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case INPUTNAME:
                handleNameEntryKey(keyCode, action);
                break;

            case MESSAGEPAGE:
                if (action == 22) {
                    nextScreen = LEVEL;
                    return;
                }
                break;

            case LEVELENDPAGE:
                if (action == 22) {
                    advanceLevel();
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static void handleGameKey(int keyCode, int action) {
        // Any key press ends the look-down camera until down has been held long enough again.
        lookingDown = false;
        switch (action) {
            case UP:
            case 15:
            case 16:
            case 17:
                // The jump key is kept for updateGame; in stance 1 it instead toggles back to
                // standing.
                jumpAction = action;
                if (movementMode == 1) {
                    stanceToggle = true;
                    return;
                }
                break;
            case DOWN:
                switch (movementMode) {
                    case 0:
                        // In mode 0, down toggles into stance 1 on the next tick.
                        stanceToggle = true;
                        break;
                    case 1:
                        // drop through a platform that can be passed
                        if ((tileFlags[(playerY >> 4) * levelWidth + tileCol] & 0x20) == 0) {
                            setPlayerY(playerY + 1);
                            movementMode = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                if (screenState == LEVEL && nextScreen == 0 && pendingAction == 0) {
                    paused = true;
                    return;
                }
                break;
            default:
                // Other actions react only to the -4 soft key, which leaves the level for the main
                // menu.
                switch (keyCode) {
                    case -4:
                        nextScreen = MAINMENU;
                        return;
                    default:
                        return;
                }
        }
    }

    private static void handleNameEntryKey(int keyCode, int action) {
        if (keyCode == KEY_POUND) { // '#' deletes
            if (inputLength > 0) {
                inputLength--;
                return;
            }
        } else {
            switch (action) {
                case UP:
                    // Cursor moves clamp at the grid ends instead of wrapping.
                    selectedIndex = Math.max(selectedIndex - menuCols, 0);
                    return;
                case LEFT:
                    selectedIndex = Math.max(selectedIndex - 1, 0);
                    return;
                case RIGHT:
                    selectedIndex = Math.min(selectedIndex + 1, menuItems - 1);
                    return;
                case DOWN:
                    selectedIndex = Math.min(selectedIndex + menuCols, menuItems - 1);
                    return;
                case FIRE:
                    if (selectedIndex == menuItems - 1) { // last cell deletes
                        if (inputLength > 0) {
                            inputLength--;
                            return;
                        }
                        break;
                    }
                    // Each cell types the matching glyph of text 23.
                    inputBuffer[inputLength++] = textCodes[textStarts[23] + selectedIndex];
                    // If the new glyph pushes the name past 58 pixels, it is taken back.
                    if (substrWidth(0, inputBuffer, 0, inputLength) > 58) {
                        inputLength--;
                        return;
                    }
                    break;
                case 22:
                    nextScreen = TASK_CLOSEPROMPT;
                    break;
                default:
                    break;
            }
        }
    }
    //</editor-fold>

    private static void renderScreen(Graphics screen) {
        graphics = screen;
        switch (screenState) {
            case LEVEL:
                if (!paused) {
                    // The tile buffer is recreated if it is missing.
                    if (levelBuffer == null) {
                        createLevelBuffer();
                    }
                    updateGame();
                    drawLevel();
                    return;
                }
                break;
            case MAINMENU:
                drawBuffer();
                drawMenuCursor();
                return;
            case ABOUT:
            case HELP:
            case MESSAGEPAGE:
            case LEVELENDPAGE:
                drawTextPage();
                return;
            case OPTIONS:
                drawBuffer();
                drawMenuCursor();
                drawOptionToggle(1, soundEnabled);
                drawOptionToggle(2, vibrationEnabled);
                drawOptionToggle(3, tutorialOn);
                drawOptionValue(0, difficultySetting, 13);
                return;
            case HIGHSCORES:
                drawBuffer();
                return;
            case INPUTNAME:
                renderNameEntry();
                return;
            // Transitional screens only forward to the next screen or task.
            case RETURNMENU:
                nextScreen = MAINMENU;
                return;
            case RELOADLEVEL:
                nextScreen = TASK_LOADLEVEL;
                return;
            case PLAYERDIED:
                // With lives left, respawn returns to the level. Otherwise the save is dropped,
                // and the name prompt opens when the score beats the lowest table entry.
                if (!respawn()) {
                    deleteRecord("s");
                    isNewGame = false;
                    hasSave = false;
                    nextScreen = score > slotScores[lastSlotIndex] ? INPUTNAME : HIGHSCORES;
                    return;
                }
                break;
            case RESUMELEVEL:
                nextScreen = LEVEL;
                break;
            case MESSAGE:
                nextScreen = MESSAGEPAGE;
                return;
            case LEVELEND:
                nextScreen = LEVELENDPAGE;
                return;
            default:
                break;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Player">
    private static void updateHeadTile() {
        headRow = (playerHeadY = playerY - playerHeight()) >> 4;
        headTileIdx = headRow * levelWidth + tileCol;
    }

    /**
     * headTileIdx uses the stored headRow, so setPlayerY must run whenever y changes.
     */
    private static void setPlayerX(int x) {
        final int rowBase = headRow * levelWidth;
        playerX = x;
        headTileIdx = rowBase + (tileCol = x >> 4);
    }

    private static void setPlayerY(int y) {
        playerY = y;
        // Using y - 1 places a player standing on a tile top in the tile above: y 160 gives row 9.
        tileRow = y - 1 >> 4;
        updateHeadTile();
    }

    /**
     * Tests the body row and the row above it for bit 7, which startLevel sets only on class 5
     * tiles.
     */
    private static boolean isWallAt(int x) {
        final int idx = tileRow * levelWidth + (x >> 4);
        final int above = idx - levelWidth;
        return (tileFlags[idx] & ~0x7f) != 0 || (tileFlags[above] & ~0x7f) != 0;
    }

    // returns true when there is no ground below after the move
    private static boolean moveHorizontally(int dx) {
        int target = playerX + dx;
        for (int i = gridFirst; i < gridLast; i++) {
            final short obj = gridObjects[i];
            // An enemy at about the same height that was at least 28 pixels away before the move
            // is alerted and stops the player 22 pixels from its anchor.
            if (objKind[obj] - 50 >= 0 && Math.abs(playerY - objY[obj]) < enemyHeight(objKind[obj] - 50) && Math.abs(playerX - objX[obj]) >= 28
                    && Math.abs(objX[obj] - target) < 22) {
                alertEnemy(obj);
                target = objX[obj] + (dx < 0 ? 22 : -22);
            }
        }
        setPlayerX(target);
        if (dx < 0) {
            // 11 is the player's half width. On a wall hit the player stands 11 pixels right of
            // the wall tile: edge 37 in tile 2 gives (53 & ~15) + 11 = 59.
            target -= 11;
            if (isWallAt(target)) {
                setPlayerX((target + 16 & ~0xf) + 11);
            } else if (playerX < 16) {
                // Keeps the player at least one tile from the left level edge.
                setPlayerX(16);
            }
        } else {
            target += 11;
            if (isWallAt(target)) {
                // Mirror of the left case: edge 75 in tile 4 gives (59 | 15) - 11 = 52.
                setPlayerX((target - 16 | 0xf) - 11);
            }
            if (playerX > maxPlayerX) {
                setPlayerX(maxPlayerX);
            }
        }
        final int ground;
        // On the ground the search starts 6 pixels above the feet, so steps up to 6 pixels are
        // climbed; it reaches as far down as the move distance.
        if ((ground = findGround(playerX, playerY - (movementMode <= 1 ? 6 : 1), playerY + Math.abs(dx))) < 0) {
            return true;
        }
        setPlayerY(ground);
        return false;
    }

    private static void moveVertically(int dy) {
        // Falling below the level costs a life directly.
        if (playerY + dy > levelHeight) {
            lives--;
            nextScreen = PLAYERDIED;
            return;
        }
        final int oldY = playerY;
        setPlayerY(oldY + dy);
        if (dy <= 0) {
            // Moving up, a head above the level top or inside a bit-5 tile is pushed down under
            // that tile: head y 35 gives (51 & ~15) + 41 = 89.
            if (playerY < 41 || (tileFlags[headTileIdx] & 0x20) != 0) {
                setPlayerY((playerHeadY + 16 & ~0xf) + 41);
                velocityY = 0;
                return;
            }
        } else {
            if (fallStartY < 0) {
                fallStartY = oldY;
            }
            final int ground;
            if ((ground = findGround(playerX, oldY, playerY)) >= 0) {
                setPlayerY(ground);
                // A class 1 tile one row above tileRow costs 5 health on landing.
                if (tileClass[tileMap[tileRow * levelWidth + tileCol - levelWidth]] == 1) {
                    hurtPlayer(5, false);
                }
                // Falls of over 32 pixels toggle into stance 1 and set landFrame, which toggles
                // back 4 ticks later. Falls of over 96 pixels also cost 20 health.
                if (playerY - fallStartY > 32) {
                    if (playerY - fallStartY > 96) {
                        hurtPlayer(20, false);
                    }
                    stanceToggle = true;
                    landFrame = frameCounter;
                }
                movementMode = 0;
                fallStartY = -1;
            }
        }
    }

    private static boolean tryPickup(int obj) {
        final int dy = playerY - objY[obj];
        final byte kind = objKind[obj];
        // Touch box: within 12 pixels horizontally, with the object between 8 pixels below the
        // feet and 41 above them. The exit (kind 8) reports the touch but is never consumed.
        final boolean touched = Math.abs(playerX - objX[obj]) < 12 && dy >= -8 && dy <= 41;
        if (touched && kind != 8) {
            switch (kind) {
                case 1:
                    playFeedback(6);
                    break;
                case 2:
                case 4:
                    playFeedback(2);
                    break;
                case 3:
                    playFeedback(7);
                    break;
                case 5:
                case 6:
                case 7:
                    playFeedback(1);
                    break;
                default:
                    break;
            }
            if (kind != 90) {
                // Points come from frame state 10 indexed by kind; kind 90 gives none.
                addScore(frameByte(10, kind));
            }
            objKind[obj] = 0;
        }
        return touched;
    }

    private static void hurtPlayer(int damage, boolean blockable) {
        // A hit is ignored while blocking (for blockable hits only), while dead, or during the hit
        // cooldown.
        if (blockable && blocking || health <= 0 || hitCooldown > 0) {
            return;
        }
        spawnActor(1, playerX + randomBits(15), playerY - (playerHeight() >> 1) + randomBits(15), randomBits(1) == 0);
        // A shield absorbs the whole damage of one hit.
        if (shieldHits > 0) {
            shieldHits--;
        } else {
            health -= damage;
        }
        // At zero health, dying animation 24 starts; updateGame takes the life when it finishes.
        if (health <= 0) {
            health = 0;
            setAnimation(24);
            return;
        }
        playFeedback(7);
        hitCooldown = frameCounter;
    }

    private static int playerHeight() {
        if (movementMode != 1) {
            return 41;
        }
        return 37;
    }

    private static boolean tryAttack() {
        // Bit 8 is the attack key. With weapon 2, bit 24 also attacks and picks animation 31,
        // which throws.
        if ((keysHeld & (0x100 | (weaponType == 2 ? 0x1000000 : 0))) != 0 && fireCooldown <= 0 && health > 0) {
            if (movementMode == 1) {
                stanceToggle = true;
                return true;
            }
            runCounter = 0;
            jumpSpeed = 2;
            // Attacks chained within comboTimer cycle powerLevel through 0, 1, 2, 0.
            if (powerLevel <= 2 && comboTimer > 0) {
                powerLevel = (powerLevel + 1) % 3;
            }
            // Animation 25 + weapon is used for combo steps 0 and 2, and 28 + weapon for step 1.
            setAnimation((keysHeld & 0x1000000) != 0 ? 31 : weaponType + (powerLevel != 1 ? 25 : 28));
            fireCooldown = frameByte(15, weaponType);
            comboTimer = 10;
            return true;
        }
        return false;
    }

    private static void setWeapon(int weapon) {
        prevWeapon = weaponType;
        weaponType = weapon;
    }

    private static void setAnimation(int anim) {
        playerAnim = anim;
        // drawLevel uses playerAnimFrame as the frame index, so animations play from the last frame
        // to the first.
        playerAnimFrame = stateTimes[anim] - 1;
    }

    private static boolean respawn() {
        // The levelIndex limit also lets advanceLevel past level 15 end the game through
        // PLAYERDIED.
        if (lives > 0 && levelIndex <= 15) {
            playerFacingLeft = false;
            stanceToggle = false;
            movementMode = 0;
            velocityX = 0;
            jumpAction = 0;
            comboTimer = 0;
            crouchTimer = 0;
            // A fresh hit cooldown gives some ticks of blinking protection after the respawn.
            hitCooldown = frameCounter;
            fallStartY = -1;
            health = 100;
            setPlayerX(spawnX);
            setPlayerY(spawnY);
            cameraX = spawnX - 66;
            cameraY = spawnY - 126;
            nextScreen = LEVEL;
            return true;
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Level loading">
    private static void startLevel() {
        levelHasType56 = false;
        levelHasType58 = false;
        levelHasType57 = false;
        levelHasType59 = false;
        waitMillis(1);
        // Options are saved at every level start.
        saveOptions();
        tileMap = null;
        tileFlags = null;
        System.gc();
        try {
            final DataInputStream dais = openResource("/lev");
            // Levels are stored back to back, each behind a short giving its length, so the
            // earlier ones are skipped.
            for (int i = 0; i < levelIndex; i++) {
                dais.skipBytes(dais.readShort());
            }
            // Skips this level's own length.
            dais.readShort();
            loadTileset(dais.read());
            coinCount = 0;
            pickupCount = 0;
            enemiesLeft = 0;
            levelFlags = dais.read();
            levelWidth = dais.readShort();
            final short rows = dais.readShort();
            final int mapSize;
            // The levelWidth + 1 zero entries past the map keep lookups one row below the last row
            // inside the array, where they read tile 0.
            tileMap = new byte[(mapSize = levelWidth * rows) + levelWidth + 1];
            dais.readFully(tileMap, 0, mapSize);
            final int widthPx;
            // For example, 40 tiles make 640 pixels, so maxPlayerX is 623 and maxCameraX is 507.
            maxPlayerX = (widthPx = levelWidth << 4) - 16 - 1;
            levelHeight = rows << 4;
            maxCameraX = widthPx - WIDTH - 1;
            maxCameraY = levelHeight - 166 - 1;
            // The player starts airborne and drops onto the ground below the spawn point.
            movementMode = 3;
            final short startX = dais.readShort();
            lastPlayerX = startX;
            spawnX = startX;
            setPlayerX(startX);
            setPlayerY(spawnY = dais.readShort());
            fallStartY = -1;
            velocityX = 0;
            velocityY = 0;
            playerFacingLeft = false;
            runCounter = 0;
            playerAnimFrame = -1;
            fireCooldown = 0;
            comboTimer = 0;
            crouchTimer = 0;
            hitCooldown = -1;
            jumpSpeed = 0;
            powerLevel = 0;
            health = 100;
            cameraX = playerX - 33;
            cameraY = playerY - 126;
            cameraTarget = playerY;
            cameraLag = 126;

            final int objCount = dais.readUnsignedByte();
            objKind = readBytes(dais, objCount);
            objX = readShiftedShorts(dais, objCount, 3);
            objY = readShiftedShorts(dais, objCount, 3);
            objAnim = new byte[objCount];
            // Each object carries a byte of the difficulties it appears on, bit d for difficulty
            // d.
            final int difficultyMask = 1 << difficulty;
            for (int i = 0; i < objCount; i++) {
                if ((dais.readUnsignedByte() & difficultyMask) == 0) {
                    objKind[i] = 0; // not present at this difficulty
                } else {
                    final byte kind;
                    if ((kind = objKind[i]) < 50) {
                        if (kind == 5) {
                            coinCount++;
                        } else if (kind == 6 || kind == 7) {
                            pickupCount++;
                        }
                        // Animated pickups start on a random frame whose bits are a subset of the
                        // last frame's. For example, 6 gives 0, 2, 4 or 6. Zero frames leave -1, a
                        // static image.
                        final int frames = stateTimes[kind] - 1;
                        objAnim[i] = (byte) (frames < 0 ? -1 : frames & randomBits(127));
                    } else {
                        // enemiesLeft counts live enemies for the exit rule of levelFlags value 1.
                        // Kind 90 markers are left out.
                        if (kind != 90) {
                            enemiesLeft++;
                        }
                        levelHasType59 |= kind == 59;
                        levelHasType57 |= kind == 57;
                        levelHasType58 |= kind == 58;
                        levelHasType56 |= kind == 56;
                    }
                }
            }

            // The enemy tables are indexed by object number and cover objects 0 to enemyCount - 1.
            final int enemyCount = dais.readUnsignedByte();
            minX = readShiftedShorts(dais, enemyCount, 3);
            maxX = readShiftedShorts(dais, enemyCount, 3);
            objFlags = readBytes(dais, enemyCount);
            facingRight = new boolean[enemyCount];
            objState = new byte[enemyCount];
            objTimer = new byte[enemyCount];
            objHealth = new byte[enemyCount];
            objAlert = new byte[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                final int type;
                if ((type = objKind[i] - 50) >= 0) {
                    // Starting health comes from frame state 91 by type, and the facing is random.
                    objHealth[i] = (byte) frameByte(91, type);
                    facingRight[i] = randomBits(1) == 0;
                }
            }

            columnCount = dais.readShort();
            maxColumn = columnCount - 1;
            final short gridRows;
            maxRow = (gridRows = dais.readShort()) - 1;
            // There is one start more than there are cells, so the last cell's end is known.
            gridStarts = readShorts(dais, columnCount * gridRows + 1);
            gridObjects = readShiftedShorts(dais, dais.readShort(), 0);
            dais.close();
            System.gc();

            // low bits: distance to the last blocking tile on the left
            tileFlags = new byte[mapSize];
            int idx = 0;
            for (int row = 0; row < rows; row++) {
                int run = 0;
                // Column 0 of each row is skipped and keeps a run of 0.
                idx++;
                for (int col = 1; col < levelWidth; col++) {
                    if (tileClass[tileMap[idx]] != 5) {
                        // After a wall the run restarts: a wall at column 3 gives columns 4, 5, 6
                        // runs 0, 1, 2, capped at 31.
                        tileFlags[idx] = (byte) (run = Math.min(run + 1, 31));
                    } else {
                        run = -1;
                    }
                    idx++;
                }
            }
            for (int i = 0; i < mapSize; i++) {
                final byte cls = tileClass[tileMap[i]];
                // Then the top bits: -96 is 0xA0, bits 7 and 5, for class 5, and 32 is bit 5 for
                // classes 3 and 4.
                tileFlags[i] |= cls == 5 ? -96 : cls >= 3 ? 32 : 0;
            }
            for (int i = 0; i < MAX_ACTORS; i++) {
                actorKind[i] = 0;
            }
            bufferStale = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (pendingAction != TASK_LOADGAME) {
            saveGame();
        }
        // Counted from the stamp taken at the top of this method, so the intro page stays up at
        // least 3.5 s, load time included.
        waitMillis(3500);
        // Keys pressed during the load are dropped.
        keysHeld = 0;
    }

    /**
     * Skipped when the tileset is already loaded. The tile table resource holds one block per
     * tileset, read in order up to the wanted one, and the last block read is kept.
     */
    private static void loadTileset(int index) throws Exception {
        if (loadedLevel == index) {
            return;
        }
        loadedLevel = index;
        // The old image is released before the new one loads, to free memory first.
        tilesetImage = null;
        System.gc();
        tilesetImage = loadImage("/t" + index);
        final DataInputStream dais = openResource("/w");
        for (int i = 0; i <= loadedLevel; i++) {
            final byte count = dais.readByte();
            tileSrcX = readBytes(dais, count);
            tileSrcY = readBytes(dais, count);
            tileClass = readBytes(dais, count);
        }
        dais.close();
    }

    /**
     * Past the 16th level the game ends, because respawn refuses a levelIndex above 15.
     */
    private static void advanceLevel() {
        if (++levelIndex > 15) {
            nextScreen = PLAYERDIED;
            return;
        }
        nextScreen = TASK_LOADLEVEL;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Actors and enemies">
    private static void spawnActor(int kind, int x, int y, boolean facing) {
        // Takes the first free slot; when all 35 are busy, the actor is dropped.
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (actorKind[i] == 0) {
                actorKind[i] = (byte) kind;
                actorX[i] = (short) x;
                actorY[i] = (short) y;
                actorFacing[i] = facing;
                // Kind 4 starts at 0 while flying; other kinds count down from the last frame of
                // state 83 + kind.
                actorSubtype[i] = kind == 4 ? 0 : (byte) (stateTimes[83 + kind] - 1);
                return;
            }
        }
    }

    /**
     * Only classes 5 and up are solid; inside the tile, a point is solid at or below the ground
     * line of its column.
     */
    private static boolean isSolidAt(int x, int y) {
        final byte cls;
        if ((cls = tileClass[tileMap[(y >> 4) * levelWidth + (x >> 4)]]) < 5) {
            return false;
        }
        return tileShapes[(cls << 4) + (x & 0xf)] <= (y & 0xf);
    }

    private static void advanceEnemyAnim(int obj) {
        if (--objTimer[obj] < 0) {
            setEnemyState(objKind[obj] - 50, obj, 0);
        }
    }

    /**
     * Enemy type t owns five frame states starting at 32 + 5t. The timer starts at the state's
     * last frame and counts down.
     */
    private static void setEnemyState(int type, int obj, int state) {
        objState[obj] = (byte) state;
        objTimer[obj] = (byte) (stateTimes[32 + type * 5 + state] - 1);
    }

    private static void damageEnemy(int obj, int damage) {
        alertEnemy(obj);
        final int type = objKind[obj] - 50;
        // Death starts state 3 and pays the score from frame state 93.
        if ((objHealth[obj] -= damage) <= 0) {
            setEnemyState(type, obj, 3);
            addScore(frameByte(93, type));
            return;
        }
        // A surviving enemy turns, starts state 4, and waits 5 + (random & 10) ticks, which is 5,
        // 7, 13 or 15.
        facingRight[obj] = playerX < objX[obj];
        setEnemyState(type, obj, 4);
        objAnim[obj] = (byte) (5 + randomBits(10));
    }

    // an extra life every 50/100/150 points depending on difficulty
    private static void addScore(int points) {
        final int step = difficulty == 0 ? 50 : difficulty == 1 ? 100 : 150;
        // The old quotient is taken before the addition. For example, at difficulty 1, 95 + 10
        // gives 0 < 1, so one life. Crossing two steps at once still gives only one life.
        if (score / step < (score += points) / step) {
            lives++;
            playFeedback(6);
        }
    }

    private static boolean canSeePlayer(int obj, boolean checkFacing) {
        // Kind 58 notices the player at any x once the feet are below its head line, using the
        // height of type 8.
        if (objKind[obj] == 58 && playerY > objY[obj] - enemyHeight(8)) {
            return true;
        }
        // When facing matters, the player must be on the side given by facingRight, where true
        // means the player's x is below the enemy's.
        if (checkFacing && (playerX < objX[obj]) ^ facingRight[obj]) {
            return false;
        }
        final int dy;
        // Vertical band: the enemy's anchor lies from 25 pixels above the feet to 16 below them.
        if ((dy = playerY + 16 - objY[obj]) >= 0 && dy <= 41) {
            final short x;
            // Beyond 99 pixels, an enemy that is also off screen can't see the player.
            if (Math.abs((x = objX[obj]) - playerX) > 99 && (x < cameraX || x > cameraX + WIDTH)) {
                return false;
            }
            final int col = x >> 4;
            final int row = (objY[obj] >> 4) - 1;
            // Line of sight uses the clear runs in tileFlags: the run at the farther column must
            // reach back to the nearer one. For example, with the enemy at column 5 and the player
            // at 9, column 9 needs a run of at least 4.
            if (col < tileCol) {
                return (tileFlags[row * levelWidth + tileCol] & 0x1f) >= tileCol - col;
            }
            return (tileFlags[row * levelWidth + col] & 0x1f) >= col - tileCol;
        }
        return false;
    }

    private static void alertEnemy(int obj) {
        objAlert[obj] = 40;
    }

    private static void updateEnemy(int obj) {
        final byte state;
        if ((state = objState[obj]) == 3) { // dying
            if (--objTimer[obj] < 0) {
                objTimer[obj] = 0;
                // The death of kind 57 or 58 ends the level with text 57 or 65.
                if (objKind[obj] == 57 || objKind[obj] == 58) {
                    pageText = objKind[obj] == 57 ? 57 : 65;
                    nextScreen = LEVELEND;
                }
            }
            // objAnim keeps counting down past -10 before the remains change.
            if (objAnim[obj]-- < -10) {
                // the remains turn into a pickup
                enemiesLeft--;
                // A 1 in 128 chance gives kind 4; otherwise a coin, raised 20 pixels and added to
                // coinCount.
                objKind[obj] = (byte) (randomBits(127) == 127 ? 4 : 5);
                if (objKind[obj] == 5) {
                    coinCount++;
                    objY[obj] -= 20;
                }
                objAnim[obj] = (byte) (stateTimes[objKind[obj]] - 1);
            }
            return;
        }
        final short x = objX[obj];
        if (state == 4) { // knocked back
            // Pushed 2 pixels every other tick; the push is undone at the patrol limits.
            objX[obj] += (frameCounter & 1) == 0 ? facingRight[obj] ? 2 : -2 : 0;
            if (objX[obj] <= minX[obj] || objX[obj] >= maxX[obj]) {
                objX[obj] = x;
            }
            advanceEnemyAnim(obj);
            return;
        }
        final int type = objKind[obj] - 50;
        boolean sees = false;
        final boolean inZone = x > minX[obj] && x < maxX[obj];
        final boolean stationary = type == 5;
        // objAlert is a 40-frame alert. Inside its zone the enemy sees all round and re-arms the
        // alert; outside, it sees only where it faces.
        if (objAlert[obj] != 0 && objHealth[obj] > 0) {
            objAlert[obj]--;
            if (canSeePlayer(obj, !inZone)) {
                if (inZone) {
                    objAlert[obj] = 40;
                    facingRight[obj] = playerX < objX[obj];
                }
                sees = true;
            }
        } else if (inZone && canSeePlayer(obj, !stationary)) {
            objAlert[obj] = 40;
        }
        final short left = minX[obj];
        final short right = maxX[obj];
        // Attack state 1 for the stationary type and 2 for the others, or 0 when the player is
        // unseen.
        final int attack = sees ? type == 5 ? 1 : 2 : 0;
        // A positive objAnim is a delay that holds off the next attack.
        if (objAnim[obj] > 0) {
            objAnim[obj]--;
        } else if (sees && (attack == 1 || Math.abs(x - playerX) <= (type == 7 ? 58 : type == 8 ? 34 : 30))) {
            setEnemyState(type, obj, attack);
            objAnim[obj] = (byte) frameByte(90, type);
            return;
        }
        // Attack states 1 and 2 play out here, with the hit landing on one set frame.
        if (state != 0 && state != 5) {
            // On the last tick of state 1, a player more than 30 pixels away gets a projectile
            // (actor kind 3) 20 pixels out, and a nearer overlapping one a melee hit.
            if (state == 1 && objTimer[obj] == 0) {
                if (Math.abs(x - playerX) > 30) {
                    spawnActor(3, x - (facingRight[obj] ? 20 : -20), objY[obj] - 28, facingRight[obj]);
                }
                if (Math.abs(x - playerX) <= 30 && objY[obj] - enemyHeight(type) <= playerY && objY[obj] >= playerY - (playerHeight() >> 1)) {
                    hurtPlayer(frameByte(92, type), true);
                }
            }
            // State 2 hits on timer 2 for type 7 and 1 otherwise, if the player is in front, in
            // range and overlaps vertically. Type 8 throws the player straight up; the others
            // knock back 1 to 4 pixels a tick.
            if (state == 2 && objTimer[obj] == (type == 7 ? 2 : 1) && facingRight[obj] ^ playerX > x
                    && Math.abs(x - playerX) <= (type == 7 ? 58 : type == 8 ? 34 : 30) && objY[obj] - enemyHeight(type) <= playerY
                    && objY[obj] >= playerY - (playerHeight() >> 1)) {
                hurtPlayer(frameByte(92, type), true);
                if (type != 8) {
                    velocityY = -512;
                    final int push = 1 + randomBits(3);
                    velocityX = facingRight[obj] ? -push : push;
                } else {
                    velocityY = -2816;
                }
                movementMode = 3;
            }
            advanceEnemyAnim(obj);
            return;
        }
        // Within the attack range the enemy stands still and zeroes its timer.
        if (sees && Math.abs(objX[obj] - playerX) <= attackRanges[attack]) {
            objTimer[obj] = 0;
            return;
        }
        final boolean facing = facingRight[obj];
        // It chases the player when seen. Otherwise it patrols: at a limit it heads for the other
        // limit, else facingRight picks minX and false picks maxX.
        final int target = sees ? playerX : x <= left ? right : x >= right ? left : facing ? left : right;
        // the player lands on the enemy's head
        if (type != 8 && velocityY >= 0 && movementMode > 1 && Math.abs(playerX - objX[obj]) < 11 && Math.abs(objY[obj] - playerY - enemyHeight(type) + 4) < 8) {
            playFeedback(3);
            damageEnemy(obj, 6);
            // Type 6 makes a spark of kind 2, the others kind 1.
            spawnActor(type == 6 ? 2 : 1, playerX, playerY, (frameCounter & 1) == 0);
            velocityY = -2816;
            return;
        }
        if (stationary) {
            if (!sees) {
                advanceEnemyAnim(obj);
            }
            return;
        }
        // Turning uses up the whole tick.
        if (facing ^ x > target) {
            facingRight[obj] = !facing;
            return;
        }
        final boolean charging = sees && type == 9;
        // Speed is 4 for a charging type 9, 3 for types 6 and 8, and 2 otherwise.
        final int speed = charging ? 4 : 2 + (type != 8 && type != 6 ? 0 : 1);
        if (charging && objState[obj] != 5) {
            setEnemyState(type, obj, 5);
        }
        int newX;
        // The step goes toward minX when facing, flipped while objAnim is above 1 or while the
        // player, mid-animation with the opposite facing value, is within twice the range and
        // overlapping vertically.
        if (facing ^ (objAnim[obj] > 1 || playerFacingLeft != facingRight[obj] && playerAnimFrame > 0
                && Math.abs(x - playerX) / 2 <= (type == 7 ? 58 : type == 8 ? 34 : 30) && objY[obj] - enemyHeight(type) <= playerY
                && objY[obj] >= playerY - (playerHeight() >> 1))) {
            // Reaching a limit zeroes the timer, so the state resets on the next decrement.
            if ((newX = x - speed) <= minX[obj]) {
                newX = minX[obj];
                objTimer[obj] = 0;
            }
        } else if ((newX = x + speed) >= maxX[obj]) {
            newX = maxX[obj];
            objTimer[obj] = 0;
        }
        objX[obj] = (short) newX;
        // A charging type 9 whose alert ran out loops state 5's frames instead of returning to
        // state 0.
        if (charging && objAlert[obj] == 0 && objState[obj] == 5) {
            if (--objTimer[obj] < 0) {
                objTimer[obj] = (byte) (stateTimes[82] - 1);
                return;
            }
        } else if (--objTimer[obj] < 0) {
            setEnemyState(type, obj, 0);
        }
    }

    /**
     * Heights above the anchor: 33 for type 6, 23 for type 9, 51 for types 7 and 8, and 40
     * otherwise.
     */
    private static int enemyHeight(int type) {
        if (type == 6) {
            return 33;
        }
        if (type == 9) {
            return 23;
        }
        if (type != 7 && type != 8) {
            return 40;
        }
        return 51;
    }

    /**
     * 18 for types 7, 8 and 9, and 8 otherwise.
     */
    private static int enemyHalfWidth(int type) {
        if (type != 9 && type != 7 && type != 8) {
            return 8;
        }
        return 18;
    }

    /**
     * The hitbox comes from frame states 20 to 23 for the weapon (slot 3 on combo step 1), placed
     * in front of the player. The first overlapping live enemy in the grid cell takes the damage,
     * so one swing hits at most one enemy.
     */
    private static boolean attackEnemies(int damage) {
        final int weapon = powerLevel == 1 ? 3 : weaponType;
        final int offX = frameByte(20, weapon);
        final int offY = frameByte(21, weapon);
        final int w = frameByte(22, weapon);
        final int h = frameByte(23, weapon);
        // For example, offX 10 and w 20 facing left give a box from x - 30 to x - 10.
        final int left = playerX + (playerFacingLeft ? -(offX + w) : offX);
        final int top = playerY - offY;
        final int right = left + w;
        final int bottom = top + h;
        for (int i = gridFirst; i < gridLast; i++) {
            final short obj = gridObjects[i];
            final byte kind;
            if ((kind = objKind[obj]) != 0 && kind >= 50 && objHealth[obj] > 0) {
                final int halfWidth = enemyHalfWidth(kind - 50);
                final int height = enemyHeight(kind - 50);
                final int x0 = Math.max(left, objX[obj] - halfWidth);
                final int x1 = Math.min(right, objX[obj] + halfWidth);
                final int y0 = Math.max(top, objY[obj] - height);
                final int y1 = Math.min(bottom, objY[obj]);
                if (x0 < x1 && y0 < y1) {
                    playFeedback(weaponType == 0 ? 3 : weaponType == 1 ? 4 : 5);
                    damageEnemy(obj, damage);
                    // The spark appears at the centre of the overlap; kind 56 gets kind 2.
                    spawnActor(kind == 56 ? 2 : 1, x0 + x1 >> 1, y0 + y1 >> 1, (frameCounter & 1) == 0);
                    return true;
                }
            }
        }
        return false;
    }

    // returns the first ground height between fromY and toY, or -1
    private static int findGround(int x, int fromY, int toY) {
        final int subX = x & 0xf;
        int row;
        int idx = (row = fromY >> 4) * levelWidth + (x >> 4);
        final int lastRow = toY >> 4;
        while (row <= lastRow) {
            final byte cls;
            final int groundY;
            // A row counts when its class is 2 or more and its ground line for this column falls
            // in the range. For example, offset 4 in row 10 gives 164.
            if ((cls = tileClass[tileMap[idx]]) >= 2 && (groundY = (row << 4) + tileShapes[(cls << 4) + subX]) >= fromY && groundY <= toY) {
                return groundY;
            }
            row++;
            idx += levelWidth;
        }
        return -1;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Game loop">
    private static void updateGame() {
        // Each tick starts with a wait of 95 ms since the previous stamp.
        waitMillis(95);
        frameCounter++;
        // Holding down (bit 6) while looking down lowers cameraLag by 4 a tick to 63; otherwise it
        // climbs back to 126.
        cameraLag = lookingDown && (keysHeld & 0x40) != 0 ? Math.max(cameraLag - 4, 63) : Math.min(cameraLag + 4, 126);
        // Grid cells are 128 pixels, so a camera at 300, 50 uses cell column 2, row 0, clamped to
        // the grid.
        final int gridCol = Math.max(0, Math.min(cameraX >> 7, maxColumn));
        final int gridRow;
        final int cell = (gridRow = Math.max(0, Math.min(cameraY >> 7, maxRow))) * columnCount + gridCol;
        gridFirst = gridStarts[cell];
        gridLast = gridStarts[cell + 1];

        for (int a = 0; a < MAX_ACTORS; a++) {
            final byte kind = actorKind[a];
            final short ax = actorX[a];
            final short ay = actorY[a];
            int screenX;
            int screenY;
            // An actor survives while on screen, inside the level, outside solid tiles and with
            // frames left; kind 4 skips these tests. Actors that fail are freed.
            if (kind != 0 && (kind == 4 || (screenX = ax - cameraX) >= 0 && screenX <= WIDTH && (screenY = ay - cameraY) >= 0 && screenY <= HEIGHT
                    && !isSolidAt(ax, ay) && ax >= 0 && ax <= levelWidth << 4 && ay >= 0 && ay <= levelHeight) && (kind > 2 || actorSubtype[a] >= 0)) {
                if (kind > 2) {
                    // Kinds above 2 loop their frames instead of ending.
                    if (actorSubtype[a] < 0 && kind != 4) {
                        actorSubtype[a] = (byte) (stateTimes[83 + kind] - 1);
                    }
                    if (kind == 4) {
                        // While flying, kind 4 deals 25 damage to the first enemy within 11 pixels
                        // whose height covers it, or stops in a solid tile or near a level edge.
                        if (actorSubtype[a] >= 0) {
                            boolean hit = false;
                            if (!isSolidAt(ax, ay) && ax >= 8 && ax + 12 <= levelWidth << 4) {
                                for (int i = gridFirst; i < gridLast; i++) {
                                    final short obj = gridObjects[i];
                                    final int type = objKind[obj] - 50;
                                    final short oy = objY[obj];
                                    if (type >= 0 && objHealth[obj] > 0 && Math.abs(objX[obj] - ax) < 11 && ay >= oy - enemyHeight(type)
                                            && ay <= oy) {
                                        damageEnemy(obj, 25);
                                        hit = true;
                                        break;
                                    }
                                }
                            } else {
                                hit = true;
                            }
                            if (hit) {
                                final int ground;
                                // After stopping, it moves down 9 pixels and snaps onto any ground
                                // found.
                                if ((ground = findGround(ax, ay, actorY[a] += 9)) >= 0) {
                                    actorY[a] = (short) (ground - 1);
                                }
                                actorSubtype[a] = -1;
                            }
                        } else {
                            // Once stopped, it falls 6 pixels a tick until grounded, and touching
                            // it gives weapon 2 back.
                            final int ground;
                            if ((ground = findGround(ax, ay, actorY[a] += 6)) >= 0) {
                                actorY[a] = (short) (ground - 1);
                                actorSubtype[a] = -2;
                            }
                            final int dy = ay - playerY;
                            if (Math.abs(playerX - ax) < 11 && dy < 3 && dy > -playerHeight()) {
                                setWeapon(2);
                                actorKind[a] = 0;
                            }
                        }
                    } else if (kind == 3) {
                        // In stance 1, blocking is set while a kind 3 projectile exists.
                        if (movementMode == 1) {
                            blocking = true;
                        }
                        final int dy = playerY - ay;
                        if (Math.abs(playerX - ax) < 11 && dy > 0 && dy < playerHeight()) {
                            hurtPlayer(frameByte(88, 0), true);
                            actorKind[a] = 0;
                        }
                    }
                }
                // A resting kind 4 (subtype -2) stays put. The others move by the speed from frame
                // state 89, leftward when facing is true.
                final int step = kind == 4 && actorSubtype[a] < -1 ? 0 : frameByte(89, kind);
                actorX[a] += actorFacing[a] ? -step : step;
                if (kind == 4 && actorSubtype[a] == -1) {
                    if (actorX[a] + 12 >= levelWidth << 4) {
                        actorX[a] = (short) ((levelWidth << 4) - 12);
                    } else if (actorX[a] <= 8) {
                        actorX[a] = 8;
                    }
                }
            } else {
                actorKind[a] = 0;
            }
        }

        for (int i = gridFirst; i < gridLast; i++) {
            final short obj = gridObjects[i];
            final byte kind;
            switch (kind = objKind[obj]) {
                case 1:
                    if (tryPickup(obj)) {
                        // Kind 1 gives a life.
                        lives++;
                    }
                    break;
                case 2:
                    // Kinds 2 and 3 react only in stance 1, and kind 3 hurts.
                    if (movementMode == 1 && health < 100 && tryPickup(obj)) {
                        health = Math.min(health + 10, 100);
                    }
                    break;
                case 3:
                    if (movementMode == 1 && tryPickup(obj)) {
                        hurtPlayer(10, false);
                    }
                    break;
                case 4:
                    if (health < 100 && tryPickup(obj)) {
                        health = Math.min(health + 20, 100);
                    }
                    break;
                case 5:
                    if (tryPickup(obj)) {
                        coinCount--;
                    }
                    break;
                case 6:
                case 7:
                    if (tryPickup(obj)) {
                        pickupCount--;
                    }
                    break;
                case 8: // level exit
                    if (tryPickup(obj) && nextScreen == 0) {
                        // levelFlags value 1 needs all enemies gone, value 4 all kind 6 and 7
                        // pickups, and value 2 all coins. pageText holds the text id shown by
                        // MESSAGEPAGE.
                        if ((levelFlags & 1) != 0 && enemiesLeft > 0) {
                            pageText = 68;
                            nextScreen = MESSAGE;
                        } else if ((levelFlags & 4) != 0 && pickupCount > 0) {
                            pageText = 67;
                            nextScreen = MESSAGE;
                        } else {
                            if ((levelFlags & 2) == 0 || coinCount <= 0) {
                                advanceLevel();
                                return;
                            }
                            pageText = 66;
                            nextScreen = MESSAGE;
                        }
                        // A blocked exit puts the player 16 pixels left of it, outside the
                        // 12-pixel touch range.
                        setPlayerX(objX[obj] - 12 - 4);
                        velocityX = 0;
                    }
                    break;
                case 90: {
                    final boolean picked = tryPickup(obj);
                    // The low two bits pick the item: 1 weapon 1, 2 weapon 2, 3 a shield. Bit 7 is
                    // cleared each tick and set again while the hint should stay hidden, and the
                    // bits above 1 select the hint text.
                    switch ((objFlags[obj] &= 0x7f) & 3) {
                        case 1:
                            if (weaponType != 1) {
                                if (picked) {
                                    setWeapon(1);
                                }
                                break;
                            }
                            // Already holding the item: its hint stays hidden.
                            objFlags[obj] |= 0x80;
                            break;
                        case 2:
                            if (weaponType != 2) {
                                if (picked) {
                                    setWeapon(2);
                                    // Taking weapon 2 also removes every kind 4 actor still in the
                                    // pool.
                                    for (int j = 0; j < MAX_ACTORS; j++) {
                                        if (actorKind[j] == 4) {
                                            actorKind[j] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            objFlags[obj] |= 0x80;
                            break;
                        case 3:
                            if (shieldHits < 2) {
                                if (picked) {
                                    shieldHits++;
                                }
                                break;
                            }
                            // On the last level, full shields make this item the level exit.
                            if (picked && isLastLevel()) {
                                advanceLevel();
                                return;
                            }
                            if (!isLastLevel()) {
                                objFlags[obj] |= 0x80;
                            }
                            break;
                        default:
                            break;
                    }
                    if (levelIndex == 0 && !tutorialOn) {
                        objFlags[obj] |= 0x80;
                    }
                    // bit 7 clear: show the hint text
                    if (picked && objFlags[obj] >= 0) {
                        nextScreen = isLastLevel() ? LEVELEND : MESSAGE;
                        // For example, flags 0x0D give (13 >> 2) + 47 = 50.
                        pageText = ((objFlags[obj] & 0x7f) >> 2) + 47;
                        return;
                    }
                    break;
                }
                default:
                    if (kind >= 50) {
                        updateEnemy(obj);
                    }
                    break;
            }
        }

        blocking = false;
        final byte cls;
        // Standing in a class 1 or 4 tile costs 5 health, limited by the hit cooldown.
        if ((cls = tileClass[tileMap[tileRow * levelWidth + tileCol]]) == 1 || cls == 4) {
            hurtPlayer(5, false);
        }
        // Four ticks after a hard landing, stance 1 toggles back.
        if (landFrame > 0 && frameCounter - landFrame > 3) {
            landFrame = -1;
            if (movementMode == 1) {
                stanceToggle = true;
            }
        }
        fireCooldown--;
        if ((keysHeld & 0x40) != 0) {
            // Holding down for more than 10 ticks starts looking down.
            lookingDown = crouchTimer++ > 10;
        } else {
            crouchTimer = 0;
        }
        if (--comboTimer <= 0) {
            powerLevel = 0;
            comboTimer = 0;
        }
        // The cooldown ends 7 ticks after the hit.
        if (hitCooldown > 0 && frameCounter - hitCooldown > 6) {
            hitCooldown = 0;
        }
        lastPlayerX = playerX;

        boolean canMove = true;
        // An animation advances on the ground or in stance 1, and attack animations 25 to 31 also
        // advance in the air. While it runs on the ground, the player can't walk.
        if (playerAnimFrame >= 0 && (movementMode <= 1 || playerAnim >= 25 && playerAnim <= 31)) {
            playerAnimFrame--;
            idleTicks = 999;
            if (playerAnim == 24) { // dying
                // Dying ends on frame 0 with a half-second pause and a lost life.
                if (playerAnimFrame == 0) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                    }
                    lives--;
                    nextScreen = PLAYERDIED;
                    return;
                }
            } else if (playerAnimFrame == 0) {
                // Frame 0 is the strike: animation 31 throws a kind 4 actor and restores the
                // previous weapon, and the others test the hitbox.
                if (playerAnim == 31) {
                    playFeedback(5);
                    spawnActor(4, playerX + (playerFacingLeft ? -20 : 20), playerY - 30, playerFacingLeft);
                    weaponType = prevWeapon;
                } else {
                    attackEnemies(frameByte(14, powerLevel == 1 ? 3 : weaponType));
                }
            }
            canMove = movementMode > 1;
        }
        if (canMove) {
            // Airborne physics runs when in the air, or when a jump key was pressed while
            // standing.
            if (movementMode != 1 && (movementMode != 0 || jumpAction != 0)) {
                if (movementMode <= 1) {
                    velocityY = 0;
                    // Bits 1, 15, 16 and 17 are the jump keys. A jump needs the feet below y 41,
                    // so the head stays inside the level.
                    if ((keysHeld & 0x38002) != 0 && playerY > 41) {
                        boolean shortJump = false;
                        switch (jumpAction) {
                            case UP:
                                // The straight-up key keeps run speed only if the player walked
                                // within the last 5 ticks.
                                velocityX = idleTicks <= 5 ? playerFacingLeft ? -jumpSpeed : jumpSpeed : 0;
                                break;
                            case 15:
                                // Diagonal jumps from low speed use 3 pixels a tick and a lower
                                // jump.
                                if (jumpSpeed <= 2) {
                                    velocityX = -3;
                                    shortJump = true;
                                } else {
                                    velocityX = -(jumpSpeed = playerFacingLeft ? jumpSpeed : 2);
                                }
                                playerFacingLeft = true;
                                break;
                            case 16:
                                velocityX = 0;
                                break;
                            case 17:
                                if (jumpSpeed <= 2) {
                                    velocityX = 3;
                                    shortJump = true;
                                } else {
                                    velocityX = jumpSpeed = playerFacingLeft ? 2 : jumpSpeed;
                                }
                                playerFacingLeft = false;
                                break;
                            default:
                                break;
                        }
                        // -2816 is 11 pixels a tick up, clamped to 10 below; a short jump is 9.
                        velocityY = shortJump ? -2304 : -2816;
                        movementMode = 2;
                    }
                }
                // Releasing the jump keys gives mode 3, which adds four times the gravity while
                // rising and cuts the jump short.
                if ((keysHeld & 0x38002) == 0) {
                    movementMode = 3;
                }
                // velocityY is fixed point with 8 fraction bits
                int dy = (velocityY += movementMode == 3 && velocityY < 0 ? 1024 : 256) >> 8;
                int dx = velocityX;
                if (dy < -10) {
                    dy = -10;
                }
                if (dy > 10) {
                    dy = 10;
                    // For example, velocityY 3072 with velocityX 4 gives 4 * 2560 / 3072 = 3.
                    if (velocityY > MAX_SPEED) {
                        dx = velocityX * MAX_SPEED / velocityY;
                    }
                }
                tryAttack();
                if (dy != 0) {
                    moveVertically(dy);
                }
                if (dx != 0) {
                    moveHorizontally(dx);
                }
            } else {
                // stanceToggle flips between modes 0 and 1 and refreshes the head tile for the new
                // height.
                if (stanceToggle) {
                    stanceToggle = false;
                    movementMode = movementMode == 0 ? 1 : 0;
                    updateHeadTile();
                }
                if (!tryAttack()) {
                    // Bits 2 and 5 are left and right.
                    if ((keysHeld & 0x24) != 0) {
                        movementMode = 0;
                        updateHeadTile();
                        final boolean left = (keysHeld & 4) != 0;
                        // Turning resets the speed to 2; otherwise it ramps 1, 2, 3, 4 after 2, 5
                        // and 8 ticks of running.
                        if (playerFacingLeft ^ left) {
                            jumpSpeed = 2;
                        } else {
                            jumpSpeed = runCounter < 2 ? 1 : runCounter < 5 ? 2 : runCounter < 8 ? 3 : 4;
                        }
                        velocityX = left ? -jumpSpeed : jumpSpeed;
                        runCounter++;
                        // The first two ticks of a walk keep the old facing.
                        playerFacingLeft = runCounter > 2 ? left : playerFacingLeft;
                        // Walking off a ledge starts a fall with 1 pixel of drift.
                        if (moveHorizontally(velocityX)) {
                            velocityX = playerFacingLeft ? -1 : 1;
                            movementMode = 3;
                        }
                        idleTicks = 0;
                    } else {
                        runCounter = 0;
                        velocityX = 0;
                        if (idleTicks > 5) {
                            jumpSpeed = 2;
                        }
                        idleTicks++;
                        // Bit 23 held while idle blocks.
                        blocking |= (keysHeld & 0x800000) != 0;
                    }
                }
                velocityY = 0;
            }
        }
        jumpAction = 0;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Level rendering">
    private static void createLevelBuffer() {
        // 160 by 192 is 10 by 12 tiles, one more each way than the 132 by 176 screen needs at any
        // sub-tile offset. Menus and text pages draw into the same image, which is why entering a
        // level sets bufferStale.
        levelBuffer = Image.createImage(160, 192);
        bufferGraphics = levelBuffer.getGraphics();
    }

    /**
     * Resets the wrap so that slot 0 holds the camera's tile column and row, then draws all 10 by
     * 12 tiles.
     */
    private static void redrawLevelBuffer() {
        cameraTileX = cameraX >> 4;
        cameraTileY = cameraY >> 4;
        bufferOffsetY = 0;
        bufferOffsetX = 0;
        bufferRow = 0;
        bufferCol = 0;
        for (int i = 0; i < 12; i++) {
            bufferRows[i] = cameraTileY + i;
        }
        int col = 0;
        int px = 0;
        while (col < 10) {
            bufferColumns[col] = cameraTileX + col;
            int row = 0;
            int py = 0;
            while (row < 12) {
                final byte tile = tileMap[bufferRows[row] * levelWidth + bufferColumns[col]];
                bufferGraphics.setClip(px, py, 16, 16);
                // The clip limits drawing to one cell, while the tileset image is offset to bring
                // the tile's source under it.
                bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                row++;
                py += 16;
            }
            col++;
            px = col << 4;
        }
        bufferStale = false;
    }

    private static void drawLevel() {
        final int predicted = cameraX + (playerX - lastPlayerX);
        // The camera leads the player, keeping it 33 pixels in from the left when facing right and
        // 99 when facing left, and moves at most 4 pixels a tick more than the player did.
        cameraX = Math.min(Math.max(playerX - (playerFacingLeft ? 99 : 33), predicted - 4), predicted + 4);
        if (movementMode <= 1) {
            // The vertical target eases toward the feet 5 pixels a tick, but only on the ground.
            if (cameraTarget < playerY) {
                cameraTarget = Math.min(cameraTarget + 5, playerY);
            } else {
                cameraTarget = Math.max(cameraTarget - 5, playerY);
            }
        }
        // The target stays between 10 pixels above the feet and 48 below them.
        cameraTarget = Math.max(Math.min(cameraTarget, playerY + 48), playerY - 10);
        cameraY = cameraTarget - cameraLag;
        cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
        cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
        // At a level edge, cameraLag takes up the difference, so the target is kept.
        cameraLag = cameraTarget - cameraY;
        final int oldTileX = cameraTileX;
        final int oldTileY = cameraTileY;
        cameraTileX = cameraX >> 4;
        cameraTileY = cameraY >> 4;
        final int dCol = cameraTileX - oldTileX;
        final int dRow = cameraTileY - oldTileY;
        // the buffer wraps around; only the newly exposed column or row is drawn
        if (Math.abs(dCol) < 2 && Math.abs(dRow) < 2 && !bufferStale) {
            if (dCol != 0) {
                final int newCol;
                final int slot;
                if (dCol < 0) {
                    // Moving left: the slot before the old first column wraps around and receives
                    // the new left column.
                    if (--bufferCol < 0) {
                        bufferCol = 9;
                    }
                    newCol = cameraTileX;
                    slot = bufferCol;
                } else {
                    // Moving right: the old first slot is reused for the new right column, and the
                    // first slot advances.
                    slot = bufferCol++;
                    if (bufferCol == 10) {
                        bufferCol = 0;
                    }
                    newCol = cameraTileX + 10 - 1;
                }
                bufferColumns[slot] = newCol;
                bufferOffsetX = bufferCol << 4;
                final int px = slot << 4;
                for (int row = 0; row < 12; row++) {
                    final int py = row << 4;
                    final byte tile = tileMap[bufferRows[row] * levelWidth + newCol];
                    bufferGraphics.setClip(px, py, 16, 16);
                    bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                }
            }
            if (dRow != 0) {
                final int newRow;
                final int slot;
                if (dRow < 0) {
                    if (--bufferRow < 0) {
                        bufferRow = 11;
                    }
                    newRow = cameraTileY;
                    slot = bufferRow;
                } else {
                    slot = bufferRow;
                    if (++bufferRow == 12) {
                        bufferRow = 0;
                    }
                    newRow = cameraTileY + 12 - 1;
                }
                bufferRows[slot] = newRow;
                bufferOffsetY = bufferRow << 4;
                final int py = slot << 4;
                for (int col = 0; col < 10; col++) {
                    final int px = col << 4;
                    final byte tile = tileMap[newRow * levelWidth + bufferColumns[col]];
                    bufferGraphics.setClip(px, py, 16, 16);
                    bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                }
            }
        } else {
            redrawLevelBuffer();
        }
        // The buffer is drawn four times, offset by its size, so the wrapped parts tile the
        // screen. For example, bufferCol 3 puts slot 3 at screen x 0, with slots 0 to 2 after slot
        // 9.
        final int offsetX = -(cameraX & 0xf) - bufferOffsetX;
        final int offsetY = -(cameraY & 0xf) - bufferOffsetY;
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.drawImage(levelBuffer, offsetX, offsetY, 0);
        graphics.drawImage(levelBuffer, 160 + offsetX, offsetY, 0);
        graphics.drawImage(levelBuffer, offsetX, 192 + offsetY, 0);
        graphics.drawImage(levelBuffer, 160 + offsetX, 192 + offsetY, 0);

        for (int i = gridFirst; i < gridLast; i++) {
            final short obj = gridObjects[i];
            byte kind;
            // Kind 90 draws as kind 9 while its hint is enabled, and not at all otherwise.
            if ((kind = objKind[obj]) == 90) {
                kind = objFlags[obj] >= 0 ? (byte) 9 : (byte) 0;
            }
            if (kind >= 50) {
                // An enemy's frame is state 32 + 5 * type + its state, at frame objTimer.
                drawObject(frameByte(32 + (kind - 50) * 5 + objState[obj], objTimer[obj]), objX[obj] - cameraX, objY[obj] - cameraY, facingRight[obj]);
            } else if (kind != 0) {
                final int frames = stateTimes[kind] - 1;
                final byte anim = objAnim[obj];
                int frame = frameByte(kind, 0);
                if (frames > 0 && anim >= 0) {
                    // Pickups cycle from the last frame down. With 3 frames: 3, 2, 1, 0, 3.
                    frame = frameByte(kind, objAnim[obj] = (byte) (anim == 0 ? frames : (anim - 1) % frames));
                }
                drawObjectSprites(frame, objX[obj] - cameraX, objY[obj] - cameraY);
            }
        }

        // Pose: a running animation first, else blocking, jumping, falling, walking or standing.
        // With withBase, a part from state 16 is drawn first, and the pose frame becomes
        // movementMode.
        boolean withBase = false;
        int anim = playerAnim;
        int frame = weaponType;
        if (playerAnimFrame >= 0) {
            frame = playerAnimFrame;
        } else if (blocking) {
            anim = 19;
            withBase = true;
        } else if (movementMode == 2) {
            anim = 18;
        } else if (movementMode > 1) {
            anim = 17;
            withBase = true;
        } else if (movementMode != 1 && (movementMode != 0 || runCounter > 0)) {
            // The walk cycle is state 11 + weapon, at frame runCounter modulo its length.
            frame = runCounter % stateTimes[anim = 11 + weaponType];
        } else {
            anim = 17;
            withBase = true;
        }
        // blink while invulnerable
        if (hitCooldown <= 0 || (frameCounter & 1) == 1) {
            final int sx = playerX - cameraX;
            final int sy = playerY - cameraY;
            if (withBase) {
                drawObject(frameByte(16, movementMode * 3 + weaponType), sx, sy, playerFacingLeft);
                frame = movementMode;
            }
            drawObject(frameByte(anim, frame), sx, sy, playerFacingLeft);
        }

        for (int a = 0; a < MAX_ACTORS; a++) {
            final byte kind;
            if ((kind = actorKind[a]) != 0) {
                final int state = 83 + kind;
                int actorFrame;
                if (kind == 4) {
                    // Kind 4 shows frame 0 while flying and frame 1 once stopped.
                    actorFrame = Math.min(-actorSubtype[a], 1);
                } else {
                    // Other actors step back one frame per draw; updateGame frees kinds 1 and 2
                    // once the count is negative.
                    actorSubtype[a] = (byte) ((actorFrame = actorSubtype[a]) - 1);
                }
                drawObject(frameByte(state, actorFrame), actorX[a] - cameraX, actorY[a] - cameraY, actorFacing[a]);
            }
        }

        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0xC51320);
        // The health bar is up to 15 pixels: health 60 gives 9.
        graphics.fillRect(19, 2, 15 * health / 100, 7);
        graphics.drawImage(hudImage, 0, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        drawObjectSprites(168, 0, 0);
        if (shieldHits > 0) {
            drawObjectSprites(169, 0, 0);
        }
        if (shieldHits > 1) {
            drawObjectSprites(170, 0, 0);
        }
        drawObjectSprites(171, 131, 0);
        // Lives are right aligned to the screen edge, and the score starts at x 65.
        drawNumber(graphics, 1, lives, WIDTH, 1, 2);
        drawObjectSprites(185, 64, 0);
        drawNumber(graphics, 1, score, 65, 1, 0);
    }

    private static void createHud() {
        hudImage = Image.createImage(WIDTH, 10);
        final Graphics hg = hudImage.getGraphics();
        hg.setColor(0xF3CF9E);
        hg.fillRect(0, 0, WIDTH, 10);
        drawText(hg, 0, 26, 2, 5, 4);
        drawText(hg, 0, 11, 130, 5, 6);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Menus">
    // draws the framed menu background with a title and two soft key labels
    private static void drawFrame(int titleText, int leftText, int rightText) {
        // Fills the buffer, then a light inner panel, the side borders stepped by sprite 165's
        // height, the corners and the top and bottom edges, then the title and the soft key texts.
        bufferGraphics.setColor(4);
        bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
        bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        final int left = 3 + spriteWidth[165];
        final int right;
        final int innerW = (right = 129 - spriteWidth[161]) - left;
        bufferGraphics.setColor(0xF3CF9E);
        bufferGraphics.setClip(left, spriteHeight[159], innerW, HEIGHT - (spriteHeight[163] + spriteHeight[159]));
        bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        for (int y = spriteHeight[159]; y < HEIGHT - spriteHeight[164]; y += spriteHeight[165]) {
            drawSprite(165, 3, y);
            drawSprite(161, right, y);
        }
        drawSprite(158, 2, 0);
        drawSprite(164, 2, HEIGHT - spriteHeight[164]);
        for (int x = 2 + spriteWidth[164]; x < 130 - spriteWidth[162]; x += spriteWidth[163]) {
            drawSprite(159, x, 0);
            drawSprite(163, x, HEIGHT - spriteHeight[163]);
        }
        drawSprite(160, 130 - spriteWidth[160], 0);
        drawSprite(162, 130 - spriteWidth[162], HEIGHT - spriteHeight[162]);
        drawText(bufferGraphics, 0, titleText, 66, 5, 1);
        drawText(bufferGraphics, 0, leftText, 10, 173, 8);
        drawText(bufferGraphics, 0, rightText, 122, 173, 10);
    }

    // the last four entries are title, left label, right label and alignment
    private static void showMenu(int[] items, int hiddenItem) {
        final int length;
        menuCount = (length = items.length) - 4;
        final int align;
        // Alignment 1 centres entries at x 66; other values left align them at 12.
        final int x = (align = items[length - 1]) == 1 ? 66 : 12;
        hiddenEntry = hiddenItem;
        // Entries are 10 pixels apart in a centred block: 7 entries start at (176 - 70) >> 1 = 53.
        menuOriginY = HEIGHT - 10 * menuCount >> 1;
        drawFrame(items[length - 4], items[length - 3], items[length - 2]);
        menuCursor = 0;
        int y = menuOriginY + 1;
        for (int i = 0; i < menuCount; i++) {
            if (i != hiddenEntry) {
                drawText(bufferGraphics, 0, items[i], x, y, align);
            }
            y += 10;
        }
    }

    private static void drawBuffer() {
        graphics.drawImage(levelBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // returns true when the current entry was selected
    private static boolean menuNavigate(int action) {
        switch (action) {
            case UP:
                // Skips the hidden entry and wraps at both ends.
                do {
                    if (--menuCursor < 0) {
                        menuCursor = menuCount - 1;
                    }
                } while (menuCursor == hiddenEntry);
                break;
            case DOWN:
                do {
                    if (++menuCursor >= menuCount) {
                        menuCursor = 0;
                    }
                } while (menuCursor == hiddenEntry);
                break;
            case FIRE:
                return true;
            // Back always returns to the main menu.
            case 22:
                nextScreen = MAINMENU;
                break;
            default:
                break;
        }
        return false;
    }

    private static void drawMenuCursor() {
        // The cursor flickers at random between sprites 173 and 174, anchored at the bottom of the
        // selected 10-pixel row.
        drawObjectSprites(173 + randomBits(1), screenState == OPTIONS ? 76 : 20, menuOriginY + 10 * (menuCursor + 1));
        // Paces the menu screens at one frame per 95 ms.
        waitMillis(95);
    }

    /**
     * Value texts are consecutive ids from textBase; toggles use 17 for false and 18 for true.
     */
    private static void drawOptionValue(int row, int value, int textBase) {
        if (row < 0) {
            return;
        }
        drawText(graphics, 0, value + textBase, 120, menuOriginY + 10 * row + 1, 2);
    }

    private static void drawOptionToggle(int row, boolean on) {
        drawOptionValue(row, on ? 1 : 0, 17);
    }

    /**
     * The first two codes of text 22 give the grid's columns and rows. Text 23 supplies one glyph
     * per cell, and its last cell deletes.
     */
    private static void drawNameEntry() {
        drawFrame(21, 27, 28);
        final short layout = textStarts[22];
        menuCols = textCodes[layout];
        final byte rows = textCodes[layout + 1];
        menuItems = textLength(23);
        // For example, 10 columns make cells 12 wide, with the first centre at (132 - 108) >> 1 =
        // 12.
        cellW = 120 / menuCols;
        cellH = 159 / (rows + 1);
        gridX = WIDTH - (menuCols - 1) * cellW >> 1;
        gridY = 183 - (rows - 1) * cellH >> 1;
        bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0x822723);
        bufferGraphics.drawRoundRect(10, 14, 109, 13, 4, 4);
        final short charStart = textStarts[23];
        for (int i = 0; i < menuItems; i++) {
            final int row = i / menuCols;
            final int col = i % menuCols;
            final int x = gridX + col * cellW;
            final int y = gridY + row * cellH + 1;
            drawSubstr(bufferGraphics, 0, textCodes, charStart + i, charStart + i + 1, x, y, 1);
        }
        selectedIndex = 0;
    }

    private static void drawHighScores() {
        drawFrame(3, 8, 11);
        if (highlightedSlot >= 0) {
            bufferGraphics.setColor(0x822723);
            bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
            bufferGraphics.drawRoundRect(7, listY + highlightedSlot * 10 - 1, 117, 10, 2, 2);
        }
        int y = listY + 1;
        int i = 0;
        while (i < nameSlots) {
            drawSubstr(bufferGraphics, 0, slotNames[i], 0, slotLengths[i], 12, y, 0);
            drawNumber(bufferGraphics, 0, slotScores[i], 120, y, 2);
            i++;
            y += 10;
        }
        // The highlight shows only on the first draw after a new entry.
        highlightedSlot = -1;
    }

    private static void renderNameEntry() {
        drawBuffer();
        final int col = selectedIndex % menuCols;
        final int row = selectedIndex / menuCols;
        final int x = gridX + col * cellW;
        final int y = gridY + row * cellH - 1;
        graphics.setColor(0x822723);
        // Frames the selected cell, then the name box, then the typed name centred in it.
        graphics.drawRoundRect(x - (cellW >> 1) + 1, y, cellW - 2 - 1, 10, 1, 1);
        graphics.drawRoundRect(10, 14, 109, 13, 4, 4);
        drawSubstr(graphics, 0, inputBuffer, 0, inputLength, 66, 17, 1);
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        // Turning sound off also stops any music.
        stopMusic();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Sound">
    private static void updateMusic() {
        if (pendingMidi >= 0 && System.currentTimeMillis() > midiHoldUntil) {
            if (pendingMidi == currentMidi) {
                try {
                    midiPlayer.setMediaTime(0);
                    midiPlayer.start();
                } catch (Exception ex) {
                }
            } else {
                try {
                    midiPlayer.close();
                } catch (Exception ex) {
                }
                currentMidi = pendingMidi;
                try {
                    // The file is named after the code, for example /0.mid.
                    midiPlayer = Manager.createPlayer("/" + pendingMidi + ".mid");
                    midiPlayer.start();
                } catch (Exception ex) {
                    currentMidi = -1;
                }
            }
            nextMidiAllowed = System.currentTimeMillis() + 700;
            pendingMidi = -1;
        }
    }

    /**
     * Vibrates for the code's duration. Then, with sound on, codes 1 to 6 play a system alert
     * sound, and the allowed codes queue a MIDI file.
     */
    private static void playFeedback(int code) {
        try {
            if (vibrationEnabled) {
                try {
                    final short duration;
                    if ((duration = vibrateDurations[code]) != 0) {
                        GameMidlet.display.vibrate(duration);
                    }
                } catch (Exception ex) {
                }
            }
            if (!soundEnabled) {
                return;
            }
            if (code == 1) {
                AlertType.INFO.playSound(GameMidlet.display);
                return;
            }
            if (code == 2) {
                AlertType.WARNING.playSound(GameMidlet.display);
                return;
            }
            if (code == 3 || code == 4) {
                AlertType.WARNING.playSound(GameMidlet.display);
                return;
            }
            if (code == 5) {
                AlertType.CONFIRMATION.playSound(GameMidlet.display);
                return;
            }
            if (code == 6) {
                AlertType.ERROR.playSound(GameMidlet.display);
                return;
            }
            // soundAllowed lets only code 0 reach the MIDI path.
            if (code < 0 || !soundAllowed[code]) {
                return;
            }
            // the MIDI file is started on the next paint
            if (System.currentTimeMillis() >= nextMidiAllowed) {
                pendingMidi = code;
            }
        } catch (Exception ex) {
        }
    }

    private static void stopMusic() {
        // The player is kept, so a later request for the same file restarts it.
        pendingMidi = -1;
        try {
            midiPlayer.stop();
        } catch (Exception ex) {
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Scrollable text page">
    private static void buildTextPage(int textId) {
        // Texts 9 and 20 get their own titles and soft key; the others get title 8 and a right
        // soft key picked by text id range.
        drawFrame(textId == 9 ? 6 : textId == 20 ? 5 : 8, 8,
                textId != 9 && textId != 20 ? textId >= 47 ? 24 : textId >= 31 ? 8 : 24 : 11);
        lineCount = 0;
        listBottom = 164;
        listTop = 12;
        // word wrap: code -2 is a line break, -1 a space
        final short[] starts = new short[100];
        int width = 0;
        int widthAtBreak = 0;
        int breakPos = -1;
        final short end = textStarts[textId + 1];
        for (int i = starts[0] = textStarts[textId]; i < end; i++) {
            final byte code;
            switch (code = textCodes[i]) {
                case -2:
                    starts[++lineCount] = (short) (i + 1);
                    breakPos = -1;
                    width = 0;
                    widthAtBreak = 0;
                    break;
                case -1:
                    breakPos = i;
                    widthAtBreak = width += glyphInc(0, code);
                    break;
                default:
                    // Past 108 pixels the line breaks at the last space. The new line starts at
                    // that space, so its width keeps the space's advance. A word with no space
                    // before it never breaks.
                    if ((width += glyphInc(0, code)) > 108 && breakPos >= 0) {
                        starts[++lineCount] = (short) breakPos;
                        breakPos = -1;
                        width -= widthAtBreak - glyphInc(0, -1);
                    }
                    break;
            }
        }
        starts[++lineCount] = end;
        // The starts are trimmed to lineCount + 1 entries, so line i ends at lineStarts[i + 1].
        System.arraycopy(starts, 0, lineStarts = new short[lineCount + 1], 0, lineCount + 1);
        final int padding;
        // Short texts are centred vertically. For example, 5 lines pad (152 - 40) >> 1 = 56 on
        // each side and leave room for exactly 5 lines.
        if ((padding = 152 - 8 * lineCount >> 1) > 0) {
            listTop += padding;
            listBottom -= padding;
        }
        linesPerPage = (listBottom - listTop) / 8;
        // The page fills by scrolling lines in from the bottom, one at a time.
        for (int i = 0; i < linesPerPage; i++) {
            appendListLine(i);
        }
        menuCursor = 0;
        // Lines beyond one page are the scroll range; zero means no scrolling.
        menuCount = Math.max(0, lineCount - linesPerPage);
        menuDirty = false;
    }

    // scrolls the text up by one line and draws the line at the bottom
    private static void appendListLine(int line) {
        final int y = listBottom - 8;
        bufferGraphics.setClip(10, listTop, 112, y - listTop);
        // Copying the buffer onto itself 8 pixels higher inside the clip shifts the list up.
        bufferGraphics.drawImage(levelBuffer, 0, -8, 0);
        bufferGraphics.setClip(10, y, 112, 8);
        bufferGraphics.setColor(0xF3CF9E);
        bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        drawSubstr(bufferGraphics, 0, textCodes, lineStarts[line], lineStarts[line + 1], 66, y, 1);
    }

    // scrolls the text down by one line and draws the line at the top
    private static void prependListLine(int line) {
        // Bands move from the bottom up, since each band copies from the one above it, which has
        // not moved yet.
        for (int i = linesPerPage - 1; i > 0; i--) {
            bufferGraphics.setClip(10, listTop + 8 * i, 112, 8);
            bufferGraphics.drawImage(levelBuffer, 0, 8, 0);
        }
        bufferGraphics.setClip(10, listTop, 112, 8);
        bufferGraphics.setColor(0xF3CF9E);
        bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        drawSubstr(bufferGraphics, 0, textCodes, lineStarts[line], lineStarts[line + 1], 66, listTop, 1);
    }

    private static void drawTextPage() {
        graphics.setClip(0, 0, WIDTH, HEIGHT);
        graphics.drawImage(levelBuffer, 0, 0, 0);
        // Up (bit 1) or down (bit 6) held scrolls one line per paint.
        if ((keysHeld & 2) != 0 && menuCursor > 0) {
            prependListLine(--menuCursor);
        } else if ((keysHeld & 0x40) != 0 && menuCursor < lineCount - linesPerPage) {
            appendListLine(linesPerPage + menuCursor++);
        }
        graphics.setClip(10, listTop, 108, listBottom - listTop);
        graphics.drawImage(levelBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The arrows appear only when the text fills at least a page.
        if (linesPerPage <= lineCount) {
            if (menuCursor > 0) {
                // Arrows show there is more text above or below. They sit under the list, or over
                // it on MESSAGEPAGE and LEVELENDPAGE.
                drawText(graphics, 0, 29, 66, screenState != MESSAGEPAGE && screenState != LEVELENDPAGE ? listBottom + 7 : listTop - 7, 6);
            }
            if (menuCursor <= lineCount - linesPerPage - 1) {
                drawText(graphics, 0, 30, 66, screenState != MESSAGEPAGE && screenState != LEVELENDPAGE ? listBottom + 7 : listTop - 7, 4);
            }
        }
    }
    //</editor-fold>
}
