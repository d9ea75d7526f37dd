/*
 * Marks a computer unit on the left board: it covers its cells in playerCells when built and
 * lowers playerFleetCount when destroyed. It draws only once destroyed, so the user cannot see a
 * unit before sinking it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One of the computer's units on the left board, the one the user fires at. Hidden until
 * destroyed.
 */
public final class PlayerFleet extends Fleet {

    public PlayerFleet(short type, int x, int y) {
        super(type, x, y, BattleCanvas.playerCells);
    }

    protected void onDestroyed() {
        BattleCanvas.playerFleetCount--;
    }

    public void draw(Graphics g) {
        // A whole unit draws nothing at all.
        if (cellsLeft == 0) {
            drawAt(g, BattleCanvas.boardOffsetX, BattleCanvas.tankImage51, BattleCanvas.tankImage52h, BattleCanvas.tankImage52v, BattleCanvas.tankImage53h, BattleCanvas.tankImage53v, BattleCanvas.tankImage54);
        }
    }
}
