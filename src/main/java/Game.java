/*
 * Static state shared by every screen: the frame counter, score, sound flag, the pre-rendered
 * board and its Graphics, and random numbers. It also provides image loading, single-record
 * storage and the strings. Strings are looked up by numeric id, and the id arrays tie menu and
 * help entries to them. The class cannot be instantiated; everything is reached statically.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * State and services shared by the screens: the animation counter, the score, the sound setting,
 * the pre-rendered board, random numbers, images, records and the program's strings.
 */
public final class Game {

    /**
     * Animation counter, cycled 0 to 3 by BattleCanvas.run.
     */
    public static int frame;
    public static int score;
    public static boolean soundEnabled;
    /**
     * The 400x208 board image of the current chapter and its Graphics.
     */
    public static Image boardImage;
    public static Graphics boardGraphics;

    /**
     * Ids into TEXTS: the main menu's items in activateMenuItem's order.
     */
    public static final int[] menuItems = {0, 1, 2, 4, 7};
    /**
     * Unit type names by unitMenuIndex: 2x2 tank, three-cell rocket launcher, two-cell howitzer,
     * one-cell tank.
     */
    public static final int[] unitNames = {9, 10, 11, 12};
    /**
     * Ids at the same index form one help topic: title 13 with body 16, 14 with 24, and 15 with
     * 27.
     */
    public static final int[] topicTitles = {13, 14, 15};
    public static final int[] topicBodies = {16, 24, 27};

    /**
     * Entries are reached only by index, so inserting or reordering one shifts every id in the
     * arrays above and every literal id passed to text.
     */
    private static final String[] TEXTS = {
        "开始游戏",
        "继续游戏",
        "声音设置",
        "排行榜",
        "游戏帮助",
        "帮助主题",
        "游戏帮助",
        "退出游戏",
        "方向键移动光标，5键或确认键开炮。\n"
            + "布阵时可选随机布阵或手动布阵：左右键选择战车，5键选定，方向键移动，"
            + "7键转换方向，5键放置，1键清空重来。\n"
            + "战斗中击中敌人可继续开炮并累计连击，未击中则轮到敌方开炮。"
            + "7键开关网格阴影。\n"
            + "消灭敌方全部战车即可进入下一关，我方战车全灭则战斗失败。\n"
            + "左软键返回主菜单，右软键暂停。",
        "超级装甲战车",
        "自行火箭炮",
        "自行榴弹炮",
        "主战坦克",
        "操作说明",
        "战斗规则",
        "轰炸支援",
        "方向键移动光标，5键或确认键开炮，7键开关网格阴影。左软键返回主菜单，右软键暂停。",
        "声音",
        "载入中...",
        "确定",
        "返回",
        "请输入名字",
        "选择",
        "退格",
        "双方各有十辆战车。击中敌人可继续开炮，未击中则轮到对方。先消灭对方全部战车的一方获胜。",
        "开",
        "关",
        "我方损失三辆以上战车且少于敌方时，可以请求一次轰炸支援，炸毁目标所在的整行和整列。"
    };

    private static final Random random = new Random();

    private Game() {
    }

    public static String text(int id) {
        // An id outside 0 to 27 throws ArrayIndexOutOfBoundsException.
        return TEXTS[id];
    }

    public static String[] textList(int[] ids) {
        String[] list = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            list[i] = TEXTS[ids[i]];
        }
        return list;
    }

    /**
     * A pseudo-random int that is never negative.
     */
    public static int nextRandom() {
        // The unsigned shift clears the sign bit, giving 0 to Integer.MAX_VALUE. For example, -2
        // becomes 2147483647. Callers can then take a remainder without getting a negative value.
        return random.nextInt() >>> 1;
    }

    /**
     * Returns null when the image is missing or fails to load.
     */
    public static Image getImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The record store name holds one record. Reading returns it, or null when there is none;
     * writing stores data as that record, creating the store when needed, and returns null.
     */
    public static byte[] accessRecord(boolean read, byte[] data, String name) {
        RecordStore store = null;
        try {
            // The store is created only when writing. Reading a store that does not exist throws,
            // and the catch turns that into the null result.
            store = RecordStore.openRecordStore(name, !read);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Record ids start at 1, so 0 marks an empty store. Only the first enumerated record
            // is used.
            int id = records.hasNextElement() ? records.nextRecordId() : 0;
            // The enumeration is released before the store is read or written.
            records.destroy();
            if (read) {
                return id == 0 ? null : store.getRecord(id);
            }
            if (id == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // a store that does not exist yet reads as no record
        } finally {
            // Closing in finally keeps the store's open count balanced even when getRecord or a
            // write throws; a failure of the close itself is ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        // Every write ends here, as does any failure, so a failed write returns the same null as a
        // successful one.
        return null;
    }
}
