/*
 * Stand-in for the app store's billing service (the in-app purchase of vGPS), which can't be had
 * here. It always answers unpaid.
 */
package billing.standin;

public final class VgpsBilling {
    private VgpsBilling() {
    }

    /** Whether vGPS has been bought. */
    public static boolean isPaid() {
        return false;
    }

    /** Asks the store to sell vGPS; answers whether it is now paid. */
    public static boolean purchase() {
        return false;
    }
}
