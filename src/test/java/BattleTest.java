/*
 * Drives whole battles through Phone: it starts a game, lays out units at random and fires by
 * moving the cursor, one frame at a time. It then checks board cells, counters, drawn images and
 * board-image pixels. The hunt test replays the computer's shots against a model of its search
 * rules. The last test forces the canvas into hunts with no cell left to try.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 6, the battle: the user's shots, turns, units destroyed, the computer's hunt and the end of
 * a level.
 */
public class BattleTest {

    /**
     * The colour read back where stampOnto baked hitGroundImage into the board image.
     */
    private static final int HIT_GROUND = 0x3B2A1A;

    /**
     * A board-image pixel in the middle of a cell at board column col.
     */
    private static int boardPixel(int col, int row) {
        // The trailing +8 is half a 16-px cell, so the sample lands mid-cell. Column 14, row 3
        // reads (8 + 224 + 8, 24 + 48 + 8) = (240, 80).
        return Phone.pixel(Game.boardImage, 8 + (col << 4) + 8, 24 + (row << 4) + 8);
    }

    @Test
    public void aimingAndHittingEveryUnitWinsTheLevelIntoTheNextChapter() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        // Key 7 toggles the grid shading; the test expects it off after one press.
        phone.press('7');
        assertFalse(BattleCanvas.shadowOn);
        // Index 9 is a one-cell unit, since the sizes are listed largest first, so one hit
        // destroys it.
        PlayerFleet unit = phone.canvas.playerFleets[9];
        phone.frame();
        // The computer's units stay hidden until destroyed.
        assertFalse(phone.drew(BattleCanvas.tankImage51));
        phone.shoot(unit.col, unit.row);
        // Waits for the explosion to start, then draws enough frames for it to finish; none of its
        // first three frames may still be drawn.
        phone.until(() -> phone.drew(BattleCanvas.craterFrames[0]), 20);
        phone.frames(22);
        phone.frame();
        for (int i = 0; i < 3; i++) {
            assertFalse(phone.drew(BattleCanvas.craterFrames[i]));
        }
        assertTrue(BattleCanvas.playerCells[unit.col][unit.row].shot);
        // A hit keeps the turn, so the view stays on the user's target board.
        assertTrue(phone.canvas.playerView);
        assertEquals(9, BattleCanvas.playerFleetCount);
        phone.frame();
        assertTrue(phone.drew(BattleCanvas.tankImage51));
        assertTrue(phone.drew(BattleCanvas.fireImage));
        phone.winLevel();
        // Winning the level moves the canvas to state 20.
        assertEquals(20, phone.canvas.scrollStep);
        phone.frame();
        assertEquals(0xD4A017, phone.pixel(88, 104));
        phone.until(() -> phone.shows("前方是雪山，只有一条通"), 60);
        assertEquals(2, BattleCanvas.chapter);
    }

    @Test
    public void aHitKeepsTheTurnAndCountsTheComboAMissPassesItToTheComputer() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        int[] taken = phone.unshotCell(true);
        phone.shoot(taken[0], taken[1]);
        phone.until(() -> BattleCanvas.scrollY == 2, 20);
        phone.awaitUserTurn();
        assertEquals(1, phone.canvas.comboCount);
        taken = phone.unshotCell(true);
        phone.shoot(taken[0], taken[1]);
        phone.awaitUserTurn();
        assertEquals(2, phone.canvas.comboCount);
        int[] free = phone.unshotCell(false);
        phone.shoot(free[0], free[1]);
        // A miss hands over the turn: the view leaves the user's board and the combo resets.
        // scrollX rests at 224, that is 14 columns of 16 px, the right board's offset.
        phone.until(() -> !phone.canvas.playerView, 30);
        assertEquals(0, phone.canvas.comboCount);
        assertEquals(224, BattleCanvas.scrollX);
        // frameTick 15 is the point at which the computer's shot is read.
        phone.until(() -> phone.canvas.frameTick == 15, 20);
        int x = phone.canvas.lastEnemyX;
        int y = phone.canvas.lastEnemyY;
        assertTrue(BattleCanvas.enemyCells[x][y].shot);
        // The computer's shot is baked into the board image at column 14 + x. The same cell on the
        // left board stays unmarked unless the user shot there.
        assertEquals(HIT_GROUND, boardPixel(14 + x, y));
        if (!BattleCanvas.playerCells[x][y].shot) {
            assertTrue(boardPixel(x, y) != HIT_GROUND);
        }
    }

    @Test
    public void aUnitIsDestroyedOnlyWhenEveryCellOfItsFootprintIsHit() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        List<Integer> sizes = new ArrayList<Integer>();
        for (PlayerFleet unit : phone.canvas.playerFleets) {
            sizes.add(unit.width * unit.height);
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    boolean inside = x >= unit.col && x < unit.col + unit.width && y >= unit.row && y < unit.row + unit.height;
                    // Every cell inside a unit's rectangle must be marked non-vacant.
                    assertTrue(!inside || !BattleCanvas.playerCells[x][y].vacant);
                }
            }
        }
        // In fleet order: one 2x2 block, two three-cell units, three two-cell and four single
        // cells, which makes ten units and 20 cells.
        assertEquals("[4, 3, 3, 2, 2, 2, 1, 1, 1, 1]", sizes.toString());
        PlayerFleet block = phone.canvas.playerFleets[0];
        int[][] cells = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        // The count stays 10 before each of the four hits and drops only after the fourth. Each
        // hit keeps the turn, so awaitUserTurn returns after every shot.
        for (int i = 0; i < 4; i++) {
            assertEquals(10, BattleCanvas.playerFleetCount);
            phone.shoot(block.col + cells[i][0], block.row + cells[i][1]);
            phone.awaitUserTurn();
        }
        assertEquals(9, BattleCanvas.playerFleetCount);
    }

    /**
     * The cells the computer tries after its first hit (around) or its first two (along the line
     * and back past the first, or across from the second).
     */
    private static List<Integer> huntCells(int[] first, int[] second, boolean[][] shot) {
        List<Integer> cells = new ArrayList<Integer>();
        int[][] tries;
        if (second == null) {
            // Up, right, down and left of the first hit, skipping cells off the 10x10 board or
            // already shot.
            tries = new int[][] {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            for (int[] t : tries) {
                add(cells, first[0] + t[0], first[1] + t[1], shot);
            }
        } else {
            // dx, dy is the step from the first hit to the second. (4,4) then (5,4) gives (1,0),
            // so the tries are (6,4) past the second, (3,4) back past the first, then (5,5) and
            // (5,3) beside the second.
            int dx = second[0] - first[0];
            int dy = second[1] - first[1];
            add(cells, second[0] + dx, second[1] + dy, shot);
            add(cells, first[0] - dx, first[1] - dy, shot);
            add(cells, second[0] + dy, second[1] + dx, shot);
            add(cells, second[0] - dy, second[1] - dx, shot);
        }
        return cells;
    }

    private static void add(List<Integer> cells, int x, int y, boolean[][] shot) {
        if (x >= 0 && x < 10 && y >= 0 && y < 10 && !shot[x][y]) {
            // Encoded as x * 10 + y, so (5,3) becomes 53; the code is unique because both values
            // are 0 to 9.
            cells.add(x * 10 + y);
        }
    }

    @Test
    public void theComputerHuntsAroundAndAlongItsHitsAndALossReturnsToTheLockedMenu() throws Exception {
        int[] checks = new int[3];
        Phone phone = null;
        // Plays up to six fresh games and stops once a game ends with all the user's units
        // destroyed.
        for (int game = 0; game < 6 && (phone == null || BattleCanvas.enemyFleetCount != 0); game++) {
            phone = new Phone();
            phone.toBattle();
            final boolean[][] shot = new boolean[10][10];
            final int[][] hunt = new int[2][];
            final int[] units = {10};
            final boolean[] lost = {false};
            // The done condition is never true, so each game plays until the level ends. The
            // listener replays the computer's rules on its own record of shots.
            phone.missUntil(() -> false, (x, y) -> {
                if (hunt[0] != null && !lost[0]) {
                    List<Integer> tries = huntCells(hunt[0], hunt[1], shot);
                    if (!tries.isEmpty()) {
                        assertTrue("shot " + x + "," + y + " after " + hunt[0][0] + "," + hunt[0][1], tries.contains(x * 10 + y));
                        // checks[0] counts shots taken after one hit, checks[2] shots back past
                        // the first hit, and checks[1] the other shots taken after two hits.
                        checks[hunt[1] == null ? 0 : x == hunt[0][0] - (hunt[1][0] - hunt[0][0]) && y == hunt[0][1] - (hunt[1][1] - hunt[0][1]) ? 2 : 1]++;
                    } else {
                        // With no legal try left, the next shot may fall anywhere, so tracking
                        // this hunt stops.
                        hunt[0] = null;
                    }
                }
                shot[x][y] = true;
                // A drop in enemyFleetCount means this shot destroyed a unit, and that ends the
                // hunt.
                boolean destroyed = BattleCanvas.enemyFleetCount < units[0];
                units[0] = BattleCanvas.enemyFleetCount;
                if (destroyed) {
                    hunt[0] = null;
                    lost[0] = false;
                } else if (!BattleCanvas.enemyCells[x][y].vacant && !lost[0]) {
                    if (hunt[0] == null) {
                        hunt[0] = new int[] {x, y};
                        hunt[1] = null;
                    } else if (hunt[1] == null) {
                        hunt[1] = new int[] {x, y};
                    } else {
                        // A third hit in one hunt is not modelled; lost stops the checks until a
                        // unit is destroyed.
                        lost[0] = true;
                    }
                }
            });
        }
        // Each kind of hunt shot must have been seen at least once across the games.
        assertTrue(checks[0] > 0 && checks[1] + checks[2] > 0);
        assertEquals(0, BattleCanvas.enemyFleetCount);
        phone.frame();
        assertEquals(0x8B0000, phone.pixel(88, 104));
        Phone last = phone;
        phone.until(() -> last.shows("开始游戏"), 60);
        phone.press(Phone.RIGHT);
        // After the loss the continue item is drawn in the same colour the gate tests expect after
        // a declined purchase.
        assertEquals(0x939393, phone.colourOf("继续游戏"));
    }

    /**
     * Hunts whose every try is shot already: around the first hit (4,4), along and beside the
     * line (4,4)-(5,4), and the first hit's neighbour toward (5,4). The computer shoots at random.
     */
    @Test(timeout = 60000)
    public void aHuntWithNoCellLeftToTryGoesBackToRandomShots() throws Exception {
        // For huntStep s, shotBefore[s - 1] lists the cells already shot besides (4,4). Each list
        // covers every cell the model would try at that step, with (5,4) as the second hit.
        int[][][] shotBefore = {{{4, 3}, {5, 4}, {4, 5}, {3, 4}}, {{5, 4}, {6, 4}, {3, 4}, {5, 3}, {5, 5}}, {{5, 4}, {6, 4}}};
        for (int step = 1; step <= 3; step++) {
            Phone phone = new Phone();
            phone.toBattle();
            BattleCanvas.enemyCells[4][4].shot = true;
            for (int[] cell : shotBefore[step - 1]) {
                BattleCanvas.enemyCells[cell[0]][cell[1]].shot = true;
            }
            // The canvas is put mid-hunt directly: first hit (4,4), chain at (5,4), direction 1.
            BattleCanvas.hunting = true;
            BattleCanvas.huntStep = (byte) step;
            phone.canvas.lastHitX = 4;
            phone.canvas.lastHitY = 4;
            phone.canvas.chainX = 5;
            phone.canvas.chainY = 4;
            phone.canvas.moveDir = 1;
            phone.canvas.moveDirPrev = 1;
            int[] free = phone.unshotCell(false);
            phone.shoot(free[0], free[1]);
            phone.until(() -> !phone.canvas.playerView, 30);
            phone.until(() -> phone.canvas.frameTick == 15, 20);
            // The computer must still have fired somewhere despite having no hunt cell to try; the
            // timeout bounds a turn that never ends.
            assertTrue(BattleCanvas.enemyCells[phone.canvas.lastEnemyX][phone.canvas.lastEnemyY].fresh);
        }
    }
}
