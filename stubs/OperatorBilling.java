/*
 * Stand-in for the operator's billing service that charges for Shop's items. The real service is
 * outside this program and is not rebuilt here: this one always answers unpaid. Only a test's own
 * call to setPaidForTests may make it answer paid.
 */

/**
 * The operator's charge, as Shop asks for it.
 */
public final class OperatorBilling {

    private static boolean paid = false;

    private OperatorBilling() {
    }

    /**
     * Asks the operator to charge for an item. Returns true when the charge went through.
     */
    public static boolean charge(byte item) {
        return paid;
    }

    /**
     * For tests only: makes every later charge answer paid (true) or unpaid (false).
     */
    public static void setPaidForTests(boolean answer) {
        paid = answer;
    }
}
