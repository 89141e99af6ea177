/*
 * Connects the JavaScript side of a Cordova app to Google Play Billing. It loads in-app product
 * prices, launches purchase screens and sends each completed purchase back to JavaScript through
 * callbacks that stay open. initialize builds the client and picks the ProductDetails or the older
 * SkuDetails path once. createBillingClient then connects, and the other actions call
 * mBillingClient without checking bGoogleConnected. Purchases reported by onPurchasesUpdated or
 * queryPurchases are kept by product id in purchaseMap until JavaScript calls handlePurchase,
 * which consumes the purchase and passes its price, taken from the static product caches, to the
 * registered transaction hooks.
 */
package org.lantanix.googleplay;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay extends CordovaPlugin implements PurchasesUpdatedListener {

    private static final String TAG = "GooglePlay";
    /**
     * Built in initialize with this object as its listener, so every purchase update from Play
     * arrives in onPurchasesUpdated.
     */
    private BillingClient mBillingClient = null;

    /**
     * Set once in initialize and not checked again after connecting. When false, queryProducts and
     * launchBillingFlow take the SkuDetails fallback methods.
     */
    private boolean mSupportProductDetailesAPI = false;
    /**
     * Static and keyed by product id. Only the ProductDetails branch of QuerySKUInfo fills it.
     * querySkuDetailsAsync reads it to skip a network query, and NotifyTransactionHooks reads it
     * for name and price.
     */
    private static HashMap<String, ProductDetails> mProductDetailsCache = new HashMap<String, ProductDetails>();

    // 当前发起中的购买流程(launchBillingFlow)的CallbackContext
    public CallbackContext mCurrentPurchaseStateCallbackContext = null;

    // createBillingClient时保存的CallbackContext, 没有发起中的购买流程时用它回报购买结果
    public CallbackContext mPendingPurchaseStateCallbackContext = null;

    // 按商品id保存待消耗的purchase, 等前端调用handlePurchase时消耗
    private HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Ensures at most one delayed reconnect is waiting in handleDisconnected at any time.
     */
    private boolean retrying = false;
    /**
     * Written by the setup and disconnect callbacks; the reconnect timer reads it to skip a
     * reconnect that is no longer needed.
     */
    private boolean bGoogleConnected = false;

    // sku接口查询到的商品信息
    private static List<SkuDetails> skuDetailsList;

    /**
     * Returns true for the five known actions and false for any other, so Cordova reports the
     * action as unknown. Every result is sent later, asynchronously, through the given
     * callbackContext.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("createBillingClient") == true) {
            // Saved before connecting so that purchase updates arriving while no launchBillingFlow
            // is active still reach JavaScript.
            mPendingPurchaseStateCallbackContext = callbackContext;
            // 连接google结算服务
            startConnection(callbackContext);
            return true;
        }
        else if (action.equals("queryPurchases") == true) {
            // query订单信息
            queryPurchases(callbackContext);
            return true;
        }

        else if (action.equals("launchBillingFlow") == true) {
            // 发起订单流程
            mCurrentPurchaseStateCallbackContext = callbackContext;

            querySkuDetailsAsync(args.getString(0), callbackContext);

            return true;
        }
        // 前端js消耗订单， 传入待消耗订单的商品id
        else if (action.equals("handlePurchase") == true) {
            // An unknown id does nothing and sends no result on the callback. Only ids stored
            // earlier by queryPurchases or onPurchasesUpdated can be consumed.
            String pid = args.getString(0);
            if (purchaseMap.containsKey(pid)) {
                Purchase purchase = purchaseMap.get(pid);
                this.handlePurchase(purchase);
                // Removed after the consume request so a repeated call with the same id does not
                // consume or notify hooks a second time.
                this.purchaseMap.remove(pid);
            }
            return true;
        }
        else if ("queryProducts".equals(action)) {
            QuerySKUInfo(args.getJSONArray(0), callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Builds a three-element array: a JSON string wrapping the signed purchase data and its
     * signature, then the order id, then the first product id. For example, original JSON {"a":1}
     * and signature S give {"signedData": {"a":1}, "signature":"S"}, because the original JSON is
     * inserted unquoted.
     */
    private JSONArray getResultJSONArrayByPurchases(Purchase purchase)
    {
        JSONArray result = new JSONArray();

        String signatureData = "{\"signedData\": " + purchase.getOriginalJson() + ", \"signature\":\"" + purchase.getSignature() + "\"}";
        result.put(signatureData);
        result.put(purchase.getOrderId());
        result.put(purchase.getProducts().get(0));

        return result;
    }

    /**
     * Sends {code, message} as an error with keepCallback set, so the same callback can still
     * receive later results, such as a purchase that arrives after a failure. If a put fails, the
     * trace is printed and the object is sent as it stands.
     */
    private void notifyClientErrorMessage(BillingResult billingResult, CallbackContext cb) {
        // 把错误码和错误信息回报给前端
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", billingResult.getResponseCode());
            jo.put("message", billingResult.getDebugMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult response = new PluginResult(PluginResult.Status.ERROR, jo);
        response.setKeepCallback(true);

        cb.sendPluginResult(response);
    }

    /**
     * 查询已购买但未确认的订单， 保存到本地并回报给前端
     */
    private void queryPurchases(CallbackContext cb) {

        // Only one-time in-app purchases are queried; subscriptions are never returned here.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Keeps only purchases that are PURCHASED and not yet acknowledged, so pending and
                // already-handled purchases are skipped. Each match is sent as its own kept OK
                // result; when nothing matches, no result is sent.
                for (Purchase purchase : list) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

                        // 存储到本地
                        GooglePlay.this.purchaseMap.put(purchase.getProducts().get(0), purchase);

                        JSONArray purchaseDetailsArray = getResultJSONArrayByPurchases(purchase);

                        PluginResult response = new PluginResult(PluginResult.Status.OK, purchaseDetailsArray);
                        response.setKeepCallback(true);
                        cb.sendPluginResult(response);
                    }
                }
            }
        });
    }

    /**
     * Skips pending and already-acknowledged purchases. Consumption runs asynchronously and its
     * result is ignored, so the hooks are notified right after the request is sent, not after Play
     * confirms it.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                // 消耗结果不做处理
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);

        // 通知Hook购买完成
        NotifyTransactionHooks(purchase);
    }

    /**
     * 购买结果回调。 有发起中的购买流程时回报给它， 否则回报给createBillingClient时保存的CallbackContext
     * @param billingResult
     * @param list
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // The active purchase callback is taken and cleared, so a later update with no new launch
        // falls back to the context saved at createBillingClient.
        CallbackContext cb = this.mCurrentPurchaseStateCallbackContext;
        // Stays true only when a launch was active and no PURCHASED item is reported. For example,
        // a user cancels: the response code is not OK, the loop is skipped, and the error goes to
        // the launch callback. Without an active launch, failures are not reported.
        boolean mark = true; // 发起中的购买流程没有成功的订单时， 需要回报错误
        this.mCurrentPurchaseStateCallbackContext = null;

        if (cb == null) {
            cb = mPendingPurchaseStateCallbackContext;
            mark = false;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Stored even when there is no callback, so a later handlePurchase can still
                    // consume it.
                    GooglePlay.this.purchaseMap.put(purchase.getProducts().get(0), purchase);

                    // Null only when no launch is active and createBillingClient was never called.
                    if (cb == null)
                        continue;

                    // Only PURCHASED items clear the flag. A launch that ends with just a pending
                    // purchase therefore receives an error result carrying the OK code.
                    mark = false;
                    JSONArray purchaseDetailsArray = getResultJSONArrayByPurchases(purchase);
                    PluginResult response = new PluginResult(PluginResult.Status.OK, purchaseDetailsArray);
                    response.setKeepCallback(true);
                    cb.sendPluginResult(response);
                }
            }
        }

        if (mark) {
            // Here cb is always non-null, since mark can only stay true when an active launch
            // callback was taken.
            notifyClientErrorMessage(billingResult, cb);
        }
    }

    /**
     * Starts the connection from Cordova's thread pool. On success, cb receives a kept OK result.
     * On failure, only a log line is written and JavaScript gets nothing. A later disconnect
     * schedules a reconnect that reuses the same cb.
     */
    private void startConnection(CallbackContext cb)
    {
        cordova.getThreadPool().submit(()-> {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        bGoogleConnected = true;
                        Log.d(TAG, "Finished=======连接google成功");

                        PluginResult response = new PluginResult(PluginResult.Status.OK, "callback message");
                        response.setKeepCallback(true);
                        cb.sendPluginResult(response);

                    } else {
                        // 连接失败
                        bGoogleConnected = false;
                        Log.d(TAG, "Finished=======连接google失败");
                    }
                }

                // google结算服务断开触发
                @Override
                public void onBillingServiceDisconnected() {
                    bGoogleConnected = false;
                    handleDisconnected(cb);
                }
            });
        });
    }

    /**
     * Posts a retry 3000 ms later on the looper of the calling thread. The retry does nothing if
     * the client has reconnected in the meantime. retrying is cleared once the new connection
     * attempt is submitted, so a later disconnect can schedule another retry.
     */
    private void handleDisconnected(CallbackContext cb)
    {
        if (retrying)
            return;
        retrying = true;

        // 3秒后重连
        new Handler().postDelayed(() -> {
            if (bGoogleConnected == true) {
                retrying = false;
                return;
            }

           startConnection(cb);

            retrying = false;
        }, 3000);
    }

    /**
     * 不支持ProductDetails接口时， 用sku接口查询商品并发起支付
     */
    private void querySkuDetailsAsync_fallback_to_sku(String productId, CallbackContext cb)
    {
        // A single-item list, since one purchase is launched per call.
        List<String> skuList = new ArrayList<>();

        skuList.add(productId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        this.mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    // Replaces the static list that NotifyTransactionHooks searches. After a
                    // launch it holds only this product, dropping any list loaded by
                    // queryProducts.
                    GooglePlay.skuDetailsList = list;


                    // Launches a flow for each returned item, normally one. A failed launch is
                    // reported on cb. A successful one sends nothing here; its outcome reaches the
                    // launch callback set in execute, via onPurchasesUpdated.
                    for (SkuDetails skuDetails : GooglePlay.skuDetailsList) {

                        BillingFlowParams cparams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult result = GooglePlay.this.mBillingClient.launchBillingFlow(GooglePlay.this.cordova.getActivity(), cparams);

                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            GooglePlay.this.notifyClientErrorMessage(result, cb);
                        }
                    }

                }
                else {
                    GooglePlay.this.notifyClientErrorMessage(billingResult, cb);
                }
            }
        });

    }

    /**
     * 发起支付
     * @param skuId
     * @param cb
     */
    private void querySkuDetailsAsync(String skuId, CallbackContext cb)
    {
        // 如果不支持ProductDetail， 回溯到sku接口
        if (!mSupportProductDetailesAPI) {
            this.querySkuDetailsAsync_fallback_to_sku(skuId, cb);
            return;
        }

        // The cache is filled only by queryProducts, so without an earlier queryProducts call
        // every launch queries Play first.
        if (mProductDetailsCache.containsKey(skuId)) {
            beginPurchase(mProductDetailsCache.get(skuId), cb);
        }
        else {
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .setProductId(skuId)
                            .build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(skuList)
                    .build();

            mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                // check billingResult
                // process returned productDetailsList
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    beginPurchase(productDetailsList.get(0), cb);
                } else {
                    notifyClientErrorMessage(billingResult, cb);
                }
            });
        }
    }

    /**
     * Buys one product with its default offer. The returned code only says whether the purchase
     * screen opened; the outcome of the purchase itself arrives later in onPurchasesUpdated.
     */
    private void beginPurchase(ProductDetails productDetails, CallbackContext cb)
    {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        // 只购买一件商品
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());


        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);


        BillingResult result = mBillingClient.launchBillingFlow(cordova.getActivity(), billingFlowParamsBuilder.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyClientErrorMessage(result, cb);
        } else {
            // Set again here so a cached-product launch also reports to this callback.
            mCurrentPurchaseStateCallbackContext = cb;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Reset on every plugin initialization, so product data cached by an earlier instance is
        // never reused.
        mProductDetailsCache = new HashMap<String, ProductDetails>();

        // Pending purchases are allowed, so Play may report PENDING purchases, which the PURCHASED
        // checks in this class skip.
        mBillingClient = BillingClient.newBuilder(cordova.getActivity()).setListener(this).enablePendingPurchases().build();

        BillingResult supportResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        mSupportProductDetailesAPI = (supportResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }


    /**
     * Entries that are not strings are skipped. The result maps each id to {ID, LocalizedPrice,
     * LocalizedName, LocalizedDescription, Currency, Price}. The name is taken from the "name"
     * field of the original JSON when present, otherwise from the title.
     */
    private void QuerySKUInfo_fallback(JSONArray array, CallbackContext cb)
    {
        List<String> skuList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                String id = array.getString(i);
                skuList.add(id);
            } catch (JSONException e) {
                continue;
            }
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                // JavaScript always receives success; on a failed query the object is simply
                // empty, the same as when no product is found.
                JSONObject skuInfos = new JSONObject();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    GooglePlay.skuDetailsList = list;

                    for (SkuDetails skuDetails : GooglePlay.skuDetailsList) {
                         try {
                             final String productId = skuDetails.getSku();
                             final String title = skuDetails.getTitle();
                             final String sjson = skuDetails.getOriginalJson();

                             String productName = title;

                             if (null != sjson) {
                                 JSONObject json = new JSONObject(sjson);
                                 if(json != null && json.has("name"))
                                     productName = json.getString("name");
                             }
                             JSONObject productInfo = new JSONObject();
                             productInfo.put("ID", productId);
                             productInfo.put("LocalizedPrice", skuDetails.getPrice());
                             productInfo.put("LocalizedName", productName);
                             productInfo.put("LocalizedDescription", skuDetails.getDescription());
                             productInfo.put("Currency", skuDetails.getPriceCurrencyCode());

                             // 转化成浮点的price
                             double price = (double) skuDetails.getPriceAmountMicros() / 1000000;
                             productInfo.put("Price", price);

                             skuInfos.put(productId, productInfo);
                         } catch (JSONException ex) {
                             ;
                         }
                    }
                }

                //回传信息给前端
                cb.success(skuInfos);
            }
        });

    }

    /**
     * Produces the same id-keyed object as the fallback method. Every returned product is cached,
     * even one that the result then leaves out.
     */
    private void QuerySKUInfo(JSONArray array, CallbackContext cb)
    {

        // 如果不支持ProductDetail， 回溯到sku接口
        if (!mSupportProductDetailesAPI) {
            this.QuerySKUInfo_fallback(array, cb);
            return;
        }

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                String id = array.getString(i);
                skuList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .setProductId(id)
                                .build());
            } catch (JSONException e) {
                continue;
            }
        }


        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();

        mBillingClient.queryProductDetailsAsync(params, (result, productDetailList) -> {
            JSONObject skuInfos = new JSONObject();

            // On a non-OK code the empty object is still sent as success.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails skuDetails : productDetailList) {
                    JSONObject productInfo = new JSONObject();
                    final String productId = skuDetails.getProductId();

                    // 缓存skuDetails
                    mProductDetailsCache.put(productId, skuDetails);

                    try {
                        productInfo.put("ID", productId);

                        ProductDetails.OneTimePurchaseOfferDetails detail = skuDetails.getOneTimePurchaseOfferDetails();
                        // A product without a one-time offer, such as a subscription, is cached
                        // but left out of skuInfos, because its partly filled object is dropped.
                        if (null == detail)
                            continue;
                        productInfo.put("LocalizedPrice", detail.getFormattedPrice());
                        productInfo.put("LocalizedName", skuDetails.getName());
                        productInfo.put("LocalizedDescription", skuDetails.getDescription());
                        productInfo.put("Currency", detail.getPriceCurrencyCode());

                        // 转化成浮点的price
                        double p = (double) detail.getPriceAmountMicros() / 1000000;

                        productInfo.put("Price", p);

                        skuInfos.put(productId, productInfo);
                    } catch (JSONException ex) {
                        ;
                    }
                }
            }

            //回传信息给前端
            cb.success(skuInfos);
        });
    }


    /**
     * Static and created on the first add, so the hooks are shared by every plugin instance.
     * Removing a hook before any add does nothing.
     */
    protected static ArrayList<ITransactionHook> transactionHooks = null;

    public static void addTransactionHook(ITransactionHook hook) {
        if (transactionHooks == null) {
            transactionHooks = new ArrayList<ITransactionHook>();
        }
        transactionHooks.add(hook);
    }

    public static void removeTransactionHook(ITransactionHook hook) {
        if (transactionHooks == null) {
            return;
        }
        transactionHooks.remove(hook);
    }

    // 传给Hook的商品信息: 商品id, 商品名, 币种, 价格, 原生的purchase对象
    public static class PurchaseInfo {
        public String skuID;
        public String skuName;
        public String Currency;
        public double Price;

        public Purchase purchase;
    }


    // 交易钩子接口， 购买完成时回调
    public interface ITransactionHook {
        void onPurchaseFinished(PurchaseInfo purchaseInfo);
    }

    /**
     * Starts from defaults: the product id as name, "USD" and 0.0. It then fills in real values
     * from mProductDetailsCache, or failing that from skuDetailsList. If neither holds the id,
     * hooks receive id, id, "USD", 0.0.
     */
    private static void NotifyTransactionHooks(Purchase purchase) {
        if (transactionHooks == null) {
            return;
        }

        // 默认值
        String skuId = purchase.getProducts().get(0);
        String skuName = skuId;
        String currency = "USD";
        double currencyTotalPrice = 0.0;

        ProductDetails productDetails = mProductDetailsCache.get(skuId);
        ProductDetails.OneTimePurchaseOfferDetails detail = null;
        if (null != productDetails) {
            skuName = productDetails.getName();
            detail = productDetails.getOneTimePurchaseOfferDetails();
        }

        if (null != detail) {
            currency = detail.getPriceCurrencyCode();
            // Multiplying by 1.0 first makes the division floating point, so 990000 micros gives
            // 0.99 rather than 0.
            currencyTotalPrice = 1.0 * detail.getPriceAmountMicros() / 1000000;
        }
        else if (skuDetailsList != null) {
            // 没有ProductDetails的价格信息， 就用SkuDetails顶替
            for (SkuDetails skuDetails : skuDetailsList) {
                // Only the first SkuDetails with a matching id is used.
                if (skuDetails.getSku().equals(skuId)) {
                    skuName = skuDetails.getTitle();
                    currency = skuDetails.getPriceCurrencyCode();
                    currencyTotalPrice = (double) skuDetails.getPriceAmountMicros() / 1000000;
                    break;
                }
            }
        }

        PurchaseInfo purchaseInfo=new PurchaseInfo();
        purchaseInfo.purchase=purchase;
        purchaseInfo.skuID=skuId;
        purchaseInfo.skuName = skuName;
        purchaseInfo.Currency =currency;
        purchaseInfo.Price=currencyTotalPrice;


        // Every hook receives the same PurchaseInfo object. An exception thrown by one hook is
        // swallowed, so the remaining hooks still run.
        for (ITransactionHook hook: transactionHooks) {

            try {
                hook.onPurchaseFinished(purchaseInfo);
            }
            catch (Exception ex) {
                ;
            }
        }
    }
}
