/*
 * Stand-in for com.android.billingclient.api.BillingClient of the Play Billing library: the served
 * versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the app's
 * call sites; holds only what they use. There is no store here: the client always answers unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A billing client over a store that owns nothing and sells nothing: the connection sets up OK,
 * {@link #queryPurchases} finds no purchase, {@link #querySkuDetailsAsync} finds no product and
 * {@link #launchBillingFlow} answers {@link BillingResponseCode#ITEM_UNAVAILABLE}. Only a test adds
 * a purchase, with {@link #addTestPurchase(Purchase)}. Listeners are called on the main looper.
 */
public class BillingClient {
    /**
     * Response codes of billing calls.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Product types.
     */
    public interface SkuType {
        String INAPP = "inapp";
    }

    // Purchases a test added; the store itself owns none.
    private static final List<Purchase> sTestPurchases = new ArrayList<>();
    // Clients whose connection is set up; a test purchase is reported to their listeners.
    private static final Set<BillingClient> sReadyClients =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static final String NOT_READY = "Client is not ready";
    private static final String NOT_FOR_SALE =
            "The requested product is not available for purchase.";
    private static final String NOT_OWNED = "Item is not owned by the user.";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Sets the connection up and reports OK to the listener.
     */
    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> {
            mReady = true;
            synchronized (sReadyClients) {
                sReadyClients.add(this);
            }
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * The owned purchases of the type: none, unless a test added some (in-app type).
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, NOT_READY), null);
        }
        List<Purchase> owned = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (sTestPurchases) {
                owned.addAll(sTestPurchases);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned);
    }

    /**
     * Answers OK with an empty list: the store knows none of the products asked for.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mHandler.post(() -> {
            if (!mReady) {
                listener.onSkuDetailsResponse(
                        result(BillingResponseCode.SERVICE_DISCONNECTED, NOT_READY), null);
                return;
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
        });
    }

    /**
     * Nothing is for sale: answers {@link BillingResponseCode#ITEM_UNAVAILABLE}, and reports the
     * same to the purchases listener, as a failed flow does.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult answer = mReady
                ? result(BillingResponseCode.ITEM_UNAVAILABLE, NOT_FOR_SALE)
                : result(BillingResponseCode.SERVICE_DISCONNECTED, NOT_READY);
        mHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(answer, null));
        return answer;
    }

    /**
     * Acknowledges the owned purchase with the token: OK, or
     * {@link BillingResponseCode#ITEM_NOT_OWNED} when no test purchase has it.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        mHandler.post(() -> {
            if (!mReady) {
                listener.onAcknowledgePurchaseResponse(
                        result(BillingResponseCode.SERVICE_DISCONNECTED, NOT_READY));
                return;
            }
            Purchase owned = null;
            synchronized (sTestPurchases) {
                for (Purchase purchase : sTestPurchases) {
                    if (purchase.getPurchaseToken() != null
                            && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        owned = purchase;
                        break;
                    }
                }
            }
            if (owned == null) {
                listener.onAcknowledgePurchaseResponse(
                        result(BillingResponseCode.ITEM_NOT_OWNED, NOT_OWNED));
                return;
            }
            owned.setAcknowledged();
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * For tests only: the store then owns the purchase (queryPurchases lists it,
     * acknowledgePurchase accepts its token), and every client whose connection is set up gets it
     * in {@link PurchasesUpdatedListener#onPurchasesUpdated}, as when a purchase flow completes.
     * Nothing else ever adds a purchase.
     */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (sTestPurchases) {
            sTestPurchases.add(purchase);
        }
        List<BillingClient> ready;
        synchronized (sReadyClients) {
            ready = new ArrayList<>(sReadyClients);
        }
        for (BillingClient client : ready) {
            client.mHandler.post(() -> client.mPurchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
    }

    /**
     * For tests only: drops every purchase added with {@link #addTestPurchase(Purchase)} and
     * forgets the clients set up so far, as a new run of the app starts with none.
     */
    public static void clearTestPurchases() {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
        }
        synchronized (sReadyClients) {
            sReadyClients.clear();
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchasesEnabled;

        private Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException(
                        "Please provide a valid listener for purchases updates.");
            }
            if (!mPendingPurchasesEnabled) {
                throw new IllegalArgumentException(
                        "Support for pending purchases must be enabled.");
            }
            return new BillingClient(mListener);
        }
    }
}
