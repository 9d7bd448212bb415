package com.jalrorel.game.wgames4in1;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks signed purchase data from the market and keeps the registry of nonces sent with billing
 * requests. Data is accepted only when its SHA1withRSA signature verifies against the app's public
 * key (AppUtils.getSecretText, Base64 X.509) and its nonce is one this registry handed out.
 */
final class PurchaseParser {
    private static final SecureRandom random = new SecureRandom();
    private static final HashSet nonces = new HashSet();

    static synchronized long nextNonce() {
        long nonce = random.nextLong();
        nonces.add(Long.valueOf(nonce));
        return nonce;
    }

    static synchronized void removeNonce(long nonce) {
        nonces.remove(Long.valueOf(nonce));
    }

    private static synchronized boolean isKnownNonce(long nonce) {
        return nonces.contains(Long.valueOf(nonce));
    }

    /**
     * Returns the orders of the signed data, or null when the signature does not verify, the nonce
     * is unknown or the data cannot be read. The nonce is used up by a successful call.
     */
    static ArrayList verify(String signedData, String signature) {
        if (signedData == null || signature == null || !isSignatureValid(signedData, signature))
            return null;
        ArrayList purchases = new ArrayList();
        try {
            JSONObject json = new JSONObject(signedData);
            long nonce = json.getLong("nonce");
            if (!isKnownNonce(nonce))
                return null;
            JSONArray orders = json.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                purchases.add(new PurchaseInfo(PurchaseState.fromIndex(order.getInt("purchaseState")),
                        order.has("notificationId") ? order.getString("notificationId") : null,
                        order.getString("productId")));
            }
            removeNonce(nonce);
        } catch (Exception ex) {
            return null;
        }
        return purchases;
    }

    private static boolean isSignatureValid(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(AppUtils.getSecretText(), Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            return false;
        }
    }
}
