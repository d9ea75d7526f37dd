/*
 * Runs a tank version of a two-board battleship game on a 128×128-pixel area of the screen. A
 * background thread repaints about every 100 ms. paint() dispatches on screenState to one draw
 * method per screen, and each draw method also reads keys and moves to the next state. Key events
 * set bits in keyCurret (held keys) and keyPressed (latched until the end of the next paint), and
 * consumeKey tests those bits. Inside SCREEN_GAME a second state machine runs on gameState: 4
 * choose layout mode, 5 manual placement, 6 confirm a random layout, 7 reset dialog, 50 tutorial,
 * 10 battle, 20 end. Two 10×10 Cell grids, the ship arrays and static AI hunt fields carry the
 * match state between frames.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Implements CommandListener for the LCDUI help list and forms it shows, and Runnable for the
 * repaint thread started by startLoop.
 */
public final class TankBattleCanvas extends FullCanvas implements CommandListener, Runnable {

    /**
     * Values of screenState, each matched by one case in paint; 18 is the purchase screen and the
     * values from 13 to 17 have no case, so they would draw nothing.
     */
    private static final byte SCREEN_LOADING = 1;  //载入
    private static final byte SCREEN_LOGO = 2;  //制作组logo
    private static final byte SCREEN_MAIN = 3;  //主菜单
    private static final byte SCREEN_GAME = 4;  //游戏开始
    private static final byte SCREEN_RANK = 5;  //读取记录
    private static final byte SCREEN_INTRO = 6;  //游戏说明列表
    private static final byte SCREEN_POPUP = 7;  //弹出窗
    private static final byte SCREEN_ABOUT = 8;  //关于
    private static final byte SCREEN_RANKTABLE = 9;  //排名页面
    private static final byte SCREEN_NAME_ENTRY = 10;  //输入名字
    private static final byte SCREEN_PAUSE = 11;  //暂停
    private static final byte SCREEN_TITLE = 12;  //启动页
    private static final byte SCREEN_PURCHASE = 18; //购买

    /**
     * Indexes into GameUtil.imageIdsA, which supplies the label text; menuIndex wraps over that
     * array's length, and activateMenuItem switches on these four values.
     */
    private static final int MAIN_MENU_START = 0;
    private static final int MAIN_MENU_CONTINUE = 1;
    private static final int MAIN_MENU_ABOUT = 2;
    private static final int MAIN_MENU_EXIT = 3;

    /**
     * Values of mapType; activateMenuItem picks one as nextRandom() % 3 + 1, and resetBoards,
     * drawBackground and drawForeground choose tiles by it.
     */
    public static final int MAP_GRASS = 1;
    public static final int MAP_SNOW = 2;
    public static final int MAP_STONE = 3;

    /**
     * Highest selectedShip index: 0 is the 2×2 tank, 1 the three-cell, 2 the two-cell and 3 the
     * one-cell, so browsing right stops at 3.
     */
    public static final byte MAX_SHIP_CELL = 3;

    // bit positions of the keys in keyCurret / keyPressed
    private static final byte BIT_NUM1 = 1;
    /**
     * Each BIT value is the shift of the mask keyPressed sets, e.g. KEY_NUM5 sets 0x20 = 1 << 5
     * and KEY_NUM7 sets 0x80 = 1 << 7, so consumeKey(BIT_NUM5) tests the same bit.
     */
    private static final byte BIT_NUM5 = 5;
    private static final byte BIT_NUM7 = 7;
    /**
     * Game-action bits: LEFT sets 0x400 = 1 << 10, UP 0x800 = 1 << 11, RIGHT 0x1000, DOWN 0x2000
     * and FIRE 0x4000 = 1 << 14.
     */
    private static final byte BIT_LEFT = 10;
    private static final byte BIT_UP = 11;
    private static final byte BIT_RIGHT = 12;
    private static final byte BIT_DOWN = 13;
    private static final byte BIT_FIRE = 14;
    private static final byte BIT_STAR = 15;
    /**
     * Raw key codes -6, -7 and -5 set 0x20000, 0x40000 and 0x80000, i.e. bits 17, 18 and 19; star
     * is 0x8000 = bit 15.
     */
    private static final byte BIT_SOFT_LEFT = 17;
    private static final byte BIT_SOFT_RIGHT = 18;
    private static final byte BIT_SELECT = 19;

    /**
     * Static so the board drawing code reads the current terrain without a reference to the
     * canvas.
     */
    public static int mapType = MAP_GRASS;

    /**
     * Both set to 10 in the constructor; every grid loop, random placement and bounds check in
     * this class is bounded by them.
     */
    public static int gridWidth;
    public static int gridHeight;

    /**
     * Indexed [x][y]; the Cell objects are created by placeEnemyShips and clearBoards when a round
     * starts, not in the constructor.
     */
    public static Cell[][] enemyGrid;
    public static Cell[][] ownGrid;
    /**
     * scrollX is subtracted from every drawn x: 0 shows the enemy board and 142 the player's
     * board. scrollY holds the 0–2 pixel shake offset added to background y.
     */
    public static int scrollX, scrollY;
    /**
     * boardOffsetX/Y is the enemy board's top-left pixel; originX is the player's board left edge
     * in scene pixels, 14 + (24 − 10) × 10 = 154, which with scrollX 142 lands at screen x 12.
     */
    public static int boardOffsetX, boardOffsetY;
    public static int originX;
    public static int layoutPad;
    /**
     * Ten slots each, matching the ten ships resetShipCounts allows: 1 + 2 + 3 + 4.
     */
    public Boat[] enemyShips;
    public Ship[] ownShips;
    /**
     * Ships still to place, indexed like selectedShip and by shipLength: [0] 2×2, [1] three-cell,
     * [2] two-cell, [3] one-cell.
     */
    public byte[] shipCounts = new byte[4];
    /**
     * During placement these count ships placed and index the next free slot; switchBoard ends the
     * match when either is zero.
     */
    public static byte enemyShipCount, ownShipCount;
    /**
     * mapWidth 24 is the scene width in cells (enemy board, gap, player board); cursorX/Y is the
     * cell cursor shared by placement and aiming.
     */
    public short mapWidth, mapHeight, cursorX, cursorY;
    /**
     * Frame counter reused by ship placement, both shot sequences and the end screen; each
     * sequence resets it to 0 when it finishes so the next starts at frame 1.
     */
    public int animFrame;
    /**
     * Incremented in switchBoard each time the turn passes back to the player.
     */
    public int roundCount;
    /**
     * Consecutive hits in one turn; switchBoard zeroes it on a miss, and drawComboCounter shows it
     * only above 1.
     */
    public byte comboCount;
    /**
     * shipChosen switches the placement screen from the type picker to the board cursor;
     * placementActive is true while advanceShipPlacement runs its five frames and cursor keys are
     * ignored.
     */
    public boolean showCombo, shipChosen, placementActive;
    /**
     * aimX/aimY is the computer's current target on the player's board, hitX/hitY the first hit of
     * a hunt and chaseX/chaseY the second hit in line with it.
     */
    public int aimX, aimY;
    public int hitX, hitY;
    public int chaseX, chaseY;
    /**
     * Static hunt state kept across enemy turns: hunting is set by a hit in randomShot and
     * huntStep (1–3) chooses which hunt method aiAttack calls.
     */
    public static boolean hunting = false;
    public static byte huntStep = 0;
    /**
     * Loop flag for the AI shot methods; each sets it false and loops until one shot lands on an
     * unrevealed cell.
     */
    public boolean attackDone = false;
    /**
     * Directions 0 up (y − 1), 1 right (x + 1), 2 down (y + 1), 3 left (x − 1); the opposite of d
     * is (d + 2) % 4.
     */
    public byte direction, lastDirection;

    /**
     * Static tank images loaded in steps 1–3 of loadStepImages; the null checks there keep them
     * loaded across games.
     */
    public static Image tankIcon, tankBody41, tankBody42H, tankBody42V,
            tankBody43H, tankBody43V, tankBody44, tankBody51,
            tankBody52H, tankBody52V, tankBody53H, tankBody53V,
            tankBody54, altTankBody51, altTankBody52H, altTankBody52V,
            altTankBody53H, altTankBody53V, altTankBody54, hitGroundImage;

    /**
     * Cursor, shell, terrain, arrow, result and digit images; the terrain tiles are dropped and
     * reloaded by resetBoards for each map type.
     */
    public Image selCursor, selCursorInvalid, selCursorValid, selCursorAside, shellImage,
            groundTile, treeBgTile, treeFgTile,
            leftArrow, rightArrow, gameAccImage, gameFailedImage, numImage, batterImage;

    /**
     * Shared effect images; craterImages holds three images loaded when the tutorial is first
     * entered.
     */
    public static Image fireImage, bombImage, brushImage, matrixImage;
    public static Image[] craterImages;

    /**
     * Sub-state of SCREEN_GAME; drawGameState switches on it and the dialogs change it.
     */
    public short gameState;
    /**
     * Toggled by key 7 during battle.
     */
    public static boolean showGrid;
    /**
     * ownBoardActive is true on the player's turn; lastShotHit keeps the same side firing in
     * switchBoard; attackAnim runs the player's shot timeline.
     */
    public boolean ownBoardActive, showHitAnim, lastShotHit, attackAnim;

    /**
     * Set when loading finishes and cleared when a game ends or a purchase is refused; enables
     * Continue on the main menu.
     */
    public boolean unlocked = false;

    public CovertMIDlet midlet = null;
    public Font font;


    /**
     * Screen to enter after the purchase screen, stored by requestPurchase.
     */
    public byte gotoscr;
    private byte screenState = 0;
    /**
     * Holds the frame start time, then the time spent painting, within run.
     */
    public long timeStart;

    /**
     * run keeps looping only while this equals its own thread, so setting it to null or starting a
     * new thread ends the old loop.
     */
    private volatile Thread animThread;

    /**
     * 按键状态的变量
     */
    public int keyCurret = 0, keyPressed = 0;

    /**
     * 初始化一些个图片对象，就是游戏开始时闪现的几个图片
     */
    private Image logoImage = null;
    /**
     * Frame counter for the logo sequence, 0 to 40.
     */
    private byte logoStep = 0;
    /**
     * Set by any key on the title screen; from then on blinkPhase follows GameUtil.mode and
     * timeout counts down 16 frames.
     */
    private boolean titleSkipped = false;
    private byte blinkPhase = 0;
    private byte timeout = 16;
    /**
     * Current main menu item, one of the MAIN_MENU values.
     */
    private byte menuIndex = 0;

    public Image menuImage = null;
    
    /**
     * Next loadStepImages step; also drives the loading bar width.
     */
    private byte loadingStep = 0;
    public boolean loaded = false;
    
    /**
     * Six slots but only the first five are shown and saved; index 5 receives a new entry before
     * sortRanks places it.
     */
    public String[] rankNames = {"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
    public int[] rankScores = {1000, 800, 600, 400, 200, 100};
    /**
     * Three-character name being typed; charPos is the character edited and letterPos the picker
     * cell 0–27, where 26 is blank and 27 is back.
     */
    public char[] names;
    public byte charPos, letterPos;
    
    public List menuList = null;
    
    public Form detailForm = null;
    public Form aboutForm = null;
    
    //选择的菜单项内容
    public int menuSelY = 59;
    /**
     * X of the scrolling help text; 128 starts it at the right edge.
     */
    public int scrollTextX = 128;
    
    /**
     * placeOffsetX/Y is how many cells the footprint extends right/down of the cursor, and
     * shipSpanX/Y its size in cells for the clip.
     */
    public int placeOffsetX, placeOffsetY, shipSpanX, shipSpanY;
    /**
     * Not a length: the shipCounts index of the ship type, set per orientation in
     * drawPlacementSelect.
     */
    public short shipLength;
    public boolean placementValid = true;
    public Image shipPreview;
    public int selectedShip = 0;
    /**
     * 1 single cell, 2 two across, 3 two down, 4 three across, 5 three down, 6 a 2×2 block; the
     * same codes go to the Ship and Boat constructors.
     */
    public byte shipOrientation;
    /**
     * Counted up each battle frame while the turn strip is shown.
     */
    public byte animTick = 0;
    
    /**
     * hitPending starts the four-frame shake in updateShake, with hitStep as its frame.
     */
    public boolean hitPending;
    public byte hitStep = 0;
    
    /**
     * payState 0 offer, 1 waiting, 2 result; flag is the purchase type also used to index
     * purchaser.purchased.
     */
    public byte payState = 0, flag;
    
    /**
     * Static, created once per canvas in the constructor.
     */
    public static PurchaseManager purchaser = null;


    /**
     * Sets up the canvas in the logo screen with fixed 10×10 boards; images and cells come later
     * from the loading screen and resetBoards.
     */
    public TankBattleCanvas(CovertMIDlet midlet) {
        this.midlet = midlet;

        font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);

        setScreen(SCREEN_LOGO);

        // GameUtil.mode is the 0–3 frame phase advanced by run; starting at 0 keeps blinking and
        // cursor animation in step from the first frame.
        GameUtil.mode = 0;

        // Replaces the first five default rank entries when a stored record exists.
        loadRanks();
        
        this.mapWidth = (short) 24;
        this.mapHeight = 10;
        gridWidth = 10;
        gridHeight = 10;
        this.enemyGrid = new Cell[gridWidth][gridHeight];
        this.ownGrid = new Cell[gridWidth][gridHeight];

        this.enemyShips = new Boat[10];
        this.ownShips = new Ship[10];
        
        this.enemyShipCount = 0;
        this.ownShipCount = 0;

        this.cursorX = 5;
        this.cursorY = 5;
        
        scrollX = 0;
        scrollY = 0;
        
        boardOffsetX = 14;  // first grid's x offset
        // 14 + (24 − 10) × 10 = 154, the scene x of the player's board.
        originX = boardOffsetX + (this.mapWidth - gridWidth) * 10;
        
        layoutPad = 14;
        
        boardOffsetY = 14;
        
        this.animFrame = 0;
        
        roundCount = 0;
        
        shipChosen = false;
        placementActive = false;
        
        // Filled only when the player first leaves placement for the tutorial.
        craterImages = new Image[3];
        
        showGrid = true;
        
        ownBoardActive = true;
        
        showHitAnim = false;
        
        lastShotHit = false;
        
        attackAnim = false;
        
        // Gets a reference to this canvas, created after the other fields are set.
        purchaser = new PurchaseManager(this);
    }


    /**
     * Changes screen, runs per-screen setup, and clears all keys so the key that caused the switch
     * does not also act on the new screen.
     */
    private void setScreen(byte newScreen) {
        this.screenState = newScreen;

        switch (this.screenState) {
            case SCREEN_MAIN:
                // Reloaded here because clearMenuImage drops it when a game starts.
                if (menuImage == null) {
                    menuImage = GameUtil.loadImage("/menu.png");
                }
                break;
            case SCREEN_NAME_ENTRY:
                // Each visit to name entry starts with three blanks, editing the first character.
                names = new char[]{'_', '_', '_'};
                charPos = 0;
                letterPos = 0;
                break;

            default:
                break;
        }

        clearKeys();
    }


    /**
     * Draws the current screen into the 128×128 area; the draw methods also consume keys and
     * change state, so painting advances the game by one frame.
     */
    public final void paint(Graphics g) {
        try{
            // 设置字体
            g.setFont(this.font);

            // 绘制相应的游戏界面

            switch (this.screenState) {

                case SCREEN_LOADING:
                    drawLoading(g);
                    break;

                case SCREEN_LOGO:
                    // 制作组logo
                    this.drawLogo(g);
                    break;

                case SCREEN_MAIN:
                    // 主菜单画面
                    this.drawMenu(g);
                    break;

                case SCREEN_GAME:
                    // 游戏主画面
                    this.drawGameScreen(g);
                    break;

                case SCREEN_RANK:
                    // 读取记录
                    drawRecordView(g);
                    break;

                case SCREEN_INTRO:
                    // 游戏说明
                    showHelpList();
                    break;

                case SCREEN_POPUP:
                    // 弹出窗口
                    drawConfirmMenu(g);
                    break;

                case SCREEN_ABOUT:
                    // 关于
                    showAbout();
                    break;

                case SCREEN_RANKTABLE:
                    // 排名界面
                    drawRankTable(g);
                    break;

                case SCREEN_NAME_ENTRY:
                    // 名字输入
                    drawNameEntry(g);
                    break;
                    
                case SCREEN_PAUSE:
                    // 暂停窗口
                    drawPauseScreen(g);
                    break;

                case SCREEN_TITLE:
                    // 开始画面
                    drawTitle(g);
                    break;
                
                case SCREEN_PURCHASE:
                    // 购买
                    drawPurchaseScreen(g);
                    break;
                default:
                    break;
            }

        }catch(Exception e){

        }finally{
            // In finally so latched presses last exactly one frame even if a draw method throws;
            // held bits in keyCurret remain.
            this.keyPressed = 0;
        }

        // Resets the clip, since several draw methods leave it narrowed, then greys out everything
        // right of and below the 128×128 game area.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        
        // draw desktop background
        g.setColor(0x888888);
        g.fillRect(128, 0, this.getWidth() - 128, this.getHeight());
        
        g.fillRect(0, 128, 128, this.getHeight() - 128);
    }

    /**
     * 运行游戏
     */
    public final synchronized void startLoop() {

        // A fresh thread each call; because run compares itself with animThread, an earlier thread
        // stops at its next loop check.
        animThread = new Thread(this);
        animThread.start();
    }

    public final synchronized void stopLoop() {
        // Ends the loop after the current iteration, which can include up to 100 ms of waiting.
        animThread = null;
    }

    public final void run() {
        Thread thread = Thread.currentThread();

        while (thread == animThread) {
            try {
                // Cycles 0, 1, 2, 3 once per frame; drawing uses mode % 2 for blinking and mode
                // itself as an animation offset.
                GameUtil.mode += 1;
                if (GameUtil.mode == 4) {
                    GameUtil.mode = 0;
                }
                // 刷新画面

                timeStart = System.currentTimeMillis();

                // Skips painting while another Displayable, such as the help list, is current.
                if (this.isShown()) {

                    repaint();
                    serviceRepaints();
                }

                timeStart = System.currentTimeMillis() - timeStart;

                // Caps the loop at about 10 frames per second: a 30 ms paint is followed by a 70
                // ms wait; wait needs this object's monitor, hence the synchronized block.
                if (timeStart < 100L) {
                    synchronized (this) {
                        this.wait(100L - timeStart);
                    }
                }
                else{
                	// When painting took 100 ms or more the thread only yields, so the frame rate
                	// drops below 10.
                	Thread.yield();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * 按键接口
     * @param keyCode int 传入的键值
     */
    public final void keyPressed(int keyCode) {
        // Maps the key code to bits 0–9 for digits 0–9, 15 for star, 16 for pound and 17–19 for
        // the soft and select keys.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyCurret |= 0x00001;
                break;
            case Canvas.KEY_NUM1:
                keyCurret |= 0x00002;
                break;
            case Canvas.KEY_NUM2:
                keyCurret |= 0x00004;
                break;
            case Canvas.KEY_NUM3:
                keyCurret |= 0x00008;
                break;
            case Canvas.KEY_NUM4:
                keyCurret |= 0x00010;
                break;
            case Canvas.KEY_NUM5:
                keyCurret |= 0x00020;
                break;
            case Canvas.KEY_NUM6:
                keyCurret |= 0x00040;
                break;
            case Canvas.KEY_NUM7:
                keyCurret |= 0x00080;
                break;
            case Canvas.KEY_NUM8:
                keyCurret |= 0x00100;
                break;
            case Canvas.KEY_NUM9:
                keyCurret |= 0x00200;
                break;
            case Canvas.KEY_STAR:
                keyCurret |= 0x08000;
                break;
            case Canvas.KEY_POUND:
                keyCurret |= 0x10000;
                break;
            case -6:
                // left soft key
                keyCurret |= 0x20000;
                break;
            case -7:
                // right soft key
                keyCurret |= 0x40000;
                break;
            case -5:
                // select key
                keyCurret |= 0x80000;
                break;
            default:
                break;
        }
        // Checked after the raw code, so one key can set two bits, e.g. a digit that the device
        // also maps to FIRE or a direction.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                keyCurret |= 0x00800;
                break;
            case Canvas.DOWN:
                keyCurret |= 0x02000;
                break;
            case Canvas.LEFT:
                keyCurret |= 0x00400;
                break;
            case Canvas.RIGHT:
                keyCurret |= 0x01000;
                break;
            case Canvas.FIRE:
                keyCurret |= 0x04000;
                break;
            default:
                break;
        }
        // Copies every held bit, not just the new one, so any key still down also counts as
        // freshly pressed this frame.
        keyPressed = keyCurret;
        // 按键传到不同的画面进行处理
        switch (screenState) {
            case SCREEN_MAIN:
                // 主菜单

                handleMenuKeys();
                break;
            case SCREEN_NAME_ENTRY:
                // 名字输入
                handleNameInput();
                break;
            case SCREEN_GAME:
                break;
        }
    }


    /**
     * 按键释放
     *
     * @param keyCode int
     */
    public final void keyReleased(int keyCode) {
        // Clears only the held bit; keyPressed keeps the latched bit, so a press and release
        // between two frames is still seen once.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyCurret &= 0xfffffffe;
                break;
            case Canvas.KEY_NUM1:
                keyCurret &= 0xfffffffd;
                break;
            case Canvas.KEY_NUM2:
                keyCurret &= 0xfffffffb;
                break;
            case Canvas.KEY_NUM3:
                keyCurret &= 0xfffffff7;
                break;
            case Canvas.KEY_NUM4:
                keyCurret &= 0xffffffef;
                break;
            case Canvas.KEY_NUM5:
                keyCurret &= 0xffffffdf;
                break;
            case Canvas.KEY_NUM6:
                keyCurret &= 0xffffffbf;
                break;
            case Canvas.KEY_NUM7:
                keyCurret &= 0xffffff7f;
                break;
            case Canvas.KEY_NUM8:
                keyCurret &= 0xfffffeff;
                break;
            case Canvas.KEY_NUM9:
                keyCurret &= 0xfffffdff;
                break;
            case Canvas.KEY_STAR:
                keyCurret &= 0xffff7fff;
                break;
            case Canvas.KEY_POUND:
                keyCurret &= 0xfffeffff;
                break;
            case -6:
                keyCurret &= 0xfffdffff;
                break;
            case -7:
                keyCurret &= 0xfffbffff;
                break;
            case -5:
                keyCurret &= 0xfff7ffff;
                break;
            default:
                break;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                keyCurret &= 0xfffff7ff;
                break;
            case Canvas.DOWN:
                keyCurret &= 0xffffdfff;
                break;
            case Canvas.LEFT:
                keyCurret &= 0xfffffbff;
                break;
            case Canvas.RIGHT:
                keyCurret &= 0xffffefff;
                break;
            case Canvas.FIRE:
                keyCurret &= 0xffffbfff;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for a latched press and clears that latch, or for a held key without clearing
     * it, so a key held across frames reports true every frame until a clearKeys call.
     */
    private boolean consumeKey(byte b) {
        if (((this.keyPressed >>> b) & 1) == 1) {
            this.keyPressed &= ~(1 << b);
            return true;
        }
        else if (((this.keyCurret >>> b) & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Drops held keys too, so a key kept down is ignored until its next keyPressed event; screens
     * call this to make one press act once.
     */
    private void clearKeys() {
        keyPressed = 0;
        keyCurret = 0;
    }

    /**
     * Builds the help List once and shows it; setScreen(SCREEN_MAIN) makes the canvas show the
     * menu when it becomes current again.
     */
    private void showHelpList() {
        if (menuList == null) {
            menuList = new List(GameUtil.getText(5), List.IMPLICIT);
            // Entry titles come from GameUtil.getTexts(GameUtil.imageIdsB); commandAction later
            // takes the body from imageIdsC at the same index.
            for(int i = 0; i < GameUtil.getTexts(GameUtil.imageIdsB).length; i++) {
                menuList.append(GameUtil.getTexts(GameUtil.imageIdsB)[i], null);
            }
            menuList.addCommand(new Command(GameUtil.getText(20), Command.BACK, 1));
            menuList.addCommand(new Command(GameUtil.getText(19), Command.OK, 1));
            menuList.setCommandListener(this);
        }
        this.midlet.display.setCurrent(menuList);
        setScreen(SCREEN_MAIN);
    }
    
    /**
     * Builds the about Form once, shows it and returns the canvas to the main menu behind it.
     */
    private void showAbout() {
        if (aboutForm == null) {
            aboutForm = new Form(GameUtil.getText(6));
            aboutForm.append(GameUtil.getText(8));
            aboutForm.addCommand(new Command(GameUtil.getText(20), Command.OK, 1));
            aboutForm.setCommandListener(this);
        }
        this.midlet.display.setCurrent(aboutForm);
        setScreen(SCREEN_MAIN);
    }

    /**
     * Handles commands from the three LCDUI screens by comparing the source Displayable; closing
     * the about form or the list drops it so it is rebuilt next time.
     */
    public final void commandAction(Command c, Displayable s) {
        if (s == aboutForm) {
            switch (c.getCommandType()) {
                case Command.OK:
                    midlet.display.setCurrent(this);
                    aboutForm = null;
                    break;
            }
        } else {
            if (s == menuList) {
                switch (c.getCommandType()) {
                    case Command.BACK:
                        midlet.display.setCurrent(this);
                        menuList = null;
                        break;
                    // Any non-BACK command opens a detail form for the selected entry, whose OK
                    // returns to the still-open list.
                    default:
                        detailForm = new Form(GameUtil.getTexts(GameUtil.imageIdsB)[menuList.getSelectedIndex()]);
                        detailForm.append(GameUtil.getTexts(GameUtil.imageIdsC)[menuList.getSelectedIndex()]);
                        detailForm.addCommand(new Command(GameUtil.getText(20), Command.OK, 1));
                        detailForm.setCommandListener(this);
                        midlet.display.setCurrent(detailForm);
                        break;
                }
            } else if (s == detailForm) {
                switch (c.getCommandType()) {
                    case Command.OK:
                        midlet.display.setCurrent(menuList);
                        detailForm = null;
                        break;
                }
            }
        }
    }


    /**
     * Leaving the game screen for another display sends the canvas to the main menu with Continue
     * selected, so play resumes only by choice.
     */
    public final void hideNotify() {
        if (this.screenState == SCREEN_GAME) {
            this.menuIndex = 1;
            setScreen(SCREEN_MAIN);
        }
    }

    /**
     * Shows the logo images for 40 frames, about four seconds at the loop rate, then prepares and
     * enters the title screen.
     */
    private void drawLogo(Graphics g) {
        if (logoStep == 40) {
            if(logoImage != null){
                logoImage = null;
                System.gc();
            }

            logoStep = 0;

            timeout = 16;
    
            this.blinkPhase = 0;

            titleSkipped = false;
            setScreen(SCREEN_TITLE);
            clearKeys();
            return;
        }
        
        // Images load on frames 0 and 20 only, and are nulled right after drawing, so only those
        // two frames paint the white panel.
        switch (logoStep) {
            case 0:
                logoImage = GameUtil.loadImage("/logo_0.png");
                break;
            case 20:
                logoImage = GameUtil.loadImage("/logo_1.png");
                break;
        }

        if (logoImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(logoImage, 64, 64, Graphics.VCENTER |
                    Graphics.HCENTER);
            logoImage = null;
        }
        logoStep++;
    }
    
    /**
     * Until a key is pressed the prompt stays lit; after it, blinkPhase follows mode % 2 for 16
     * frames (about 1.6 s) before the main menu.
     */
    private void drawTitle(Graphics g) {
        if (this.keyPressed != 0) {
            titleSkipped = true;
        }

        if (titleSkipped) {
           blinkPhase = (byte) (GameUtil.mode % 2);
           timeout--;
           if (timeout == 0) {
               setScreen(SCREEN_MAIN);
               clearKeys();
               return;
           }
        }

        if(menuImage == null) {
            menuImage = GameUtil.loadImage("/menu.png");
        }
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        //draw menu frame
        g.setClip(0, 0, 128, 128);
        g.drawImage(menuImage, 64, 64, Graphics.VCENTER |
                Graphics.HCENTER);
        
        //draw text
        g.setColor(0xffffff);

        if (blinkPhase == 0) {
            g.drawString("请按任意键进入游戏", 64, 112, Graphics.TOP |
                     Graphics.HCENTER);
        }
    }

    /**
     * Draws the menu image and only the current item's label in the highlight band; Continue is
     * greyed while unlocked is false.
     */
    private void drawMenu(Graphics g) {
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        //draw frame
        g.drawImage(menuImage, 64, 64, Graphics.VCENTER |
                Graphics.HCENTER);
        // draw highlight
        g.setColor(0x404040);
        g.fillRect(0, 96, 128, 19);
        //draw menu items
        g.setColor(0xffff00);
        if(!unlocked && menuIndex == MAIN_MENU_CONTINUE)
            g.setColor(0x939393);
        g.drawString (GameUtil.getText(GameUtil.imageIdsA[menuIndex]), 64, 97, Graphics.TOP |
                      Graphics.HCENTER);
    }
    
    /**
     * Called from keyPressed; fire or left soft activates, left/up and right/down step menuIndex
     * with wraparound, then all keys are cleared.
     */
    private void handleMenuKeys() {

        // 处理上下左右
        if (consumeKey(BIT_FIRE) ||
                consumeKey(BIT_SOFT_LEFT)) {
            activateMenuItem();
        }
        else if (consumeKey(BIT_LEFT) ||
                 consumeKey(BIT_UP)) {
            menuIndex--;
            // menuIndex is a byte, so 0 − 1 gives −1 here and wraps to the last item.
            if(menuIndex < 0)
                menuIndex = (byte)(GameUtil.imageIdsA.length - 1);
        }
        else if (consumeKey(BIT_RIGHT) ||
                 consumeKey(BIT_DOWN)){
            menuIndex++;
            if(menuIndex == GameUtil.imageIdsA.length)
                menuIndex = 0;
        }
        
        clearKeys();
    }
    
    /**
     * Starts a game, resumes one, shows about, or exits, depending on menuIndex.
     */
    private void activateMenuItem() {
        
        switch (menuIndex) {
            case MAIN_MENU_START:
                // Random map 1–3; loaded is cleared so the loading screen runs its steps again.
                mapType = GameUtil.nextRandom() % 3 + 1;
                loaded = false;
                clearMenuImage();
                
                // Purchase type 1 must be bought before loading; if already bought this goes
                // straight to SCREEN_LOADING.
                requestPurchase(SCREEN_LOADING, (byte)1);
                break;
                
            // Resumes the game with all its state as left, only while unlocked is true.
            case MAIN_MENU_CONTINUE:
                if(unlocked) {
                    clearMenuImage();
                    setScreen(SCREEN_GAME);
                }
                break;
            case MAIN_MENU_ABOUT:
                setScreen(SCREEN_ABOUT);
                break;
            case MAIN_MENU_EXIT:
                // Stops the repaint loop before handing control to the midlet.
                this.stopLoop();
                midlet.startGame();
                break;
        }
    }
    
    private void clearMenuImage() {
        menuImage = null;	
    }
    
    /**
     * Runs one loading step per frame; after step 12 sets loaded, the next frame resets the round
     * and enters the game at gameState 4.
     */
    private void drawLoading(Graphics g) {
        
        // loading tiles and images
        if (loaded) {
            loadingStep = 0;
            
            resetRound();
            
            unlocked = true;
            
            setScreen(SCREEN_GAME);
            return;
        }
        this.loadStepImages();
        // loading screen
        loadingStep++;
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffffff);
        // draw info
        g.drawString(GameUtil.getText(18), 
                64, 60, Graphics.TOP | Graphics.HCENTER);
        // draw bar
        g.fillRect(14, 100, 10 * loadingStep > 100 ? 100 : 10 * loadingStep, 5);
    }

    /**
     * Shows a fixed line of text; the left soft key returns to the main menu.
     */
    private void drawRecordView(Graphics g) {
        if (consumeKey(BIT_SOFT_LEFT)) {
            setScreen(SCREEN_MAIN);
        }
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // draw info
        g.setColor(0xffffff);
        g.drawString("读取记录，按左软键返回", 10, 10, Graphics.LEFT |
                Graphics.TOP);
    }
    
    /**
     * Returns null instead of throwing when the resource cannot be loaded.
     */
    private static Image loadImage(String address) {
        Image i = null;
        try
        {
            i = Image.createImage(address);
        }
        catch(Exception e)
        {
        }

        return i;
    }
    
    /**
     * game screen
     */
    private void drawGameScreen(Graphics g) {
        // 检查结束按键
        if (this.gameState == 10) {
            
            // Only in battle (gameState 10) does the left soft key quit to the menu, with Continue
            // selected.
            if (consumeKey(BIT_SOFT_LEFT)) {
                setScreen(SCREEN_MAIN);
                menuIndex = 1;
                return;
            }
        }
        
        // Right soft pauses from every game sub-state.
        if (consumeKey(BIT_SOFT_RIGHT)) {
            setScreen(SCREEN_PAUSE);
            return;
        }
        
        this.drawGameState(g);
    }
    
    /**
     * Each sub-state draws background, boards and foreground in layers, then its overlay; scrollX
     * 142 keeps the player's board in view during placement.
     */
    private void drawGameState(Graphics g) {
        switch (this.gameState) {
            case 5:
                // 手动布阵画面
                
                scrollX = 142;
                
                this.drawBackground(g);
                // The placement cursor is drawn before the boards, so markers and ships appear
                // over it.
                if (shipChosen) {
                    drawPlacementSelect(g);
                }
                this.drawGrids(g);
                if (!shipChosen) {
                    drawShipSelect(g);
                }
                drawForeground(g);
                break;
            
            case 4:
                // 布阵开始画面
                
                scrollX = 142;
                
                this.drawBackground(g);
                this.drawGrids(g);
                this.drawForeground(g);
                this.drawBoardSetup(g);
                break;
            
            case 6:
                // 布阵确认画面
                
                scrollX = 142;
                
                this.drawBackground(g);
                this.drawGrids(g);
                this.drawForeground(g);
                this.drawFormationConfirm(g);
                break;
            
            
            case 50:
                // 新手教学画面
                
                this.drawBackground(g);
                
                drawEnemyGrid(g);
                this.drawGrids(g);
                this.drawForeground(g);
                drawTutorial(g);
                break;

            case 7:
                // 布阵确认弹出窗
                this.drawResetConfirm(g);
                break;

            // Battle logic runs before drawing, so each frame shows the result of that frame's
            // update.
            case 10:
                // 游戏进行时候画面
                
                updateBattle();

                drawBackground(g);

                drawEnemyGrid(g);
                this.drawGrids(g);

                this.drawForeground(g);
                
                // The aiming cursor appears only on the player's turn.
                if (ownBoardActive) {
                    drawCursor(g);
                }
                
                this.drawCellMarks(g);

                if (showHitAnim) {
                    this.drawTurnIndicator(g);
                    animTick++;
                }
                
                if (showCombo && comboCount > 1) {
                    this.drawComboCounter(g);
                }
                break;

            case 20:
                // 游戏结束画面
                
                this.drawEndScreen(g);
                break;
        }
    }
    
    /**
     * Left soft or 5 starts the battle; the ticker scrolls above the key help.
     */
    private void drawTutorial(Graphics g) {
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) {
            gameState = 10;
            clearKeys();
        }
        // n = 40 sets how far the text scrolls before restarting, see drawScrollText.
        drawScrollText(g, 40, 0, 0, "空白的这块区域便是敌人的阵地，请不断的进攻来寻找敌人。会有一些技巧在里面，祝好运。");
        g.setColor(0x000000);
        g.fillRect(0, 56, 128, 50);
        g.setColor(0xffffff);
        int ux = 20;
        g.drawString("5键 开火", ux, 60, Graphics.LEFT | Graphics.TOP);
        g.drawString("7键 阵格开/关", ux, 73, Graphics.LEFT | Graphics.TOP);
        g.drawString("按5键跳过介绍", ux, 90, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Two-choice dialog: 59 places all ships at random and shows the confirm ticker (state 6); 73
     * loads the arrows and starts manual placement (state 5).
     */
    private void drawBoardSetup(Graphics g) {
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) {
            if (menuSelY == 59) {
                placeOwnShips();
                gameState = 6;
            }
            else if (menuSelY == 73) {
                if (leftArrow == null) {
                    leftArrow = loadImage("/pleft.png");
                    rightArrow = loadImage("/pright.png");
                }
                gameState = 5;
                // Reset so later dialogs open on their first option.
                menuSelY = 59;
            }
            clearKeys();
            return;
        }
        // Up and down switch between the two rows only; pressing beyond an end does nothing.
        if (consumeKey(BIT_UP)) {
            if (menuSelY == 73) {
                menuSelY = 59;
                clearKeys();
            }
        }
        if (consumeKey(BIT_DOWN)) {
            if (menuSelY == 59) {
                menuSelY = 73;
                clearKeys();
            }
        }
        
        g.setColor(0x000000);
        g.fillRect(0, 35, 128, 60);
        
        g.setColor(0x666666);
        g.fillRect(20, menuSelY, 88, 14);
        
        //draw frame
        g.setColor(0xffffff);
        g.drawRect(20, menuSelY, 88, 14);
        
        g.drawString(("请选择布阵方式"), 64, 40, Graphics.TOP |
                Graphics.HCENTER);
        g.drawString(("随机布阵"), 64, 60, Graphics.TOP |
                Graphics.HCENTER);
        
        g.drawString(("手动布阵"), 64, 74, Graphics.TOP |
                Graphics.HCENTER);
    }
    
    /**
     * Moves text 4 px left per frame and restarts at x 128 once it passes −(n × 12); with n = 15
     * that is −180, a cycle of (128 + 180) / 4 = 77 frames.
     */
    private void drawScrollText(Graphics g, int n, int x, int y, String text) {
        scrollTextX -= 4;
        if (scrollTextX < -(n * 12)) {
            scrollTextX = 128;
        }
        
        // Limits drawing to a 14-px strip at the top, then restores the full 128×128 clip for
        // later layers.
        g.setClip(x, y, 128, 14);
        
        g.setColor(0x000000);
        g.fillRect(x, y - 1, 128, 14);
        
        g.setColor(0xffffff);
        g.drawString(text, scrollTextX, y, Graphics.LEFT | Graphics.TOP);
        
        g.setClip(0, 0, 128, 128);
    }
    
    /**
     * Confirms a random layout or rerolls it.
     */
    private void drawFormationConfirm(Graphics g) {
        
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) {
            
            // Craters load once; the first slot tells whether the set is present.
            if (craterImages[0] == null) {
                for (byte i = 0; i < craterImages.length; i++) {
                    craterImages[i] = loadImage("/crater0" + (i + 1) + ".png");
                }
            }
            
            // Goes to the tutorial with the enemy board in view and the cursor centred at (5, 5).
            gameState = 50;
            scrollX = 0;
            cursorY = 5;
            cursorX = 5;
            scrollTextX = 128;
            clearKeys();
            return;
        }
        if (consumeKey(BIT_NUM7)) {
            // clearBoards must run first: placeOwnShips writes slots from index 0 and starts
            // ownShipCount at 0.
            clearBoards();
            placeOwnShips();
            clearKeys();
        }
        
        drawScrollText(g, 15, 0, 0, "按5键确认阵型　按7键重新布阵");
    }
    
    /**
     * Dialog with two meanings: with all ten ships placed it offers start or redo, otherwise
     * clear-and-restart or cancel.
     */
    private void drawResetConfirm(Graphics g) {
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) {
            
            // With ten ships this confirms, frees the arrow images, loads craters and enters the
            // tutorial; with fewer it wipes the board and resets the counts.
            if (menuSelY == 59) {
                if (ownShipCount == 10) {
                    if (leftArrow != null) {
                        leftArrow = null;
                        rightArrow = null;
                    }
                    
                    if (craterImages[0] == null) {
                        for (byte i = 0; i < craterImages.length; i++) {
                            craterImages[i] = loadImage("/crater0" + (i + 1) + ".png");
                        }
                    }
            
                    gameState = 50;
                    scrollX = 0;
                    cursorY = 5;
                    cursorX = 5;
                }
                else {
                    clearBoards();
                    resetShipCounts();
                    shipChosen = false;
                    selectedShip = 0;
                    gameState = 5;
                }
            }
            else if (menuSelY == 73) {
                // Redo wipes the board only when all ten are placed; with fewer, this option
                // returns to placement keeping the ships.
                if (ownShipCount == 10) {
                    clearBoards();
                    resetShipCounts();
                    shipChosen = false;
                    selectedShip = 0;
                }
                gameState = 5;
                menuSelY = 59;
            }
            clearKeys();
            return;
        }
        // Moving the highlight returns early, so that frame draws no dialog.
        if (consumeKey(BIT_UP)) {
            if (menuSelY == 73) {
                menuSelY = 59;
                clearKeys();
                return;
            }
        }
        if (consumeKey(BIT_DOWN)) {
            if (menuSelY == 59) {
                menuSelY = 73;
                clearKeys();
                return;
            }
        }
        
        
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 35, 128, 60);
        
        g.setColor(0x666666);
        g.fillRect(20, menuSelY, 88, 14);
        g.setColor(0xffffff);
        //draw frame
        g.drawRect(20, menuSelY, 88, 14);

        //draw text
        
        if (ownShipCount == 10) {
            g.drawString(("是否确认阵型"), 64, 40, Graphics.TOP |
                Graphics.HCENTER);
                
            g.drawString(("确认并开始战斗"), 64, 60, Graphics.TOP |
                Graphics.HCENTER);
                
            g.drawString(("重新布阵"), 64, 74, Graphics.TOP |
                Graphics.HCENTER);
        }
        else {
            g.drawString(("是否清空阵型并重新布阵"), 64, 40, Graphics.TOP |
                Graphics.HCENTER);
                
            g.drawString(("确认"), 64, 60, Graphics.TOP |
                Graphics.HCENTER);
                
            g.drawString(("取消"), 64, 74, Graphics.TOP |
                Graphics.HCENTER);
        }
    }
    
    /**
     * Right soft quits to the menu with Continue selected; left soft resumes; all other keys are
     * dropped.
     */
    private void drawPauseScreen(Graphics g) {
        if (consumeKey(BIT_SOFT_RIGHT)) {
            
            setScreen(SCREEN_MAIN);
            menuIndex = 1;
        }
        else if (consumeKey(BIT_SOFT_LEFT)) {
            setScreen(SCREEN_GAME);
        }
        clearKeys();
        // draw dialog
        g.setColor(0xffffff);
        g.fillRect(44, 60, 40, 16);
        
        g.fillRect(0, 109, 128, 1);
        g.setColor(0xbbbbbb);
        g.fillRect(0, 110, 128, 18);
        
        // draw command menu
        g.setColor(0x000000);
        // The paused label blinks on even mode values.
        if (GameUtil.mode % 2 == 0) {
            g.drawString(("暂停中"), 64, 64, Graphics.TOP | Graphics.HCENTER);
        }
        
        g.drawString("继续", 0, 127, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", 128, 127, Graphics.BOTTOM | Graphics.RIGHT);
        
    }

    /**
     * Draws the player's board in three passes (markers, ships, explosions on revealed cells) at
     * column mapWidth − gridWidth + x, i.e. 14 + x.
     */
    private void drawGrids(Graphics g) {
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                ownGrid[x][y].drawMarker(g, mapWidth - gridWidth + x, y);
            }
        }
        for (int i = 0; i < ownShips.length; ++i) {
            if (ownShips[i] != null) {
                ownShips[i].draw(g);
            }
        }
        
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                if (ownGrid[x][y].revealed) {
                    ownGrid[x][y].drawExplosion(g, mapWidth - gridWidth + x, y);
                }
            }
        }
    }
    
    /**
     * Manual placement: rotates, sets the footprint, clamps and moves the cursor, checks the
     * cells, then draws the cursor clipped to the footprint.
     */
    private void drawPlacementSelect(Graphics g) {
        // rotate the current ship
        if (consumeKey(BIT_NUM7)) {
            // Key 7 swaps only the two- and three-cell orientations; 1 and 6 are symmetric and
            // stay.
            if (shipOrientation == 2) {
                shipOrientation = 3;
            }
            else if (shipOrientation == 3) {
                shipOrientation = 2;
            }
            else if (shipOrientation == 4) {
                shipOrientation = 5;
            }
            else if (shipOrientation == 5) {
                shipOrientation = 4;
            }
            clearKeys();
        }
        
        // Sets the footprint per orientation; e.g. 4 (three across) has placeOffsetX 2 and span
        // 3×1.
        switch (shipOrientation) {
            case 1:
                shipLength = 3;
                placeOffsetY = 0;
                placeOffsetX = 0;
                shipSpanY = 1;
                shipSpanX = 1;
                break;
            
            case 2:
                shipLength = 2;
                placeOffsetX = 1;
                shipSpanX = 2;
                placeOffsetY = 0;
                shipSpanY = 1;
                break;
            
            case 3:
                shipLength = 2;
                placeOffsetY = 1;
                shipSpanY = 2;
                placeOffsetX = 0;
                shipSpanX = 1;
                break;
            
            case 4:
                shipLength = 1;
                placeOffsetX = 2;
                shipSpanX = 3;
                placeOffsetY = 0;
                shipSpanY = 1;
                break;
            
            case 5:
                shipLength = 1;
                placeOffsetY = 2;
                shipSpanY = 3;
                placeOffsetX = 0;
                shipSpanX = 1;
                break;
            
            case 6:
                shipLength = 0;
                placeOffsetY = 1;
                placeOffsetX = 1;
                shipSpanY = 2;
                shipSpanX = 2;
                break;
        }
        
        // Clamps after a rotation so the footprint stays on the board: with placeOffsetX 2 the
        // largest cursorX is 10 − 2 − 1 = 7, covering 7–9.
        if (cursorY > gridHeight - placeOffsetY - 1) {
            cursorY = (short) (gridHeight - placeOffsetY - 1);
        }
        
        if (cursorX > gridWidth - placeOffsetX - 1) {
            cursorX = (short) (gridWidth - placeOffsetX - 1);
        }
        
        
        // While the placement animation runs, movement, confirm and restart keys are not read.
        if (placementActive) {
            // animate selected cells
            advanceShipPlacement();
        }
        else {
            //move the selection cell
            if (consumeKey(BIT_UP)) {
                if (cursorY > 0) {
                    --cursorY;
                }
            }
            else {
                if (consumeKey(BIT_DOWN)) {
                    if (cursorY < gridHeight - placeOffsetY - 1) {
                        ++cursorY;
                    }
                }
            }
            
            if (consumeKey(BIT_LEFT)) {
                if (cursorX > 0) {
                    --cursorX;
                }
            }
            else {
                if (consumeKey(BIT_RIGHT)) {
                    if (cursorX < gridWidth - placeOffsetX - 1) {
                        ++cursorX;
                    }
                }
            }
            
            // place the ship if the position is free
            if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) {
                // A ship is only committed when every footprint cell passed the check below in an
                // earlier frame.
                if (placementValid) {
                    scrollTextX = 128;
                    placementActive = true;
                }
                clearKeys();
            }

            // ask to restart the placement
            if (consumeKey(BIT_NUM1)) {
                scrollTextX = 128;
                gameState = 7;
                clearKeys();
            }
        }
        
        // The spot is valid only if every cell of the footprint is visible; the same orientation
        // codes as above pick which cells.
        switch (shipOrientation) {
            case 1:
                if (!ownGrid[cursorX][cursorY].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
            
            case 2:
                if (!ownGrid[cursorX][cursorY].visible || !ownGrid[cursorX + 1][cursorY].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
            
            case 3:
                if (!ownGrid[cursorX][cursorY].visible || !ownGrid[cursorX][cursorY + 1].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
            
            case 4:
                if (!ownGrid[cursorX][cursorY].visible || !ownGrid[cursorX + 1][cursorY].visible ||
                        !ownGrid[cursorX + 2][cursorY].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
            
            case 5:
                if (!ownGrid[cursorX][cursorY].visible || !ownGrid[cursorX][cursorY + 1].visible ||
                        !ownGrid[cursorX][cursorY + 2].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
            
            case 6:
                if (!ownGrid[cursorX][cursorY].visible || !ownGrid[cursorX + 1][cursorY].visible ||
                        !ownGrid[cursorX][cursorY + 1].visible || !ownGrid[cursorX + 1][cursorY + 1].visible) {
                    placementValid = false;
                }
                else {
                    placementValid = true;
                }
                break;
        }
        
        // The clip limits the cursor image to the ship's footprint. Subtracting mode shifts it
        // 0..3 px each frame, and selCursorValid or selCursorInvalid shows whether the spot is
        // usable.
        g.setClip(cursorX * 10 + originX - scrollX, cursorY * 10 + boardOffsetY,
                10 * shipSpanX, 10 * shipSpanY);
        //假如这一步合法
        if (placementValid) {
            g.drawImage(selCursorValid, cursorX * 10 + originX - scrollX - GameUtil.mode,
                    cursorY * 10 + boardOffsetY, Graphics.TOP | Graphics.LEFT);

        }
        //假如这一步不合法
        else {
            g.drawImage(selCursorInvalid, cursorX * 10 + originX - scrollX - GameUtil.mode,
                    cursorY * 10 + boardOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip so the ticker and later layers are not cut off.
        g.setClip(0, 0, 128, 128);
        
        drawScrollText(g, 15, 0, 0, "按1键重新布阵　按7键更换方向");
    }
    
    /**
     * Five-frame commit: frame 1 creates the Ship and updates counts; frame 5 opens the confirm
     * dialog after the tenth ship or picks the next type.
     */
    private void advanceShipPlacement() {
        animFrame++;

        switch (animFrame) {
            
            case 1:
                ownShips[ownShipCount] = new Ship(shipOrientation, cursorX, cursorY);
                shipCounts[shipLength]--;
                ownShipCount++;
                break;

            case 5:
                placementActive = false;
                if (ownShipCount == 10) {
                    gameState = 7;
                }
                else {

                    shipChosen = false;
                    // select next ship to place
                    if (shipCounts[selectedShip] == 0) {
                        selectedShip = (selectedShip + 1) % 4;
                    }

                    if (shipCounts[selectedShip] == 0) {
                        selectedShip = (selectedShip + 1) % 4;
                    }

                    if (shipCounts[selectedShip] == 0) {
                        selectedShip++;
                    }
                    selectedShip %= 4;
                }
                animFrame = 0;
                break;
        }
    }
    
    /**
     * Type picker: left/right browse 0–3 without wrapping; confirm works only while that type has
     * ships left and puts the cursor at (4, 4).
     */
    private void drawShipSelect(Graphics g) {
        if (consumeKey(BIT_LEFT)) {
            if (selectedShip > 0) {
                --selectedShip;
            }
        }
        else {
            if (consumeKey(BIT_RIGHT)) {
                if (selectedShip < MAX_SHIP_CELL) {
                    ++selectedShip;
                }
            }
        }
        
        if ((consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_NUM5)) && shipCounts[selectedShip] > 0) {
            scrollTextX = 128;
            cursorY = 4;
            cursorX = 4;
            shipChosen = true;
        }
        clearKeys();

        // Each type starts horizontal; e.g. 1 shows the three-cell tank with orientation 4.
        switch (selectedShip) {
            
            case 0:
                shipPreview = tankBody44;
                shipOrientation = 6;
                break;
            
            case 1:
                shipPreview = tankBody43H;
                shipOrientation = 4;
                break;
            
            case 2:
                shipPreview = tankBody42H;
                shipOrientation = 2;
                break;
            
            case 3:
                shipPreview = tankBody41;
                shipOrientation = 1;
                break;

        }
        
        g.setColor(0x000000);
        g.fillRect(0, 40, 128, 60);
        
        g.drawImage(shipPreview, 28, 70, Graphics.VCENTER | Graphics.HCENTER);
        
        g.setColor(0xffffff);
        g.drawString(GameUtil.getText(GameUtil.imageIdsD[selectedShip]), 50, 45, Graphics.LEFT | Graphics.TOP);
        // Cell count is 4 − selectedShip, e.g. type 1 occupies 3 cells.
        g.drawString(("占地 " + (4 - selectedShip) + " 格"), 50, 62, Graphics.LEFT | Graphics.TOP);
        
        g.drawString(("剩余数量 " + shipCounts[selectedShip]), 50, 79, Graphics.LEFT | Graphics.TOP);
        
        // An arrow shows only when there is a type further in that direction.
        if (selectedShip > 0) {
            g.drawImage(leftArrow, 5, 70, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (selectedShip < MAX_SHIP_CELL) {
            g.drawImage(rightArrow, 123, 70, Graphics.VCENTER | Graphics.HCENTER);
        }
        
        drawScrollText(g, 16, 0, 0, "按5键确认　按 左右 键选择战车");
    }

    /**
     * One battle frame: the player's shot timeline on their turn, the computer's otherwise, and
     * the shake in both.
     */
    private void updateBattle() {
        if (ownBoardActive) {
            updateAttack();
        }
        else {
            updateHitAnim();
        }
        updateShake();
    }
    
    /**
     * Player's shot runs over 22 frames (about 2.2 s): strip shown on frame 1, hidden on 7, shot
     * resolved on 12, turn decided on 22.
     */
    private void updateAttack() {
        if (attackAnim) {
            animFrame++;

            switch (animFrame) {

                case 1:
                    showHitAnim = true;
                    animTick = 0;
                    break;
                
                case 7:
                    showHitAnim = false;
                    break;
                
                case 12:
                    fireAtCell();
                    break;
                case 22:
                    switchBoard();
                    animFrame = 0;
                    attackAnim = false;
                    showCombo = false;
                    break;
            }
        }
        else {
            updateAimCursor();
        }
    }

    /**
     * Computer's turn runs every frame of its turn on the same pattern, shifted: strip 3–9, shot
     * on 14, turn decided on 24.
     */
    private void updateHitAnim() {
        animFrame++;
        switch (animFrame) {
            case 3:
                showHitAnim = true;
                animTick = 0;
                break;
            
            case 9:
                showHitAnim = false;
                break;
            
            case 14:
                aiAttack();
                break;
                
            case 24:
                switchBoard();
                animFrame = 0;
                showCombo = false;
                break;
        }
    }
    
    /**
     * Ends the match when either fleet count is zero; a hit keeps the same side firing, a miss
     * zeroes the combo and flips side and scroll.
     */
    private void switchBoard() {
        if (ownShipCount == 0 || enemyShipCount == 0) {
            gameState = 20;
        }
        else {
            if (!lastShotHit) {
                comboCount = 0;
                if (ownBoardActive) {
                    ownBoardActive = false;
                    scrollX = 142;
                }
                else {
                    ownBoardActive = true;
                    scrollX = 0;
                    // Counted only when the turn comes back to the player.
                    roundCount++;
                }
            }
        }
    }
    
    /**
     * Moves the aiming cursor, fires, toggles the grid, and scrolls so the cursor stays within a
     * 10-cell window.
     */
    private void updateAimCursor() {
        if (consumeKey(BIT_UP)) {
            if (cursorY > 0) {
                --cursorY;
            }
        }
        else {
            if (consumeKey(BIT_DOWN)) {
                // The cursor ranges over the enemy grid, gridWidth by mapHeight (10 by 10 cells).
                if (cursorY < mapHeight - 1) {
                    ++cursorY;
                }
            }
        }
        if (consumeKey(BIT_LEFT)) {
            if (cursorX > 0) {
                --cursorX;
            }
        }
        else {
            if (consumeKey(BIT_RIGHT)) {
                if (cursorX < gridWidth - 1) {
                    ++cursorX;
                }
            }
        }
        
        // An already revealed cell cannot be fired on; the keys are cleared either way.
        if (consumeKey(BIT_FIRE) || consumeKey(BIT_NUM5)) {
            if (!enemyGrid[cursorX][cursorY].revealed) {
                attackAnim = true;
            }
            clearKeys();
        }

        if (consumeKey(BIT_NUM7)) {
            showGrid = !showGrid;
            clearKeys();
        }
        

        // With scrollX 0 and cursorX in 0–9, cursorX − 0 is always under 10, so the method returns
        // without scrolling.
        if (ownBoardActive) {
            if (cursorX - scrollX / 10 < 0) {
                scrollX = cursorX * 10;
            }
            else {
                if (cursorX - scrollX / 10 < 10) {
                    return;
                }
                scrollX = (cursorX - 10 + 1) * 10;
            }
        }
    }
    
    /**
     * Reveals the cursor cell and checks it against every enemy ship's box: x within row to row +
     * height − 1 and y within col to col + width − 1.
     */
    private void fireAtCell() {
        lastShotHit = false;

        if (!enemyGrid[cursorX][cursorY].revealed) {
            enemyGrid[cursorX][cursorY].revealed = true;
            enemyGrid[cursorX][cursorY].targeted = true;
            enemyGrid[cursorX][cursorY].animating = true;
            
            for (int i = 0; i < enemyShips.length; ++i) {
                if (cursorX >= enemyShips[i].row &&
                        cursorX <= enemyShips[i].row + enemyShips[i].height - 1 &&
                        cursorY >= enemyShips[i].col &&
                        cursorY <= enemyShips[i].col + enemyShips[i].width - 1) {
                    // Each hit starts the shake, keeps the turn through lastShotHit and adds to
                    // the combo.
                    enemyShips[i].hit();
                    hitStep = 0;
                    hitPending = true;
                    lastShotHit = true;
                    comboCount++;
                    showCombo = true;
                }
            }
        }
    }
    
    /**
     * Shifts the background y by 2, 0, 1, 0 over four frames, then stops until the next hit.
     */
    private void updateShake() {
        if (hitPending) {
            switch (hitStep++) {
                case 0:
                    scrollY = 2;
                    break;
                
                case 1:
                    scrollY = 0;
                    break;
                
                case 2:
                    scrollY = 1;
                    break;
                
                case 3:
                    scrollY = 0;
                    hitStep = 0;
                    hitPending = false;
                    break;
            }
        }
    }

    /**
     * Once a hit is scored, hunting stays set until a step has no cell left to try. Its step
     * picks the next move: 1 probes next to the first hit, 2 follows the line of two hits, 3 fires
     * next to the first hit again.
     */
    private void aiAttack() {
        // Every hunting path returns here; when a hunt step finds no cell it clears hunting and
        // fires at random itself.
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
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached only with hunting false.
        if (!hunting) {
            randomShot();
        }
    }

    // fire at a random unrevealed cell of the player's board
    private void randomShot() {
        // Draws random cells until one is unrevealed; this ends as long as an unrevealed cell
        // exists, but needs more draws as the board fills.
        lastShotHit = false;
        attackDone = false;
        while (!attackDone) {
            aimX = GameUtil.nextRandom() % gridWidth;
            aimY = GameUtil.nextRandom() % gridHeight;
            if (!ownGrid[aimX][aimY].revealed) {
                ownGrid[aimX][aimY].revealed = true;
                ownGrid[aimX][aimY].targeted = true;
                ownGrid[aimX][aimY].animating = true;
                attackDone = true;
                for (int i = 0; i < ownShips.length; ++i) {
                    if (aimX >= ownShips[i].row &&
                            aimX <= ownShips[i].row + ownShips[i].height - 1 &&
                            aimY >= ownShips[i].col &&
                            aimY <= ownShips[i].col + ownShips[i].width - 1) {
                        // A hit starts the hunt and records its cell as the centre for huntAround.
                        hunting = true;
                        huntStep = 1;
                        hitX = aimX;
                        hitY = aimY;
                        ownShips[i].hit();
                        hitPending = true;
                        lastShotHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
            }
        }
    }

    // fire at a random neighbour of the first hit
    private void huntAround() {
        // Fires at a random neighbour of the first hit; a blocked direction leaves aim on the
        // revealed hit cell, so the loop draws again and marks the direction in tried.
        lastShotHit = false;
        attackDone = false;
        aimX = hitX;
        aimY = hitY;
        int tried = 0;
        while (!attackDone) {
            direction = (byte) (GameUtil.nextRandom() % 4);
            // tried collects one bit per direction; all four drawn gives 0b1111 = 15.
            tried |= 1 << direction;
            switch (direction) {
                case 0:
                    if (hitY != 0 && !ownGrid[aimX][aimY - 1].revealed) {
                        aimY = hitY - 1;
                    }
                    break;
                case 1:
                    if (hitX != gridWidth - 1 && !ownGrid[aimX + 1][aimY].revealed) {
                        aimX = hitX + 1;
                    }
                    break;
                case 2:
                    if (hitY != gridHeight - 1 && !ownGrid[aimX][aimY + 1].revealed) {
                        aimY = hitY + 1;
                    }
                    break;
                case 3:
                    if (hitX != 0 && !ownGrid[aimX - 1][aimY].revealed) {
                        aimX = hitX - 1;
                    }
                    break;
                default:
                    break;
            }
            // Once all four directions are blocked, the hunt ends and the shot goes at random. A
            // hit records direction and cell for step 2; a miss stays at step 1 for the next turn.
            if (!ownGrid[aimX][aimY].revealed) {
                ownGrid[aimX][aimY].revealed = true;
                ownGrid[aimX][aimY].targeted = true;
                ownGrid[aimX][aimY].animating = true;
                for (int i = 0; i < ownShips.length; ++i) {
                    if (aimX >= ownShips[i].row &&
                            aimX <= ownShips[i].row + ownShips[i].height - 1 &&
                            aimY >= ownShips[i].col &&
                            aimY <= ownShips[i].col + ownShips[i].width - 1) {
                        // Records the direction and second hit so huntAlongLine can continue the
                        // line.
                        huntStep = 2;
                        lastDirection = direction;
                        chaseX = aimX;
                        chaseY = aimY;
                        ownShips[i].hit();
                        hitPending = true;
                        lastShotHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                attackDone = true;
            }
            else if (tried == 15) {
                hunting = false;
                randomShot();
                return;
            }
        }
    }

    // continue along the line of the last two hits
    private void huntAlongLine() {
        // Fires along the line: direction is the step from the first hit to the second,
        // lastDirection the way currently followed.
        lastShotHit = false;
        attackDone = false;
        aimX = chaseX;
        aimY = chaseY;
        int blocked = 0;
        while (!attackDone) {
            // Same way: one cell past chase; if blocked, lastDirection flips and aim stays on the
            // revealed chase cell, so the next loop takes the opposite branch.
            if (lastDirection == direction) {
                switch (direction) {
                    case 0:
                        if (chaseY != 0 && !ownGrid[aimX][aimY - 1].revealed) {
                            aimY = chaseY - 1;
                            break;
                        }
                        lastDirection = 2;
                        break;
                    case 1:
                        if (chaseX != gridWidth - 1 && !ownGrid[aimX + 1][aimY].revealed) {
                            aimX = chaseX + 1;
                            break;
                        }
                        lastDirection = 3;
                        break;
                    case 2:
                        if (chaseY != gridHeight - 1 && !ownGrid[aimX][aimY + 1].revealed) {
                            aimY = chaseY + 1;
                            break;
                        }
                        lastDirection = 0;
                        break;
                    case 3:
                        if (chaseX != 0 && !ownGrid[aimX - 1][aimY].revealed) {
                            aimX = chaseX - 1;
                            break;
                        }
                        lastDirection = 1;
                        break;
                    default:
                        break;
                }
            } else if (lastDirection == (direction + 2) % 4) {
                switch (lastDirection) {
                    case 0:
                        if (chaseY > 1 && !ownGrid[aimX][aimY - 2].revealed) {
                            aimY = chaseY - 2;
                            break;
                        }
                        lastDirection = 1;
                        break;
                    case 1:
                        if (chaseX < gridWidth - 2 && !ownGrid[aimX + 2][aimY].revealed) {
                            aimX = chaseX + 2;
                            break;
                        }
                        lastDirection = 2;
                        break;
                    case 2:
                        if (chaseY < gridHeight - 2 && !ownGrid[aimX][aimY + 2].revealed) {
                            aimY = chaseY + 2;
                            break;
                        }
                        lastDirection = 3;
                        break;
                    case 3:
                        if (chaseX > 1 && !ownGrid[aimX - 2][aimY].revealed) {
                            aimX = chaseX - 2;
                            break;
                        }
                        lastDirection = 0;
                        break;
                    default:
                        break;
                }
            } else {
                // lastDirection is now sideways to the line: one cell from chase that way,
                // flipping when blocked.
                switch (lastDirection) {
                    case 0:
                        if (chaseY != 0 && !ownGrid[aimX][aimY - 1].revealed) {
                            aimY = chaseY - 1;
                            break;
                        }
                        lastDirection = 2;
                        break;
                    case 1:
                        if (chaseX != gridWidth - 1 && !ownGrid[aimX + 1][aimY].revealed) {
                            aimX = chaseX + 1;
                            break;
                        }
                        lastDirection = 3;
                        break;
                    case 2:
                        if (chaseY != gridHeight - 1 && !ownGrid[aimX][aimY + 1].revealed) {
                            aimY = chaseY + 1;
                            break;
                        }
                        lastDirection = 0;
                        break;
                    case 3:
                        if (chaseX != 0 && !ownGrid[aimX - 1][aimY].revealed) {
                            aimX = chaseX - 1;
                            break;
                        }
                        lastDirection = 1;
                        break;
                    default:
                        break;
                }
            }
            // A miss leaves lastDirection unchanged. On the next turn that cell is revealed, so
            // the branch above takes its fallback turn instead. After four blocked tries every one
            // has been tried, so the hunt ends and the shot goes at random.
            if (!ownGrid[aimX][aimY].revealed) {
                ownGrid[aimX][aimY].revealed = true;
                ownGrid[aimX][aimY].targeted = true;
                ownGrid[aimX][aimY].animating = true;
                for (int i = 0; i < ownShips.length; ++i) {
                    if (aimX >= ownShips[i].row &&
                            aimX <= ownShips[i].row + ownShips[i].height - 1 &&
                            aimY >= ownShips[i].col &&
                            aimY <= ownShips[i].col + ownShips[i].width - 1) {
                        // huntStep 3 makes the next turn use huntBack.
                        huntStep = 3;
                        ownShips[i].hit();
                        hitPending = true;
                        lastShotHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                attackDone = true;
            }
            else if (++blocked == 4) {
                hunting = false;
                randomShot();
                return;
            }
        }
    }

    // fire next to the first hit in the current direction; when that is revealed, at random
    private void huntBack() {
        // Aims at the first hit's neighbour in lastDirection, e.g. lastDirection 3 and first hit
        // (4,4) give (3,4); a revealed cell ends the hunt with a random shot.
        lastShotHit = false;
        attackDone = false;
        while (!attackDone) {
            switch (lastDirection) {
                case 0:
                    aimX = hitX;
                    aimY = hitY - 1;
                    break;
                case 1:
                    aimX = hitX + 1;
                    aimY = hitY;
                    break;
                case 2:
                    aimX = hitX;
                    aimY = hitY + 1;
                    break;
                case 3:
                    aimX = hitX - 1;
                    aimY = hitY;
                    break;
                default:
                    break;
            }
            if (!ownGrid[aimX][aimY].revealed) {
                ownGrid[aimX][aimY].revealed = true;
                ownGrid[aimX][aimY].targeted = true;
                ownGrid[aimX][aimY].animating = true;
                for (int i = 0; i < ownShips.length; ++i) {
                    if (aimX >= ownShips[i].row &&
                            aimX <= ownShips[i].row + ownShips[i].height - 1 &&
                            aimY >= ownShips[i].col &&
                            aimY <= ownShips[i].col + ownShips[i].width - 1) {
                        // hunting and huntStep stay as they are, so the next turn aims at this
                        // same, now revealed cell and falls back to a random shot.
                        ownShips[i].hit();
                        hitPending = true;
                        lastShotHit = true;
                        comboCount++;
                        showCombo = true;
                    }
                }
                attackDone = true;
            }
            else {
                hunting = false;
                randomShot();
                return;
            }
        }
    }
    
    /**
     * Smoke for cells still animating on both boards, the player's shifted 14 columns right like
     * in drawGrids.
     */
    private void drawCellMarks(Graphics g) {
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                if (enemyGrid[x][y].animating) {
                    enemyGrid[x][y].drawSmoke(g, x, y);
                }
                if (ownGrid[x][y].animating) {
                    ownGrid[x][y].drawSmoke(g, mapWidth - gridWidth + x, y);
                }
            }
        }
    }

    /**
     * Draws the 35-px strip across mid-screen where a shell flies between the two tanks.
     */
    private void drawTurnIndicator(Graphics g) {
        g.setClip(0, 47, 128, 35);
        g.setColor(0x000000);
        g.fillRect(0, 47, 128, 35);
        
        if (ownBoardActive) {
            g.setColor(0xffffff);
            g.fillRect(128 - 42, 55, 22, 22);
            if (mapType != MAP_SNOW) {
                g.drawImage(groundTile, 128 - 42, 55, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(tankBody41, 128 - 41, 60, Graphics.TOP | Graphics.LEFT);
            // Player's shell moves 14 px left per frame from 86 at frame 1; the yellow muzzle
            // flash shows only through frame 2.
            g.drawImage(shellImage, 128 - 14 * animFrame - 28, 64, Graphics.VCENTER | Graphics.HCENTER);
            
            if (animFrame > 2) {
                return;
            }
            
            g.setColor(0xffff99);
            g.fillArc(76, 59, 10, 10, 0, 360);
        }
        else {
            g.setColor(0xffffff);
            g.fillRect(20, 55, 22, 22);
            // Snow has no ground tile, so the white box stays plain.
            if (mapType != MAP_SNOW) {
                g.drawImage(groundTile, 20, 55, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(tankIcon, 24, 60, Graphics.TOP | Graphics.LEFT);
            // Computer's shell moves 14 px right per frame, e.g. 42 at frame 3; the flash lasts
            // through frame 4.
            g.drawImage(shellImage, 14 * animFrame, 64, Graphics.VCENTER | Graphics.HCENTER);
            
            if (animFrame > 4) {
                return;
            }
            
            g.setColor(0xffff99);
            g.fillArc(42, 59, 10, 10, 0, 360);
        }
    }
    
    /**
     * Places the combo label above the shot cell, rising one pixel per animFrame, and draws the
     * units digit and a tens digit at 10 or more.
     */
    private void drawComboCounter(Graphics g) {
        int baseX, baseY;
        if (ownBoardActive) {
            baseX = cursorX * 10 + boardOffsetX - scrollX;
            baseY = cursorY * 10 + boardOffsetY - animFrame;
            baseY += 8;
        }
        else {
            baseX = aimX * 10 + boardOffsetX;
            baseY = aimY * 10 + boardOffsetY - animFrame;
            baseY += 10;
        }
        
        // Clamps x to 24–140 so the label and both digit slots stay in range.
        if(baseX > 140) {
            baseX = 140;
        }
        if(baseX < 11 + 13) {
            baseX = 11 + 13;
        }
        
        g.drawImage(batterImage, baseX + 1, baseY, Graphics.VCENTER | Graphics.LEFT);
        
        // the digits are cut out of the number strip by clipping
        g.setClip(baseX - 12, baseY - 7, 11, 14);
        // Each digit is an 11×14 clip; shifting numImage 11 px per value of the digit chooses
        // which part of the strip falls inside it. For 12 the units slot uses 2 and the tens slot,
        // 11 px further left, uses 1.
        g.drawImage(numImage, baseX - 1 + 11 * (comboCount % 10), baseY, 
                Graphics.VCENTER | Graphics.RIGHT);
        if (comboCount >= 10) {
            g.setClip(baseX - 23, baseY - 7, 11, 14);
            g.drawImage(numImage, baseX - 12 + 11 * (comboCount / 10), baseY,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
    }
    
    /**
     * Draws the cell frame one pixel up-left of the cell, plus an animated overlay on unrevealed
     * cells.
     */
    private void drawCursor(Graphics g) {
        // draw selection cell cursor
        g.drawImage(selCursor, cursorX * 10 + boardOffsetX - scrollX - 1, cursorY * 10 +
                boardOffsetY - 1, Graphics.TOP | Graphics.LEFT);
        
        if (!enemyGrid[cursorX][cursorY].revealed) {
            g.setClip(cursorX * 10 + boardOffsetX - scrollX - 2, cursorY * 10 +
                boardOffsetY - 2, 15, 15);
            // Shifting the image up 15 × mode inside the 15×15 clip shows one 15-px band for each
            // of mode's four values.
            g.drawImage(selCursorAside, cursorX * 10 + boardOffsetX -
                    scrollX - 2, cursorY * 10 + boardOffsetY - 2 -
                    GameUtil.mode * 15, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the scrolled terrain layer under the boards; the tiles cover scene x 0 to scrollX +
     * 128 at scrollX 142, e.g. grass 13 × 22 = 286 px.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0xffffff);

        switch (mapType) {
            case MAP_GRASS:
                for (byte s = 0; s < 13; ++s) {
                    for (byte t = 0; t < 6; ++t) {
                        g.drawImage(groundTile, -scrollX + s * 22, scrollY + t * 22,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                for (byte s = 0; s < 4; ++s) {
                    g.drawImage(treeBgTile, -scrollX + s * 72, scrollY,
                                Graphics.TOP | Graphics.LEFT);
                }
                break;
                
            case MAP_SNOW:
                // Snow has no ground tile; a white fill stands in and both tree strips are drawn
                // here.
                g.fillRect(0, 0, 128, 128);
                
                for (byte s = 0; s < 4; ++s) {
                    g.drawImage(treeBgTile, -scrollX + s * 72, scrollY,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(treeFgTile, -scrollX + s * 72, scrollY + (128 - 14),
                                Graphics.TOP | Graphics.LEFT);
                }
                break;
                
            case MAP_STONE:
                for (byte s = 0; s < 20; ++s) {
                    for (byte t = 0; t < 7; ++t) {
                        g.drawImage(groundTile, -scrollX + s * 21 - 13, scrollY + t * 21 + 6,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                for (byte s = 0; s < 4; ++s) {
                    g.drawImage(treeBgTile, -scrollX + s * 72, scrollY,
                                Graphics.TOP | Graphics.LEFT);
                    g.drawImage(treeFgTile, -scrollX + s * 72, scrollY + (128 - 14),
                                Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * Only grass draws its bottom tree strip over the boards; snow and stone draw it in
     * drawBackground, under the ships.
     */
    private void drawForeground(Graphics g) {
        switch (mapType) {
            case MAP_GRASS:
                g.setClip(0, 0, 128, 128);
                for (byte s = 0; s < 4; ++s) {
                    g.drawImage(treeFgTile, -scrollX + s * 72, scrollY + (128 - 14),
                                Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }
    
    /**
     * Same three passes as drawGrids for the enemy board at columns 0–9.
     */
    private void drawEnemyGrid(Graphics g) {
        
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                enemyGrid[x][y].drawMarker(g, x, y);
            }
        }
        for (int i = 0; i < enemyShips.length; ++i) {
            enemyShips[i].draw(g);
        }
        
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                if (enemyGrid[x][y].revealed) {
                    enemyGrid[x][y].drawExplosion(g, x, y);
                }
            }
        }
    }

    /**
     * Shows the win or loss image for 40 frames, chosen by whether the player's fleet count is
     * zero, then returns to the menu with Start selected and Continue locked.
     */
    private void drawEndScreen(Graphics g) {
        if(++animFrame < 40) {
            if(ownShipCount == 0) {
                if(gameFailedImage == null)
                    gameFailedImage = loadImage("/gamefailed.png");
                    
                g.drawImage(gameFailedImage, 64, 64, Graphics.VCENTER |
                        Graphics.HCENTER);
            }
            else {
                if(gameAccImage == null)
                    gameAccImage = loadImage("/gameacc.png");
                
                g.drawImage(gameAccImage, 64, 64, Graphics.VCENTER |
                        Graphics.HCENTER);
            }
        }
        else {
            if(ownShipCount == 0) {
            }
            setScreen(SCREEN_MAIN);
            menuIndex = 0;
            unlocked = false;
        }
    }
    
    /**
     * Zeroes GameUtil.count, the value handleNameInput stores as the new rank score.
     */
    private void resetRound() {
        GameUtil.count = 0;
        resetBoards();
    }
    
    /**
     * Places a new enemy fleet, empties the player's board and resets every battle flag; the
     * player's own fleet is placed afterwards through gameState 4.
     */
    private void resetBoards() {
        clearEnemyShips();
        placeEnemyShips();

        clearBoards();
        resetShipCounts();
        
        animFrame = 0;
        roundCount = 0;
        comboCount = 0;
        showCombo = false;
        shipChosen = false;
        placementActive = false;
        showGrid = true;
        ownBoardActive = true;
        showHitAnim = false;
        lastShotHit = false;
        attackAnim = false;

        // Nulled first so the previous map's tiles are not kept alongside the new ones.
        groundTile = null;
        treeBgTile = null;
        treeFgTile = null;
        int type = mapType;
        switch (type) {
            case MAP_GRASS:
                groundTile = loadImage("/ground.png");
                treeBgTile = loadImage("/treebg.png");
                treeFgTile = loadImage("/treefg.png");
                break;
                
            case MAP_SNOW:
                treeBgTile = loadImage("/snowup.png");
                treeFgTile = loadImage("/snowdn.png");
                break;
                
            case MAP_STONE:
                groundTile = loadImage("/ground2.png");
                treeBgTile = loadImage("/baseup.png");
                treeFgTile = loadImage("/basedn.png");
                break;
        }
    }
    
    
    /**
     * One loading step per call, chosen by loadingStep; static images are guarded by null checks
     * and load once per run.
     */
    private void loadStepImages() {
        System.out.println(loadingStep + "");
        switch(loadingStep) {
            case 0:
                if(matrixImage == null) {
                    matrixImage = loadImage("/matrix.png");
                }
                // Reloaded on every game, unlike the guarded static images.
                tankIcon = loadImage("/tank21.png");
                break;
            
            case 1:
                if (tankBody41 == null) {
                    tankBody41 = loadImage("/ptank41.png");
                    tankBody42H = loadImage("/ptank42h.png");
                    tankBody42V = loadImage("/ptank42v.png");
                    tankBody43H = loadImage("/ptank43h.png");
                    tankBody43V = loadImage("/ptank43v.png");
                    tankBody44 = loadImage("/ptank44.png");
                }
                break;
            
            case 2:
                if (tankBody51 == null) {
                    tankBody51 = loadImage("/tank51.png");
                    tankBody52H = loadImage("/tank52h.png");
                    tankBody52V = loadImage("/tank52v.png");
                    tankBody53H = loadImage("/tank53h.png");
                    tankBody53V = loadImage("/tank53v.png");
                    tankBody54 = loadImage("/tank54.png");
                }
                break;
            
            case 3:
                if (altTankBody51 == null) {
                    altTankBody51 = loadImage("/ptank51.png");
                    altTankBody52H = loadImage("/ptank52h.png");
                    altTankBody52V = loadImage("/ptank52v.png");
                    altTankBody53H = loadImage("/ptank53h.png");
                    altTankBody53V = loadImage("/ptank53v.png");
                    altTankBody54 = loadImage("/ptank54.png");
                }
                break;
            
            case 4:
                if(hitGroundImage == null) {
                    hitGroundImage = loadImage("/hitground.png");
                }
                break;
            
            
            case 5:
                if (selCursor == null) {
                    selCursor = loadImage("/sel.png");
                    selCursorInvalid = loadImage("/seln.png");
                    selCursorValid = loadImage("/sely.png");
                    selCursorAside = loadImage("/sela.png");
                }
                break;

            case 6:
                break;

            case 7:
                break;
            
            case 8:
                if (fireImage == null) {
                    shellImage = loadImage("/shell.png");
                    fireImage = loadImage("/fire.png");
                    bombImage = loadImage("/bomb.png");
                    brushImage = loadImage("/brush.png");
                }
                break;
            
            case 9:
                break;
        
            case 10:
                break;
                
            case 11:
                if(numImage == null) {
                    numImage = loadImage("/num.png");
                    batterImage = loadImage("/batter.png");
                }
                break;
            
            // Last step: enters the layout menu state and sets loaded, which drawLoading handles
            // on its next frame.
            case 12:
                gameState = 4;
                loaded = true;
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Sets the fleet to 1 + 2 + 3 + 4 = 10 ships covering 4 + 6 + 6 + 4 = 20 cells.
     */
    private void resetShipCounts() {
        shipCounts[0] = 1;
        shipCounts[1] = 2;
        shipCounts[2] = 3;
        shipCounts[3] = 4;
    }
    
    /**
     * Replaces every player cell, empties the ship slots and zeroes the count, which placeOwnShips
     * and manual placement need at the start.
     */
    private void clearBoards() {
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                ownGrid[x][y] = new Cell();
            }
        }

        for (int i = 0; i < ownShips.length; ++i) {
            ownShips[i] = null;
        }
        ownShipCount = 0;
    }
    
    /**
     * Empties the enemy ship slots and zeroes the count before placeEnemyShips refills them.
     */
    private void clearEnemyShips() {
        for (int i = 0; i < ownShips.length; ++i) {
            enemyShips[i] = null;
        }
        enemyShipCount = 0;
    }

    /**
     * Places the full fleet at random: 2×2, two three-cell, three two-cell and four single ships,
     * redrawing a position until its checked cells are visible.
     */
    private void placeOwnShips() {
        
        int ship1s = 0;
        int ship2s = 0;
        int ship3s = 0;
        int ship4s = 0;
        
        // place large ships
        while (ship4s < 1) {
            byte x, y;
            // x and y run 0–8 so the 2×2 block's second row and column fit on the board.
            x = (byte) (GameUtil.nextRandom() % (gridWidth - 1));
            y = (byte) (GameUtil.nextRandom() % (gridHeight - 1));
            if (ownGrid[x][y].visible) {
                // The first ship goes into slot ownShipCount (0) without incrementing; the rest
                // use ++ownShipCount, filling slots 1–9.
                ownShips[ownShipCount] = new Ship((short) 6, x, y);
                
                ship4s++;
            }
        }

        // place medium large ships
        while (ship3s < 2) {
            int dir = GameUtil.nextRandom() % 2;
            byte x, y;
            if (dir == 0) {
                // Horizontal three-cell ships take x in 0–7 so x + 2 stays on the board; vertical
                // ones take y in 0–7.
                x = (byte) (GameUtil.nextRandom() % (gridWidth - 2));
                y = (byte) (GameUtil.nextRandom() % (gridHeight));
                if (!ownGrid[x][y].visible || !ownGrid[x + 1][y].visible || !ownGrid[x + 2][y].visible) {
                    continue;
                }
                
                ownShips[++ownShipCount] = new Ship((short) 4, x, y);
                ship3s++;
            }
            else {
                x = (byte) (GameUtil.nextRandom() % (gridWidth));
                y = (byte) (GameUtil.nextRandom() % (gridHeight - 2));
                if (!ownGrid[x][y].visible || !ownGrid[x][y + 1].visible || !ownGrid[x][y + 2].visible) {
                    continue;
                }

                ownShips[++ownShipCount] = new Ship((short) 5, x, y);
                ship3s++;
            }
        }

        //place medium ships
        while (ship2s < 3) {
            int dir = GameUtil.nextRandom() % 2;
            byte x, y;
            if (dir == 0) {
                x = (byte) (GameUtil.nextRandom() % (gridWidth - 1));
                y = (byte) (GameUtil.nextRandom() % (gridHeight));
                
                if (!ownGrid[x][y].visible || !ownGrid[x + 1][y].visible) {
                    continue;
                }

                ownShips[++ownShipCount] = new Ship((short) 2, x, y);
                ship2s++;
            }
            else {
                x = (byte) (GameUtil.nextRandom() % (gridWidth));
                y = (byte) (GameUtil.nextRandom() % (gridHeight - 1));
                if (!ownGrid[x][y].visible || !ownGrid[x][y + 1].visible) {
                    continue;
                }

                ownShips[++ownShipCount] = new Ship((short) 3, x, y);
                ship2s++;
            }
        }

        // place small ships
        while (ship1s < 4) {
            byte x, y;
            x = (byte) (GameUtil.nextRandom() % gridWidth);
            y = (byte) (GameUtil.nextRandom() % gridHeight);
            if (ownGrid[x][y].visible) {
                ownShips[++ownShipCount] = new Ship((short) 1, x, y);
                ship1s++;
            }
        }
        
        // Raises the count from 9, the last slot index, to 10 ships.
        ownShipCount++;
    }
    
    /**
     * Resets every enemy cell, then places the fleet exactly as placeOwnShips does, with Boat
     * objects.
     */
    private void placeEnemyShips() {
        byte ship1s = 0;
        byte ship2s = 0;
        byte ship3s = 0;
        byte ship4s = 0;
        // reset enemy cells
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                enemyGrid[x][y] = new Cell();
            }
        }
        
        // place large ships
        while (ship4s < 1) {
            byte x, y;
            x = (byte) (GameUtil.nextRandom() % (gridWidth - 1));
            y = (byte) (GameUtil.nextRandom() % (gridHeight - 1));
            if (enemyGrid[x][y].visible) {
                // Slot 0 without incrementing; later ships pre-increment, and the final increment
                // makes enemyShipCount 10.
                enemyShips[enemyShipCount] = new Boat((short) 6, x, y);
                
                ship4s++;
            }
        }

        // place medium large ships
        while (ship3s < 2) {
            int dir = GameUtil.nextRandom() % 2;
            byte x, y;
            if (dir == 0) {
                x = (byte) (GameUtil.nextRandom() % (gridWidth - 2));
                y = (byte) (GameUtil.nextRandom() % (gridHeight));
                if (!enemyGrid[x][y].visible || !enemyGrid[x + 1][y].visible || !enemyGrid[x + 2][y].visible) {
                    continue;
                }
                
                enemyShips[++enemyShipCount] = new Boat((short) 4, x, y);
                ship3s++;
            }
            else {
                x = (byte) (GameUtil.nextRandom() % (gridWidth));
                y = (byte) (GameUtil.nextRandom() % (gridHeight - 2));
                if (!enemyGrid[x][y].visible || !enemyGrid[x][y + 1].visible || !enemyGrid[x][y + 2].visible) {
                    continue;
                }

                enemyShips[++enemyShipCount] = new Boat((short) 5, x, y);
                ship3s++;
            }
        }

        //place medium ships
        while (ship2s < 3) {
            int dir = GameUtil.nextRandom() % 2;
            byte x, y;
            if (dir == 0) {
                x = (byte) (GameUtil.nextRandom() % (gridWidth - 1));
                y = (byte) (GameUtil.nextRandom() % (gridHeight));
                
                if (!enemyGrid[x][y].visible || !enemyGrid[x + 1][y].visible) {
                    continue;
                }

                enemyShips[++enemyShipCount] = new Boat((short) 2, x, y);
                ship2s++;
            }
            else {
                x = (byte) (GameUtil.nextRandom() % (gridWidth));
                y = (byte) (GameUtil.nextRandom() % (gridHeight - 1));
                if (!enemyGrid[x][y].visible || !enemyGrid[x][y + 1].visible) {
                    continue;
                }

                enemyShips[++enemyShipCount] = new Boat((short) 3, x, y);
                ship2s++;
            }
        }

        // place small ships
        while (ship1s < 4) {
            byte x, y;
            x = (byte) (GameUtil.nextRandom() % gridWidth);
            y = (byte) (GameUtil.nextRandom() % gridHeight);
            if (enemyGrid[x][y].visible) {
                enemyShips[++enemyShipCount] = new Boat((short) 1, x, y);
                ship1s++;
            }
        }
        
        enemyShipCount++;
    }





    /**
     * Draws the name, with the edited character blinking on mode % 2, and the 28-cell picker in
     * rows of 7 with the selected cell in white.
     */
    private void drawNameEntry(Graphics g) {
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // draw letters
        g.setColor(0xff9d11);
        g.drawString(GameUtil.getText(21), 15, 15, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; ++i) {
            if (i != charPos || GameUtil.mode % 2 == 0) {
                g.drawChar(names[i], 100 + i * 15, 15, Graphics.TOP | Graphics.LEFT);
            }
        }
        // draw all letters to choose
        for (int i = 0; i < 28; ++i) {
            if (i == letterPos) {
                g.setColor(0xffffff);
            }
            switch (i) {
                case 26:
                    // Cell i sits at x 15 + 22 × (i % 7), y 50 + 30 × (i / 7), e.g. 'J' (9) at
                    // (59, 80).
                    g.drawChar('_', 15 + 22 * (i % 7), 50 + 30 * (i / 7), Graphics.TOP | Graphics.LEFT);
                    break;
                    
                case 27:
                    g.drawString(GameUtil.getText(23), 9 + 22 * (i % 7), 50 + 30 * (i / 7), Graphics.TOP | Graphics.LEFT);
                    break;
                    
                default:
                    g.drawChar((char) ('A' + i), 15 + 22 * (i % 7), 50 + 30 * (i / 7), Graphics.TOP | Graphics.LEFT);
                    break;
            }
            if (i == letterPos) {
                g.setColor(0xff9d11);
            }
        }
        // draw info
        g.setColor(0xffff00);
        g.drawString(GameUtil.getText(22), 10, 123, Graphics.BOTTOM |
                Graphics.LEFT);
        // draw command
        g.drawString(GameUtil.getText(19), 118, 123, Graphics.BOTTOM |
                Graphics.RIGHT);
    }
    
    /**
     * Select keys write at charPos, right soft saves the name, arrows move the picker; all keys
     * are cleared afterwards.
     */
    private void handleNameInput() {
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_SELECT) || consumeKey(BIT_NUM5)) {
            switch (letterPos) {
                // Writes a blank and advances; charPos stops at 2, so later picks overwrite the
                // last character.
                case 26:
                    names[charPos] = '_';
                    if (charPos < 2) {
                        ++charPos;
                    }
                    break;
                
                // move back
                case 27:
                    if (charPos > 0) {
                        --charPos;
                    }
                    break;
                    
                default:
                    names[charPos] = (char) (letterPos + 'A');
                    if (charPos < 2) {
                        ++charPos;
                    }
                    break;
            }
        }
        else if (consumeKey(BIT_SOFT_RIGHT)) {
            setScreen(SCREEN_RANKTABLE);
            rankNames[rankNames.length - 1] = String.valueOf(names);
            rankScores[rankScores.length - 1] = GameUtil.count;
            saveRanks();
            names = null;
        }
        else {
            if (consumeKey(BIT_LEFT)) {
                --letterPos;
                if (letterPos < 0) {
                    letterPos = 27;
                }
            }
            else {
                if (consumeKey(BIT_RIGHT)) {
                    ++letterPos;
                    if (letterPos >= 28) {
                        letterPos = 0;
                    }
                }
                else {
                    // Up/down move a whole row with wraparound, e.g. letterPos 3 up gives −4 + 28
                    // = 24.
                    if (consumeKey(BIT_UP)) {
                        letterPos -= 7;
                        if (letterPos < 0) {
                            letterPos += 28;
                        }
                    }
                    else {
                        if (consumeKey(BIT_DOWN)) {
                            letterPos += 7;
                            if (letterPos >= 28) {
                                letterPos -= 28;
                            }
                        }
                    }
                }
            }
        }
        clearKeys();
    }
    
    
    /**
     * Goes straight to the target screen when the type is already bought; otherwise remembers it
     * and sets screenState directly, skipping setScreen's setup and key clearing.
     */
    private void requestPurchase(byte act, byte purchType) {
        if (purchaser.purchased[purchType]) {
            setScreen(act);
            return;
        }
        gotoscr = act;
        screenState = SCREEN_PURCHASE;
        payState = 0;
        flag = purchType;
    }
    
    /**
     * Purchase flow over three payStates: offer, waiting for purchaser.done, then the result until
     * '*' is pressed.
     */
    private void drawPurchaseScreen(Graphics g) {
        
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        
        g.setColor(0xffffff);
        
        switch (payState) {
            case 0:
                g.drawString("购买", 0, 123, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("不购买", 128, 123, Graphics.BOTTOM | Graphics.RIGHT);
                
                switch (flag) {
                    case 0:
                        g.drawString("是否感到非常危急", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("你可以请求轰炸支援。", 64, 25, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("只需要花一元购买", 64, 40, Graphics.TOP | Graphics.HCENTER);
                        if (consumeKey(BIT_SOFT_LEFT)) {
                            payState = 1;
                            purchaser.spt_purchase(flag);
                        }
                        else if (consumeKey(BIT_SOFT_RIGHT)) {
                            setScreen(gotoscr);
                        }
                        else {
                            // Returning when no key was pressed only ends this frame's drawing.
                            return;
                        }
                        break;
                    case 1:
                        g.drawString("您只需花一元购买", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("便可开始游戏。", 64, 25, Graphics.TOP | Graphics.HCENTER);
                        if (consumeKey(BIT_SOFT_LEFT)) {
                            payState = 1;
                            purchaser.spt_purchase(flag);
                        }
                        else if (consumeKey(BIT_SOFT_RIGHT)) {
                            unlocked = false;
                            setScreen(SCREEN_MAIN);
                        }
                        else {
                            return;
                        }
                        break;
                    case 2:
                        g.drawString("您需要花一元购买后", 64, 10, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("才会进入第三关。", 64, 25, Graphics.TOP | Graphics.HCENTER);
                        if (consumeKey(BIT_SOFT_LEFT)) {
                            payState = 1;
                            purchaser.spt_purchase(flag);
                        }
                        else if (consumeKey(BIT_SOFT_RIGHT)) {
                            unlocked = false;
                            setScreen(SCREEN_MAIN);
                        }
                        break;
                }
                break;

            case 1:
                g.drawString("购买中，请稍等", 64, 30, Graphics.TOP | Graphics.HCENTER);
                // Polled each frame; once done, the result is read from purchased[flag] in
                // payState 2.
                if (purchaser.done) {
                    payState = 2;
                    purchaser.spt_release();
                }
                break;

            case 2:
                g.drawString(purchaser.purchased[flag] ? "购买成功" : "购买失败", 64, 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按'*'键继续", 64, 60, Graphics.TOP | Graphics.HCENTER);
                if (consumeKey(BIT_STAR)) {
                    // Success goes to the target screen; on failure type 0 still continues and the
                    // other types go back to the menu locked.
                    if (purchaser.purchased[flag]) {
                        setScreen(gotoscr);
                    }
                    else {
                        switch (flag) {
                            case 0:
                                setScreen(gotoscr);
                                break;
                            default:
                                setScreen(SCREEN_MAIN);
                                unlocked = false;
                                break;
                        }
                    }
                }
        }
    }
    
    /**
     * Any of left soft, fire or right soft returns to the main menu.
     */
    private void drawConfirmMenu(Graphics g) {
        if (consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_FIRE)) {
            setScreen(SCREEN_MAIN);
            clearKeys();
            return;
        }
        else if (consumeKey(BIT_SOFT_RIGHT)) {
            setScreen(SCREEN_MAIN);
            clearKeys();
            return;
        }
        
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        // draw selected text
        if (consumeKey(BIT_LEFT)) {
            if (menuSelY == 73) {
                menuSelY = 59;
                clearKeys();
            }
        }
        if (consumeKey(BIT_RIGHT)) {
            if (menuSelY == 59) {
                menuSelY = 73;
                clearKeys();
            }
        }
        
        g.setClip(0, 0, 128, 128);
        g.setColor(0x15341c);
        g.fillRect(0, 74, 128, 60);
        
        g.setColor(0x56665e);
        g.fillRect(menuSelY + 3, 97, 15, 14);
        //draw frame
        g.setColor(0xffffff);
        g.drawRect(menuSelY + 3, 97, 15, 14);

        //draw text
        g.drawString(GameUtil.getText(GameUtil.imageIdsA[3]), 64, 79, Graphics.TOP |
                Graphics.HCENTER);
        g.drawString(GameUtil.getText(17), 44, 99, Graphics.TOP |
                Graphics.HCENTER);
        
        g.drawString(GameUtil.getText(25), 70, 99, Graphics.TOP |
                Graphics.HCENTER);
        g.drawString(GameUtil.getText(26), 84, 99, Graphics.TOP |
                Graphics.HCENTER);
                
        // draw command menu
        g.setColor(0x000000);
        g.fillRect(0, 112, 128, 16);
        g.setColor(0xffffff);
        g.drawString("确定", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("取消", 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    
    /**
     * Lists the first five entries 20 px apart from y 35; right soft, left soft or fire return to
     * the menu.
     */
    private void drawRankTable(Graphics g) {
        // go back to menu
        if (consumeKey(BIT_SOFT_RIGHT) || consumeKey(BIT_SOFT_LEFT) || consumeKey(BIT_FIRE)) {
            setScreen(SCREEN_MAIN);
            clearKeys();
            return;
        }
        
        // draw background
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // draw title
        g.setColor(0xffffff);
        g.drawString(GameUtil.getText(3), 64, 10, Graphics.TOP | Graphics.HCENTER);
        
        for (int i = 0; i < 5; ++i) {
            // draw ranking
            g.drawString("" + (i + 1), 10, 35 + i * 20, Graphics.LEFT |
                         Graphics.TOP);
            // draw names
            g.drawString(rankNames[i], 40, 35 + i * 20, Graphics.LEFT | Graphics.TOP);
            // draw score
            g.drawString("" + rankScores[i], 128 - 10, 35 + i * 20, Graphics.RIGHT |
                         Graphics.TOP);
        }
    }
    
    /**
     * Quicksort in descending order of score, swapping names with scores; pivot is the first score
     * of the range.
     */
    private void sortRanks(int l, int r) {
        int i = l;
        int j = r;
        int x = rankScores[l];
        while (i < j) {
            while(rankScores[i] > x) {
                ++i;
            }
            while(rankScores[j] < x) {
                --j;
            }
            // Values equal to the pivot may swap too; moving both indexes past the swap lets the
            // loop end.
            if (i <= j) {
                int tmp = rankScores[i]; rankScores[i] = rankScores[j]; rankScores[j] = tmp;
                String str = rankNames[i]; rankNames[i] = rankNames[j]; rankNames[j] = str;
                ++i;
                --j;
            }
        }
        if (j > l) {
            sortRanks(l, j);
        }
        if (i < r) {
            sortRanks(i, r);
        }
    }
    
    /**
     * Reads five UTF name and int score pairs from the "rank" record; a missing record keeps the
     * defaults, and a failed read keeps the pairs read before it.
     */
    private void loadRanks() {
        byte[] data;
        if ((data = GameUtil.accessRecord(true, null, "rank")) == null) {
            return;
        }
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < 5; ++i) {
                rankNames[i] = dis.readUTF();
                rankScores[i] = dis.readInt();
            }
            bais.close();
            dis.close();
        }
        catch (Exception error)
        {
        }
    }
    
    private void saveRanks() {
        // Sorting all six slots drops the lowest of the old five and the new entry into slot 5,
        // which is not written.
        sortRanks(0, rankNames.length - 1);
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Same order and format as loadRanks reads.
            for (int i = 0; i < 5; ++i) {
                dos.writeUTF(rankNames[i]);
                dos.writeInt(rankScores[i]);
            }
            GameUtil.accessRecord(false, baos.toByteArray(), "rank");
            dos.close();
            baos.close();
        }
        catch (Exception error)
        {
        }
    }
}
