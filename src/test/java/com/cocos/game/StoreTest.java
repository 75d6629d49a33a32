/*
 * Covers purchases, orders bought outside the game, Google sign-in and the crash and analytics
 * logs. Each purchase test arms the billing flow with BillingClient.setNextFlowPaid, or leaves it
 * unarmed so the flow cancels, and then checks the onPayResult script. buyOutsideTheGame uses its
 * own BillingClient with a listener that does nothing, which leaves an owned purchase that
 * GooglePlaySDK has not consumed. The sign-in test feeds result intents straight to the activity,
 * and the log test reads Firebase calls back from ShadowLog by tag.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** Purchases, missed orders, sign-in and the crash logs. */
public class StoreTest extends GameTest {

    /**
     * Matches result 0, an empty second field, a 36-character hex-and-dash id, an order id
     * starting GPA. with twenty digits or dashes, and the product gem.
     */
    private static final String PAID = "window\\.NativeAPIMgr\\.onPayResult\\(\"0;;[-0-9a-f]{36};GPA\\.[-0-9]{20};gem\"\\)";

    /** Buys a product on this store without the game, so it stays owned and unconsumed. */
    private static void buyOutsideTheGame(String productId) {
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> { }).build();
        // The purchase is started only once the product details arrive, because the flow needs
        // details.get(0).
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (result, details) -> {
                    BillingClient.setNextFlowPaid();
                    client.launchBillingFlow(null, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
                });
    }

    @Test
    public void paidProductIsConsumedSoItCanBeBoughtAgain() {
        start();

        BillingClient.setNextFlowPaid();
        GooglePlaySDK.pay("gem", 1, "order-1");
        String first = lastJs();
        assertTrue(first, first.matches(PAID));

        BillingClient.setNextFlowPaid();
        GooglePlaySDK.pay("gem", 1, "order-2");
        assertTrue(lastJs(), lastJs().matches(PAID));
        // The second purchase of the same product succeeds only because the first was consumed.
        // Its ids differ, so the two scripts are not equal.
        assertTrue(!first.equals(lastJs()));
    }

    @Test
    public void missedOrdersAreReportedWhenBillingIsAlreadyConnected() {
        start();
        buyOutsideTheGame("gem");

        GooglePlaySDK.pay("gem", 1, "order-1");
        // The owned, unconsumed gem makes pay fail with code 2. The trailing 7 is BillingClient's
        // ITEM_ALREADY_OWNED response code.
        assertEquals("window.NativeAPIMgr.onPayResult(\"2;其他错误7\")", lastJs());

        GooglePlaySDK.checkOmitOrder();
        // checkOmitOrder reports the missed purchase under onPayOmitOrderGoogle. The following
        // unarmed pay then cancels instead of failing with 7, which shows the gem is no longer
        // owned.
        assertTrue(lastJs(), lastJs().matches(PAID.replace("onPayResult", "onPayOmitOrderGoogle")));
        GooglePlaySDK.pay("gem", 1, "order-2");
        assertEquals("window.NativeAPIMgr.onPayResult(\"1;cancel\")", lastJs());
    }

    @Test
    public void missedOrdersAreReportedAfterConnecting() {
        start();
        buyOutsideTheGame("gem");

        GooglePlaySDK.checkOmitOrder();
        assertTrue(lastJs(), lastJs().matches(PAID.replace("onPayResult", "onPayOmitOrderGoogle")));
        int reported = js().size();
        GooglePlaySDK.checkOmitOrder();
        // A second check adds no script, so a consumed order is reported only once.
        assertEquals(reported, js().size());
    }

    @Test
    public void noBillingClientFailsAtOnce() throws Exception {
        start();
        java.lang.reflect.Field client = GooglePlaySDK.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        // With no client, pay answers code 2 straight away and never starts a flow.
        client.set(null, null);

        GooglePlaySDK.pay("gem", 1, "order-1");
        assertEquals("window.NativeAPIMgr.onPayResult(\"2;sdk初始化失败\")", lastJs());
    }

    @Test
    public void googleSignInAnswersWithTheAccount() {
        AppActivity activity = start();

        GooglePlaySDK.login();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "1087").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Noura")
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "https://example.com/noura.png"));
        // The reply is 0, then the account id, display name and photo URL, joined by semicolons.
        assertEquals("window.NativeAPIMgr.onGoogleIdLogin(\"0;1087;Noura;https://example.com/noura.png\")", lastJs());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "1087").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Noura"));
        // A missing photo leaves the last field empty rather than dropping it.
        assertEquals("window.NativeAPIMgr.onGoogleIdLogin(\"0;1087;Noura;\")", lastJs());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // A result without an account answers 1 alone.
        assertEquals("window.NativeAPIMgr.onGoogleIdLogin(\"1\")", lastJs());
    }

    @Test
    public void crashAndAnalyticsLogsReachFirebase() {
        start();

        Tools.setLogUserId("u-7");
        Tools.setLogKeyValue("table", "7");
        Tools.uploadLog("lost hand");
        Tools.firebaseEvent("round_end");
        assertEquals(List.of("setUserId u-7", "setCustomKey table=7", "recordException java.lang.Exception: lost hand"),
                messages("FirebaseCrashlytics"));
        assertEquals(List.of("setUserId u-7"), messages("FirebaseAnalytics"));
        // The user id goes to both Firebase logs, while the key, the exception and the event each
        // go to one place.
        assertTrue(messages("TOOLS").contains("firebaseEvent :round_end"));
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList());
    }
}
