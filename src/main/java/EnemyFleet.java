/*
 * Marks a unit on the right board: the constructor covers its cells in enemyCells, and its
 * destruction lowers enemyFleetCount and ends the computer's hunt. It is drawn from the right
 * board's x with one image set while whole and another once destroyed.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One of the user's units on the right board, the one the computer fires at.
 */
public final class EnemyFleet extends Fleet {

    public EnemyFleet(short type, int x, int y) {
        super(type, x, y, BattleCanvas.enemyCells);
    }

    /**
     * The computer's hunt around its hits ends with the unit: its next shot is random again.
     */
    protected void onDestroyed() {
        // Runs once per unit, from Fleet.hit, when cellsLeft has just reached 0.
        BattleCanvas.enemyFleetCount--;
        BattleCanvas.hunting = false;
    }

    public void draw(Graphics g) {
        // Unlike a PlayerFleet, this unit is drawn whether or not it is destroyed; only the image
        // set changes.
        if (cellsLeft == 0) {
            drawAt(g, BattleCanvas.boardRightX, BattleCanvas.ptankImage51, BattleCanvas.ptankImage52h, BattleCanvas.ptankImage52v, BattleCanvas.ptankImage53h, BattleCanvas.ptankImage53v, BattleCanvas.ptankImage54);
        } else {
            drawAt(g, BattleCanvas.boardRightX, BattleCanvas.ptankImage41, BattleCanvas.ptankImage42h, BattleCanvas.ptankImage42v, BattleCanvas.ptankImage43h, BattleCanvas.ptankImage43v, BattleCanvas.ptankImage44);
        }
    }
}
