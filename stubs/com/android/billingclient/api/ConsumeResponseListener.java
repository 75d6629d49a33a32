/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store can't be had
 * here, so BillingClient keeps its own store in memory. Only the members the project calls.
 */
package com.android.billingclient.api;


public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}