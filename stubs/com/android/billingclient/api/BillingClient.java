// Stand-in for Play billing's BillingClient (library 4.x API): no store. Its catalogue and owned
// purchases are empty and a launched purchase is cancelled, unless a test's own call fills
// testStore. Listeners are answered later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    /** Test-only hook: the store's state. Nothing in the app may touch it. */
    public static TestStore testStore = new TestStore();
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        handler.post(() -> l.onBillingSetupFinished(OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails s : testStore.catalogue)
            if (params.skus.contains(s.getSku()) && params.type.equals(s.getType()))
                list.add(s);
        handler.post(() -> l.onSkuDetailsResponse(OK, list));
    }

    /** The store sells in-app products only. */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>(testStore.owned);
        handler.post(() -> l.onQueryPurchasesResponse(OK, list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!testStore.completePurchases) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return OK;
        }
        Purchase p;
        try {
            p = new Purchase("{\"productId\":\"" + params.skuDetails.getSku() + "\",\"purchaseToken\":\""
                    + UUID.randomUUID() + "\"}", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        testStore.owned.add(p);
        handler.post(() -> listener.onPurchasesUpdated(OK, Collections.singletonList(p)));
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : testStore.owned)
            if (p.getPurchaseToken().equals(params.token)) {
                p.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        BillingResult result = new BillingResult(code);
        handler.post(() -> l.onAcknowledgePurchaseResponse(result));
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Test-only: what the store offers, what the user owns, and whether purchases complete. */
    public static class TestStore {
        public final List<SkuDetails> catalogue = new ArrayList<>();
        public final List<Purchase> owned = new ArrayList<>();
        /** When false, the user cancels every launched purchase. */
        public boolean completePurchases;
    }
}
