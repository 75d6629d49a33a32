/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store can't be had
 * here, so BillingClient keeps its own store in memory. Only the members the project calls.
 */
package com.android.billingclient.api;


import java.util.Collections;
import java.util.List;

public class Purchase {

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String purchaseToken;
    private final String orderId;
    private final String productId;

    Purchase(String purchaseToken, String orderId, String productId) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.productId = productId;
    }

    /**
     * Always PURCHASED, unlike Play Billing, where a purchase can also be pending.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
