/*
 * Building the client registers this object for purchase updates and connects at once; only a
 * setup answered with OK leads to queryItems, which asks for the remove-ads details and for
 * purchases already owned. Restored and new purchases both pass through handle, so one state and
 * product filter serves both paths. purchaseItem expects a SkuDetails taken from onItemsAvailable,
 * and its outcome comes back through onPurchasesUpdated rather than from the call.
 */
package com.cyvevia.gpslocation;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to Play billing, offers the remove-ads product and reports a purchase made now or one
 * owned from before (restored). Purchases are acknowledged, as the library requires.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * The same id is used to query details and to filter purchases in handle, so both follow a
     * change to it.
     */
    private static final String REMOVE_ADS = "remove_ads";
    private final Activity activity;
    private final BillingManagerListener listener;
    private final BillingClient billingClient;

    public interface BillingManagerListener {
        void onItemsAvailable(List<SkuDetails> list);

        void onPurchaseSucceed(Purchase purchase);

        void onPurchaseRestored();
    }

    public BillingManager(Activity activity, BillingManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Pending purchases are allowed, but handle rejects them while their state is not
        // PURCHASED.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // With any other code nothing is queried, and the listener is never called for
                // this connection.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryItems();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** The library may answer off the main thread, and the listener touches views. */
    private void queryItems() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(REMOVE_ADS))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // A null details list is passed on as an empty one, so listener code can iterate it
        // without a null check.
        billingClient.querySkuDetailsAsync(params, (result, list) ->
                activity.runOnUiThread(() -> listener.onItemsAvailable(list != null ? list : new ArrayList<>())));
        // Stops at the first purchase handle accepts, so onPurchaseRestored fires at most once per
        // query however many purchases match.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            for (Purchase purchase : purchases)
                if (handle(purchase)) {
                    activity.runOnUiThread(listener::onPurchaseRestored);
                    return;
                }
        });
    }

    /** True for a purchased remove-ads product, which is acknowledged first if it still needs it. */
    private boolean handle(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !purchase.getSkus().contains(REMOVE_ADS))
            return false;
        // The acknowledgement runs asynchronously and its result is ignored; handle returns true
        // without waiting for it.
        if (!purchase.isAcknowledged())
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
            });
        return true;
    }

    public void purchaseItem(SkuDetails skuDetails) {
        // The return value is not examined; a bought, cancelled or failed flow is reported only
        // through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows, and an OK answer with no list, end here without telling the
        // listener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        // Every accepted purchase is reported, and the listener is called directly here, not
        // through runOnUiThread as in the restore path.
        for (Purchase purchase : purchases)
            if (handle(purchase))
                listener.onPurchaseSucceed(purchase);
    }
}
