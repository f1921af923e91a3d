/*
 * Shows a web page inside a card. The WebView is set up once in the constructor with JavaScript on
 * and a client that keeps all navigation inside it, and it starts on about:blank. updateViews
 * reads the card's "title" and "url" attributes. It hides the title when the title is empty and
 * loads the URL only when it differs from the last one loaded, so rebinding the same card does not
 * reload the page.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

public class LovelaceIFrameViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceIFrameViewHolder.class);
    private final WebView mWebView;
    private final TextView mCardTitle;
    /**
     * Starts empty, and empty URLs are never loaded, so the first non-empty URL always triggers a
     * load.
     */
    private String mLastUrlLoaded = "";


    public LovelaceIFrameViewHolder(View itemView) {
        super(itemView);
        mWebView = itemView.findViewById(R.id.webview);
        mCardTitle = itemView.findViewById(R.id.cardTitle);

        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyCustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());


        mWebView.loadUrl("about:blank");
    }


    private static class MyCustomWebViewClient extends WebViewClient {
        /**
         * Loads the target in this same view and returns true, so links open inside the card
         * rather than being handed to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        }
    }


    /**
     * Returns "" when the attribute is missing or unreadable, so callers only need an emptiness
     * check.
     */
    private String getEntityAttrib(String attrib) {
        String res = "";
        try {
            res = entity.attributes.getString(attrib);
        } catch (Exception e) {
            Log.e(TAG, "getEntityAttrib: exception = " + e.toString());
        }

        if (DEBUG) Log.d(TAG, "getEntityAttrib: attrib = " + attrib + " res = " + res);

        return res;
    }

    @Override
    protected void updateViews() {
        if (DEBUG) Log.d(TAG, "updateViews: called");

        if (mCardTitle != null) {
            String title = getEntityAttrib("title");
            if (TextUtils.isEmpty(title)) {
                mCardTitle.setVisibility(View.GONE);
            } else {
                mCardTitle.setText(title);
                mCardTitle.setVisibility(View.VISIBLE);
            }
        } else Log.e(TAG, "updateViews: null title view");

        String url = getEntityAttrib("url");
        if (!TextUtils.isEmpty(url)) {
            if (!mLastUrlLoaded.equals(url)) {
                mLastUrlLoaded = url;
                mWebView.loadUrl(url);
            }
        }

    }
}
