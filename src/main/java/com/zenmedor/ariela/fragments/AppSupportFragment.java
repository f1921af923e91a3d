/*
 * Lists in-app donation products through the billing library and completes their purchase.
 * onViewCreated builds a BillingClient with this fragment as purchase listener. Once setup reports
 * OK it queries three donation products, and the returned SkuDetails fill a ListView through
 * PurchasesAdapter, whose row buttons launch the billing flow. The library then reports results to
 * onPurchasesUpdated, which acknowledges each purchase and, on success, shows a toast and turns
 * ads off. Setup failure, disconnection or a failed product query all go to
 * onBillingRetrievalFailed, which hides the list and shows an error text.
 */
package com.zenmedor.ariela.fragments;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import java.util.ArrayList;
import java.util.List;

public class AppSupportFragment extends BaseConfigFragment implements PurchasesUpdatedListener {
    private static final String TAG = Utils.makeTAG(AppSupportFragment.class);
    /**
     * Built in onViewCreated and then used by the product query, the adapter's buy buttons and
     * purchase acknowledgement, so none of those paths may run before onViewCreated.
     */
    private BillingClient mBillingClient;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_appdev_support;
    }

    @Override
    protected void onViewCreated() {
        // setNavigationBarColor exists only from API 21, so older devices keep their default
        // navigation bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            @ColorInt int color = getResources().getColor(R.color.quick_item_background_color);
            mActivity.getWindow().setNavigationBarColor(color);
        }

        // The library requires enablePendingPurchases before build succeeds.
        mBillingClient = BillingClient
                .newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // startConnection is asynchronous; products are loaded only from the setup callback, once
        // the client reports a connection.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Existing in-app purchases are read synchronously here, and only their result
                    // code and count are logged.
                    Purchase.PurchasesResult res =
                            mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (res != null)
                        Log.e(TAG, "res = " +
                                res.getBillingResult().getResponseCode()
                                + " rs = " + res.getPurchasesList().size());

                    Log.e(TAG, "onBillingSetupFinished: OK");
                    queryProductsDescription();
                } else {
                    Log.e(TAG, "onBillingSetupFinished: failed, msg = " + billingResult.getDebugMessage());
                    onBillingRetrievalFailed(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is handled like a setup failure: the list is hidden and the error
                // text shows "Service Disconnected".
                onBillingRetrievalFailed("Service Disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onPurchasesUpdated: " + billingResult.toString());

        // A non-OK code, such as a cancelled purchase, or a null list takes the else branch, so
        // nothing is acknowledged and nothing on screen changes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Grant entitlement to the user
                String sku = purchase.getSku();
                // Each purchase is acknowledged separately by its purchase token.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Only an OK acknowledgement shows the success toast and disables ads; any other
                // code is only logged.
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = result -> {
                    Log.e(TAG, "onAcknowledgePurchaseResponse: " + result.toString() + " code = " + result.getResponseCode());

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(mActivity, R.string.subscribing_success_text, Toast.LENGTH_LONG).show();
                        // Disable ads
                        Utils.setAdsEnabled(mActivity, false);
                    }
                };

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        } else {
            billingResult.getResponseCode();
        }
    }

    // Adapter listing the available donation products
    private class PurchasesAdapter extends ArrayAdapter<SkuDetails> {
        /**
         * Compared case-insensitively with SkuDetails.getType(), where the library names
         * subscriptions "subs". Products queried in this class are INAPP, so they take the donate
         * wording.
         */
        private static final String SUBS_TEXT = "subs";

        PurchasesAdapter(Context context, List<SkuDetails> items) {
            super(context, R.layout.app_support_item, items);

        }

        @NonNull
        @Override
        public View getView(final int position, View view, @NonNull final ViewGroup parent) {

            ViewHolder holder;

            // A fresh row inflates its layout once and caches its three views in a ViewHolder
            // stored as the tag. A recycled row reads the holder back and skips the lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_support_item, parent, false);
                holder.name = view.findViewById(R.id.name);
                holder.details = view.findViewById(R.id.details);
                holder.button = view.findViewById(R.id.button);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SkuDetails item = getItem(position);

            if (item != null) {
                holder.name.setText(item.getTitle());
                holder.details.setText(item.getDescription());

                if (SUBS_TEXT.equalsIgnoreCase(item.getType()))
                    holder.button.setText(String.format(mActivity.getResources().getString(R.string.subscriber_text), item.getPrice()));
                else
                    holder.button.setText(String.format(mActivity.getResources().getString(R.string.donate_text), item.getPrice()));

                // The listener is set again on every bind, so a recycled row's button always buys
                // the item now shown in that row.
                holder.button.setOnClickListener(v -> {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(item)
                            .build();
                    // Returns immediately once the flow is launched; the purchase outcome arrives
                    // later in onPurchasesUpdated.
                    BillingResult responseCode = mBillingClient.launchBillingFlow(mActivity, flowParams);
                    Log.e(TAG, "onBillingTrying: Message = " + responseCode.getDebugMessage());
                });
            }

            return view;
        }
    }

    /**
     * The three product ids are fixed. Details come back asynchronously, and only the products the
     * store returns are listed, so the list may be shorter or empty.
     */
    private void queryProductsDescription() {
        List<String> skuList = new ArrayList<>();
        skuList.add("ariela_donate_3");
        skuList.add("ariela_donate_5");
        skuList.add("ariela_donate_10");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.e(TAG, "queryProductsDescription: billingResult = " + billingResult.getResponseCode());

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryProductsDescription: products size = " + skuDetailsList.size());

                for (int i = 0; i < skuDetailsList.size(); i++) {
                    SkuDetails skuDetails = skuDetailsList.get(i);
                    Log.e(TAG, "item = " + skuDetails.toString());
                }

                // An empty but successful result is handled by initEntitiesList, not treated as a
                // failure.
                initEntitiesList(skuDetailsList);
            } else {
                onBillingRetrievalFailed(billingResult.getDebugMessage());
            }
        });
    }

    private void initEntitiesList(final List<SkuDetails> mProducts) {
        // Posting to the UI thread keeps view changes on that thread, whichever thread delivers
        // the billing callback.
        mActivity.runOnUiThread(() -> {
            final ListView list;
            list = (ListView) findViewById(R.id.listViewOptions);
            final TextView noErrorView = (TextView) findViewById(R.id.noErrorTextView);

            //no error occurred
            if (mProducts.isEmpty()) {
                // The message view is shown with whatever text it already holds, since no text is
                // set on this path.
                if (noErrorView != null)
                    noErrorView.setVisibility(View.VISIBLE);

                if (list != null)
                    list.setVisibility(View.GONE);

            } else {
                // The adapter wraps the given product list; removing the divider leaves no
                // separators between rows.
                PurchasesAdapter itemsAdapter = new PurchasesAdapter(mActivity, mProducts);
                if (list != null) {
                    list.setDivider(null);
                    list.setAdapter(itemsAdapter);
                }
            }
        });
    }

    /**
     * Shared by setup failure, disconnection and a failed product query. The message fills the
     * error_products_none format, for example "Service Disconnected" after a disconnect, and the
     * list is hidden so only the error text remains.
     */
    private void onBillingRetrievalFailed(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, "onBillingRetrievalFailed: called(). Message = " + message);
            final ListView list = (ListView) findViewById(R.id.listViewOptions);
            final TextView errorView = (TextView) findViewById(R.id.noErrorTextView);
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(String.format(mActivity.getResources().getString(R.string.error_products_none), message));
            }

            if (list != null)
                list.setVisibility(View.GONE);
        });
    }

    /**
     * Caches one row's views and is stored as that row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView details;
        MaterialButton button;
    }
}
