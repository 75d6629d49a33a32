/*
 * Bridges Google Play Billing and Google Sign-In to the game's JavaScript layer through static
 * state that every call shares. The constructor stores the activity and builds the one billing
 * client, whose listener receives purchase updates. pay connects if needed, queries the product
 * and launches the billing flow, after which each purchased item is reported to JS and consumed.
 * checkOmitOrder re-reports owned in-app purchases through a separate JS callback. login starts
 * the sign-in activity, whose result the host activity must forward to onActivityResult; every
 * result reaches JS as a semicolon-joined string evaluated on the game thread.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GooglePlaySDK {

    /**
     * Shared by all static methods. pay and checkOmitOrder return early when it is null, while
     * consumeItem and queryProduct assume it is set. It stays null if the constructor never ran or
     * the builder threw.
     */
    private static BillingClient billingClient;

    private static String TAG = "GooglePaySDK";

    /**
     * Request code passed to startActivityForResult in login; onActivityResult ignores results
     * that carry any other code.
     */
    public static int GOOGLE_ID_LOGIN_CODE =  6000;

    /**
     * Set by the constructor and used for sign-in, billing flows and toasts. Because it is static,
     * a later instance replaces it for every caller.
     */
    private static Activity mActivity;

    /**
     * Must run before any static method, since it sets mActivity and billingClient. The instance
     * field purchasesUpdatedListener is initialised before this body runs, so the builder receives
     * it non-null. An exception from the builder leaves billingClient null.
     */
    public GooglePlaySDK(Activity activity){
        mActivity = activity;

        try {
            billingClient =BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }catch (Exception e){

        }
    }


    /* 购买结果监听 */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        // Receives the outcome of launchBillingFlow and maps it to onPayResult status codes: 0 for
        // each purchased item with token;orderId;product, 1 for a user cancel, and 2 for anything
        // else.
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

            //购买成功
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases!=null) {
                for (Purchase purchase : purchases) {

                    // Each item is reported and consumed on its own; handlePurchase skips items in
                    // any state other than PURCHASED without calling JS.
                    handlePurchase(purchase);

                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                callJSPayResult(1,"cancel",null);

            } else {
                // Covers every other code, including OK with a null purchase list. For example,
                // response code 7 sends 2;其他错误7 to JS.
                callJSPayResult(2,"其他错误" + billingResult.getResponseCode(),null);
            }
        }
    };


    /**
     * Queries the in-app purchases the store still lists and hands them to omitOrderListener,
     * connecting first when the client is not ready. A null client returns silently, and a failed
     * connection is only logged, with nothing sent to JS.
     */
    static void checkOmitOrder(){
        if (billingClient ==null){
            return;
        }

        if (!billingClient.isReady()){
            //连接
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged here; no query runs and JS gets no callback.
                    Log.e(TAG,"checkOmitOrder  onBillingServiceDisconnected");
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Log.e(TAG,"checkOmitOrder onBillingSetupFinished " + billingResult.getResponseCode());
                    //已连接
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        //查询历史订单
                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                        // Same query as the ready branch below; both feed the shared static
                        // listener.
                        billingClient.queryPurchasesAsync(queryPurchasesParams, omitOrderListener);
                    } else {
                        Log.e(TAG, "checkOmitOrder onBillingService not connected");
                    }

                }
            });
        } else {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, omitOrderListener);
        }

    }

    /**
     * Both branches of checkOmitOrder query through this listener. Each purchased order goes to
     * onPayOmitOrderGoogle and is then consumed, so the store sells that product again.
     */
    private static final PurchasesResponseListener omitOrderListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                // size is used only for the log line; the loop below iterates purchases directly.
                int size = purchases != null ? purchases.size() : 0;
                Log.e(TAG,"checkOmitOrder onQueryPurchasesResponse " + size);
                for (Purchase purchase : purchases) {
                    // Pending or unspecified purchases are skipped and stay unconsumed, so a later
                    // check sees them again.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // 订单正常，交给你自己处理
                        String purchaseToken = purchase.getPurchaseToken();
                        String orderId = purchase.getOrderId();
                        List<String> sku = purchase.getProducts();
                        // sku.get(0) needs at least one product id, and only the first id is
                        // reported even when a purchase lists several.
                        Log.e(TAG,"purchaseToken="+purchaseToken+", orderId="+orderId + ", products=["+sku.size()+", "+sku.get(0)+"]");
                        // With an empty extern the message becomes 0;;T;O;P for token T, order O
                        // and product P.
                        callJSPayOmitOrder(0,"",purchaseToken+";"+orderId+";"+sku.get(0));
                        // Consumption starts right after the JS call is queued, without waiting
                        // for the game to handle it.
                        consumeItem(purchase);
                    }
                }
            }
        }
    };

    /* 消耗 */
    static void consumeItem(Purchase purchase) {
        // Consumes by purchase token so the same in-app product can be bought again; billingClient
        // must be non-null here.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                billingResult.getResponseCode();
            }
        };
        // Asynchronous; the result arrives in the listener above.
        billingClient.consumeAsync(consumeParams, consumeListener);
    }

    /**
     * Reports a completed purchase from the billing flow to onPayResult in the same
     * token;orderId;product form the omit-order path uses, then consumes it. Purchases in other
     * states produce no JS call.
     */
    private static void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // 订单正常，交给你自己处理
            String purchaseToken = purchase.getPurchaseToken();
            String orderId = purchase.getOrderId();
            List<String> sku = purchase.getProducts();
            Log.e(TAG,"purchaseToken="+purchaseToken+", orderId="+orderId + ", products=["+sku.size()+", "+sku.get(0)+"]");
            // JS receives 0;;token;orderId;product, because extern is empty.
            callJSPayResult(0,"",purchaseToken+";"+orderId+";"+sku.get(0));
            consumeItem(purchase);


        }
    }




    /**
     * Builds sign-in options that request an ID token and the email, then launches the sign-in
     * activity. The result arrives only through onActivityResult. Any exception here, including
     * one from a null mActivity, sends status 2 to JS.
     */
    static void login(){
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            GoogleSignInClient googleSignInClient =  GoogleSignIn.getClient(mActivity, gso);
            Intent signInIntent = googleSignInClient.getSignInIntent();
            mActivity.startActivityForResult(signInIntent, GOOGLE_ID_LOGIN_CODE);
        }catch (Exception e){
            //登录失败
            callJSLogin(2,null,null,null);
        }
    }


    /**
     * Entry point for a purchase. It reports 2 when the client is missing, otherwise makes sure a
     * connection exists and continues in queryProduct. per is not read, and orderId is passed
     * along to be attached to the billing flow.
     */
    static void pay(String productId,int per,String orderId){
        Log.e(TAG,"pay:"+productId+", orderId:"+orderId);

        if (billingClient == null){
            callJSPayResult(2,"sdk初始化失败",null);
            return;
        }
        if (!billingClient.isReady()){
            //连接
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG,"onBillingServiceDisconnected");
                    // Also runs if an established connection is lost later, and then reports a pay
                    // failure as well.
                    callJSPayResult(2,"付费连接失败",null);
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Log.e(TAG,"onBillingSetupFinished " + billingResult.getResponseCode());
                    //已连接
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProduct(productId,orderId);
                    } else {
                        Log.e(TAG, "onBillingService not connected");
                        callJSPayResult(2,"付费连接返回失败",null);
                        // The failure is both sent to JS and shown to the user with the response
                        // code.
                        Toast.makeText(mActivity, "BillingService not connected " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }else {
            queryProduct(productId,orderId);
        }


    }

    /**
     * Looks up one in-app product by id and launches the purchase UI for each returned details
     * entry. If the response is OK but the list is empty, no flow starts and no result reaches JS.
     */
    static void queryProduct(String productId,String orderId){

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)//商品id，需要和google后台一致
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                        Log.e(TAG,"onProductDetailsResponse "+billingResult.getResponseCode());
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            for (ProductDetails productDetails : productDetailsList) {
                                ImmutableList productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build());
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(AdjustSDK.uid)
                                        .setObfuscatedProfileId(orderId)
                                        .build();
                                // The purchase outcome arrives later in purchasesUpdatedListener,
                                // not here.
                                billingClient.launchBillingFlow(mActivity, billingFlowParams);
                           }
                        }else {
                            Log.e(TAG,"onProductDetailsResponse error");
                            callJSPayResult(2,"商品查询失败",null);
                            Toast.makeText(mActivity, "query product details failed " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Must be called from the host activity's onActivityResult. It handles only the sign-in
     * request code with RESULT_OK and non-null data, so a cancelled sign-in sends no JS callback.
     * Success sends 0 with id, display name and photo URL, where the URL is empty when absent.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == GOOGLE_ID_LOGIN_CODE
                && resultCode ==Activity.RESULT_OK
                && data != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in failed; its status code is only logged, and JS
                // receives status 1.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String id = account.getId();
                String name = account.getDisplayName();
                String photoUrl = "";
                if (account.getPhotoUrl() != null){
                    photoUrl = account.getPhotoUrl().toString();
                }
                Log.e(TAG,"login ok:"+id+";"+name+";"+photoUrl);
                callJSLogin(0,id,name,photoUrl);
            } catch (ApiException e) {
                try {
                    Log.e(TAG,"login failed :"+e.getStatusCode());
                    callJSLogin(1,null,null,null);
                } catch (Exception e1) {
                }
            }
        }
    }


     /**
      * Success builds 0;id;name;photoUrl, and failures send only the status digit. Backslashes are
      * doubled before quotes are escaped, because doing it the other way round would also double
      * the backslashes added for quotes. For example, a name a"b becomes a\"b inside the
      * double-quoted onGoogleIdLogin call.
      */
     static void callJSLogin(int stat,String id,String name,String photoUrl){
        CocosHelper.runOnGameThread(new Runnable() {

            public void run() {
                String msg = ""+stat;
                if(stat ==0) {
                    msg = msg + ";" + id;
                    msg = msg + ";" + name;
                    msg = msg + ";" + photoUrl;
                }
                // escape for the JS string literal
                msg = msg.replace("\\","\\\\").replace("\"","\\\"");
                String js = "window.NativeAPIMgr.onGoogleIdLogin(\"" + msg + "\")";
                Log.e(TAG, js);
                CocosJavascriptJavaBridge.evalString(js);
            }

        });
    }


    /**
     * Same message layout as callJSPayResult but delivered to onPayOmitOrderGoogle. Only double
     * quotes are escaped before the text is placed in the literal.
     */
    static void callJSPayOmitOrder(int stat,String extern,String ext){
        CocosHelper.runOnGameThread(new Runnable() {

            public void run() {
                String msg = ""+stat;
                msg  = msg + ";" + extern;
                if(ext != null){
                    msg = msg+ ";" +ext;
                }
                msg = msg.replace("\"","\\\"");
                String js = "window.NativeAPIMgr.onPayOmitOrderGoogle(\"" + msg + "\")";
                Log.e(TAG, "callJSPayOmitOrder:"+js);
                CocosJavascriptJavaBridge.evalString(js);
            }

        });
    }
    /**
     * The message is stat;extern, with ;ext appended when ext is non-null; for example,
     * (1,"cancel",null) gives 1;cancel. Double quotes are escaped so the text stays inside the JS
     * string literal, and evaluation runs on the game thread.
     */
    static void callJSPayResult(int stat, String extern,String ext){
        CocosHelper.runOnGameThread(new Runnable() {

            public void run() {
                String msg = ""+stat;
                msg  = msg + ";" + extern;
                if(ext != null){
                    msg = msg+ ";" +ext;
                }
                msg = msg.replace("\"","\\\"");
                String js = "window.NativeAPIMgr.onPayResult(\"" + msg + "\")";
                Log.e(TAG, "callJSPayResult:"+js);
                CocosJavascriptJavaBridge.evalString(js);
            }

        });
    }






}
