/*
 * Turns a unit type into its footprint, marks that footprint on a board when constructed, and
 * counts hits down until the subclass's onDestroyed runs. Subclasses choose the board, what
 * destruction changes and which image set drawAt picks from.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What both sides' units share: the footprint on their board and the count of cells still
 * unhit. type 1 is one cell, 2 two across, 3 two down, 4 three across, 5 three down, 6 a 2x2
 * block.
 */
public abstract class Fleet {

    /**
     * Both tables are indexed by type, and index 0 is filler so types 1 to 6 index directly. For
     * example, type 4 gives width 3 and height 1.
     */
    private static final byte[] WIDTHS = {0, 1, 2, 1, 3, 1, 2};
    private static final byte[] HEIGHTS = {0, 1, 1, 2, 1, 3, 2};

    private short type;
    public int col;
    public int row;
    public int width;
    public int height;
    /**
     * Cells not hit yet; 0 once the unit is destroyed.
     */
    protected int cellsLeft;

    /**
     * Covers its cells on cells, the unit's own board.
     */
    protected Fleet(short type, int x, int y, Cell[][] cells) {
        this.type = type;
        col = x;
        row = y;
        width = WIDTHS[type];
        height = HEIGHTS[type];
        // For type 6 this is 2 x 2 = 4, so four distinct cells must be hit to destroy it.
        cellsLeft = width * height;
        // x indexes the first dimension, the column. A footprint reaching past the board throws
        // ArrayIndexOutOfBoundsException, and overlap with another unit is not checked here.
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                cells[i][j].vacant = false;
            }
        }
    }

    /**
     * Called once for each newly shot cell inside the unit; the last one destroys it.
     */
    public void hit() {
        // The cellsLeft > 0 guard keeps further hits from driving the count below zero or calling
        // onDestroyed a second time. Callers must report only newly shot cells, or the unit is
        // destroyed early.
        if (cellsLeft > 0 && --cellsLeft == 0) {
            onDestroyed();
        }
    }

    protected abstract void onDestroyed();

    public abstract void draw(Graphics g);

    /**
     * Draws the image of this unit's type at board x.
     */
    protected void drawAt(Graphics g, int x, Image one, Image twoAcross, Image twoDown, Image threeAcross, Image threeDown, Image block) {
        Image image;
        switch (type) {
            case 1:
                image = one;
                break;
            case 2:
                image = twoAcross;
                break;
            case 3:
                image = twoDown;
                break;
            case 4:
                image = threeAcross;
                break;
            case 5:
                image = threeDown;
                break;
            // Type 6, and any other value, uses the block image.
            default:
                image = block;
                break;
        }
        // x is the board's left edge in pixels; the row uses boardOffsetY for both boards.
        g.drawImage(image, x + (col << 4) - BattleCanvas.scrollX, BattleCanvas.boardOffsetY + (row << 4), 0);
    }
}
