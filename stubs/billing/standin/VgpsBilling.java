/*
 * Stand-in for the app store's billing service (the in-app purchase of vGPS), which can't be had
 * here. It always answers unpaid; only a test's own call to setPaidForTest may change that.
 */
package billing.standin;

public final class VgpsBilling {
    private static volatile boolean paid = false;

    private VgpsBilling() {
    }

    /** Whether vGPS has been bought. */
    public static boolean isPaid() {
        return paid;
    }

    /** Asks the store to sell vGPS; answers whether it is now paid. */
    public static boolean purchase() {
        return paid;
    }

    /** For tests only: no app code calls this. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
