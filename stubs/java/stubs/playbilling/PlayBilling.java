// Stand-in for Google Play billing, which needs the Play Store app, a Google account and a
// payment, none of which exist here. Every purchase answers unpaid; only a test's own call to
// setPaid() makes the purchases of a product paid.
package stubs.playbilling;

import java.util.HashSet;
import java.util.Set;

public final class PlayBilling {
    private static final Set<String> paidProducts = new HashSet<>();

    private PlayBilling() {
    }

    /** Buys the product (a subscription id); true when the purchase was paid. */
    public static synchronized boolean purchase(String productId) {
        return paidProducts.contains(productId);
    }

    /** For tests: from now on the purchases of this product are paid. */
    public static synchronized void setPaid(String productId) {
        paidProducts.add(productId);
    }
}
