/**
 * Buys the game's items from the operator's billing service: 0 the air strike, 1 the chapters
 * after the first, 2 the third chapter. Purchases last for this run only.
 */
public final class Shop implements Runnable {

    public boolean[] purchased = new boolean[3];
    /**
     * Set once the billing service has answered the current purchase.
     */
    public volatile boolean done;

    private byte item;

    public Shop(BattleCanvas canvas) {
    }

    /**
     * Asks for the charge in a thread of its own, so the canvas keeps drawing meanwhile.
     */
    public void buy(byte item) {
        // run reads item on the new thread, so the item is stored before the thread starts.
        this.item = item;
        new Thread(this).start();
    }

    public void run() {
        // The charge result is stored before done is set; because done is volatile, a thread that
        // sees done true also sees that result.
        purchased[item] = OperatorBilling.charge(item);
        done = true;
    }

    public void reset() {
        // Clearing done before the next purchase keeps the previous answer from being read as the
        // new one.
        done = false;
    }
}
