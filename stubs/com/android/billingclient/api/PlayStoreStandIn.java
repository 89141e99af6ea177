// Stand-in for Google Play Billing (a billing service no registry here serves): the store behind
// the stand-in's BillingClient. It answers unpaid: only a test's call sets it to pay. The switches
// that tests set stand first; the rest is what BillingClient asks of the store.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreStandIn {
    private static final Map<String, JSONObject> s_catalogue = new HashMap<>();
    private static final List<Purchase> s_unconsumed = new ArrayList<>();
    private static final List<BillingClient> s_connected = new ArrayList<>();
    private static boolean s_paying = false;
    private static boolean s_productDetailsSupported = true;
    private static KeyPair s_signingKey;

    // ---- test switches ----

    public static synchronized void addProduct(String id, String name, String description, long priceMicros, String currency, String formattedPrice) throws JSONException {
        JSONObject product = new JSONObject();
        product.put("productId", id);
        product.put("type", BillingClient.ProductType.INAPP);
        product.put("title", name);
        product.put("name", name);
        product.put("description", description);
        product.put("price", formattedPrice);
        product.put("price_amount_micros", priceMicros);
        product.put("price_currency_code", currency);
        s_catalogue.put(id, product);
    }

    /** true: a billing flow ends in a purchase; false (the default): the user cancels it. */
    public static synchronized void setPaying(boolean paying) {
        s_paying = paying;
    }

    /** false: isFeatureSupported answers FEATURE_NOT_SUPPORTED. */
    public static synchronized void setProductDetailsSupported(boolean supported) {
        s_productDetailsSupported = supported;
    }

    /** Drops every connection; each client's state listener is told on the main looper. */
    public static synchronized void disconnect() {
        for (BillingClient client : s_connected) {
            BillingClientStateListener listener = client.mStateListener;
            post(listener::onBillingServiceDisconnected);
        }
        s_connected.clear();
    }

    public static synchronized void reset() {
        s_catalogue.clear();
        s_unconsumed.clear();
        s_connected.clear();
        s_paying = false;
        s_productDetailsSupported = true;
    }

    // ---- the store ----

    static synchronized void connect(BillingClient client) {
        s_connected.add(client);
    }

    static synchronized boolean isProductDetailsSupported() {
        return s_productDetailsSupported;
    }

    static synchronized boolean isPaying() {
        return s_paying;
    }

    static synchronized List<JSONObject> products(List<String> ids) {
        List<JSONObject> found = new ArrayList<>();
        for (String id : ids) {
            if (s_catalogue.containsKey(id)) {
                found.add(s_catalogue.get(id));
            }
        }
        return found;
    }

    /** A purchase of the product, PURCHASED and not acknowledged, signed by the store. */
    static synchronized Purchase buy(String productId) {
        String token = UUID.randomUUID().toString();
        String orderId = "GPA." + UUID.randomUUID();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", false);
        } catch (JSONException ignored) {
        }
        String originalJson = json.toString();
        Purchase purchase = new Purchase(originalJson, sign(originalJson), orderId, productId, token);
        s_unconsumed.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> unconsumed() {
        return new ArrayList<>(s_unconsumed);
    }

    static synchronized boolean consume(String purchaseToken) {
        return s_unconsumed.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String sign(String data) {
        try {
            // The key is made once per process at random, so these signatures verify against no
            // Play Console public key, unlike purchases that Google Play signs.
            if (s_signingKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                s_signingKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(s_signingKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
