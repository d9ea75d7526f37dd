/*
 * Drives the two purchase points through Phone. One is the air strike offer, reached by missing
 * until the computer has destroyed units; the other is the chapter gate, reached by winning
 * chapter 1 and reading on. Each is bought unpaid, declined, and bought paid by setting
 * OperatorBilling's paid answer before buy. Paid paths go on to check the strike's blast and the
 * later chapters' boards and stories.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 7 and 8: the air strike offer and the chapter gate, unpaid, declined and paid (the
 * billing stand-in answering paid at the test's own call).
 */
public class PurchaseTest {

    /**
     * shows() matches whole drawn strings, so these must equal complete strings of the offer
     * screens.
     */
    private static final String STRIKE_OFFER = "是否感到非常危急";
    private static final String GATE_OFFER = "才会进入后面的关卡。";

    /**
     * Battle until the computer has destroyed enough units for the strike to be offered.
     */
    private static Phone strikeOffered() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        // missUntil does not decline the offer here, because the offer is itself the done
        // condition.
        phone.missUntil(() -> phone.shows(STRIKE_OFFER), (x, y) -> { });
        assertTrue(phone.shows(STRIKE_OFFER));
        // At most 7 of 10 left means the computer destroyed at least three units before the offer.
        assertTrue(BattleCanvas.enemyFleetCount <= 7);
        return phone;
    }

    /**
     * Buys the offered item and waits for the billing service's answer.
     */
    private static void buy(Phone phone) throws InterruptedException {
        // The left soft key buys, and the waiting message shows at once, before billing answers.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.shows("购买中，请稍等"));
        // Billing answers on Shop's own thread, so this polls in real time: up to 100 x 20 ms,
        // drawing a frame each time, until the continue prompt shows.
        for (int i = 0; i < 100 && !phone.shows("按'*'键继续"); i++) {
            Thread.sleep(20);
            phone.frame();
        }
    }

    /**
     * The user's next turns, missing; fails if the strike is offered again.
     */
    private static void playOnWithoutOffer(Phone phone) {
        // At most three turns, stopping early if the battle ends.
        for (int turn = 0; turn < 3 && phone.canvas.scrollStep == 10; turn++) {
            phone.frame();
            assertFalse(phone.shows(STRIKE_OFFER));
            int[] free = phone.unshotCell(false);
            phone.shoot(free[0], free[1]);
            phone.until(() -> {
                assertFalse(phone.shows(STRIKE_OFFER));
                // Nothing declines here, so an offer shown again fails the assertion.
                return phone.canvas.scrollStep != 10 || phone.canvas.playerView && !phone.canvas.fireRequested;
            }, 2000);
        }
    }

    @Test
    public void unpaidStrikeFailsAndPlayGoesOnDecliningAlsoStopsTheOffer() throws Exception {
        Phone phone = strikeOffered();
        buy(phone);
        assertTrue(phone.shows("购买失败"));
        phone.press(Phone.STAR);
        playOnWithoutOffer(phone);
        // A fresh game is needed for the declined path, since the first game's offer is used up.
        phone = strikeOffered();
        phone.press(Phone.SOFT_RIGHT);
        playOnWithoutOffer(phone);
    }

    @Test
    public void paidStrikeCallsThePlaneOnTheChosenTargetAndBlastsItsWholeRowAndColumn() throws Exception {
        Phone phone = strikeOffered();
        // Paid must be set before buy, since run reads the charge result on its own thread.
        OperatorBilling.setPaidForTests(true);
        buy(phone);
        assertTrue(phone.shows("购买成功"));
        phone.press(Phone.STAR);
        phone.frame();
        // State 15 is held until the strike ends.
        assertEquals(15, phone.canvas.scrollStep);
        phone.until(() -> phone.shows("请求轰炸支援，完毕"), 20);
        phone.until(() -> phone.shows("请报告轰炸目标，完毕"), 40);
        phone.until(() -> phone.canvas.showTarget, 40);
        PlayerFleet target = phone.canvas.playerFleets[9];
        // Aiming at the one-cell unit at index 9 makes sure the blast destroys at least one unit.
        phone.press(target.col < phone.canvas.cursorX ? Phone.LEFT : Phone.RIGHT, Math.abs(target.col - phone.canvas.cursorX));
        phone.press(target.row < phone.canvas.cursorY ? Phone.UP : Phone.DOWN, Math.abs(target.row - phone.canvas.cursorY));
        phone.press('5');
        phone.until(() -> phone.drew(phone.canvas.planeImage), 20);
        phone.until(() -> phone.canvas.scrollStep != 15, 60);
        // The whole of column target.col and row target.row is shot.
        for (int i = 0; i < 10; i++) {
            assertTrue(BattleCanvas.playerCells[target.col][i].shot);
            assertTrue(BattleCanvas.playerCells[i][target.row].shot);
        }
        // Counts units with at least one unshot cell. Matching playerFleetCount means every unit
        // the blast fully covered was destroyed, the target among them.
        int standing = 0;
        for (PlayerFleet unit : phone.canvas.playerFleets) {
            boolean covered = true;
            for (int x = unit.col; x < unit.col + unit.width; x++) {
                for (int y = unit.row; y < unit.row + unit.height; y++) {
                    covered &= BattleCanvas.playerCells[x][y].shot;
                }
            }
            standing += covered ? 0 : 1;
        }
        assertTrue(standing < 10);
        assertEquals(standing, BattleCanvas.playerFleetCount);
    }

    /**
     * Wins chapter 1 and reads chapter 2's story up to the purchase screen for item 1.
     */
    private static Phone gateOffered() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        phone.winLevel();
        // State 0 with the first line of chapter 2's story.
        phone.until(() -> phone.canvas.scrollStep == 0 && phone.shows("前方是雪山，只有一条通"), 60);
        // Three pages then lead to the purchase screen.
        phone.readPages(3);
        phone.frame();
        assertTrue(phone.shows(GATE_OFFER));
        return phone;
    }

    private static void assertMenuWithContinueLocked(Phone phone) {
        phone.frame();
        phone.press(Phone.RIGHT);
        assertEquals(0x939393, phone.colourOf("继续游戏"));
    }

    @Test
    public void unpaidOrDeclinedGateLeadsToTheMenuWithContinueLocked() throws Exception {
        Phone phone = gateOffered();
        buy(phone);
        assertTrue(phone.shows("购买失败"));
        phone.press(Phone.STAR);
        assertMenuWithContinueLocked(phone);
        phone = gateOffered();
        phone.press(Phone.SOFT_RIGHT);
        assertMenuWithContinueLocked(phone);
    }

    private static void assertBoardTop(int colour) {
        // Samples the pre-rendered board at (100, 5); the colour differs with each chapter's
        // board.
        assertEquals(colour, Phone.pixel(Game.boardImage, 100, 5));
    }

    @Test
    public void paidGateOpensTheSnowAndBaseChaptersThenTheClosingStoryAndTheLogo() throws Exception {
        Phone phone = gateOffered();
        OperatorBilling.setPaidForTests(true);
        buy(phone);
        assertTrue(phone.shows("购买成功"));
        phone.press(Phone.STAR);
        phone.frame();
        // The same UP, 5, 5 that randomLayout and toBattle use then bring the battle, state 10.
        assertEquals(4, phone.canvas.scrollStep);
        assertBoardTop(0xDDE8F0);
        phone.press(Phone.UP);
        phone.press('5');
        phone.press('5');
        assertEquals(10, phone.canvas.scrollStep);
        phone.winLevel();
        // Winning chapter 2 leads to the next chapter's story; six pages then lead to its layout.
        phone.until(() -> phone.shows("长官，我们终于找到了敌"), 60);
        phone.readPages(6);
        phone.frame();
        assertBoardTop(0x555555);
        phone.press(Phone.UP);
        phone.press('5');
        phone.press('5');
        phone.winLevel();
        // Winning the last battle shows the closing story, two pages, and then the title prompt
        // again.
        phone.until(() -> phone.shows("　阿巴登山谷的战役终于"), 60);
        phone.readPages(2);
        phone.until(() -> phone.shows("按任意键进入游戏"), 60);
    }
}
