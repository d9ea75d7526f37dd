/*
 * Runs CovertMIDlet headless in the test JVM, stops its drawing thread and advances the game only
 * by painting one frame at a time onto a 176x208 offscreen image. A Recorder Graphics logs each
 * frame's strings, their colours and its images, so tests can ask what the last frame showed. On
 * top of this sit key presses and waits, navigation from the logo to the battle, aiming and
 * firing, and whole loops of misses or hits.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * CovertMIDlet started by MicroEmulator headless in the test JVM and played with its keys. The
 * canvas loop is stopped, so each frame() is one paint onto an offscreen image; the strings that
 * frame drew are kept in texts, with their colours, and the images it drew in images.
 */
final class Phone {

    /**
     * Passed unchanged to keyPressed: negative codes for arrows, fire and soft keys, the character
     * itself for digits and star.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = '*';

    final CovertMIDlet midlet;
    final BattleCanvas canvas;
    final Image screen;
    /**
     * Cleared at the start of each frame, so they hold only the last frame's drawing; texts and
     * colours stay index-aligned.
     */
    final List<String> texts = new ArrayList<String>();
    final List<Integer> colours = new ArrayList<Integer>();
    final List<Image> images = new ArrayList<Image>();

    Phone() throws Exception {
        // Each Phone starts unpaid; a test that wants a paid purchase sets that itself before
        // buying.
        OperatorBilling.setPaidForTests(false);
        // static, so as in a new VM the computer's hunt of an earlier game is not carried over
        BattleCanvas.hunting = false;
        Headless.main(new String[] {"--appclassloader", "system", "CovertMIDlet"});
        midlet = (CovertMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls for up to 200 x 25 ms = 5 s until the canvas becomes current.
        for (int i = 0; i < 200 && !(midlet.display != null && midlet.display.getCurrent() instanceof BattleCanvas); i++) {
            Thread.sleep(25);
        }
        canvas = (BattleCanvas) midlet.display.getCurrent();
        // From here only frame() paints, so animations and turns move on only as the test draws
        // frames.
        canvas.stopThread();
        // lets a frame the loop may be drawing end
        Thread.sleep(250);
        screen = Image.createImage(176, 208);
    }

    void frame() {
        texts.clear();
        colours.clear();
        images.clear();
        // Each call is one paint through the Recorder onto the offscreen image.
        canvas.paint(new Recorder(screen.getGraphics()));
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * Draws frames until the condition holds, at most limit of them.
     */
    void until(Condition condition, int limit) {
        // The condition is checked before each frame, so one that already holds draws nothing; the
        // final check also counts the limit-th frame.
        for (int i = 0; i < limit && !condition.holds(); i++) {
            frame();
        }
        if (!condition.holds()) {
            // The message includes the last frame's strings to show where play stood.
            throw new AssertionError("not reached in " + limit + " frames; showing " + texts);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Presses a key, draws one frame with it held, releases it and draws another.
     */
    void press(int code) {
        // One frame is drawn with the key down and another after its release, so code reacting to
        // either event sees it.
        canvas.keyPressed(code);
        frame();
        canvas.keyReleased(code);
        frame();
    }

    void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    boolean shows(String text) {
        return texts.contains(text);
    }

    boolean drew(Image image) {
        return images.contains(image);
    }

    int colourOf(String text) {
        // Throws if the string was not drawn in the last frame, because indexOf then returns -1.
        return colours.get(texts.indexOf(text));
    }

    int pixel(int x, int y) {
        return pixel(screen, x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Presses the soft key that shows the command of this type, as on a form.
     */
    void command(int type) {
        Displayable current = midlet.display.getCurrent();
        // Finds the soft key bound to a command of that type and delivers the command as a press
        // on it would.
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getCommandType() == type) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current);
                return;
            }
        }
        throw new AssertionError("no soft key for command type " + type);
    }

    /**
     * Logo pages, title screen, any key, main menu.
     */
    void toMenu() {
        until(() -> shows("按任意键进入游戏"), 60);
        press('1');
        until(() -> shows("开始游戏"), 30);
    }

    /**
     * From the main menu's first item: steps right and activates.
     */
    void menu(int item) {
        // item RIGHT presses from the first item, so menu(0) presses only FIRE.
        press(RIGHT, item);
        press(FIRE);
    }

    /**
     * Through the loading bar to chapter 1's first story page.
     */
    void newGame() {
        toMenu();
        menu(0);
        until(() -> shows("　战争的形势已经愈加严"), 30);
    }

    /**
     * Waits for each page to be shown in full, then turns it with 5.
     */
    void readPages(int pages) {
        for (int i = 0; i < pages; i++) {
            until(() -> canvas.storyDone, 40);
            press('5');
        }
    }

    /**
     * Random layout of the user's units, chapter 1.
     */
    void randomLayout() {
        newGame();
        readPages(7);
        until(() -> shows("随机布阵"), 5);
        // UP then 5 picks the random layout option.
        press(UP);
        press('5');
    }

    /**
     * Random layout, then 5 past the layout and the hint into the battle.
     */
    void toBattle() {
        randomLayout();
        press('5');
        press('5');
    }

    /**
     * Moves the battle cursor to the cell with the arrows and fires.
     */
    void shoot(int x, int y) {
        // Horizontal first, then vertical. From cursor (2,5) to (4,1) that is two RIGHT and four
        // UP, each press taking two frames, then 5 fires.
        press(x < canvas.cursorX ? LEFT : RIGHT, Math.abs(x - canvas.cursorX));
        press(y < canvas.cursorY ? UP : DOWN, Math.abs(y - canvas.cursorY));
        press('5');
    }

    /**
     * Frames until the user may aim again, declining the air strike if it is offered.
     */
    void awaitUserTurn() {
        until(() -> {
            if (shows("不购买")) {
                press(SOFT_RIGHT);
            }
            // Also stops once the battle state leaves 10, so a finished level ends the wait.
            // Otherwise it waits for the user's view with no fire pending and the tick back at 0,
            // declining the strike offer along the way.
            return canvas.scrollStep != 10 || canvas.playerView && !canvas.fireRequested && canvas.frameTick == 0;
        }, 2000);
    }

    /**
     * An unshot cell on the left board, free or taken by a unit as asked.
     */
    int[] unshotCell(boolean taken) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                Cell cell = BattleCanvas.playerCells[x][y];
                // vacant != taken: asking for a taken cell wants a non-vacant one. The scan runs
                // down each column, so (0,0), then (0,1).
                if (!cell.shot && cell.vacant != taken) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /**
     * Plays the battle, the user missing every shot, until the computer has destroyed units or the
     * level ends. Each new computer shot goes to the listener.
     */
    void missUntil(Condition done, ShotListener listener) {
        boolean[][] seen = new boolean[10][10];
        // Each pass is one user miss followed by the computer's turn.
        while (canvas.scrollStep == 10 && !done.holds()) {
            int[] cell = unshotCell(false);
            if (cell == null) {
                // No free unshot cell is left on the left board, so no miss is possible.
                return;
            }
            shoot(cell[0], cell[1]);
            until(() -> {
                // The whole right board is scanned each frame. seen reports each new shot once, in
                // scan order when several land between frames.
                for (int x = 0; x < 10; x++) {
                    for (int y = 0; y < 10; y++) {
                        if (BattleCanvas.enemyCells[x][y].shot && !seen[x][y]) {
                            seen[x][y] = true;
                            listener.shot(x, y);
                        }
                    }
                }
                // The offer is declined unless it is itself the done condition, which PurchaseTest
                // relies on.
                if (shows("不购买") && !done.holds()) {
                    press(SOFT_RIGHT);
                }
                return done.holds() || canvas.scrollStep != 10 || canvas.playerView && !canvas.fireRequested && canvas.frameTick == 0;
            }, 4000);
        }
    }

    interface ShotListener {
        void shot(int x, int y);
    }

    /**
     * Shoots every cell of the computer's units; a hit keeps the turn, so this wins the level.
     */
    void winLevel() {
        int[] cell;
        // Every hit keeps the turn. The loop ends when no unit cell is unshot or the battle state
        // leaves 10.
        while ((cell = unshotCell(true)) != null && canvas.scrollStep == 10) {
            shoot(cell[0], cell[1]);
            until(() -> canvas.scrollStep != 10 || !canvas.fireRequested, 40);
        }
    }

    /**
     * Draws into the offscreen image and records every string with its colour.
     */
    private final class Recorder extends Graphics {
        private final Graphics target;

        Recorder(Graphics target) {
            this.target = target;
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            // The colour current at drawing time, alpha dropped, stored at the same index as its
            // string.
            colours.add(target.getColor() & 0xFFFFFF);
            target.drawString(s, x, y, anchor);
        }

        /**
         * Characters drawn one at a time are not recorded, so shows() finds only whole strings.
         */
        public void drawChar(char c, int x, int y, int anchor) {
            target.drawChar(c, x, y, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
            target.drawImage(img, x, y, anchor);
        }

        public void fillRect(int x, int y, int w, int h) {
            target.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            target.drawRect(x, y, w, h);
        }

        public void setColor(int rgb) {
            target.setColor(rgb);
        }

        public int getColor() {
            return target.getColor();
        }

        public void setClip(int x, int y, int w, int h) {
            target.setClip(x, y, w, h);
        }

        public void setFont(Font font) {
            target.setFont(font);
        }
    }
}
