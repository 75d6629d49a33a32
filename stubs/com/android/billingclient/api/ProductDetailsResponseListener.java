/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store can't be had
 * here, so BillingClient keeps its own store in memory. Only the members the project calls.
 */
package com.android.billingclient.api;


import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}