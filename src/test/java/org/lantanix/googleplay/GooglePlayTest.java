/*
 * Robolectric tests that drive the GooglePlay plugin through AppHarness.call against
 * PlayStoreStandIn, whose catalogue is reset and refilled before each test with two products
 * priced in micros. Most tests first connect with createBillingClient, whose callback is kept open
 * and answers once per connection. buy switches the store to paying and returns the purchase array
 * that launchBillingFlow answers with: the wrapper JSON, then the orderId, then the productId.
 * Transaction hooks are registered on GooglePlay statically, so each test removes the hooks it
 * added in a finally block.
 */
package org.lantanix.googleplay;

import static com.evrivio.lobby.AppHarness.call;
import static com.evrivio.lobby.AppHarness.runFor;
import static com.evrivio.lobby.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreStandIn;
import com.evrivio.lobby.AppHarness;
import com.evrivio.lobby.AppHarness.Results;
import com.evrivio.lobby.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String GEMS = "gems100";
    private static final String COINS = "coins500";
    /**
     * Statuses are compared as ints, so this holds the ordinal of OK.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Before
    public void openStore() throws Exception {
        PlayStoreStandIn.reset();
        // Price in micros: 1990000 / 1,000,000 gives the 1.99 the plugin is expected to report,
        // and the last argument is passed through as LocalizedPrice.
        PlayStoreStandIn.addProduct(GEMS, "100 Gems", "A pouch of gems", 1990000, "USD", "$1.99");
        PlayStoreStandIn.addProduct(COINS, "500 Coins", "A sack of coins", 4990000, "EUR", "4,99 €");
    }

    /**
     * Launches a fresh activity and returns only after the first connection result, so the billing
     * calls made next find a connected client.
     */
    private static MainActivity connected() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        Results connection = call(activity, "GooglePlay", "createBillingClient");
        runUntil("billing connected", () -> connection.size() == 1);
        return activity;
    }

    /**
     * Waits for at least count results, not exactly count; callers check for extras themselves.
     */
    private static Results await(Results results, int count) throws InterruptedException {
        runUntil(count + " results", () -> results.size() >= count);
        return results;
    }

    private static JSONArray buy(MainActivity activity, String productId) throws Exception {
        // Without this the flow ends as user-cancelled, as the unpaid case in
        // launchBillingFlowFailsUnpaidAndAnswersThePurchaseWhenPaid shows.
        PlayStoreStandIn.setPaying(true);
        PluginResult bought = await(call(activity, "GooglePlay", "launchBillingFlow", productId), 1).get(0);
        assertEquals(OK, bought.getStatus());
        return new JSONArray(bought.getMessage());
    }

    @Test
    public void createBillingClientConnectsAndReconnectsAfterADisconnect() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        Results connection = await(call(activity, "GooglePlay", "createBillingClient"), 1);
        assertEquals(OK, connection.get(0).getStatus());
        assertEquals("callback message", connection.get(0).getStrMessage());
        // The callback is kept open so that a later reconnect can answer on it again.
        assertTrue(connection.get(0).getKeepCallback());

        PlayStoreStandIn.disconnect();
        // No second result may come within 2.5 s of the disconnect; the reconnect is then awaited
        // and must answer with the same message.
        runFor(2500);
        assertEquals(1, connection.size());
        runUntil("reconnected", () -> connection.size() == 2);
        assertEquals("callback message", connection.get(1).getStrMessage());
    }

    @Test
    public void queryProductsAnswersTheKnownIdsOnBothPaths() throws Exception {
        // true takes the ProductDetails path and false the SkuDetails path; each round launches
        // and connects a new activity.
        for (boolean productDetails : new boolean[] {true, false}) {
            PlayStoreStandIn.setProductDetailsSupported(productDetails);
            MainActivity activity = connected();
            Results results = await(call(activity, "GooglePlay", "queryProducts", new JSONArray().put(GEMS).put("unknown")), 1);

            JSONObject products = new JSONObject(results.get(0).getMessage());
            // The unknown id is dropped, leaving gems100 as the only key.
            assertEquals(1, products.length());
            JSONObject gems = products.getJSONObject(GEMS);
            assertEquals(GEMS, gems.getString("ID"));
            assertEquals("$1.99", gems.getString("LocalizedPrice"));
            assertEquals("100 Gems", gems.getString("LocalizedName"));
            assertEquals("A pouch of gems", gems.getString("LocalizedDescription"));
            assertEquals("USD", gems.getString("Currency"));
            assertEquals(1.99, gems.getDouble("Price"), 1e-9);
        }
    }

    @Test
    public void launchBillingFlowFailsUnpaidAndAnswersThePurchaseWhenPaid() throws Exception {
        MainActivity activity = connected();
        PluginResult cancelled = await(call(activity, "GooglePlay", "launchBillingFlow", GEMS), 1).get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.getStatus());
        // Code 1 is USER_CANCELED, which the store answers when it is not paying.
        assertEquals(1, new JSONObject(cancelled.getMessage()).getInt("code"));

        JSONArray purchase = buy(activity, GEMS);
        JSONObject wrapper = new JSONObject(purchase.getString(0));
        // The wrapper holds signedData, the purchase JSON whose orderId must match element 1, and
        // a signature longer than 100 characters.
        assertEquals(purchase.getString(1), wrapper.getJSONObject("signedData").getString("orderId"));
        assertEquals(GEMS, wrapper.getJSONObject("signedData").getString("productId"));
        assertTrue(wrapper.getString("signature").length() > 100);
        assertEquals(GEMS, purchase.getString(2));
    }

    @Test
    public void queryPurchasesReportsEachUnconsumedPurchase() throws Exception {
        MainActivity activity = connected();
        buy(activity, GEMS);
        buy(activity, COINS);

        Results purchases = await(call(activity, "GooglePlay", "queryPurchases"), 2);
        // Extra time, so that a third result would show up before the count is checked.
        runFor(300);
        assertEquals(2, purchases.size());
        List<String> products = new ArrayList<>();
        for (PluginResult result : purchases.results) {
            assertEquals(OK, result.getStatus());
            // Each unconsumed purchase arrives as its own result with the callback kept open.
            assertTrue(result.getKeepCallback());
            products.add(new JSONArray(result.getMessage()).getString(2));
        }
        assertTrue(products.contains(GEMS) && products.contains(COINS));
    }

    @Test
    public void handlePurchaseConsumesAndTellsEveryHook() throws Exception {
        List<GooglePlay.PurchaseInfo> told = new ArrayList<>();
        // Added before the recording hook and always throws; the recording hook still being told
        // is what shows a failing hook does not stop the rest.
        GooglePlay.ITransactionHook failing = info -> {
            throw new IllegalStateException("a hook that fails");
        };
        GooglePlay.ITransactionHook recording = told::add;
        GooglePlay.addTransactionHook(failing);
        GooglePlay.addTransactionHook(recording);
        try {
            MainActivity activity = connected();
            // Querying first gives the plugin the name, currency and price it passes to the hooks.
            await(call(activity, "GooglePlay", "queryProducts", new JSONArray().put(GEMS)), 1);
            buy(activity, GEMS);

            // An id with no purchase tells no hook. Both counts are checked straight after the
            // call, with no wait.
            call(activity, "GooglePlay", "handlePurchase", "unknown");
            assertEquals(0, told.size());
            call(activity, "GooglePlay", "handlePurchase", GEMS);
            assertEquals(1, told.size());
            assertEquals(GEMS, told.get(0).skuID);
            assertEquals("100 Gems", told.get(0).skuName);
            assertEquals("USD", told.get(0).Currency);
            assertEquals(1.99, told.get(0).Price, 1e-9);

            Results unconsumed = call(activity, "GooglePlay", "queryPurchases");
            runFor(500);
            // No result within 500 ms means handlePurchase consumed the gems purchase.
            assertEquals(0, unconsumed.size());
        } finally {
            GooglePlay.removeTransactionHook(failing);
            GooglePlay.removeTransactionHook(recording);
        }
    }

    @Test
    public void hooksTakeTheSkuDetailsPriceOnTheSkuPath() throws Exception {
        List<GooglePlay.PurchaseInfo> told = new ArrayList<>();
        GooglePlay.ITransactionHook recording = told::add;
        GooglePlay.addTransactionHook(recording);
        try {
            // This takes the SkuDetails path with no queryProducts before the purchase. The hook
            // must still get the name, EUR and 4.99, which comes from 4990000 micros.
            PlayStoreStandIn.setProductDetailsSupported(false);
            MainActivity activity = connected();
            buy(activity, COINS);
            call(activity, "GooglePlay", "handlePurchase", COINS);
            assertEquals("500 Coins", told.get(0).skuName);
            assertEquals("EUR", told.get(0).Currency);
            assertEquals(4.99, told.get(0).Price, 1e-9);
        } finally {
            GooglePlay.removeTransactionHook(recording);
        }
    }
}
