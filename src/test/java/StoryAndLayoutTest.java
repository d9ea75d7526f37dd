/*
 * Checks a new game's loading text and story pages, then laying out the player's ten units either
 * at random or one by one with the cursor. Occupation is read from the static
 * BattleCanvas.enemyCells grid through coveredCells, and the number placed from
 * BattleCanvas.enemyFleetCount. Because these are static, they show whatever the current game has
 * done. For the manual path, manualLayout reaches unit selection, and place and placeTen must
 * start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 3, 4 and 5: a new game's loading and story, then random and manual layout.
 */
public class StoryAndLayoutTest {

    /**
     * Counts the non-vacant cells of the 10 by 10 grid. Ten placed units cover 20 of them in these
     * tests.
     */
    private static int coveredCells() {
        int covered = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                covered += BattleCanvas.enemyCells[x][y].vacant ? 0 : 1;
            }
        }
        return covered;
    }

    @Test
    public void newGameLoadsThenTurnsStoryPagesOnlyOnceShown() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.menu(0);
        // The loading text is drawn straight after menu(0), and the first story page follows
        // within 20 frames.
        assertTrue(phone.shows("载入中..."));
        phone.until(() -> phone.shows("　战争的形势已经愈加严"), 20);
        // A 5 pressed as soon as page 1 appears leaves it on screen. Pages turn only once
        // storyDone reports the page fully shown.
        phone.press('5');
        phone.frame();
        assertTrue(phone.shows("　战争的形势已经愈加严"));
        phone.until(() -> phone.canvas.storyDone, 20);
        phone.press(Phone.FIRE);
        // a second 5 while page 2 is still being revealed leaves it there
        phone.press('5');
        phone.frame();
        assertTrue(phone.shows("　于是有一天，总指挥部"));
    }

    @Test
    public void randomLayoutPlacesTenUnitsAndSevenLaysThemOutAgain() throws Exception {
        Phone phone = new Phone();
        phone.randomLayout();
        // After a random layout scrollStep is 6, all ten units are placed, and they cover 20
        // cells.
        assertEquals(6, phone.canvas.scrollStep);
        assertEquals(10, BattleCanvas.enemyFleetCount);
        assertEquals(20, coveredCells());
        // The vacancy map is copied so the relayout by 7 can be compared cell by cell.
        boolean[][] before = new boolean[10][10];
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                before[x][y] = BattleCanvas.enemyCells[x][y].vacant;
            }
        }
        phone.press('7');
        assertEquals(20, coveredCells());
        boolean moved = false;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                moved |= before[x][y] != BattleCanvas.enemyCells[x][y].vacant;
            }
        }
        // 7 keeps ten units on 20 cells but changes at least one cell. This fails only if the new
        // random layout repeats the old one exactly.
        assertTrue(moved);
        // The first 5 shows the prompt; the second starts the battle, where scrollStep is 10.
        phone.press('5');
        assertTrue(phone.shows("按5键开始战斗"));
        phone.press('5');
        assertEquals(10, phone.canvas.scrollStep);
    }

    /**
     * A new game's story read, then the layout menu's second option.
     */
    private static Phone manualLayout() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        // readPages(7) goes through the story. DOWN then picks the layout menu's second option,
        // and 5 enters manual layout.
        phone.readPages(7);
        phone.frame();
        phone.press(Phone.DOWN);
        phone.press('5');
        return phone;
    }

    /**
     * From unit selection: picks the shown type, moves from the start cell (4,4) by dx and dy,
     * turns it with 7 if asked, and places it.
     */
    private static void place(Phone phone, int dx, int dy, boolean turn) {
        // 5 takes the shown type. An offset of 0 gives Math.abs(0) presses, so it makes no move
        // whichever direction is chosen.
        phone.press('5');
        phone.press(dx < 0 ? Phone.LEFT : Phone.RIGHT, Math.abs(dx));
        phone.press(dy < 0 ? Phone.UP : Phone.DOWN, Math.abs(dy));
        if (turn) {
            phone.press('7');
        }
        phone.press('5');
        // The five frames after each placement let the game settle, so the next call starts from
        // unit selection again.
        phone.frames(5);
    }

    /**
     * From unit selection with none placed: the ten units, ending in the confirm dialog.
     */
    private static void placeTen(Phone phone) {
        // From (4,4) the offsets put units at (0,0), (0,2), (6,0) turned, (0,3), (0,4) turned and
        // (2,4) turned, then four at (0,9), (2,9), (4,9) and (6,9).
        place(phone, -4, -4, false);
        assertEquals(1, BattleCanvas.enemyFleetCount);
        assertTrue(phone.shows("剩余数量 2"));
        place(phone, -4, -2, false);
        place(phone, 2, -4, true);
        place(phone, -4, -1, false);
        place(phone, -4, 0, true);
        place(phone, -2, 0, true);
        for (int i = 0; i < 4; i++) {
            place(phone, -4 + 2 * i, 5, false);
        }
    }

    @Test
    public void manualLayoutPlacesTheTenUnitsThenTheConfirmDialogStartsTheBattle() throws Exception {
        Phone phone = manualLayout();
        phone.frame();
        // The first type shown is 超级装甲战车, which takes 4 cells. RIGHT shows 自行火箭炮 with 2 left, and
        // LEFT goes back so placeTen starts on the first type.
        assertTrue(phone.shows("超级装甲战车"));
        assertTrue(phone.shows("占地 4 格"));
        phone.press(Phone.RIGHT);
        assertTrue(phone.shows("自行火箭炮"));
        assertTrue(phone.shows("剩余数量 2"));
        phone.press(Phone.LEFT);
        placeTen(phone);
        // 重新布阵 clears the board; the unit picked next waits for the arrows, 7 and 5
        phone.press(Phone.DOWN);
        phone.press('5');
        // The empty grid shows the board was cleared. The count of 0 after five frames shows that
        // picking a unit alone places nothing.
        assertEquals(0, coveredCells());
        phone.press('5');
        phone.frames(5);
        assertEquals(0, BattleCanvas.enemyFleetCount);
        // key 1 clears and restarts in the same way
        phone.press('1');
        phone.press('5');
        placeTen(phone);
        assertEquals(10, BattleCanvas.enemyFleetCount);
        assertEquals(20, coveredCells());
        assertTrue(phone.shows("是否确认阵型"));
        // The unit turned with 7 at (6,0) runs down its column: it covers (6,2) and leaves (7,0)
        // empty.
        assertFalse(BattleCanvas.enemyCells[6][2].vacant);
        assertTrue(BattleCanvas.enemyCells[7][0].vacant);
        phone.press('5');
        // Confirming with 5 sets scrollStep to 50, unlike the 10 reached when a random layout's
        // battle starts.
        assertEquals(50, phone.canvas.scrollStep);
    }

    @Test
    public void placementIsRefusedOnATakenOrPartlyTakenSpotAndKey1ClearsTheBoard() throws Exception {
        Phone phone = manualLayout();
        // Offset (0,0) puts the first unit on (4,4). The next 5 picks a second unit, and 5 again
        // on the same cell is refused.
        place(phone, 0, 0, false);
        phone.press('5');
        phone.press('5');
        phone.frames(5);
        assertEquals(1, BattleCanvas.enemyFleetCount);
        // A refused unit stays at the cursor. Two cells left still overlaps and is refused, and
        // one cell up from there is accepted and fills enemyFleets[1].
        phone.press(Phone.LEFT, 2);
        phone.press('5');
        phone.frames(5);
        assertEquals(1, BattleCanvas.enemyFleetCount);
        phone.press(Phone.UP);
        phone.press('5');
        phone.frames(5);
        assertEquals(2, BattleCanvas.enemyFleetCount);
        assertNotNull(phone.canvas.enemyFleets[1]);
        // Picking a unit and pressing 1 asks 是否清空阵型并重新布阵. 5 agrees, and both the count and the
        // grid go back to zero.
        phone.press('5');
        phone.press('1');
        assertTrue(phone.shows("是否清空阵型并重新布阵"));
        phone.press('5');
        assertEquals(0, BattleCanvas.enemyFleetCount);
        assertEquals(0, coveredCells());
    }
}
