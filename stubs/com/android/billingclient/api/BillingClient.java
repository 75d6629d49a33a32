/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store can't be had
 * here, so BillingClient keeps its own store in memory, shared by every client of the process.
 * The store answers unpaid: a billing flow ends as if the player cancelled it, unless a test's own
 * call to setNextFlowPaid makes the next one paid. Listeners are called on the calling thread.
 * Only the members the project calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
    }

    // The store's owned, unconsumed purchases by token.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Makes the next billing flow paid. Only a test's own call may set it. */
    public static synchronized void setNextFlowPaid() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, unlike Play Billing, which throws when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds at once, unlike Play Billing, which binds to the Play Store and can report a
     * failure code.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Answers every inapp product with bare details, whether or not it exists, unlike Play
     * Billing, which returns only products set up in the store.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId));
            }
        }
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * Returns the flow's final code, where Play Billing returns only whether the flow launched and
     * reports the outcome to the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (ownedPurchases().stream().anyMatch(p -> p.getProducts().contains(productId))) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else if (!nextFlowPaid) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED);
            } else {
                nextFlowPaid = false;
                Random random = new Random();
                Purchase purchase = new Purchase(UUID.randomUUID().toString(),
                        String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000),
                                random.nextInt(10000), random.nextInt(100000)), productId);
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = Collections.singletonList(purchase);
                result = new BillingResult(BillingResponseCode.OK);
            }
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = ProductType.INAPP.equals(params.productType) ? ownedPurchases() : new ArrayList<>();
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.remove(params.purchaseToken) != null;
        }
        consumeListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    private static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }
}
