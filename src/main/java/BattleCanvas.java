/*
 * Runs the whole game on one full-screen canvas. A thread repaints about every 100 ms, and paint
 * dispatches on sceneId to draw and advance the logo, title, menu, loading, help, purchase,
 * ranking and battle scenes. Key events set bits in keyMask and copy them to keyFrame, and scene
 * code reads them through consumeKey, mostly from inside paint; the main menu and name entry act
 * straight from keyPressed instead. Inside the battle scene, scrollStep selects the phase: story
 * pages, unit layout, alternating shots, the air strike and the level result, with frameTick
 * timing the animated steps. The user fires at playerCells and playerFleets on the left board, and
 * the computer fires at enemyCells and enemyFleets, the units the user laid out, on the right
 * board. Both boards are drawn over one pre-rendered background image, rankings are stored through
 * Game.accessRecord, and paid items go through the Shop.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * startThread must be called to begin the frame loop and stopThread to end it; as CommandListener
 * it serves the help List and Forms, which replace the canvas on the display while open.
 */
public final class BattleCanvas extends FullCanvas implements CommandListener, Runnable {

    /**
     * Gives access to the display for the help screens and to quitting.
     */
    public CovertMIDlet midlet = null;

    /**
     * Small system font, set on the Graphics at the start of each paint.
     */
    public Font font;

    /**
     * Chapters 1 to 3 are battles with their own story and scenery; 4 selects the closing story in
     * runStory. Static, and set back to 1 on a new game and after the closing story.
     */
    public static int chapter = 1;
    /**
     * Each board is 10 by 10 cells; these bound cursor columns, random positions and the cell
     * loops.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Board the user shoots at, drawn in columns 0 to 9 of the background; its Cell objects are
     * created by placeEnemyFleets, so it holds nulls until a game is set up.
     */
    public static Cell[][] playerCells;
    /**
     * Board holding the user's own units, which the computer shoots at; drawn 14 columns further
     * right, at columns 14 to 23, and rebuilt by clearFleets.
     */
    public static Cell[][] enemyCells;

    /**
     * Pixel offset into the 400-px board image: 0 shows the left board and 224 the right one,
     * because the right board starts at x 232 and 232 - 224 = 8, the same screen x as the left
     * board at rest.
     */
    public static int scrollX;
    /**
     * Vertical offset for the hit shake from updateShake; 0 at rest.
     */
    public static int scrollY;
    /**
     * Top-left of the left board in board-image pixels; cells are 16 px, so positions are computed
     * with << 4.
     */
    public static int boardOffsetX;
    public static int boardOffsetY;
    /**
     * Left edge of the right board: 8 + (24 - 10) × 16 = 232.
     */
    public static int boardRightX;
    public static int cellSize;

    /**
     * Ten slots each, one per unit; hit tests read each unit's col, row, width and height.
     * playerFleets are the targets of the user's shots, enemyFleets the user's own units.
     */
    public PlayerFleet[] playerFleets;
    public EnemyFleet[] enemyFleets;

    /**
     * Index 0 is the 2x2 unit, 1 the three-cell unit, 2 the two-cell unit and 3 the single cell;
     * initUnitCounts starts them at 1, 2, 3 and 4.
     */
    public byte[] unitCounts = new byte[4];//各类战车的剩余数量

    /**
     * Units left on each side; both are 10 after layout, and a count of zero on either side makes
     * endTurn end the level.
     */
    public static byte playerFleetCount;
    public static byte enemyFleetCount;

    /**
     * 24 columns span both 10-column boards and the 4-column gap between them; the row total
     * bounds vertical cursor moves.
     */
    public short mapColsTotal;
    public short mapRowsTotal;
    /**
     * Cell under the cursor, used for aiming on the left board and for placement on the right one.
     */
    public short cursorX;
    public short cursorY;
    /**
     * Target cell of the air strike, fixed when the user confirms in moveCursorTarget.
     */
    public short fireX;
    public short fireY;

    /**
     * Frame counter shared by the timed steps: the shot timelines, placeShip, updateAirStrike and
     * drawLevelResult. Each resets it to 0 when it finishes, so only one of them may run at a
     * time.
     */
    public int frameTick;
    /**
     * Frames each panel has slid in; 7 means fully in, which shows its text.
     */
    public int requestPanelTick;
    public int reportPanelTick;

    /**
     * The shown flags keep the panels drawn; the leaving flags make them slide out, and both clear
     * once a panel is back at 0.
     */
    public boolean requestPanelShown;
    public boolean reportPanelShown;
    public boolean requestPanelLeaving;
    public boolean reportPanelLeaving;
    /**
     * While true, phase 15 lets the user aim and the air strike timeline waits.
     */
    public boolean showTarget;
    /**
     * Counts rounds: endTurn adds one each time the turn returns to the user.
     */
    public int roundCount;
    /**
     * Air strikes left this level; initBoard sets 1 and entering phase 15 uses it up.
     */
    public byte ammo;

    /**
     * Consecutive hits by the side now shooting; endTurn resets it when the turn passes, and the
     * counter is drawn once it is above 1.
     */
    public byte comboCount;//连击
    /**
     * Set by a hit and cleared at the end of that shot's timeline.
     */
    public boolean showCombo;

    /**
     * placingMode is true while the shape cursor is on the board in phase 5; placingConfirmed is
     * true during placeShip's five frames, when placement input is ignored.
     */
    public boolean placingMode;
    public boolean placingConfirmed;
    /**
     * Cell of the computer's latest shot, in right-board columns 0 to 9.
     */
    public int lastEnemyX;
    public int lastEnemyY;
    /**
     * First hit of the current hunt; huntAround searches around it and huntBack fires next to it.
     */
    public int lastHitX;
    public int lastHitY;
    /**
     * Second hit of the hunt, found beside lastHit; huntAlongLine searches from it.
     */
    public int chainX;
    public int chainY;
    /**
     * Static, so a hunt continues across turns; in this class only the hunt steps clear it, when
     * they fall back to randomShot.
     */
    public static boolean hunting = false;
    /**
     * Hunt stage read by aiAttack: 1, 2 or 3.
     */
    public static byte huntStep = 0;
    /**
     * Exit flag for the shot loops, set once a cell has been fired at.
     */
    public boolean turnDone = false;
    /**
     * Directions are 0 up, 1 right, 2 down, 3 left. moveDir is the one that found the second hit,
     * and moveDirPrev the one the line search is now following.
     */
    public byte moveDir;
    public byte moveDirPrev;

    /**
     * Static images survive between games; loadSceneAssets loads each group on first use and skips
     * it later through its null check.
     */
    public static Image ptankImage41;
    public static Image ptankImage42h;
    public static Image ptankImage42v;
    public static Image ptankImage43h;
    public static Image ptankImage43v;
    public static Image ptankImage44;
    public static Image tankImage51;
    public static Image tankImage52h;
    public static Image tankImage52v;
    public static Image tankImage53h;
    public static Image tankImage53v;
    public static Image tankImage54;
    public static Image ptankImage51;
    public static Image ptankImage52h;
    public static Image ptankImage52v;
    public static Image ptankImage53h;
    public static Image ptankImage53v;
    public static Image ptankImage54;
    public static Image hitGroundImage;
    /**
     * Cursor art: selNImage and selYImage mark an invalid or valid placement, and selAImage and
     * selBImage are strips of 23-px frames picked by Game.frame.
     */
    public Image selImage;
    public Image selNImage;
    public Image selYImage;
    public Image selAImage;
    public Image selBImage;

    /**
     * Strip chosen at random for the current shot; drawFiringStrip shows it one 60-px band per
     * frame over fireBackImage.
     */
    public static Image fireFrame;
    public static Image fireBackImage;
    public static Image fireImage;
    public static Image bombImage;
    public static Image brushImage;

    /**
     * Four firing strips per side and three crater images, filled at loading steps 6 and 7.
     */
    public static Image[] ptankFireFrames;
    public static Image[] etankFireFrames;
    public static Image[] craterFrames;

    /**
     * Level scenery loaded per chapter by initBoard; once it is drawn into Game.boardImage, the
     * ground and top images are dropped, while bgDownImage stays for drawForeground.
     */
    public Image groundImage;
    public Image bgUpImage;
    public Image bgDownImage;
    public Image shadowImage;
    public Image helpImage;
    /**
     * Previews for the unit chooser, loaded when manual layout is picked and dropped when the full
     * layout is confirmed.
     */
    public Image unitImage01;
    public Image unitImage02;
    public Image unitImage03;
    public Image unitImage04;
    public Image pLeftImage;
    public Image pRightImage;

    /**
     * Story art: the map and the two markers are dropped at the end of each story and reloaded by
     * initBoard; hintImage is the page-done marker.
     */
    public Image hintImage;
    public Image pointImage;
    public Image pointImage2;
    /**
     * planeImage, talkImage and the two portraits are loaded at loading step 9 and shared by the
     * story pages and the air strike panels.
     */
    public Image planeImage;
    public Image talkImage;
    public Image ren01Image;
    public Image ren02Image;
    public Image mapImage;
    public Image gameAccImage;
    /**
     * Result images, loaded the first time a level ends.
     */
    public Image gameFailedImage;
    /**
     * numImage is a strip of 11-px digits cut out by clipping; batterImage is the combo label.
     */
    public Image numImage;
    public Image batterImage;

    /**
     * Phase within the battle scene: 0 story, 4 layout choice, 5 manual layout, 6 random layout
     * review, 7 confirm or clear, 10 combat, 15 air strike, 20 level result, 50 the first-chapter
     * hint.
     */
    public short scrollStep;
    public static boolean shadowOn;//阴影是否打开
    /**
     * True on the user's turn; endTurn flips it when a shot misses.
     */
    public boolean playerView;
    /**
     * True while a shot's firing animation is on screen.
     */
    public boolean firingShown;
    /**
     * Whether the latest shot hit a unit; endTurn lets the same side shoot again when it is set.
     */
    public boolean fleetHit;
    /**
     * Set by fire on an unshot cell; starts the user's shot timeline in updateTurn.
     */
    public boolean fireRequested;

    /**
     * True once a game has loaded. It enables continue in the main menu and is cleared on losing,
     * after the closing story, and when a level purchase is refused or fails.
     */
    public boolean levelsUnlocked = false;

    public static Shop shop = null;//商店对象


    /**
     * Scene to enter after the purchase screen succeeds or the air strike offer is declined.
     */
    public byte pendingScene;

    /**
     * Current scene read by paint; the SID values are distinct ids with no order.
     */
    private byte sceneId = 0;
    private static final byte SID_LOGO = 2;
    private static final byte SID_TITLE_SCREEN = 12;
    private static final byte SID_MAIN_MENU = 3;
    private static final byte SID_OPTIONS = 7;
    private static final byte SID_GAME = 4;
    private static final byte SID_SCORE_FORM = 9;
    private static final byte SID_NAME_ENTRY = 10;
    private static final byte SID_PAUSE = 11;
    private static final byte SID_PURCHASE = 18;
    private static final byte SID_LOADING = 1;
    private static final byte SID_REPORT = 5;
    private static final byte SID_HELP_LIST = 6;
    private static final byte SID_HELP_FORM = 8;

    /**
     * run keeps looping only while this still refers to its own thread; volatile, so the loop sees
     * stopThread's null.
     */
    private volatile Thread thread;//主线程
    /**
     * Paint time of the current frame, used to pad the frame to 100 ms.
     */
    public long frameMillis;//毫秒
    /**
     * Bit n is digit key n; bits 10 to 14 are left, up, right, down and fire; 15 is star, 16
     * pound, and 17 to 19 are key codes -6, -7 and -5.
     */
    public int keyMask = 0;//当前按住的键
    /**
     * keyPressed copies keyMask into it, consumeKey clears single bits, and paint clears it after
     * each frame.
     */
    public int keyFrame = 0;//本帧新按下的键

    /**
     * Held for one frame only; drawLogo drops it right after drawing.
     */
    private Image logoImage = null;
    /**
     * Frames spent in the logo scene; 40 ends it.
     */
    private byte logoStep = 0;
    private Image titleImage = null;
    /**
     * Set by the first key on the title screen; it starts the countdown to the menu.
     */
    private boolean titleSkipped = false;
    /**
     * 0 shows the prompt; after a key it follows Game.frame % 2 to blink.
     */
    private byte blinkPhase = 0;
    /**
     * Frames of blinking left before the main menu.
     */
    private byte titleCountdown = 16;
    /**
     * Main menu item on show: 0 new game, 1 continue, 2 sound, 3 help, 4 quit, as handled in
     * activateMenuItem.
     */
    private byte menuIndex = 0;

    /**
     * Sound setting saved on entering the options; FIRE_R restores it.
     */
    public boolean soundOn;

    // bit positions in keyMask / keyFrame
    private static final byte INPUT_KEY1 = 1;
    private static final byte INPUT_KEY5 = 5;
    private static final byte INPUT_KEY7 = 7;
    /**
     * Bits 10 to 14 come from game actions, so they follow whichever keys getGameAction maps.
     */
    private static final byte INPUT_LEFT = 10;
    private static final byte INPUT_UP = 11;
    private static final byte INPUT_RIGHT = 12;
    private static final byte INPUT_DOWN = 13;
    private static final byte INPUT_FIRE_A = 14;
    private static final byte INPUT_STAR = 15;
    /**
     * Bits 17 to 19 are set for key codes -6, -7 and -5 in keyPressed.
     */
    private static final byte INPUT_FIRE_L = 17;
    private static final byte INPUT_FIRE_R = 18;
    private static final byte INPUT_SELECT = 19;

    /**
     * Asset group to load this frame; step 12 ends loading.
     */
    private byte loadingStep = 0;
    /**
     * Set by the last loading step, so the next loading frame starts the game; activateMenuItem
     * clears it for a new game.
     */
    public boolean startPending = false;

    /**
     * Six entries, but five are shown and saved; the sixth receives the new score, and sorting
     * moves the lowest into it.
     */
    public String[] rankNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
    public int[] rankScores = new int[]{1000, 800, 600, 400, 200, 100};

    /**
     * Three name characters, '_' meaning blank.
     */
    public char[] nameChars;
    /**
     * Slot being written, 0 to 2.
     */
    public byte nameIndex;//光标
    /**
     * Grid choice 0 to 27, seven per row: 0 to 25 are A to Z, 26 is a blank and 27 steps back a
     * slot.
     */
    public byte nameCursor;

    /**
     * Help screens are built on first use; commandAction drops the list and forms when they close.
     */
    public List helpList = null;
    public Form helpTopicForm = null;
    public Form helpForm = null;

    /**
     * Page within the current chapter's story; initBoard resets it to 0.
     */
    public byte storyIndex;

    /**
     * Text buffer shared by the story pages and the unit descriptions; blank entries are the
     * literal "".
     */
    public String[] storyLines = new String[14];

    /**
     * True once the page is fully revealed, which lets a key turn it.
     */
    public boolean storyDone = false;
    /**
     * True for dialogue pages, which are drawn over the map with two portraits.
     */
    public boolean storyLeft = false;
    /**
     * Text origin of the page.
     */
    public int storyX;
    public int storyY;
    /**
     * Frames since the page began; the reveal clip grows 8 px for each.
     */
    public int storyVisible;
    /**
     * Number of lines on the page; the reveal time and the hint position depend on it.
     */
    public int storyTextLen;
    /**
     * Offset from storyX to the hint image.
     */
    public int storyWidth;
    /**
     * Choice on two-option screens, stored as a pixel position: 119 is the first option and 133
     * the second. It is the highlight's y on the layout screens, and minus 33 its x on the sound
     * screen, giving 86 or 100.
     */
    public int menuSelect = 119;
    /**
     * How far the shape reaches past the cursor cell, to the right and down.
     */
    public int shapeDx;
    public int shapeDy;
    /**
     * Shape size in cells, used for the placement clip.
     */
    public int shapeCols;
    public int shapeRows;
    /**
     * unitCounts slot of the current shape.
     */
    public short unitIndex;
    /**
     * Whether the cells under the shape are vacant; recomputed after input on each placement
     * frame.
     */
    public boolean placementValid = true;

    /**
     * Chooser state: the preview image and the selected type, 0 to 3, matching the unitCounts
     * indexes.
     */
    public Image unitPreview;
    public int unitMenuIndex = 0;

    /**
     * 1 is a single cell, 2 and 3 two cells across or down, 4 and 5 three cells across or down,
     * and 6 a 2x2 block; passed to the fleet constructors.
     */
    public byte shapeType;

    /**
     * Set when the air strike offer is declined or its purchase fails, so updateCombat does not
     * offer it again this level; initBoard clears it.
     */
    public boolean buyPending;
    /**
     * Which 60-px band of fireFrame shows; grows by one per drawn frame.
     */
    public byte firingBand = 0;
    /**
     * Starts updateShake's four-frame shake.
     */
    public boolean hitPending;
    /**
     * Step of that shake, 0 to 3.
     */
    public byte hitStep = 0;
    /**
     * Distance of the air strike blast from its target, 1 to 9 during the spread.
     */
    public byte spreadStep = 0;
    /**
     * True while the plane crosses the screen.
     */
    public boolean planeActive = false;
    /**
     * How far each panel has slid in, from 0 (hidden) to 38 (fully in).
     */
    public byte requestPanelY = 0;
    public byte reportPanelY = 0;

    /**
     * Plane position; x falls 15 px per frame.
     */
    public int planeX;
    public int planeY;

    /**
     * Background music player, null until loading step 10 creates it.
     */
    public Player bgmPlayer = null;
    /**
     * Purchase screen state: 0 the offer, 1 waiting for the shop, 2 the result.
     */
    public byte buyState = 0;
    /**
     * Item on offer: 0 is the air strike, and 1 and 2 are level unlocks.
     */
    public byte pendingItem;

    /**
     * Prepares the logo scene and allocates the boards and fleet arrays. The Cell objects are made
     * later by initBoard, so battle drawing needs a started game.
     */
    public BattleCanvas(CovertMIDlet midletInstance) {
        midlet = midletInstance;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Called before anything reads input; it also clears keys.
        setScene(SID_LOGO);
        Game.soundEnabled = true;
        Game.frame = 0;
        // Replaces the default rankings when a saved record exists.
        loadRankings();
        mapColsTotal = 24;
        mapRowsTotal = 10;
        mapWidth = 10;
        mapHeight = 10;
        playerCells = new Cell[mapWidth][mapHeight];
        enemyCells = new Cell[mapWidth][mapHeight];
        playerFleets = new PlayerFleet[10];
        enemyFleets = new EnemyFleet[10];
        playerFleetCount = 0;
        enemyFleetCount = 0;
        cursorX = 5;
        cursorY = 5;
        scrollX = 0;
        scrollY = 0;
        boardOffsetX = 8;
        // 232, the right board's left edge.
        boardRightX = boardOffsetX + ((mapColsTotal - mapWidth) << 4);
        cellSize = 24;
        boardOffsetY = 24;
        frameTick = 0;
        requestPanelTick = 0;
        reportPanelTick = 0;
        roundCount = 0;
        ammo = 1;
        requestPanelShown = false;
        reportPanelShown = false;
        requestPanelLeaving = false;
        reportPanelLeaving = false;
        showTarget = false;
        placingMode = false;
        placingConfirmed = false;
        ptankFireFrames = new Image[4];
        etankFireFrames = new Image[4];
        craterFrames = new Image[3];
        shadowOn = true;
        playerView = true;
        firingShown = false;
        fleetHit = false;
        fireRequested = false;
        shop = new Shop(this);
    }


    /**
     * Every scene change goes through here except requestPurchase, which assigns sceneId itself.
     * Clearing keys at the end keeps the press that caused the switch from acting in the new
     * scene.
     */
    private void setScene(byte newScene) {
        sceneId = newScene;
        switch (sceneId) {
            case SID_MAIN_MENU:
                // The main menu draws titleImage, so it must be loaded whenever this scene starts.
                if (titleImage == null) {
                    titleImage = Game.getImage("/title.png");
                }
                break;
            case SID_NAME_ENTRY:
                // Name entry starts with three blanks, slot 0 and the cursor on A.
                nameChars = new char[]{'_', '_', '_'};
                nameIndex = 0;
                nameCursor = 0;
                break;
            default:
                break;
        }
        clearKeys();
    }


    /**
     * Scene methods read input and change state as well as draw, so game logic advances once per
     * painted frame.
     */
    public final void paint(Graphics g) {

        // An exception thrown by a scene ends only that frame's drawing.
        try {
            g.setFont(font);
            switch (sceneId) {
                case SID_OPTIONS:
                    drawSoundOption(g);
                    break;
                case SID_MAIN_MENU:
                    drawMainMenu(g);
                    break;
                case SID_LOGO:
                    drawLogo(g);
                    break;
                case SID_TITLE_SCREEN:
                    drawTitleScreen(g);
                    break;
                case SID_LOADING:
                    drawLoading(g);
                    break;
                case SID_REPORT:
                    drawRecord(g);
                    break;
                case SID_GAME:
                    drawGameFrame(g);
                    break;
                case SID_SCORE_FORM:
                    drawScoreBoard(g);
                    break;
                case SID_NAME_ENTRY:
                    drawNameEntry(g);
                    break;
                case SID_PAUSE:
                    drawPause(g);
                    break;
                // These put a help List or Form on the display and switch the scene back to the
                // main menu.
                case SID_HELP_LIST:
                    showHelpList();
                    break;
                case SID_HELP_FORM:
                    showHelpForm();
                    break;
                case SID_PURCHASE:
                    drawPurchase(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            // Cleared even after an exception, so a new press is handled for one frame while held
            // keys still show in keyMask.
            keyFrame = 0;
        }
        // Scenes narrow the clip, so it is reset before the area right of x 176 and below y 208,
        // outside the game screen, is filled grey.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x888888);
        g.fillRect(176, 0, getWidth() - 176, getHeight());
        g.fillRect(0, 208, 176, getHeight() - 208);
    }


    /**
     * Replacing the field makes any earlier loop see that it is no longer current and stop.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }


    /**
     * run ends on its next check; the wait is not woken here, so that can take up to 100 ms.
     */
    public final synchronized void stopThread() {
        thread = null;
    }


    /**
     * Frame loop of the game; paint runs synchronously through serviceRepaints, so a frame's work
     * is done before its time is measured.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        while (current == thread) {
            try {
                // Game.frame cycles 0, 1, 2, 3 and drives the blinking and strip animations.
                Game.frame++;
                if (Game.frame == 4) {
                    Game.frame = 0;
                }
                frameMillis = System.currentTimeMillis();
                // A hidden canvas is not painted, so game logic pauses, but the frame counter
                // keeps running.
                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }
                frameMillis = System.currentTimeMillis() - frameMillis;
                // Pads frames to about 100 ms: a 30 ms paint waits 70 ms, and a paint of 100 ms or
                // more only yields.
                if (frameMillis < 100) {
                    synchronized (this) {
                        wait(100 - frameMillis);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Records the press for polling in paint; the main menu and name entry react here at once
     * instead.
     */
    public final void keyPressed(int code) {

        switch (code) {
            case KEY_NUM0:
                keyMask |= 1;
                break;
            case KEY_NUM1:
                keyMask |= 2;
                break;
            case KEY_NUM2:
                keyMask |= 4;
                break;
            case KEY_NUM3:
                keyMask |= 8;
                break;
            case KEY_NUM4:
                keyMask |= 16;
                break;
            case KEY_NUM5:
                keyMask |= 32;
                break;
            case KEY_NUM6:
                keyMask |= 64;
                break;
            case KEY_NUM7:
                keyMask |= 128;
                break;
            case KEY_NUM8:
                keyMask |= 256;
                break;
            case KEY_NUM9:
                keyMask |= 512;
                break;
            case KEY_STAR:
                keyMask |= 32768;
                break;
            case KEY_POUND:
                keyMask |= 65536;
                break;
            // These raw codes have no named constant here; they set bits 17 to 19, which are read
            // as INPUT_FIRE_L, INPUT_FIRE_R and INPUT_SELECT.
            case -6:
                keyMask |= 131072;
                break;
            case -7:
                keyMask |= 262144;
                break;
            case -5:
                keyMask |= 524288;
                break;
            default:
                break;
        }

        // A key may set a digit bit and a direction bit at once when the device maps it to a game
        // action.
        switch (getGameAction(code)) {
            case UP:
                keyMask |= 2048;
                break;
            case DOWN:
                keyMask |= 8192;
                break;
            case LEFT:
                keyMask |= 1024;
                break;
            case RIGHT:
                keyMask |= 4096;
                break;
            case FIRE:
                keyMask |= 16384;
                break;
            default:
                break;
        }

        // Copies the whole mask, so keys still held from earlier also count as new until paint
        // clears keyFrame.
        keyFrame = keyMask;

        // Battle input is left to paint; these two scenes handle keys here.
        switch (sceneId) {
            case SID_GAME:
                break;
            case SID_MAIN_MENU:
                handleMainMenu();
                break;
            case SID_NAME_ENTRY:
                handleNameInput();
                break;
            default:
                break;
        }


    }


    /**
     * Each constant is the complement of the bit keyPressed sets, for example -33 is ~32 for key
     * 5. keyFrame is untouched, so a tap released before the next frame is still handled once.
     */
    public final void keyReleased(int code) {
        switch (code) {
            case KEY_NUM0:
                keyMask &= -2;
                break;
            case KEY_NUM1:
                keyMask &= -3;
                break;
            case KEY_NUM2:
                keyMask &= -5;
                break;
            case KEY_NUM3:
                keyMask &= -9;
                break;
            case KEY_NUM4:
                keyMask &= -17;
                break;
            case KEY_NUM5:
                keyMask &= -33;
                break;
            case KEY_NUM6:
                keyMask &= -65;
                break;
            case KEY_NUM7:
                keyMask &= -129;
                break;
            case KEY_NUM8:
                keyMask &= -257;
                break;
            case KEY_NUM9:
                keyMask &= -513;
                break;
            case KEY_STAR:
                keyMask &= -32769;
                break;
            case KEY_POUND:
                keyMask &= -65537;
                break;
            case -6:
                keyMask &= -131073;
                break;
            case -7:
                keyMask &= -262145;
                break;
            case -5:
                keyMask &= -524289;
                break;
            default:
                break;
        }

        switch (getGameAction(code)) {
            case UP:
                keyMask &= -2049;
                break;
            case DOWN:
                keyMask &= -8193;
                break;
            case LEFT:
                keyMask &= -1025;
                break;
            case RIGHT:
                keyMask &= -4097;
                break;
            case FIRE:
                keyMask &= -16385;
                break;
            default:
                break;
        }

    }


    /**
     * A new press is taken once by clearing its keyFrame bit, but a held key keeps returning true
     * through keyMask, which gives auto-repeat at the frame rate. Callers that want one action per
     * press follow with clearKeys. In an || chain, later keys are not read once an earlier one is
     * true.
     */
    private boolean consumeKey(byte keyIndex) {
        if (((keyFrame >>> keyIndex) & 1) == 1) {
            keyFrame &= ~(1 << keyIndex);
            return true;
        }
        if (((keyMask >>> keyIndex) & 1) == 1) {
            return true;
        }
        return false;
    }


    /**
     * Clears held keys as well, so a held key stops counting until it is pressed again.
     */
    private void clearKeys() {
        keyFrame = 0;
        keyMask = 0;
    }


    /**
     * Called from paint: it shows the list, then switches the scene to the main menu, so the
     * canvas shows the menu when it returns.
     */
    private void showHelpList() {
        if (helpList == null) {
            helpList = new List(Game.text(5), List.IMPLICIT);
            // One list entry per topic title, in the order commandAction uses to pick the matching
            // body.
            for (int i = 0; i < Game.textList(Game.topicTitles).length; i++) {
                helpList.append(Game.textList(Game.topicTitles)[i], null);
            }
            helpList.addCommand(new Command(Game.text(20), Command.BACK, 1));
            helpList.addCommand(new Command(Game.text(19), Command.OK, 1));
            helpList.setCommandListener(this);
        }
        midlet.display.setCurrent(helpList);
        setScene(SID_MAIN_MENU);
    }


    private void showHelpForm() {
        if (helpForm == null) {
            helpForm = new Form(Game.text(6));
            helpForm.append(Game.text(8));
            helpForm.addCommand(new Command(Game.text(20), Command.OK, 1));
            helpForm.setCommandListener(this);
        }
        // Shows the form over the canvas; switching the scene to the main menu means the canvas
        // shows the menu when the form closes.
        midlet.display.setCurrent(helpForm);
        setScene(SID_MAIN_MENU);
    }


    /**
     * OK on the help or help-topic form goes back and drops the form, so it is rebuilt next time.
     * On the help list, BACK returns to the canvas and any other command opens the selected
     * topic.
     */
    public final void commandAction(Command command, Displayable form) {
        if (form == helpForm) {
            if (command.getCommandType() == Command.OK) {
                midlet.display.setCurrent(this);
                helpForm = null;
            }
        } else {
            if (form == helpList) {
                if (command.getCommandType() == Command.BACK) {
                    midlet.display.setCurrent(this);
                    helpList = null;
                } else {
                    // The selected index picks the same position in topicTitles and topicBodies,
                    // so the two lists must line up.
                    helpTopicForm = new Form(Game.textList(Game.topicTitles)[helpList.getSelectedIndex()]);
                    helpTopicForm.append(Game.textList(Game.topicBodies)[helpList.getSelectedIndex()]);
                    helpTopicForm.addCommand(new Command(Game.text(20), Command.OK, 1));
                    helpTopicForm.setCommandListener(this);
                    midlet.display.setCurrent(helpTopicForm);
                }
            } else if (form == helpTopicForm && command.getCommandType() == Command.OK) {
                midlet.display.setCurrent(helpList);
                helpTopicForm = null;
            }
        }
    }

    public final void hideNotify() {
        // Hiding the canvas mid-battle goes to the main menu with continue selected; battle state
        // is kept for continuing.
        if (sceneId == SID_GAME) {
            menuIndex = 1;
            setScene(SID_MAIN_MENU);
        }
    }

    /**
     * Shows logo_0 at step 0 and logo_1 at step 20, drawing each once and dropping it straight
     * after. At step 40, about 4 s at 100 ms a frame, it resets the title state and opens the
     * title screen.
     */
    private void drawLogo(Graphics g) {
        if (logoStep == 40) {
            if (logoImage != null) {
                logoImage = null;
                // Asks the VM to reclaim the logo image before the title image loads.
                System.gc();
            }
            logoStep = 0;
            titleCountdown = 16;
            blinkPhase = 0;
            titleSkipped = false;
            setScene(SID_TITLE_SCREEN);
            clearKeys();
            return;
        }
        switch (logoStep) {
            case 0:
                logoImage = Game.getImage("/logo_0.png");
                break;
            case 20:
                logoImage = Game.getImage("/logo_1.png");
                break;
            default:
                break;
        }
        if (logoImage != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(logoImage, 88, 104, 3);
            logoImage = null;
        }
        logoStep++;
    }


    private void drawTitleScreen(Graphics g) {
        // keyFrame is nonzero if a key went down since the last frame.
        if (keyFrame != 0) {
            titleSkipped = true;
        }
        if (titleSkipped) {
            blinkPhase = (byte) (Game.frame % 2);
            // 16 frames, about 1.6 s, of blinking before the menu.
            titleCountdown--;
            if (titleCountdown == 0) {
                setScene(SID_MAIN_MENU);
                clearKeys();
                return;
            }
        }
        if (titleImage == null) {
            titleImage = Game.getImage("/title.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        g.drawImage(titleImage, 88, 104, 3);
        g.setColor(0xFFFFFF);
        if (blinkPhase == 0) {
            // Anchor 17 is HCENTER | TOP, centring the text on x 88.
            g.drawString("按任意键进入游戏", 88, 180, 17);
        }
    }


    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // setScene loads titleImage on entering this scene, so it is set here.
        g.drawImage(titleImage, 88, 104, 3);
        g.setColor(0x404040);
        g.fillRect(0, 176, 176, 19);
        g.setColor(0xFFFF00);
        // Continue is grey until a game has been loaded.
        if (!levelsUnlocked && menuIndex == 1) {
            g.setColor(0x939393);
        }
        g.drawString(Game.text(Game.menuItems[menuIndex]), 88, 177, 17);
    }


    /**
     * Runs from keyPressed. Fire or FIRE_L activates the item on show; left or up steps back and
     * right or down steps forward, wrapping, so back from 0 goes to menuItems.length - 1.
     */
    private void handleMainMenu() {
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_FIRE_L)) {
            activateMenuItem();
        } else if (!consumeKey(INPUT_LEFT) && !consumeKey(INPUT_UP)) {
            if (consumeKey(INPUT_RIGHT) || consumeKey(INPUT_DOWN)) {
                menuIndex++;
                if (menuIndex == Game.menuItems.length) {
                    menuIndex = 0;
                }
            }
        } else {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (Game.menuItems.length - 1);
            }
        }
        // One step per press.
        clearKeys();
    }


    private void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                chapter = 1;
                // Clearing startPending makes loading run its steps instead of jumping straight
                // into a game.
                startPending = false;
                setScene(SID_LOADING);
                break;
            case 1:
                // Continue resumes battle with its phase state as it was left.
                if (levelsUnlocked) {
                    setScene(SID_GAME);
                }
                break;
            case 2:
                soundOn = Game.soundEnabled;
                // 119 highlights the first option (on), 133 the second (off).
                menuSelect = soundOn ? 119 : 133;
                setScene(SID_OPTIONS);
                break;
            case 3:
                // paint shows the help form on the next frame.
                setScene(SID_HELP_FORM);
                break;
            case 4:
                // Stops the frame loop before the MIDlet quits.
                stopThread();
                midlet.quit();
                break;
            default:
                break;
        }
    }


    /**
     * Loads one asset group per frame while the bar grows. Step 12 sets startPending, and the next
     * frame resets the game, unlocks continue and enters battle at the story phase.
     */
    private void drawLoading(Graphics g) {
        if (startPending) {
            loadingStep = 0;
            resetGame();
            levelsUnlocked = true;
            setScene(SID_GAME);
            return;
        }
        loadSceneAssets();
        loadingStep++;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(Game.text(18), 88, 60, 17);
        // The bar grows 10 px per step up to 100 px; starting at x 38 it is centred on the 176-px
        // screen.
        g.fillRect(38, 100, (loadingStep > 10 ? 10 : loadingStep) * 10, 5);
    }


    /**
     * Text screen; FIRE_L returns to the main menu.
     */
    private void drawRecord(Graphics g) {
        if (consumeKey(INPUT_FIRE_L)) {
            setScene(SID_MAIN_MENU);
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString("读取记录，按左软键返回", 10, 10, 20);
    }


    /**
     * Returns null instead of throwing when the image can't be read.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
        }
        return img;
    }


    /**
     * Calling startMusic every frame restarts the music after it ends. FIRE_L leaves for the main
     * menu with continue selected. FIRE_R pauses.
     */
    private void drawGameFrame(Graphics g) {
        if (Game.soundEnabled) {
            startMusic();
        }
        if (consumeKey(INPUT_FIRE_L)) {
            setScene(SID_MAIN_MENU);
            menuIndex = 1;
        } else if (consumeKey(INPUT_FIRE_R)) {
            setScene(SID_PAUSE);
        } else {
            drawScene(g);
        }
    }


    /**
     * Runs one frame of the phase in scrollStep. Board phases draw the background image, then shot
     * marks and units, then foreground art, then overlays, so later layers cover earlier ones.
     */
    private void drawScene(Graphics g) {
        switch (scrollStep) {
            case 0:
                runStory(chapter);
                drawStoryText(g);
                break;
            case 4:
                // Shows the right board, where the user's units are laid out.
                scrollX = 224;
                drawBoardImage(g);
                drawForeground(g);
                drawLayoutMenu(g);
                break;
            case 5:
                scrollX = 224;
                drawBoardImage(g);
                if (placingMode) {
                    drawPlacement(g);
                }
                drawRightBoard(g);
                if (!placingMode) {
                    drawFleetSelect(g);
                }
                drawForeground(g);
                break;
            case 6:
                scrollX = 224;
                drawBoardImage(g);
                drawRightBoard(g);
                drawForeground(g);
                drawLayoutHelp(g);
                break;
            case 7:
                drawConfirmLayout(g);
                break;
            case 10:
                // Logic runs before drawing, so the frame shows the state after this step.
                updateCombat();
                drawBoardImage(g);
                drawLeftBoard(g);
                drawRightBoard(g);
                drawForeground(g);
                if (playerView) {
                    drawSelector(g);
                }
                drawEffects(g);
                if (firingShown) {
                    drawFiringStrip(g);
                    // The next frame shows the next band of the strip.
                    firingBand++;
                }
                // A single hit shows no counter; from the second hit in a row it does.
                if (showCombo && comboCount > 1) {
                    drawComboCounter(g);
                }
                break;
            case 15:
                drawBoardImage(g);
                drawLeftBoard(g);
                drawRightBoard(g);
                if (!showTarget) {
                    // While no target is being chosen, the strike timeline advances; during aiming
                    // it waits.
                    updateAirStrike();
                } else {
                    moveCursorTarget();
                    drawSelect(g);
                }
                drawForeground(g);
                drawEffects(g);
                if (requestPanelShown) {
                    drawRequestPanel(g);
                }
                if (reportPanelShown) {
                    drawReportPanel(g);
                }
                if (planeActive) {
                    drawPlane(g);
                }
                break;
            case 20:
                drawLevelResult(g);
                break;
            case 50:
                drawBoardImage(g);
                drawLeftBoard(g);
                drawRightBoard(g);
                drawForeground(g);
                drawPlacementHint(g);
                break;
            default:
                break;
        }
    }


    /**
     * A key turns the page only once storyDone is set; a press before that is consumed and lost.
     * Otherwise the chapter method fills storyLines for storyIndex, which it repeats each frame,
     * and its last index leaves the story.
     */
    private void runStory(int chapterIndex) {
        if ((consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) && storyDone) {
            // Clears the old page before the index moves, so the next page starts unrevealed.
            resetStory();
            storyIndex++;
            clearKeys();
            return;
        }
        switch (chapterIndex) {
            case 1:
                storyChapterOne();
                break;
            case 2:
                storyChapterTwo();
                break;
            case 3:
                storyChapterThree();
                break;
            case 4:
                storyChapterFour();
                break;
            default:
                break;
        }
    }


    /**
     * Blanks are the literal "", which the drawing code skips by reference comparison; position
     * and length go to 0 until the next page sets them.
     */
    private void resetStory() {
        for (int i = 0; i < storyLines.length; i++) {
            storyLines[i] = "";
        }
        storyVisible = 0;
        storyTextLen = 0;
        storyX = 0;
        storyY = 0;
        storyWidth = 0;
        storyDone = false;
    }


    /**
     * Pages 0 to 2 are narration and 3 to 6 a dialogue over the map; page 7 drops the map images
     * and opens the layout choice (phase 4).
     */
    private void storyChapterOne() {
        switch (storyIndex) {
            case 0:
                storyLeft = false;
                storyLines[0] = "　战争的形势已经愈加严";
                storyLines[1] = "峻，任何一场战役的成败";
                storyLines[2] = "都能左右整个战争的结局。";
                storyLines[3] = "我们不能再让战争这样漫";
                storyLines[4] = "无止境的持续下去了。";
                // storyTextLen must match the number of lines set here, since the reveal timing
                // and the hint position use it.
                storyX = 22;
                storyY = 70;
                storyTextLen = 5;
                storyWidth = 132;
                return;
            case 1:
                storyLines[0] = "　于是有一天，总指挥部";
                storyLines[1] = "决定，由我们的特种装甲";
                storyLines[2] = "师挺进地势最为险恶的";
                storyLines[3] = "　　阿巴登山谷";
                storyLines[4] = "----这个被当地人誉为";
                storyLines[5] = "“地狱”的山谷，直捣敌";
                storyLines[6] = "军总指挥部。";
                storyX = 22;
                storyY = 56;
                storyTextLen = 7;
                storyWidth = 132;
                return;
            case 2:
                storyLines[0] = "但愿我们能有好运。";
                storyX = 22;
                storyY = 98;
                storyTextLen = 1;
                storyWidth = 132;
                return;
            case 3:
                // Dialogue pages alternate between the top speaker box and the bottom one.
                storyLeft = true;
                storyLines[0] = "报告，我们在阿巴登山";
                storyLines[1] = "谷发现敌人的部队。";
                setStoryBoxTop();
                return;
            case 4:
                storyLines[0] = "能否得到敌方的具体情";
                storyLines[1] = "报。";
                setStoryBoxBottom();
                return;
            case 5:
                storyLines[0] = "无法获知，但敌人也不";
                storyLines[1] = "能清楚我们的情况。";
                setStoryBoxTop();
                return;
            case 6:
                storyLines[0] = "好!";
                storyLines[1] = "全体进入战备状态！！";
                setStoryBoxBottom();
                return;
            case 7:
                storyLeft = false;
                // Map images are freed for battle; initBoard reloads them for the next story.
                mapImage = null;
                pointImage = null;
                pointImage2 = null;
                scrollStep = 4;
                break;
            default:
                break;
        }
    }


    /**
     * Three dialogue pages, then item 1 must be owned before this chapter's layout. scrollStep is
     * set to 4 in either case, so the game resumes at the layout choice after a purchase.
     */
    private void storyChapterTwo() {
        switch (storyIndex) {
            case 0:
                storyLeft = true;
                storyLines[0] = "前方是雪山，只有一条通";
                storyLines[1] = "道可以通过。";
                setStoryBoxTop();
                return;
            case 1:
                storyLines[0] = "这里有一只敌人的部队在";
                storyLines[1] = "把守。";
                setStoryBoxTop();
                return;
            case 2:
                storyLines[0] = "我们还犹豫什么，只有击";
                storyLines[1] = "败他们，才能继续前进！";
                setStoryBoxBottom();
                return;
            case 3:
                storyLeft = false;
                mapImage = null;
                pointImage = null;
                pointImage2 = null;
                if (!shop.purchased[1]) {
                    // Switches to the purchase screen; refusing returns to the main menu with
                    // continue locked.
                    requestPurchase(SID_GAME, (byte) 1);
                }
                scrollStep = 4;
                break;
            default:
                break;
        }
    }


    /**
     * Six dialogue pages, then the layout choice.
     */
    private void storyChapterThree() {
        switch (storyIndex) {
            case 0:
                storyLeft = true;
                storyLines[0] = "长官，我们终于找到了敌";
                storyLines[1] = "军的指挥部。";
                setStoryBoxTop();
                return;
            case 1:
                storyLines[0] = "情况如何。";
                // Second line left blank for one-line messages.
                storyLines[1] = "";
                setStoryBoxBottom();
                return;
            case 2:
                storyLines[0] = "敌人的部队显然已经被之";
                storyLines[1] = "前的战斗消耗了很多，";
                setStoryBoxTop();
                return;
            case 3:
                storyLines[0] = "目前和我们实力相当。";
                storyLines[1] = "";
                setStoryBoxTop();
                return;
            case 4:
                storyLines[0] = "这是个好机会。";
                storyLines[1] = "";
                setStoryBoxBottom();
                return;
            case 5:
                storyLines[0] = "为了早日结束这场战争，";
                storyLines[1] = "我们一定要击溃他们!";
                setStoryBoxBottom();
                return;
            case 6:
                storyLeft = false;
                mapImage = null;
                pointImage = null;
                pointImage2 = null;
                scrollStep = 4;
                break;
            default:
                break;
        }
    }


    /**
     * Closing narration after the third battle; page 2 sets chapter 1 and goes back to the logo
     * with continue locked.
     */
    private void storyChapterFour() {
        switch (storyIndex) {
            case 0:
                storyLeft = false;
                storyLines[0] = "　阿巴登山谷的战役终于";
                storyLines[1] = "以我们的胜利结束了，这";
                storyLines[2] = "场战役给了敌人沉重的打";
                storyLines[3] = "击。";
                storyLines[4] = "　十天后，敌人宣布投降，";
                storyLines[5] = "战争结束了，世界和平了。";
                storyX = 22;
                storyY = 70;
                storyTextLen = 6;
                storyWidth = 132;
                return;
            case 1:
                storyLines[0] = "感谢你参加了这场战役。";
                storyX = 22;
                storyY = 98;
                storyTextLen = 1;
                storyWidth = 132;
                return;
            case 2:
                chapter = 1;
                setScene(SID_LOGO);
                menuIndex = 0;
                levelsUnlocked = false;
                break;
            default:
                break;
        }
    }


    /**
     * Text next to the top portrait: the box is drawn at y 0 and the portrait at (3, 3), so text
     * starts at (40, 4), and with width 120 the hint sits at x 160.
     */
    private void setStoryBoxTop() {
        storyX = 40;
        storyY = 4;
        storyTextLen = 2;
        storyWidth = 120;
    }


    /**
     * Same layout for the bottom box, which is drawn at y 170.
     */
    private void setStoryBoxBottom() {
        storyX = 40;
        storyY = 174;
        storyTextLen = 2;
        storyWidth = 120;
    }


    /**
     * Clears the screen, draws the dialogue layout when storyLeft is set, then reveals the text
     * with a clip that grows down from storyY.
     */
    private void drawStoryText(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (storyLeft) {
            g.setClip(0, 0, 176, 208);
            // Map under the two speaker boxes at top and bottom.
            g.drawImage(mapImage, 0, 38, 0);
            g.drawImage(talkImage, 0, 0, 0);
            g.drawImage(ren01Image, 3, 3, 0);
            g.drawImage(talkImage, 0, 170, 0);
            g.drawImage(ren02Image, 3, 173, 0);

            // mark the next target on the map; the first time it blinks
            switch (chapter) {
                case 1:
                    if ((storyIndex == 5 && Game.frame % 2 == 0) || storyIndex == 6) {
                        g.drawImage(pointImage, 63, 153, 3);
                    }
                    break;
                case 2:
                    // Targets from earlier chapters stay marked with pointImage2; the current one
                    // uses pointImage.
                    g.drawImage(pointImage2, 63, 153, 3);
                    if ((storyIndex == 0 && Game.frame % 2 == 0) || storyIndex == 1 || storyIndex == 2) {
                        g.drawImage(pointImage, 97, 91, 3);
                    }
                    break;
                case 3:
                    g.drawImage(pointImage2, 63, 153, 3);
                    g.drawImage(pointImage2, 97, 91, 3);
                    if ((storyIndex == 0 && Game.frame % 2 == 0) || (storyIndex >= 1 && storyIndex <= 5)) {
                        g.drawImage(pointImage, 158, 52, 3);
                    }
                    break;
                default:
                    break;
            }
        }
        g.setColor(0xFFFFFF);
        // A page is done once the clip covers all its lines; a page just turned has none yet. The
        // clip grows 8 px per frame against 14-px lines, so a 2-line page finishes on the 5th frame
        // (storyVisible 5 > 4).
        if (++storyVisible > storyTextLen << 1 && storyTextLen > 0 && storyIndex < 7) {
            storyDone = true;
            if (Game.frame % 2 == 0) {
                // The hint blinks to the right of the text, just after the last line.
                g.drawImage(hintImage, storyWidth + storyX, storyY + storyTextLen * 14 - 2, 0);
            }
        }
        // reveal the text a little more every frame
        g.setClip(0, storyY, 176, storyVisible * 8);
        for (int i = 0; i < storyLines.length; i++) {
            // Reference comparison: the blanks set in this class are the literal "", so they are
            // skipped.
            if (storyLines[i] != "") {
                g.drawString(storyLines[i], storyX, i * 14 + storyY, 20);
            }
        }
    }


    /**
     * Phase 50, shown only before the first chapter's battle; 5 or fire starts combat.
     */
    private void drawPlacementHint(Graphics g) {
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            scrollStep = 10;
            clearKeys();
        }
        g.setColor(0);
        g.fillRect(0, 116, 176, 80);
        g.setColor(0xFFFFFF);
        g.drawString("空白的这块区域便是敌", 20, 120, 20);
        g.drawString("人的阵地，请不断的进", 20, 133, 20);
        g.drawString("攻来寻找敌人。会有一", 20, 146, 20);
        g.drawString("些技巧在里面，祝好运。", 20, 159, 20);
        g.drawString("按5键开始战斗", 88, 180, 17);
    }


    /**
     * Phase 4: random or manual layout of the user's units, chosen with up and down.
     */
    private void drawLayoutMenu(Graphics g) {
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            if (menuSelect == 119) {
                // Random layout onto the empty own board, then phase 6 to review it.
                placeFleets();
                scrollStep = 6;
            } else if (menuSelect == 133) {
                // Chooser images load once and are dropped by drawConfirmLayout.
                if (unitImage01 == null) {
                    unitImage01 = loadImage("/unit01.png");
                    unitImage02 = loadImage("/unit02.png");
                    unitImage03 = loadImage("/unit03.png");
                    unitImage04 = loadImage("/unit04.png");
                    pLeftImage = loadImage("/pleft.png");
                    pRightImage = loadImage("/pright.png");
                }
                scrollStep = 5;
                // The confirm screen will open with its first option highlighted.
                menuSelect = 119;
            }
            clearKeys();
            return;
        }
        if (consumeKey(INPUT_UP) && menuSelect == 133) {
            menuSelect = 119;
            clearKeys();
        }
        if (consumeKey(INPUT_DOWN) && menuSelect == 119) {
            menuSelect = 133;
            clearKeys();
        }
        g.setColor(0);
        g.fillRect(0, 95, 176, 60);
        g.setColor(0x666666);
        g.fillRect(20, menuSelect, 136, 14);
        g.setColor(0xFFFFFF);
        g.drawRect(20, menuSelect, 136, 14);
        g.drawString("请选择布阵方式", 88, 100, 17);
        g.drawString("随机布阵", 88, 120, 17);
        g.drawString("手动布阵", 88, 134, 17);
    }


    /**
     * Phase 6 shows the random layout; 5 or fire accepts it and 7 rolls a new one.
     */
    private void drawLayoutHelp(Graphics g) {
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            // Chapter 1 shows the hint first; the board scrolls back left with the cursor centred.
            scrollStep = chapter == 1 ? (short) 50 : (short) 10;
            scrollX = 0;
            cursorY = 5;
            cursorX = 5;
            clearKeys();
            return;
        }
        if (consumeKey(INPUT_KEY7)) {
            // placeFleets writes from index enemyFleetCount and needs vacant cells, so the board
            // is emptied first.
            clearFleets();
            placeFleets();
            clearKeys();
        }
        g.drawImage(helpImage, 0, 0, 20);
        g.setColor(0xFFFFFF);
        g.drawString("按5键确认阵型　按7键重新布阵", 88, 2, 17);
    }


    /**
     * Phase 7 asks one of two questions, chosen by enemyFleetCount. With all 10 units placed, the
     * first option starts the battle and the second clears for a new layout. With fewer, reached
     * by key 1 during placement, the first clears and restarts and the second returns keeping the
     * units.
     */
    private void drawConfirmLayout(Graphics g) {
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            if (menuSelect == 119) {
                if (enemyFleetCount == 10) {
                    if (unitImage01 != null) {
                        // Chooser images are not needed in battle.
                        unitImage01 = null;
                        unitImage02 = null;
                        unitImage03 = null;
                        unitImage04 = null;
                        pLeftImage = null;
                        pRightImage = null;
                    }
                    scrollStep = chapter == 1 ? (short) 50 : (short) 10;
                    scrollX = 0;
                    cursorY = 5;
                    cursorX = 5;
                } else {
                    clearFleets();
                    // Full unit counts and the chooser on type 0.
                    initUnitCounts();
                    placingMode = false;
                    unitMenuIndex = 0;
                    scrollStep = 5;
                }
            } else if (menuSelect == 133) {
                if (enemyFleetCount == 10) {
                    clearFleets();
                    initUnitCounts();
                    placingMode = false;
                    unitMenuIndex = 0;
                }
                scrollStep = 5;
                // First option highlighted next time.
                menuSelect = 119;
            }
            clearKeys();
            return;
        }
        if (consumeKey(INPUT_UP) && menuSelect == 133) {
            menuSelect = 119;
            clearKeys();
            return;
        }
        if (consumeKey(INPUT_DOWN) && menuSelect == 119) {
            menuSelect = 133;
            clearKeys();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 95, 176, 60);
        g.setColor(0x666666);
        g.fillRect(20, menuSelect, 136, 14);
        g.setColor(0xFFFFFF);
        g.drawRect(20, menuSelect, 136, 14);
        if (enemyFleetCount == 10) {
            g.drawString("是否确认阵型", 88, 100, 17);
            g.drawString("确认并开始战斗", 88, 120, 17);
            g.drawString("重新布阵", 88, 134, 17);
            return;
        }
        g.drawString("是否清空阵型并重新布阵", 88, 100, 17);
        g.drawString("确认", 88, 120, 17);
        g.drawString("取消", 88, 134, 17);
    }


    /**
     * FIRE_R goes to the main menu and FIRE_L back to the game.
     */
    private void drawPause(Graphics g) {
        if (consumeKey(INPUT_FIRE_R)) {
            setScene(SID_MAIN_MENU);
            menuIndex = 1;
        } else if (consumeKey(INPUT_FIRE_L)) {
            setScene(SID_GAME);
        }
        // Keys are cleared each frame, so pause reacts to fresh presses only.
        clearKeys();
        g.setColor(0xFFFFFF);
        g.fillRect(50, 60, 76, 25);
        g.fillRect(0, 189, 176, 1);
        g.setColor(0xBBBBBB);
        g.fillRect(0, 190, 176, 18);
        g.setColor(0);
        if (Game.frame % 2 == 0) {
            g.drawString("暂停中", 88, 64, 17);
        }
        g.drawString("继续", 0, 207, 36);
        g.drawString("退出", 176, 207, 40);
    }

    /**
     * Layers the right board: marks of shot cells, then units, then the top part of the marks over
     * them. Adding 14 to each cell's column puts the board at board columns 14 to 23.
     */
    private void drawRightBoard(Graphics g) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (enemyCells[i][j].shot) {
                    enemyCells[i][j].drawBase(g, mapColsTotal - mapWidth + i, j);
                }
            }
        }
        for (int i = 0; i < enemyFleets.length; i += 1) {
            // Slots stay null until units are placed during layout.
            if (enemyFleets[i] != null) {
                enemyFleets[i].draw(g);
            }
        }
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (enemyCells[i][j].shot) {
                    enemyCells[i][j].drawTop(g, mapColsTotal - mapWidth + i, j);
                }
            }
        }
    }

    /**
     * Phase 5 with placingMode: moves the shape over the right board, checks the cells it covers
     * and lets placeShip take a valid spot.
     */
    private void drawPlacement(Graphics g) {
        // Key 7 turns two- and three-cell shapes between across and down; the single cell and the
        // 2x2 block do not turn.
        if (consumeKey(INPUT_KEY7)) {
            if (shapeType == 2) {
                shapeType = 3;
            } else if (shapeType == 3) {
                shapeType = 2;
            } else if (shapeType == 4) {
                shapeType = 5;
            } else if (shapeType == 5) {
                shapeType = 4;
            }
            clearKeys();
        }
        // shapeDx and shapeDy say how far the shape reaches past the cursor cell, so the last
        // legal column is mapWidth - shapeDx - 1: shape 4, three cells across, stops the cursor at
        // column 7.
        switch (shapeType) {
            case 1:
                unitIndex = 3;
                shapeDy = 0;
                shapeDx = 0;
                shapeRows = 1;
                shapeCols = 1;
                break;
            case 2:
                unitIndex = 2;
                shapeDx = 1;
                shapeCols = 2;
                shapeDy = 0;
                shapeRows = 1;
                break;
            case 3:
                unitIndex = 2;
                shapeDy = 1;
                shapeRows = 2;
                shapeDx = 0;
                shapeCols = 1;
                break;
            case 4:
                unitIndex = 1;
                shapeDx = 2;
                shapeCols = 3;
                shapeDy = 0;
                shapeRows = 1;
                break;
            case 5:
                unitIndex = 1;
                shapeDy = 2;
                shapeRows = 3;
                shapeDx = 0;
                shapeCols = 1;
                break;
            case 6:
                unitIndex = 0;
                shapeDy = 1;
                shapeDx = 1;
                shapeRows = 2;
                shapeCols = 2;
                break;
            default:
                break;
        }
        // Clamping after the shape is set keeps a turned shape on the board; cursor row 9 becomes
        // 7 when turning to shape 5.
        if (cursorY > (mapHeight - shapeDy - 1)) {
            cursorY = (short) (mapHeight - shapeDy - 1);
        }
        if (cursorX > mapWidth - shapeDx - 1) {
            cursorX = (short) (mapWidth - shapeDx - 1);
        }
        // During placeShip's frames the cursor does not move.
        if (placingConfirmed) {
            placeShip();
        } else {
            if (consumeKey(INPUT_UP)) {
                if (cursorY > 0) {
                    cursorY = (short) (cursorY - 1);
                }
            } else if (consumeKey(INPUT_DOWN) && cursorY < (mapHeight - shapeDy - 1)) {
                cursorY = (short) (cursorY + 1);
            }
            if (consumeKey(INPUT_LEFT)) {
                if (cursorX > 0) {
                    cursorX = (short) (cursorX - 1);
                }
            } else if (consumeKey(INPUT_RIGHT) && cursorX < (mapWidth - shapeDx - 1)) {
                cursorX = (short) (cursorX + 1);
            }
            if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
                // placementValid here was computed after last frame's input, before this frame's
                // moves.
                if (placementValid) {
                    placingConfirmed = true;
                }
                clearKeys();
            }
            // Key 1 asks whether to clear the layout.
            if (consumeKey(INPUT_KEY1)) {
                scrollStep = 7;
                clearKeys();
            }
        }
        // Every covered cell must be vacant; the indexes stay in range because of the clamp above.
        switch (shapeType) {
            case 1:
                placementValid = enemyCells[cursorX][cursorY].vacant;
                break;
            case 2:
                placementValid = (enemyCells[cursorX][cursorY].vacant && enemyCells[cursorX + 1][cursorY].vacant);
                break;
            case 3:
                placementValid = (enemyCells[cursorX][cursorY].vacant && enemyCells[cursorX][cursorY + 1].vacant);
                break;
            case 4:
                placementValid = (enemyCells[cursorX][cursorY].vacant && enemyCells[cursorX + 1][cursorY].vacant && enemyCells[cursorX + 2][cursorY].vacant);
                break;
            case 5:
                placementValid = (enemyCells[cursorX][cursorY].vacant && enemyCells[cursorX][cursorY + 1].vacant && enemyCells[cursorX][cursorY + 2].vacant);
                break;
            case 6:
                placementValid = (enemyCells[cursorX][cursorY].vacant && enemyCells[cursorX + 1][cursorY].vacant && enemyCells[cursorX][cursorY + 1].vacant && enemyCells[cursorX + 1][cursorY + 1].vacant);
                break;
            default:
                break;
        }

        // Screen x is 232 + 16 × column - 224 = 8 + 16 × column; the cursor image slides left by
        // Game.frame px inside the clip to animate.
        g.setClip(boardRightX + (cursorX << 4) - scrollX, boardOffsetY + (cursorY << 4), shapeCols << 4, shapeRows << 4);
        if (placementValid) {
            g.drawImage(selYImage, boardRightX + (cursorX << 4) - scrollX - Game.frame, boardOffsetY + (cursorY << 4), 0);
        } else {
            g.drawImage(selNImage, boardRightX + (cursorX << 4) - scrollX - Game.frame, boardOffsetY + (cursorY << 4), 0);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(helpImage, 0, 0, 20);
        g.setColor(0xFFFFFF);
        g.drawString("按1键重新布阵　按7键更换方向", 88, 2, 17);
    }


    /**
     * Runs from drawPlacement for five frames: frame 1 creates the unit and takes it from
     * unitCounts, frames 2 to 4 pause, and frame 5 opens the confirm screen once 10 units are
     * down, or returns to the chooser.
     */
    private void placeShip() {
        frameTick++;
        switch (frameTick) {
            case 1:
                // Slots fill in order 0 to 9 as enemyFleetCount rises.
                enemyFleets[enemyFleetCount] = new EnemyFleet(shapeType, cursorX, cursorY);
                unitCounts[unitIndex]--;
                enemyFleetCount++;
                return;
            case 5:
                placingConfirmed = false;
                if (enemyFleetCount == 10) {
                    // Clears the unit descriptions from storyLines before the confirm screen.
                    for (int i = 0; i < storyLines.length; i++) {
                        if (storyLines[i] != "") {
                            storyLines[i] = "";
                        }
                    }
                    scrollStep = 7;
                } else {
                    placingMode = false;
                    // move on to the next unit type that still has units left
                    if (unitCounts[unitMenuIndex] == 0) {
                        unitMenuIndex = ++unitMenuIndex % 4;
                    }
                    if (unitCounts[unitMenuIndex] == 0) {
                        unitMenuIndex = ++unitMenuIndex % 4;
                    }
                    // With counts 0, 0, 3, 4 and type 0, the two checks above move to 1 and then
                    // 2, and this step keeps 2 because it still has units.
                    unitMenuIndex = (unitCounts[unitMenuIndex] == 0 ? unitMenuIndex + 1 : unitMenuIndex) % 4;
                }
                frameTick = 0;
                return;
            default:
                return;
        }
    }


    /**
     * Phase 5 without placingMode: left and right pick among four types without wrapping, and 5 or
     * fire starts placing the type if any are left. Keys are cleared every frame, so each press
     * moves one step.
     */
    private void drawFleetSelect(Graphics g) {
        if (consumeKey(INPUT_LEFT)) {
            if (unitMenuIndex > 0) {
                unitMenuIndex = unitMenuIndex - 1;
            }
        } else if (consumeKey(INPUT_RIGHT) && unitMenuIndex < 3) {
            unitMenuIndex = unitMenuIndex + 1;
        }
        if ((consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) && unitCounts[unitMenuIndex] > 0) {
            // Placement starts near the board centre.
            cursorY = 4;
            cursorX = 4;
            placingMode = true;
        }
        clearKeys();
        // Each type sets its preview, its default across shape and four lines of description.
        switch (unitMenuIndex) {
            case 0:
                unitPreview = unitImage04;
                shapeType = 6;
                storyLines[0] = "　超级战略装甲战车，最引人";
                storyLines[1] = "注目的武器是两门并行135mm";
                storyLines[2] = "线膛炮，装甲强度和攻击威力";
                storyLines[3] = "位于任何装甲车之首。";
                break;
            case 1:
                unitPreview = unitImage03;
                shapeType = 4;
                storyLines[0] = "　履带式122mm自行火箭炮，";
                storyLines[1] = "挂载两座可旋转火箭发射架，";
                storyLines[2] = "并配备自动装填装置，火力迅";
                storyLines[3] = "速而且准确。";
                break;
            case 2:
                unitPreview = unitImage02;
                shapeType = 2;
                storyLines[0] = "　装备有火力最强的52倍口径";
                storyLines[1] = "155mm滑膛榴弹炮，射程30km，";
                storyLines[2] = "精确的定位系统能够助其准确";
                storyLines[3] = "击中远处的目标。";
                break;
            case 3:
                unitPreview = unitImage01;
                shapeType = 1;
                storyLines[0] = "　最为主要的机动作战武器。";
                storyLines[1] = "装备有一门135mm滑膛炮，最";
                storyLines[2] = "大越野速度为49km/h，机动性";
                storyLines[3] = "良好。";
                break;
            default:
                break;
        }
        g.setColor(0);
        g.fillRect(0, 40, 176, 60);
        g.fillRect(0, 110, 176, 60);

        g.drawImage(unitPreview, 20, 45, 0);
        g.setColor(0xFFFFFF);
        g.drawString(Game.text(Game.unitNames[unitMenuIndex]), 90, 45, 20);
        // Type 0 covers 4 cells, down to type 3 covering 1.
        g.drawString("占地 " + (4 - unitMenuIndex) + " 格", 90, 62, 20);
        g.drawString("剩余数量 " + unitCounts[unitMenuIndex], 90, 79, 20);
        // Arrows show only where another type exists.
        if (unitMenuIndex > 0) {
            g.drawImage(pLeftImage, 10, 70, 3);
        }
        if (unitMenuIndex < 3) {
            g.drawImage(pRightImage, 166, 70, 3);
        }
        for (int i = 0; i < storyLines.length; i++) {
            if (storyLines[i] != "") {
                g.drawString(storyLines[i], 10, 113 + i * 14, 20);
            }
        }
        g.drawImage(helpImage, 0, 0, 20);
        g.setColor(0xFFFFFF);
        g.drawString("按5键确认　按 左右 键选择战车", 88, 2, 17);
    }


    /**
     * Phase 10 frame: may start or offer the air strike, then advances the shooter's timeline and
     * the hit shake.
     */
    private void updateCombat() {
        // On the user's turn, with a strike left and no refused offer, the strike comes once the
        // user's own units drop below 8 and below the opponent's count: 7 against 9 qualifies, 7
        // against 6 does not.
        if (playerView && ammo > 0 && (enemyFleetCount < 8 && enemyFleetCount < playerFleetCount) && !buyPending) {
            if (shop.purchased[0]) {
                // An owned strike switches to phase 15 and is used up.
                scrollStep = 15;
                ammo = (byte) (ammo - 1);
            } else {
                // Not owned: the purchase screen returns to the battle, and refusing sets
                // buyPending.
                requestPurchase(SID_GAME, (byte) 0);
            }
        }
        if (playerView) {
            updateTurn();
        } else {
            updateEnemyTurn();
        }
        updateShake();
    }


    /**
     * User shot timeline in frames: at 1 a firing animation starts using one of four strips, at 7
     * it ends, at 12 the shot lands, and at 22 the turn resolves. Until fire is requested, the
     * cursor moves instead.
     */
    private void updateTurn() {
        if (fireRequested) {
            // frameTick is shared with the other timed steps and returns to 0 at frame 22.
            frameTick++;
            switch (frameTick) {
                case 1:
                    // One of the four strips at random.
                    fireFrame = ptankFireFrames[Game.nextRandom() % 4];
                    firingShown = true;
                    firingBand = 0;
                    break;
                case 7:
                    firingShown = false;
                    break;
                case 12:
                    fireAt();
                    break;
                case 22:
                    endTurn();
                    frameTick = 0;
                    fireRequested = false;
                    showCombo = false;
                    break;
                default:
                    break;
            }
        } else {
            // No shot in progress, so the cursor aims instead.
            moveCursorFire();
        }
    }


    /**
     * Cells flagged showEffect play their effect; right-board cells are drawn 14 columns over.
     */
    private void drawEffects(Graphics g) {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (playerCells[i][j].showEffect) {
                    playerCells[i][j].drawEffect(g, i, j);
                }
                if (enemyCells[i][j].showEffect) {
                    enemyCells[i][j].drawEffect(g, mapColsTotal - mapWidth + i, j);
                }
            }
        }
    }


    /**
     * Shows one 60-px band of fireFrame, moving one band further each frame. The animation is
     * drawn for 6 frames, so bands 0 to 5 appear.
     */
    private void drawFiringStrip(Graphics g) {
        g.setClip(0, 100, 176, 60);
        g.drawImage(fireBackImage, 0, 100, 0);
        g.drawImage(fireFrame, 0, 100 - firingBand * 60, 0);
    }


    /**
     * Shows the count near the last shot, rising 1 px per frameTick; the label is drawn right of x
     * and the digits left of it.
     */
    private void drawComboCounter(Graphics g) {
        int x;
        int y;
        if (playerView) {
            x = boardOffsetX + (cursorX << 4) - scrollX;
            y = (boardOffsetY + (cursorY << 4)) - frameTick;
            y += 8;
        } else {
            // On the computer's turn scrollX is 224, so a right-board cell appears at boardOffsetX
            // + 16 × column and no scroll term is needed.
            x = boardOffsetX + (lastEnemyX << 4);
            y = (boardOffsetY + (lastEnemyY << 4)) - frameTick;
            y += 10;
        }
        // Clamping to 24..140 keeps the tens digit, which starts 23 px left of x, and the label on
        // screen.
        if (x > 140) {
            x = 140;
        }
        if (x < 24) {
            x = 24;
        }
        g.drawImage(batterImage, x + 1, y, 6);
        // An 11 by 14 clip shows one cell of the digit strip, chosen by shifting the strip 11 px
        // per digit value.
        g.setClip(x - 12, y - 7, 11, 14);
        g.drawImage(numImage, x - 1 + (comboCount % 10) * 11, y, 10);
        if (comboCount >= 10) {
            g.setClip(x - 23, y - 7, 11, 14);
            g.drawImage(numImage, x - 12 + (comboCount / 10) * 11, y, 10);
        }
    }


    /**
     * Computer's shot timeline, the user's one shifted two frames later: strip at 3, hidden at 9,
     * shot at 14, turn end at 24.
     */
    private void updateEnemyTurn() {
        frameTick++;
        switch (frameTick) {
            case 3:
                fireFrame = etankFireFrames[Game.nextRandom() % 4];
                firingShown = true;
                firingBand = 0;
                return;
            case 9:
                firingShown = false;
                return;
            case 14:
                aiAttack();
                return;
            case 24:
                endTurn();
                frameTick = 0;
                showCombo = false;
                return;
            default:
                return;
        }
    }


    /**
     * Called at the end of each shot and of the air strike.
     */
    private void endTurn() {
        // No units left on either side ends the level in phase 20.
        if (enemyFleetCount == 0 || playerFleetCount == 0) {
            scrollStep = 20;
        } else if (!fleetHit) {
            comboCount = 0;
            if (playerView) {
                playerView = false;
                scrollX = 224;
            } else {
                playerView = true;
                scrollX = 0;
                roundCount = roundCount + 1;
            }
        }
    }


    /**
     * Aiming on the left board: arrows move one cell per frame while held, fire shoots an unshot
     * cell, and 7 toggles shadowOn.
     */
    private void moveCursorFire() {
        if (consumeKey(INPUT_UP)) {
            if (cursorY > 0) {
                cursorY = (short) (cursorY - 1);
            }
        } else if (consumeKey(INPUT_DOWN) && cursorY < mapRowsTotal - 1) {
            cursorY = (short) (cursorY + 1);
        }
        if (consumeKey(INPUT_LEFT)) {
            if (cursorX > 0) {
                cursorX = (short) (cursorX - 1);
            }
        } else if (consumeKey(INPUT_RIGHT) && cursorX < mapWidth - 1) {
            cursorX = (short) (cursorX + 1);
        }
        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            // Already shot cells are refused, but the key is still cleared.
            if (!playerCells[cursorX][cursorY].shot) {
                fireRequested = true;
            }
            clearKeys();
        }
        if (consumeKey(INPUT_KEY7)) {
            shadowOn = !shadowOn;
            clearKeys();
        }
        if (playerView) {
            // Keeps the cursor column within the ten columns starting at scrollX / 16: with
            // scrollX 32 (column 2), cursor 1 sets scrollX 16, and cursor 12 would set 48.
            if (cursorX - (scrollX >> 4) >= 0) {
                if (cursorX - (scrollX >> 4) < 10) {
                    return;
                }
                scrollX = ((cursorX - 10) + 1) << 4;
                return;
            }
            scrollX = cursorX << 4;
        }
    }


    /**
     * Marks the aimed cell shot and stamps it into the background image so the mark stays, then
     * checks each unit's rectangle; a hit shakes the screen and adds to the combo.
     */
    private void fireAt() {
        fleetHit = false;
        if (!playerCells[cursorX][cursorY].shot) {
            playerCells[cursorX][cursorY].shot = true;
            playerCells[cursorX][cursorY].fresh = true;
            playerCells[cursorX][cursorY].stampOnto(Game.boardGraphics, cursorX, cursorY);
            playerCells[cursorX][cursorY].showEffect = true;
            // placeEnemyFleets fills all ten slots, so none is null.
            for (int i = 0; i < playerFleets.length; i++) {
                // Rectangle test: a unit at col 3 with width 3 covers columns 3 to 5.
                if (cursorX >= (playerFleets[i].col) && cursorX <= ((playerFleets[i].col + playerFleets[i].width) - 1) && cursorY >= (playerFleets[i].row) && cursorY <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                    playerFleets[i].hit();
                    // Restarts the shake from its first step.
                    hitStep = 0;
                    hitPending = true;
                    fleetHit = true;
                    comboCount = (byte) (comboCount + 1);
                    showCombo = true;
                }
            }
        }
    }


    // shakes the screen vertically after a hit
    private void updateShake() {
        // Four-frame shake once hitPending is set: scrollY 2, 0, 1, then 0 and stop. The board
        // image and foreground art are drawn at scrollY, so the battle view moves.
        if (hitPending) {
            switch (hitStep++) {
                case 0:
                    scrollY = 2;
                    return;
                case 1:
                    scrollY = 0;
                    return;
                case 2:
                    scrollY = 1;
                    return;
                case 3:
                    scrollY = 0;
                    hitStep = 0;
                    hitPending = false;
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * The computer's shot. Until hunting is set it fires at random. After that, huntStep
     * picks the stage: 1 tries around the first hit, 2 follows the line of the second hit, and 3
     * uses huntBack.
     */
    private void aiAttack() {
        if (hunting) {
            switch (huntStep) {
                case 1:
                    huntAround();
                    return;
                case 2:
                    huntAlongLine();
                    return;
                case 3:
                    huntBack();
                    return;
                default:
                    return;
            }
        } else if (!hunting) {
            randomShot();
        }
    }


    /**
     * Draws random cells until it finds an unshot one. A hit records that cell in lastHit and
     * switches to step 1.
     */
    private void randomShot() {
        fleetHit = false;
        turnDone = false;
        // The loop ends only after it draws an unshot cell.
        while (!turnDone) {

            lastEnemyX = Game.nextRandom() % mapWidth;
            lastEnemyY = Game.nextRandom() % mapHeight;
            if (!enemyCells[lastEnemyX][lastEnemyY].shot) {
                enemyCells[lastEnemyX][lastEnemyY].shot = true;
                enemyCells[lastEnemyX][lastEnemyY].fresh = true;
                // Right-board cells are stamped 14 columns over.
                enemyCells[lastEnemyX][lastEnemyY].stampOnto(Game.boardGraphics, mapColsTotal - mapWidth + lastEnemyX, lastEnemyY);
                enemyCells[lastEnemyX][lastEnemyY].showEffect = true;
                turnDone = true;
                for (int i = 0; i < enemyFleets.length; i += 1) {
                    if (lastEnemyX >= (enemyFleets[i].col) && lastEnemyX <= ((enemyFleets[i].col + enemyFleets[i].width) - 1) && lastEnemyY >= (enemyFleets[i].row) && lastEnemyY <= ((enemyFleets[i].row + enemyFleets[i].height) - 1)) {
                        // A hit starts the hunt from this cell next turn.
                        hunting = true;
                        huntStep = 1;
                        lastHitX = lastEnemyX;
                        lastHitY = lastEnemyY;
                        enemyFleets[i].hit();
                        hitPending = true;
                        fleetHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
            }
        }
    }


    // after a first hit, tries a random neighbour of that cell
    private void huntAround() {
        // Directions are 0 up, 1 right, 2 down, 3 left. A blocked direction leaves lastEnemy on
        // lastHit, which is already shot, so the loop draws again; once all four are blocked, the
        // hunt ends and the shot goes at random. On a hit, moveDirPrev keeps the direction, chain
        // keeps the cell, and the step becomes 2.
        fleetHit = false;
        turnDone = false;
        lastEnemyX = lastHitX;
        lastEnemyY = lastHitY;
        // tried holds one bit per direction drawn; 15 means all four came up.
        int tried = 0;
        while (!turnDone) {
            moveDir = (byte) (Game.nextRandom() % 4);
            tried |= 1 << moveDir;
            switch (moveDir) {
                case 0:
                    // lastEnemy still equals lastHit here, because a move that succeeds ends the
                    // loop.
                    if (lastHitY != 0 && !enemyCells[lastEnemyX][lastEnemyY - 1].shot) {
                        lastEnemyY = lastHitY - 1;
                    }
                    break;
                case 1:
                    if (lastHitX != mapWidth - 1 && !enemyCells[lastEnemyX + 1][lastEnemyY].shot) {
                        lastEnemyX = lastHitX + 1;
                    }
                    break;
                case 2:
                    if (lastHitY != mapHeight - 1 && !enemyCells[lastEnemyX][lastEnemyY + 1].shot) {
                        lastEnemyY = lastHitY + 1;
                    }
                    break;
                case 3:
                    if (lastHitX != 0 && !enemyCells[lastEnemyX - 1][lastEnemyY].shot) {
                        lastEnemyX = lastHitX - 1;
                    }
                    break;
                default:
                    break;
            }
            if (!enemyCells[lastEnemyX][lastEnemyY].shot) {
                enemyCells[lastEnemyX][lastEnemyY].shot = true;
                enemyCells[lastEnemyX][lastEnemyY].fresh = true;
                enemyCells[lastEnemyX][lastEnemyY].stampOnto(Game.boardGraphics, mapColsTotal - mapWidth + lastEnemyX, lastEnemyY);
                enemyCells[lastEnemyX][lastEnemyY].showEffect = true;
                for (int i = 0; i < enemyFleets.length; i += 1) {
                    if (lastEnemyX >= (enemyFleets[i].col) && lastEnemyX <= ((enemyFleets[i].col + enemyFleets[i].width) - 1) && lastEnemyY >= (enemyFleets[i].row) && lastEnemyY <= ((enemyFleets[i].row + enemyFleets[i].height) - 1)) {
                        huntStep = 2;//击中后切换阶段
                        moveDirPrev = moveDir;//记录方向
                        chainX = lastEnemyX;
                        chainY = lastEnemyY;
                        enemyFleets[i].hit();
                        hitPending = true;
                        fleetHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                // A miss keeps step 1, and the missed cell is now shot, so later turns try the
                // other sides.
                turnDone = true;
            } else if (tried == 15) {
                hunting = false;
                randomShot();
                return;
            }
        }
    }


    // follows the direction of the second hit, turning back when blocked
    private void huntAlongLine() {
        // Worked example: the first hit is at (4,4) and the second at (5,4) going right, so chain
        // is (5,4). While moveDirPrev equals moveDir, this tries (6,4). If that is blocked,
        // moveDirPrev turns around, and the next try is two cells back from chain, at (3,4), just
        // past the first hit. If that is blocked too, it switches to perpendicular tries from
        // chain, (5,3) and then (5,5). A miss marks the cell shot, so the next turn finds it
        // blocked and moves on. A hit switches to step 3. After four blocked tries every one has
        // been tried, so the hunt ends and the shot goes at random.
        fleetHit = false;
        turnDone = false;
        lastEnemyX = chainX;
        lastEnemyY = chainY;
        // Counts tries that left lastEnemy on chain, which is already shot.
        int blocked = 0;
        while (!turnDone) {
            // Same direction as the second hit: the next cell past chain, else reverse.
            if (moveDirPrev == moveDir) {
                switch (moveDir) {
                    case 0:
                        if (chainY != 0 && !enemyCells[lastEnemyX][lastEnemyY - 1].shot) {
                            lastEnemyY = chainY - 1;
                        } else {
                            moveDirPrev = 2;
                        }
                        break;
                    case 1:
                        if (chainX != mapWidth - 1 && !enemyCells[lastEnemyX + 1][lastEnemyY].shot) {
                            lastEnemyX = chainX + 1;
                        } else {
                            moveDirPrev = 3;
                        }
                        break;
                    case 2:
                        if (chainY != mapHeight - 1 && !enemyCells[lastEnemyX][lastEnemyY + 1].shot) {
                            lastEnemyY = chainY + 1;
                        } else {
                            moveDirPrev = 0;
                        }
                        break;
                    case 3:
                        if (chainX != 0 && !enemyCells[lastEnemyX - 1][lastEnemyY].shot) {
                            lastEnemyX = chainX - 1;
                        } else {
                            moveDirPrev = 1;
                        }
                        break;
                    default:
                        break;
                }
            } else if (moveDirPrev == (moveDir + 2) % 4) {
                switch (moveDirPrev) {
                    case 0:
                        // chainY > 1 keeps chainY - 2 on the board; the other cases check their
                        // edges the same way.
                        if (chainY > 1 && !enemyCells[lastEnemyX][lastEnemyY - 2].shot) {
                            lastEnemyY = chainY - 2;
                        } else {
                            moveDirPrev = 1;
                        }
                        break;
                    case 1:
                        if (chainX < mapWidth - 2 && !enemyCells[lastEnemyX + 2][lastEnemyY].shot) {
                            lastEnemyX = chainX + 2;
                        } else {
                            moveDirPrev = 2;
                        }
                        break;
                    case 2:
                        if (chainY < mapHeight - 2 && !enemyCells[lastEnemyX][lastEnemyY + 2].shot) {
                            lastEnemyY = chainY + 2;
                        } else {
                            moveDirPrev = 3;
                        }
                        break;
                    case 3:
                        if (chainX > 1 && !enemyCells[lastEnemyX - 2][lastEnemyY].shot) {
                            lastEnemyX = chainX - 2;
                        } else {
                            moveDirPrev = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (moveDirPrev) {
                    case 0:
                        if (chainY != 0 && !enemyCells[lastEnemyX][lastEnemyY - 1].shot) {
                            lastEnemyY = chainY - 1;
                        } else {
                            moveDirPrev = 2;
                        }
                        break;
                    case 1:
                        if (chainX != mapWidth - 1 && !enemyCells[lastEnemyX + 1][lastEnemyY].shot) {
                            lastEnemyX = chainX + 1;
                        } else {
                            moveDirPrev = 3;
                        }
                        break;
                    case 2:
                        if (chainY != mapHeight - 1 && !enemyCells[lastEnemyX][lastEnemyY + 1].shot) {
                            lastEnemyY = chainY + 1;
                        } else {
                            moveDirPrev = 0;
                        }
                        break;
                    case 3:
                        if (chainX != 0 && !enemyCells[lastEnemyX - 1][lastEnemyY].shot) {
                            lastEnemyX = chainX - 1;
                        } else {
                            moveDirPrev = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!enemyCells[lastEnemyX][lastEnemyY].shot) {
                enemyCells[lastEnemyX][lastEnemyY].shot = true;
                enemyCells[lastEnemyX][lastEnemyY].fresh = true;
                enemyCells[lastEnemyX][lastEnemyY].stampOnto(Game.boardGraphics, mapColsTotal - mapWidth + lastEnemyX, lastEnemyY);
                enemyCells[lastEnemyX][lastEnemyY].showEffect = true;
                for (int i = 0; i < enemyFleets.length; i += 1) {
                    if (lastEnemyX >= (enemyFleets[i].col) && lastEnemyX <= ((enemyFleets[i].col + enemyFleets[i].width) - 1) && lastEnemyY >= (enemyFleets[i].row) && lastEnemyY <= ((enemyFleets[i].row + enemyFleets[i].height) - 1)) {
                        huntStep = 3;
                        enemyFleets[i].hit();
                        hitPending = true;
                        fleetHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                turnDone = true;
            } else if (++blocked == 4) {
                hunting = false;
                randomShot();
                return;
            }
        }
    }


    /**
     * Fires at the neighbour of the first hit (lastHit) in direction moveDirPrev. When that cell
     * is shot already, the hunt ends and the shot goes at random.
     */
    private void huntBack() {
        fleetHit = false;
        turnDone = false;
        while (!turnDone) {
            // moveDirPrev holds the direction of huntAlongLine's last hit, now taken from lastHit
            // instead of chain.
            switch (moveDirPrev) {
                case 0:
                    lastEnemyX = lastHitX;
                    lastEnemyY = lastHitY - 1;
                    break;
                case 1:
                    lastEnemyX = lastHitX + 1;
                    lastEnemyY = lastHitY;
                    break;
                case 2:
                    lastEnemyX = lastHitX;
                    lastEnemyY = lastHitY + 1;
                    break;
                case 3:
                    lastEnemyX = lastHitX - 1;
                    lastEnemyY = lastHitY;
                    break;
                default:
                    break;
            }
            if (!enemyCells[lastEnemyX][lastEnemyY].shot) {
                enemyCells[lastEnemyX][lastEnemyY].shot = true;
                enemyCells[lastEnemyX][lastEnemyY].fresh = true;
                enemyCells[lastEnemyX][lastEnemyY].stampOnto(Game.boardGraphics, mapColsTotal - mapWidth + lastEnemyX, lastEnemyY);
                enemyCells[lastEnemyX][lastEnemyY].showEffect = true;
                for (int i = 0; i < enemyFleets.length; i += 1) {
                    if (lastEnemyX >= (enemyFleets[i].col) && lastEnemyX <= ((enemyFleets[i].col + enemyFleets[i].width) - 1) && lastEnemyY >= (enemyFleets[i].row) && lastEnemyY <= ((enemyFleets[i].row + enemyFleets[i].height) - 1)) {

                        enemyFleets[i].hit();
                        hitPending = true;
                        fleetHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                turnDone = true;
            } else {
                hunting = false;
                randomShot();
                return;
            }
        }
    }


    /**
     * Frame over the aimed cell; on unshot cells a 23-px window shows the Game.frame-th frame of
     * the selAImage strip, starting 3 px above and left of the cell.
     */
    private void drawSelector(Graphics g) {
        g.drawImage(selImage, (cursorX << 4) + boardOffsetX - scrollX - 1, (cursorY << 4) + boardOffsetY - 1, 0);
        if (!playerCells[cursorX][cursorY].shot) {
            g.setClip((cursorX << 4) + boardOffsetX - scrollX - 3, (cursorY << 4) + boardOffsetY - 3, 23, 23);
            g.drawImage(selAImage, (cursorX << 4) + boardOffsetX - scrollX - 3, (cursorY << 4) + boardOffsetY - 3 - (Game.frame * 23), 0);
        }
    }


    /**
     * Paints a chapter's scenery into the board image; initBoard calls it while scrollX and
     * scrollY are 0, and shadows mark both boards when shadowOn is set.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        switch (chapter) {
            case 1:
                // 19 tiles of 22 px cover 418 px, enough for the 400-px image; 10 rows cover 220
                // px of the 208.
                for (byte i = 0; i < 19; i++) {
                    for (byte j = 0; j < 10; j++) {
                        g.drawImage(groundImage, -scrollX + i * 22, scrollY + j * 22, 0);
                    }
                }
                for (byte i = 0; i < 3; i++) {
                    g.drawImage(bgUpImage, -scrollX + i * 176, scrollY, 0);
                }
                break;
            case 2:
                // Chapter 2 has no ground tiles; white fills the first 176 px.
                g.fillRect(0, 0, 176, 208);
                for (byte i = 0; i < 3; i++) {
                    g.drawImage(bgUpImage, -scrollX + 176 * i, scrollY, 0);
                    g.drawImage(bgDownImage, -scrollX + i * 176, scrollY + 208 - 34, 0);
                }
                break;
            case 3:
                // 20 tiles of 21 px from x -13 reach 407 px; 7 rows from y 30 reach 177.
                for (byte i = 0; i < 20; i++) {
                    for (byte j = 0; j < 7; j++) {
                        g.drawImage(groundImage, -scrollX + i * 21 - 13, scrollY + j * 21 + 30, 0);
                    }
                }
                for (byte i = 0; i < 3; i++) {
                    g.drawImage(bgUpImage, -scrollX + i * 176, scrollY, 0);
                    g.drawImage(bgDownImage, -scrollX + i * 176, scrollY + 208 - 34, 0);
                }
                break;
            default:
                break;
        }
        if (shadowOn) {
            // Both boards get the shadow, the right one at x 232.
            g.drawImage(shadowImage, boardOffsetX - scrollX, boardOffsetY + scrollY, 0);
            g.drawImage(shadowImage, boardRightX - scrollX, boardOffsetY + scrollY, 0);
        }
    }


    /**
     * Draws the pre-rendered background; scrollY moves it for the shake. Anchor 20 is TOP | LEFT.
     */
    private static void drawBoardImage(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawImage(Game.boardImage, -scrollX, scrollY, 20);
    }


    /**
     * Chapter 1 draws its bottom scenery over the units each frame, at y 175; chapters 2 and 3
     * have theirs inside the board image, at y 174.
     */
    private void drawForeground(Graphics g) {
        if (chapter == 1) {
            g.setClip(0, 0, 176, 208);
            for (byte i = 0; i < 3; i++) {
                g.drawImage(bgDownImage, -scrollX + i * 176, scrollY + 208 - 33, 0);
            }
        }
    }


    /**
     * Same layering as drawRightBoard on columns 0 to 9; all ten playerFleets slots are filled by
     * placeEnemyFleets.
     */
    private void drawLeftBoard(Graphics g) {
        int i;
        for (i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (playerCells[i][j].shot) {
                    playerCells[i][j].drawBase(g, i, j);
                }
            }
        }
        for (i = 0; i < playerFleets.length; i += 1) {
            playerFleets[i].draw(g);
        }
        for (i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (playerCells[i][j].shot) {
                    playerCells[i][j].drawTop(g, i, j);
                }
            }
        }
    }


    /**
     * Air strike timeline, counted in frames of about 100 ms. At 1 the top panel slides in. At 30
     * it leaves and the bottom panel slides in. At 60 that panel leaves. At 65 target selection
     * starts and the count pauses, because drawScene calls moveCursorTarget instead of this while
     * showTarget is set. At 80 the plane appears, at 90 the target cell is hit, from 92 to 108 the
     * blast spreads outward, and at 120 the turn ends. This method calls updateShake itself
     * because updateCombat does not run in phase 15.
     */
    private void updateAirStrike() {
        updateShake();
        switch (++frameTick) {
            case 1:
                requestPanelShown = true;
                return;
            case 30:
                requestPanelLeaving = true;
                reportPanelShown = true;
                return;
            case 60:
                reportPanelLeaving = true;
                return;
            case 65:
                showTarget = true;
                return;
            case 80:
                planeX = 176;
                // Row 3 gives 24 - 50 + 48 = 22, so the plane crosses 50 px above the row's top
                // edge.
                planeY = boardOffsetY - 50 + (fireY << 4);
                planeActive = true;
                return;
            case 90:
                hitPending = true;
                // The target plays its effect even when already shot; only an unshot cell gets a
                // mark and a hit test.
                playerCells[fireX][fireY].showEffect = true;
                if (!playerCells[fireX][fireY].shot) {
                    playerCells[fireX][fireY].shot = true;
                    playerCells[fireX][fireY].fresh = true;
                    playerCells[fireX][fireY].stampOnto(Game.boardGraphics, fireX, fireY);
                    for (byte i = 0; i < playerFleets.length; i++) {
                        if (fireX >= (playerFleets[i].col) && fireX <= ((playerFleets[i].col + playerFleets[i].width) - 1) && fireY >= (playerFleets[i].row) && fireY <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                            playerFleets[i].hit();
                        }
                    }
                }
                // The first ring of the spread is one cell out.
                spreadStep++;
                return;
            case 92:
                hitPending = true;
                // Frames 92 to 108 spread from distance 1 to 9, with 96 doing 3 and 4 together, so
                // the cross reaches the whole row and column from any target.
                spreadBlast();
                spreadStep++;
                return;
            case 94:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                return;
            case 96:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                // falls through: this frame spreads the blast twice
            case 98:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                return;
            case 102:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                return;
            case 104:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                return;
            case 106:
                hitPending = true;
                spreadBlast();
                spreadStep++;
                return;
            case 108:
                hitPending = true;
                spreadBlast();
                // Reset for the next strike.
                spreadStep = 0;
                return;
            case 120:
                endTurn();
                frameTick = 0;
                showTarget = false;
                // Back to combat unless a side has no units left.
                scrollStep = (enemyFleetCount != 0 && playerFleetCount != 0) ? (short) 10 : (short) 20;
                return;
            default:
                return;
        }
    }


    // hits the four cells spreadStep away from the bombing target on the player board
    private void spreadBlast() {
        // 0 and 9 are the board edges, and an arm past an edge is skipped. Cells already shot
        // replay their effect; only unshot ones are marked and hit-tested.
        if (fireX - spreadStep >= 0) {
            playerCells[fireX - spreadStep][fireY].showEffect = true;
            if (!playerCells[fireX - spreadStep][fireY].shot) {
                playerCells[fireX - spreadStep][fireY].shot = true;
                playerCells[fireX - spreadStep][fireY].fresh = true;
                playerCells[fireX - spreadStep][fireY].stampOnto(Game.boardGraphics, fireX - spreadStep, fireY);
                for (byte i = 0; i < playerFleets.length; i++) {
                    if (fireX - spreadStep >= (playerFleets[i].col) && fireX - spreadStep <= ((playerFleets[i].col + playerFleets[i].width) - 1) && fireY >= (playerFleets[i].row) && fireY <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                        playerFleets[i].hit();
                    }
                }
            }
        }
        if (fireX + spreadStep <= 9) {
            playerCells[fireX + spreadStep][fireY].showEffect = true;
            if (!playerCells[fireX + spreadStep][fireY].shot) {
                playerCells[fireX + spreadStep][fireY].shot = true;
                playerCells[fireX + spreadStep][fireY].fresh = true;
                playerCells[fireX + spreadStep][fireY].stampOnto(Game.boardGraphics, fireX + spreadStep, fireY);
                for (byte i = 0; i < playerFleets.length; i++) {
                    if (fireX + spreadStep >= (playerFleets[i].col) && fireX + spreadStep <= ((playerFleets[i].col + playerFleets[i].width) - 1) && fireY >= (playerFleets[i].row) && fireY <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                        playerFleets[i].hit();
                    }
                }
            }
        }
        if (fireY - spreadStep >= 0) {
            playerCells[fireX][fireY - spreadStep].showEffect = true;
            if (!playerCells[fireX][fireY - spreadStep].shot) {
                playerCells[fireX][fireY - spreadStep].shot = true;
                playerCells[fireX][fireY - spreadStep].fresh = true;
                playerCells[fireX][fireY - spreadStep].stampOnto(Game.boardGraphics, fireX, fireY - spreadStep);
                for (byte i = 0; i < playerFleets.length; i++) {
                    if (fireX >= (playerFleets[i].col) && fireX <= ((playerFleets[i].col + playerFleets[i].width) - 1) && fireY - spreadStep >= (playerFleets[i].row) && fireY - spreadStep <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                        playerFleets[i].hit();
                    }
                }
            }
        }
        if (fireY + spreadStep <= 9) {
            playerCells[fireX][fireY + spreadStep].showEffect = true;
            if (!playerCells[fireX][fireY + spreadStep].shot) {
                playerCells[fireX][fireY + spreadStep].shot = true;
                playerCells[fireX][fireY + spreadStep].fresh = true;
                playerCells[fireX][fireY + spreadStep].stampOnto(Game.boardGraphics, fireX, fireY + spreadStep);
                for (byte i = 0; i < playerFleets.length; i++) {
                    if (fireX >= (playerFleets[i].col) && fireX <= ((playerFleets[i].col + playerFleets[i].width) - 1) && fireY + spreadStep >= (playerFleets[i].row) && fireY + spreadStep <= ((playerFleets[i].row + playerFleets[i].height) - 1)) {
                        playerFleets[i].hit();
                    }
                }
            }
        }
    }


    /**
     * Picks the strike target anywhere, shot or not. Fire stores it in fireX and fireY, and
     * clearing showTarget lets updateAirStrike continue.
     */
    private void moveCursorTarget() {
        if (consumeKey(INPUT_UP)) {
            if (cursorY > 0) {
                cursorY--;
            }
        } else if (consumeKey(INPUT_DOWN)) {
            // Same limits as aiming in moveCursorFire.
            if (cursorY < mapRowsTotal - 1) {
                cursorY++;
            }
        }

        if (consumeKey(INPUT_LEFT)) {
            if (cursorX > 0) {
                cursorX--;
            }
        } else if (consumeKey(INPUT_RIGHT)) {
            if (cursorX < mapWidth - 1) {
                cursorX++;
            }
        }

        if (consumeKey(INPUT_FIRE_A) || consumeKey(INPUT_KEY5)) {
            // Strike target fixed; updateAirStrike goes on from the next frame.
            fireX = cursorX;
            fireY = cursorY;
            showTarget = false;
            clearKeys();
        }

        if (consumeKey(INPUT_KEY7)) {
            shadowOn = !shadowOn;
            clearKeys();
        }
    }


    private void drawSelect(Graphics g) {
        // Target marker: the Game.frame-th 23-px frame of the selBImage strip; the clip is reset
        // afterwards for later drawing.
        g.setClip((cursorX << 4) + boardOffsetX - scrollX - 3, (cursorY << 4) + boardOffsetY - 3, 23, 23);
        g.drawImage(selBImage, (cursorX << 4) + boardOffsetX - scrollX - 3, (cursorY << 4) + boardOffsetY - 3 - Game.frame * 23, 0);
        g.setClip(0, 0, 176, 208);
    }


    /**
     * The top panel slides in 6 px per frame for 6 frames and then 2 px, reaching 38 px, its
     * height offset, so it ends flush with the top. Text appears only once it is fully in. With
     * requestPanelLeaving set it slides back 6 px per frame and hides at 0.
     */
    private void drawRequestPanel(Graphics g) {
        if (requestPanelLeaving) {
            if (requestPanelY <= 0) {
                requestPanelY = 0;
                requestPanelShown = false;
                requestPanelLeaving = false;
            } else {
                requestPanelY -= 6;
                // Resetting the tick hides the text at once and readies the next slide-in.
                requestPanelTick = 0;
            }
        } else {
            if (requestPanelTick < 6) {
                requestPanelTick++;
                requestPanelY = (byte) (requestPanelY + 6);
            } else if (requestPanelTick < 7) {
                requestPanelTick++;
                requestPanelY = (byte) (requestPanelY + 2);
            }
        }
        g.drawImage(talkImage, 0, requestPanelY - 38, 0);
        g.drawImage(ren01Image, 3, requestPanelY - 35, 0);
        if (requestPanelTick >= 7) {
            g.drawString("请求轰炸支援，完毕", 40, 5, 20);
        }
    }


    /**
     * Mirror of drawRequestPanel from the bottom: at 38 the box is at y 170, where the story draws
     * its bottom box.
     */
    private void drawReportPanel(Graphics g) {
        if (reportPanelLeaving) {
            if (reportPanelY <= 0) {
                reportPanelY = 0;
                reportPanelShown = false;
                reportPanelLeaving = false;
            } else {
                reportPanelY -= 6;
                reportPanelTick = 0;
            }
        } else {
            if (reportPanelTick < 6) {
                reportPanelTick++;
                reportPanelY = (byte) (reportPanelY + 6);
            } else if (reportPanelTick < 7) {
                reportPanelTick++;
                reportPanelY = (byte) (reportPanelY + 2);
            }
        }
        g.drawImage(talkImage, 0, 208 - reportPanelY, 0);
        g.drawImage(ren02Image, 3, 208 - reportPanelY + 3, 0);
        if (reportPanelTick >= 7) {
            g.drawString("请报告轰炸目标，完毕", 40, 180, 20);
        }
    }


    /**
     * Moves 15 px left per frame from 176 and goes inactive past -60, on its 16th frame (176 - 240
     * = -64).
     */
    private void drawPlane(Graphics g) {
        planeX -= 15;
        g.drawImage(planeImage, planeX, planeY, 0);
        if (planeX < -60) {
            planeActive = false;
        }
    }

    /**
     * Phase 20: shows the outcome for 39 frames, then returns to the menu after a loss or builds
     * the next chapter.
     */
    private void drawLevelResult(Graphics graphics) {
        if (++frameTick < 40) {
            // enemyFleets are the user's own units, so none left is a loss.
            if (enemyFleetCount == 0) {
                if (gameFailedImage == null) {
                    gameFailedImage = loadImage("/gamefailed.png");
                }
                graphics.drawImage(gameFailedImage, 88, 104, 3);
                return;
            }
            if (gameAccImage == null) {
                gameAccImage = loadImage("/gameacc.png");
            }
            graphics.drawImage(gameAccImage, 88, 104, 3);
            return;
        }
        if (enemyFleetCount == 0) {
            setScene(SID_MAIN_MENU);
            menuIndex = 0;
            // A loss locks continue.
            levelsUnlocked = false;
            return;
        }
        chapter++;
        // initBoard also resets frameTick; phase 0 starts the next chapter's story.
        initBoard();
        scrollStep = 0;
    }


    /**
     * New game: score 0 and a fresh first board.
     */
    private void resetGame() {
        Game.score = 0;
        initBoard();
    }


    /**
     * Sets up a level: a new random target board, an empty own board with full unit counts, reset
     * timers and flags, and the chapter scenery rendered into a new 400 by 208 board image.
     */
    private void initBoard() {
        storyIndex = 0;
        // Empties playerFleets so placeEnemyFleets can fill it from slot 0.
        clearEnemyFleets();
        placeEnemyFleets();
        // The user lays out their units again each level.
        clearFleets();
        initUnitCounts();
        mapColsTotal = 24;
        mapRowsTotal = 10;
        mapWidth = 10;
        mapHeight = 10;
        cursorX = 5;
        cursorY = 5;
        scrollX = 0;
        scrollY = 0;
        boardOffsetX = 8;
        boardRightX = boardOffsetX + ((mapColsTotal - mapWidth) << 4);
        cellSize = 24;
        boardOffsetY = 24;
        frameTick = 0;
        requestPanelTick = 0;
        reportPanelTick = 0;
        roundCount = 0;
        ammo = 1;
        comboCount = 0;
        showCombo = false;
        requestPanelShown = false;
        reportPanelShown = false;
        requestPanelLeaving = false;
        reportPanelLeaving = false;
        showTarget = false;
        placingMode = false;
        placingConfirmed = false;
        shadowOn = true;
        playerView = true;
        firingShown = false;
        fleetHit = false;
        fireRequested = false;
        // Story images were dropped at the end of the last story; this reloads them.
        if (mapImage == null) {
            mapImage = loadImage("/map.png");
            pointImage = loadImage("/point.png");
            pointImage2 = loadImage("/point2.png");
            hintImage = loadImage("/pcon.png");
        }
        // Chapter 4, the closing story, loads no scenery.
        switch (chapter) {
            case 1:
                groundImage = loadImage("/ground.png");
                bgUpImage = loadImage("/treebg.png");
                bgDownImage = loadImage("/treefg.png");
                break;
            case 2:
                groundImage = null;
                bgUpImage = null;
                bgDownImage = null;
                bgUpImage = loadImage("/snowup.png");
                bgDownImage = loadImage("/snowdn.png");
                break;
            case 3:
                groundImage = null;
                bgUpImage = null;
                bgDownImage = null;
                groundImage = loadImage("/ground2.png");
                bgUpImage = loadImage("/baseup.png");
                bgDownImage = loadImage("/basedn.png");
                break;
            default:
                break;
        }
        buyPending = false;
        // pre-render the level background once
        Game.boardImage = Image.createImage(400, 208);
        // Everything drawn into this image stays for the level, including the shot marks stamped
        // later.
        Game.boardGraphics = Game.boardImage.getGraphics();
        drawBackground(Game.boardGraphics);
        // The ground and top images now live in boardImage, so they are dropped. bgDownImage is
        // kept because drawForeground draws it over the units in chapter 1.
        groundImage = null;
        bgUpImage = null;
    }

    // loads one group of resources per frame while the loading bar runs
    private void loadSceneAssets() {
        switch (loadingStep) {
            case 0:
                // Null checks skip groups an earlier game loaded.
                if (shadowImage == null) {
                    shadowImage = loadImage("/matrix.png");
                    helpImage = loadImage("/help.png");
                }
                return;
            case 1:
                if (ptankImage41 == null) {
                    ptankImage41 = loadImage("/ptank41.png");
                    ptankImage42h = loadImage("/ptank42h.png");
                    ptankImage42v = loadImage("/ptank42v.png");
                    ptankImage43h = loadImage("/ptank43h.png");
                    ptankImage43v = loadImage("/ptank43v.png");
                    ptankImage44 = loadImage("/ptank44.png");
                }
                return;
            case 2:
                if (tankImage51 == null) {
                    tankImage51 = loadImage("/tank51.png");
                    tankImage52h = loadImage("/tank52h.png");
                    tankImage52v = loadImage("/tank52v.png");
                    tankImage53h = loadImage("/tank53h.png");
                    tankImage53v = loadImage("/tank53v.png");
                    tankImage54 = loadImage("/tank54.png");
                }
                return;
            case 3:
                if (ptankImage51 == null) {
                    ptankImage51 = loadImage("/ptank51.png");
                    ptankImage52h = loadImage("/ptank52h.png");
                    ptankImage52v = loadImage("/ptank52v.png");
                    ptankImage53h = loadImage("/ptank53h.png");
                    ptankImage53v = loadImage("/ptank53v.png");
                    ptankImage54 = loadImage("/ptank54.png");
                }
                return;
            case 4:
                if (hitGroundImage == null) {
                    hitGroundImage = loadImage("/hitground.png");
                }
                return;
            case 5:
                if (selImage == null) {
                    selImage = loadImage("/sel.png");
                    selNImage = loadImage("/seln.png");
                    selYImage = loadImage("/sely.png");
                    selAImage = loadImage("/sela.png");
                    loadImage("/selx.png");
                    selBImage = loadImage("/selb.png");
                }
                return;
            case 6:
                if (ptankFireFrames[0] == null) {
                    for (byte i = 0; i < ptankFireFrames.length; i++) {
                        // Names run from /ptankfire01.png to /ptankfire04.png, and the same for
                        // etankfire.
                        ptankFireFrames[i] = loadImage(new StringBuffer("/ptankfire0").append(i + 1).append(".png").toString());
                        etankFireFrames[i] = loadImage(new StringBuffer("/etankfire0").append(i + 1).append(".png").toString());
                    }
                }
                return;
            case 7:
                if (craterFrames[0] == null) {
                    for (byte i = 0; i < craterFrames.length; i++) {
                        craterFrames[i] = loadImage(new StringBuffer("/crater0").append(i + 1).append(".png").toString());
                    }
                }
                return;
            case 8:
                if (fireBackImage == null) {
                    fireBackImage = loadImage("/fireback01.png");
                    fireImage = loadImage("/fire.png");
                    bombImage = loadImage("/bomb.png");
                    brushImage = loadImage("/brush.png");
                }
                return;
            case 9:
                if (talkImage == null) {
                    talkImage = loadImage("/talk.png");
                    ren01Image = loadImage("/ren01.png");
                    ren02Image = loadImage("/ren02.png");
                    planeImage = loadImage("/plane.png");
                }
                return;
            case 10:
                // No null check here: a new player is created on each load.
                loadMusic();
                return;
            case 11:
                if (numImage == null) {
                    numImage = loadImage("/num.png");
                    batterImage = loadImage("/batter.png");
                }
                return;
            case 12:
                // Battle starts at the story, and drawLoading sees startPending on the next frame.
                scrollStep = 0;
                startPending = true;
                return;
            default:
                return;
        }
    }

    /**
     * 1 + 2 + 3 + 4 = 10 units over 4 + 6 + 6 + 4 = 20 cells, matching the 10 the layout code
     * waits for.
     */
    private void initUnitCounts() {
        unitCounts[0] = 1;
        unitCounts[1] = 2;
        unitCounts[2] = 3;
        unitCounts[3] = 4;
    }

    /**
     * Empties the user's own board with fresh cells and no units, and sets enemyFleetCount to 0,
     * which placeFleets and manual layout both need.
     */
    private void clearFleets() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                enemyCells[x][y] = new Cell();
            }
        }
        for (int i = 0; i < enemyFleets.length; i++) {
            enemyFleets[i] = null;
        }
        enemyFleetCount = 0;
    }


    /**
     * Empties playerFleets; both arrays hold 10 slots.
     */
    private void clearEnemyFleets() {
        for (int i = 0; i < enemyFleets.length; i++) {
            playerFleets[i] = null;
        }
        playerFleetCount = 0;
    }


    /**
     * Random layout of the user's units on enemyCells, largest first; each loop draws positions
     * until every cell the unit would cover is vacant. enemyFleetCount must be 0 on entry.
     */
    private void placeFleets() {
        int ship4s = 0, ship3s = 0, ship2s = 0, ship1s = 0;
        int x, y, dir;
        while (ship4s < 1) {
            // x % 9 keeps x + 1 within column 9. Only the top-left cell is checked, since this
            // unit is placed first.
            x = Game.nextRandom() % (mapWidth - 1);
            y = Game.nextRandom() % (mapHeight - 1);
            if (enemyCells[x][y].vacant) {
                // The first unit takes slot enemyFleetCount; later ones pre-increment, reaching
                // slot 9 for the tenth.
                enemyFleets[enemyFleetCount] = new EnemyFleet((short) 6, x, y);
                ship4s++;
            }
        }
        while (ship3s < 2) {
            dir = Game.nextRandom() % 2;
            if (dir == 0) {
                // x % 8 keeps x + 2 within column 9.
                x = Game.nextRandom() % (mapWidth - 2);
                y = Game.nextRandom() % mapHeight;
                if (enemyCells[x][y].vacant && enemyCells[x + 1][y].vacant && enemyCells[x + 2][y].vacant) {
                    enemyFleets[++enemyFleetCount] = new EnemyFleet((short) 4, x, y);
                    ship3s++;
                }
            } else {
                x = Game.nextRandom() % mapWidth;
                y = Game.nextRandom() % (mapHeight - 2);
                if (enemyCells[x][y].vacant && enemyCells[x][y + 1].vacant && enemyCells[x][y + 2].vacant) {
                    enemyFleets[++enemyFleetCount] = new EnemyFleet((short) 5, x, y);
                    ship3s++;
                }
            }
        }
        while (ship2s < 3) {
            dir = Game.nextRandom() % 2;
            if (dir == 0) {
                x = Game.nextRandom() % (mapWidth - 1);
                y = Game.nextRandom() % mapHeight;
                if (enemyCells[x][y].vacant && enemyCells[x + 1][y].vacant) {
                    enemyFleets[++enemyFleetCount] = new EnemyFleet((short) 2, x, y);
                    ship2s++;
                }
            } else {
                x = Game.nextRandom() % mapWidth;
                y = Game.nextRandom() % (mapHeight - 1);
                if (enemyCells[x][y].vacant && enemyCells[x][y + 1].vacant) {
                    enemyFleets[++enemyFleetCount] = new EnemyFleet((short) 3, x, y);
                    ship2s++;
                }
            }
        }
        while (ship1s < 4) {
            x = Game.nextRandom() % mapWidth;
            y = Game.nextRandom() % mapHeight;
            if (enemyCells[x][y].vacant) {
                enemyFleets[++enemyFleetCount] = new EnemyFleet((short) 1, x, y);
                ship1s++;
            }
        }
        // Ten units leave the last slot index at 9; adding one makes the count 10.
        enemyFleetCount = (byte) (enemyFleetCount + 1);
    }


    /**
     * Same random layout for playerFleets on newly created playerCells, the board the user fires
     * at; playerFleetCount must be 0 on entry.
     */
    private void placeEnemyFleets() {
        int ship4s = 0, ship3s = 0, ship2s = 0, ship1s = 0;
        int x, y, dir;
        for (int cx = 0; cx < mapWidth; cx++) {
            for (int cy = 0; cy < mapHeight; cy++) {
                playerCells[cx][cy] = new Cell();
            }
        }
        while (ship4s < 1) {
            x = Game.nextRandom() % (mapWidth - 1);
            y = Game.nextRandom() % (mapHeight - 1);
            if (playerCells[x][y].vacant) {
                playerFleets[playerFleetCount] = new PlayerFleet((short) 6, x, y);
                ship4s++;
            }
        }
        while (ship3s < 2) {
            dir = Game.nextRandom() % 2;
            if (dir == 0) {
                x = Game.nextRandom() % (mapWidth - 2);
                y = Game.nextRandom() % mapHeight;
                if (playerCells[x][y].vacant && playerCells[x + 1][y].vacant && playerCells[x + 2][y].vacant) {
                    playerFleets[++playerFleetCount] = new PlayerFleet((short) 4, x, y);
                    ship3s++;
                }
            } else {
                x = Game.nextRandom() % mapWidth;
                y = Game.nextRandom() % (mapHeight - 2);
                if (playerCells[x][y].vacant && playerCells[x][y + 1].vacant && playerCells[x][y + 2].vacant) {
                    playerFleets[++playerFleetCount] = new PlayerFleet((short) 5, x, y);
                    ship3s++;
                }
            }
        }
        while (ship2s < 3) {
            dir = Game.nextRandom() % 2;
            if (dir == 0) {
                x = Game.nextRandom() % (mapWidth - 1);
                y = Game.nextRandom() % mapHeight;
                if (playerCells[x][y].vacant && playerCells[x + 1][y].vacant) {
                    playerFleets[++playerFleetCount] = new PlayerFleet((short) 2, x, y);
                    ship2s++;
                }
            } else {
                x = Game.nextRandom() % mapWidth;
                y = Game.nextRandom() % (mapHeight - 1);
                if (playerCells[x][y].vacant && playerCells[x][y + 1].vacant) {
                    playerFleets[++playerFleetCount] = new PlayerFleet((short) 3, x, y);
                    ship2s++;
                }
            }
        }
        while (ship1s < 4) {
            x = Game.nextRandom() % mapWidth;
            y = Game.nextRandom() % mapHeight;
            if (playerCells[x][y].vacant) {
                playerFleets[++playerFleetCount] = new PlayerFleet((short) 1, x, y);
                ship1s++;
            }
        }
        playerFleetCount = (byte) (playerFleetCount + 1);
    }


    /**
     * Left and right set Game.soundEnabled at once; FIRE_L or fire leaves keeping it, and FIRE_R
     * restores the value saved on entry.
     */
    private void drawSoundOption(Graphics g) {
        if (consumeKey(INPUT_FIRE_L) || consumeKey(INPUT_FIRE_A)) {
            setScene(SID_MAIN_MENU);
            clearKeys();
            return;
        }
        if (consumeKey(INPUT_FIRE_R)) {
            Game.soundEnabled = soundOn;
            setScene(SID_MAIN_MENU);
            clearKeys();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (consumeKey(INPUT_LEFT) && menuSelect == 133) {
            Game.soundEnabled = true;
            menuSelect = 119;
            clearKeys();
        }
        if (consumeKey(INPUT_RIGHT) && menuSelect == 119) {
            Game.soundEnabled = false;
            menuSelect = 133;
            clearKeys();
        }
        g.setColor(0x15341C);
        g.fillRect(0, 74, 176, 60);
        g.setColor(0x56665E);
        // Box x is menuSelect - 33: 86 for on and 100 for off, under the two choices at 94 and
        // 108.
        g.fillRect(menuSelect - 33, 98, 15, 14);
        g.setColor(0xffffff);
        g.drawRect(menuSelect - 33, 98, 15, 14);
        g.drawString(Game.text(Game.menuItems[2]), 88, 79, 17);
        g.drawString(Game.text(17), 68, 99, 17);
        g.drawString(Game.text(25), 94, 99, 17);
        g.drawString(Game.text(26), 108, 99, 17);
        g.setColor(0);
        g.fillRect(0, 192, 176, 16);
        g.setColor(0xffffff);
        g.drawString("确定", 0, 208, 36);
        g.drawString("取消", 176, 208, 40);
    }


    /**
     * Any of the three keys returns to the menu. Five entries are listed; the sixth slot is
     * scratch space.
     */
    private void drawScoreBoard(Graphics g) {
        if (consumeKey(INPUT_FIRE_R) || consumeKey(INPUT_FIRE_L) || consumeKey(INPUT_FIRE_A)) {
            setScene(SID_MAIN_MENU);
            clearKeys();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString(Game.text(3), 88, 10, 17);
        for (int i = 0; i < 5; i++) {
            g.drawString("" + (i + 1), 10, 60 + (i * 25), 20);
            g.drawString(rankNames[i], 40, 60 + (i * 25), 20);
            // Anchor 24 is TOP | RIGHT, aligning scores at x 166.
            g.drawString("" + rankScores[i], 166, 60 + (i * 25), 24);
        }
    }


    // quicksort, highest score first
    private void sortRankings(int left, int right) {
        // Partitions around the first score, swapping names along with scores. A new 500 in the
        // sixth slot of 1000, 800, 600, 400, 200 ends at index 3, pushing 200 into the unsaved
        // last slot.
        int i = left, j = right;
        int pivot = rankScores[i];
        while (i < j) {
            while (rankScores[i] > pivot) {
                i++;
            }
            while (rankScores[j] < pivot) {
                j--;
            }
            if (i <= j) {
                int tmpScore = rankScores[i];
                rankScores[i] = rankScores[j];
                rankScores[j] = tmpScore;
                String tmpName = rankNames[i];
                rankNames[i] = rankNames[j];
                rankNames[j] = tmpName;
                i++;
                j--;
            }
        }
        if (j > left) {
            sortRankings(left, j);
        }
        if (i < right) {
            sortRankings(i, right);
        }
    }


    /**
     * Reads the five name and score pairs saveRankings writes; an error keeps the defaults for the
     * pairs not yet read.
     */
    private void loadRankings() {
        byte[] data;
        if ((data = Game.accessRecord(true, null, "rank")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 5; i++) {
                    rankNames[i] = dis.readUTF();
                    rankScores[i] = dis.readInt();
                }
                bais.close();
                dis.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Sorts all six entries, then stores the top five.
     */
    private void saveRankings() {
        sortRankings(0, rankNames.length - 1);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 5; i++) {
                dos.writeUTF(rankNames[i]);
                dos.writeInt(rankScores[i]);
            }
            // The bytes are complete in baos before the streams close.
            Game.accessRecord(false, baos.toByteArray(), "rank");
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }



    /**
     * Shows the name, blinking the slot being written, and a 7-column grid of 28 choices with the
     * cursor's choice in white.
     */
    private void drawNameEntry(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFF9D11);
        g.drawString(Game.text(21), 15, 15, 20);
        for (int i = 0; i < 3; i++) {
            // The slot being written is hidden on odd frames.
            if (i != nameIndex || Game.frame % 2 == 0) {
                g.drawChar(nameChars[i], 100 + (i * 15), 15, 20);
            }
        }
        for (int i = 0; i < 28; i++) {
            if (i == nameCursor) {
                g.setColor(0xFFFFFF);
            }
            switch (i) {
                case 26:
                    g.drawChar('_', 15 + ((i % 7) * 22), 50 + ((i / 7) * 30), 20);
                    break;
                case 27:
                    g.drawString(Game.text(23), 9 + ((i % 7) * 22), 50 + ((i / 7) * 30), 20);
                    break;
                default:
                    // Choice i sits at column i % 7 and row i / 7: H, choice 7, is at (15, 80).
                    g.drawChar((char) ('A' + i), 15 + ((i % 7) * 22), 50 + ((i / 7) * 30), 20);
                    break;
            }
            if (i == nameCursor) {
                g.setColor(0xFF9D11);
            }
        }
        g.setColor(0xffff00);
        g.drawString(Game.text(22), 10, 203, 36);
        g.drawString(Game.text(19), 166, 203, 40);
    }


    /**
     * Runs from keyPressed. FIRE_L, select or 5 apply the grid choice; FIRE_R saves the name with
     * Game.score; arrows move the cursor with wrap.
     */
    private void handleNameInput() {
        if (consumeKey(INPUT_FIRE_L) || consumeKey(INPUT_SELECT) || consumeKey(INPUT_KEY5)) {
            switch (nameCursor) {
                case 26:
                    nameChars[nameIndex] = '_';
                    // The blank advances like a letter; the last slot is rewritten by later
                    // choices.
                    if (nameIndex < 2) {
                        nameIndex++;
                    }
                    break;
                case 27:
                    // Back moves one slot without erasing.
                    if (nameIndex > 0) {
                        nameIndex--;
                    }
                    break;
                default:
                    nameChars[nameIndex] = (char) ('A' + nameCursor);
                    if (nameIndex < 2) {
                        nameIndex++;
                    }
                    break;
            }
        } else if (consumeKey(INPUT_FIRE_R)) {
            setScene(SID_SCORE_FORM);
            // The entry goes into the scratch sixth slot; sorting puts it in place and moves the
            // lowest there.
            rankNames[rankNames.length - 1] = String.valueOf(nameChars);
            rankScores[rankScores.length - 1] = Game.score;
            saveRankings();
            nameChars = null;
        } else {
            if (consumeKey(INPUT_LEFT)) {
                nameCursor = (byte) (nameCursor - 1);
                if (nameCursor < 0) {
                    nameCursor = 27;
                }
            } else if (consumeKey(INPUT_RIGHT)) {
                nameCursor = (byte) (nameCursor + 1);
                if (nameCursor >= 28) {
                    nameCursor = 0;
                }
            } else if (consumeKey(INPUT_UP)) {
                // Up from 3 gives -4, and + 28 gives 24, the same column on the last row.
                nameCursor = (byte) (nameCursor - 7);
                if (nameCursor < 0) {
                    nameCursor = (byte) (nameCursor + 28);
                }
            } else if (consumeKey(INPUT_DOWN)) {
                nameCursor = (byte) (nameCursor + 7);
                if (nameCursor >= 28) {
                    nameCursor = (byte) (nameCursor - 28);
                }
            }
        }
        clearKeys();
    }


    /**
     * Realizing and prefetching during loading readies the player before battle; failures are
     * printed and otherwise ignored.
     */
    private void loadMusic() {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/fight.mid");
            bgmPlayer = Manager.createPlayer(stream, "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.prefetch();
        } catch (Exception e) {
            System.out.println("sound create fail");
        } finally {
            // The stream is closed whether or not the player was created.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Does nothing without a player; start errors are ignored.
     */
    private void startMusic() {
        if (bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) {
            try {
                bgmPlayer.start();
            } catch (MediaException e) {
            }
        }
    }


    /**
     * Owned items skip the screen. Otherwise sceneId is set directly, so keys are not cleared, and
     * the offer opens in state 0.
     */
    private void requestPurchase(byte nextScene, byte item) {
        if (shop.purchased[item]) {
            setScene(nextScene);
            return;
        }
        pendingScene = nextScene;
        sceneId = SID_PURCHASE;
        buyState = 0;
        pendingItem = item;
    }


    /**
     * State 0 offers the item: FIRE_L buys and FIRE_R declines. Declining the air strike returns
     * to battle with buyPending set; declining a level returns to the main menu with continue
     * locked. State 1 waits for the shop, and state 2 shows the result and waits for star.
     */
    private void drawPurchase(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        switch (buyState) {
            case 0:
                g.drawString("购买", 0, 203, 36);
                g.drawString("不购买", 176, 203, 40);
                // Each inner branch returns, so outer case 0 never falls into case 1.
                switch (pendingItem) {
                    case 0:
                        g.drawString("是否感到非常危急", 88, 10, 17);
                        g.drawString("你可以请求轰炸支援。", 88, 25, 17);
                        g.drawString("只需要花一元购买", 88, 40, 17);
                        if (consumeKey(INPUT_FIRE_L)) {
                            buyState = 1;
                            shop.buy(pendingItem);
                            return;
                        }
                        if (consumeKey(INPUT_FIRE_R)) {
                            setScene(pendingScene);
                            buyPending = true;
                        }
                        return;
                    case 1:
                        g.drawString("您需要花一元购买后", 88, 10, 17);
                        g.drawString("才会进入后面的关卡。", 88, 25, 17);
                        if (consumeKey(INPUT_FIRE_L)) {
                            buyState = 1;
                            shop.buy(pendingItem);
                            return;
                        }
                        if (consumeKey(INPUT_FIRE_R)) {
                            levelsUnlocked = false;
                            // Scene 3 is SID_MAIN_MENU.
                            setScene((byte) 3);
                        }
                        return;
                    case 2:
                        g.drawString("您需要花一元购买后", 88, 10, 17);
                        g.drawString("才会进入第三关。", 88, 25, 17);
                        if (consumeKey(INPUT_FIRE_L)) {
                            buyState = 1;
                            shop.buy(pendingItem);
                            return;
                        }
                        if (consumeKey(INPUT_FIRE_R)) {
                            levelsUnlocked = false;
                            setScene((byte) 3);
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                g.drawString("购买中，请稍等", 88, 30, 17);
                if (shop.done) {
                    buyState = 2;
                    // Once done, the shop is reset for the next purchase.
                    shop.reset();
                }
                break;
            case 2:
                g.drawString(shop.purchased[pendingItem] ? "购买成功" : "购买失败", 88, 20, 17);
                g.drawString("按'*'键继续", 88, 60, 17);
                if (consumeKey(INPUT_STAR)) {
                    if (shop.purchased[pendingItem]) {
                        setScene(pendingScene);
                        return;
                    }
                    if (pendingItem == 0) {
                        setScene(pendingScene);
                        // As on declining: the offer would otherwise open again on the next frame.
                        buyPending = true;
                        return;
                    }
                    // A failed level purchase returns to the main menu, locked.
                    setScene((byte) 3);
                    levelsUnlocked = false;
                }
                break;
            default:
                break;
        }
    }

}
