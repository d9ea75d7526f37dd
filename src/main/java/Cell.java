/*
 * Holds one board cell's state (covered by a unit, shot, explosion playing) and draws its layers
 * at 16-pixel steps, where col << 4 turns a column into pixels. Screen drawing subtracts scrollX,
 * while stampOnto writes into the board image at fixed board coordinates. A caller draws drawBase
 * below the units and drawTop above them, and calls drawEffect once per frame while showEffect is
 * set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One 16-px cell of a board. Callers pass the board column: the left board's own column, the
 * right board's plus mapColsTotal - mapWidth, so one formula places cells of both boards.
 */
public final class Cell {

    /**
     * True until a unit covers the cell.
     */
    public boolean vacant = true;
    /**
     * Set once the cell has been fired at; the test helpers and the hunt model pick only cells
     * where it is still false.
     */
    public boolean shot;
    public boolean fresh;
    /**
     * The explosion is playing; drawEffect clears it after the last frame.
     */
    public boolean showEffect;

    private int effectFrame;

    /**
     * Bakes the shot mark into the board image, which is drawn at -scrollX.
     */
    public void stampOnto(Graphics g, int col, int row) {
        // There is no scrollX here, unlike draw: the board image itself is drawn shifted, so a
        // mark baked in at board coordinates moves with it. Column 3, row 2 lands at boardOffsetX
        // + 48, boardOffsetY + 32.
        g.drawImage(BattleCanvas.hitGroundImage, BattleCanvas.boardOffsetX + (col << 4), BattleCanvas.boardOffsetY + (row << 4), 0);
    }

    /**
     * Under the units: a hit cell shows a crater, a missed cell a miss mark.
     */
    public void drawBase(Graphics g, int col, int row) {
        draw(g, vacant ? BattleCanvas.brushImage : BattleCanvas.bombImage, col, row);
    }

    /**
     * Over the units: fire on a hit cell.
     */
    public void drawTop(Graphics g, int col, int row) {
        if (!vacant) {
            draw(g, BattleCanvas.fireImage, col, row);
        }
    }

    /**
     * One explosion frame per call; after the last one showEffect is cleared.
     */
    public void drawEffect(Graphics g, int col, int row) {
        draw(g, BattleCanvas.craterFrames[effectFrame], col, row);
        // The index is incremented first, then compared. With n frames, the nth call draws the
        // last frame and resets the index to 0, so the next explosion on this cell starts again
        // from the first frame.
        if (++effectFrame == BattleCanvas.craterFrames.length) {
            effectFrame = 0;
            showEffect = false;
        }
    }

    private static void draw(Graphics g, Image image, int col, int row) {
        // For example, col 14 with scrollX 224 gives boardOffsetX + 224 - 224, so the right
        // board's first column sits where the left board's first column does.
        g.drawImage(image, BattleCanvas.boardOffsetX + (col << 4) - BattleCanvas.scrollX, BattleCanvas.boardOffsetY + (row << 4), 0);
    }
}
