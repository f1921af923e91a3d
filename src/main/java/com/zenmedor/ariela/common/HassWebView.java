package com.zenmedor.ariela.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * The WebView that shows the server's own web frontend.
 * <ul>
 * <li>setHideAdminMenuItems(true) hides the configuration and developer tools entries of the
 * frontend's sidebar.</li>
 * <li>setAdjustBackKeyBehavior(true) makes onBackPressed close an open frontend dialog first,
 * then go back in the page history, and with nothing left calls the finish handler.</li>
 * <li>setTabIndex(i) shows the dashboard's view number i.</li>
 * <li>SSL errors go to the OnSSLEventReceiver, which must proceed or cancel; without one the load
 * is cancelled.</li>
 * <li>Links to other sites open in the browser.</li>
 * </ul>
 */
public class HassWebView extends WebView {

    private static final String TAG = "HassWebView";

    public interface OnFinishEventHandler {
        void onFinishEvent();
    }

    public interface OnSSLEventReceiver {
        void onReceivedSslError(SslErrorHandler handler, SslError error);
    }

    public interface PageLoadedListener {
        void onPageLoaded();
    }

    /**
     * Collects the elements matching a selector in the document and in every shadow root below
     * it (the frontend is built from web components).
     */
    private static final String JS_DEEP_QUERY =
            "function __deepQuery(root, sel, out) {"
                    + "  var found = root.querySelectorAll(sel);"
                    + "  for (var i = 0; i < found.length; i++) out.push(found[i]);"
                    + "  var all = root.querySelectorAll('*');"
                    + "  for (var j = 0; j < all.length; j++) {"
                    + "    if (all[j].shadowRoot) __deepQuery(all[j].shadowRoot, sel, out);"
                    + "  }"
                    + "  return out;"
                    + "}";

    /**
     * Hides the sidebar entries of the admin panels now and every two seconds (the sidebar is
     * drawn again when the page changes).
     */
    private static final String JS_HIDE_ADMIN_ITEMS =
            "(function() {"
                    + JS_DEEP_QUERY
                    + "  function hide() {"
                    + "    var sel = 'a[data-panel=\"config\"], a[data-panel=\"developer-tools\"],"
                    + " a[href=\"/config\"], a[href=\"/developer-tools\"]';"
                    + "    var items = __deepQuery(document, sel, []);"
                    + "    for (var i = 0; i < items.length; i++) items[i].style.display = 'none';"
                    + "  }"
                    + "  hide();"
                    + "  if (!window.__adminItemsHidden) {"
                    + "    window.__adminItemsHidden = setInterval(hide, 2000);"
                    + "  }"
                    + "})();";

    /**
     * Closes the innermost open dialog of the page; the result is true when one was open.
     */
    private static final String JS_CLOSE_DIALOG =
            "(function() {"
                    + JS_DEEP_QUERY
                    + "  var all = __deepQuery(document, '*', []);"
                    + "  var open = null;"
                    + "  for (var i = 0; i < all.length; i++) {"
                    + "    var el = all[i];"
                    + "    if (el.tagName.toLowerCase().indexOf('dialog') >= 0"
                    + "        && (el.hasAttribute('open') || el.open === true)) open = el;"
                    + "  }"
                    + "  if (!open) return false;"
                    + "  if (typeof open.close === 'function') { open.close(); return true; }"
                    + "  open.dispatchEvent(new KeyboardEvent('keydown',"
                    + "      {key: 'Escape', keyCode: 27, bubbles: true, composed: true}));"
                    + "  return true;"
                    + "})();";

    /**
     * Shows view number %d of the current dashboard (first path part of the address), replacing
     * the history entry, and tells the frontend's router about it.
     */
    private static final String JS_SHOW_VIEW =
            "(function(index) {"
                    + "  var parts = location.pathname.split('/');"
                    + "  if (parts.length < 2 || !parts[1] || parts[1] === 'auth') return;"
                    + "  var path = '/' + parts[1] + '/' + index;"
                    + "  if (location.pathname === path) return;"
                    + "  history.replaceState(history.state, '', path);"
                    + "  window.dispatchEvent(new CustomEvent('location-changed', {detail: {replace: true}}));"
                    + "})(%d);";

    private boolean mHideAdminMenuItems = false;
    private boolean mAdjustBackKeyBehavior = false;
    private OnFinishEventHandler mFinishHandler;
    private OnSSLEventReceiver mSSLEventReceiver;
    private PageLoadedListener mPageLoadedListener;
    /**
     * scheme://host:port of the last loadUrl: links elsewhere open outside.
     */
    private String mServerOrigin;

    public HassWebView(Context context) {
        super(context);
        init();
    }

    public HassWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new HassWebViewClient());
        setWebChromeClient(new WebChromeClient());
    }

    public void setHideAdminMenuItems(boolean hide) {
        mHideAdminMenuItems = hide;
    }

    public void setAdjustBackKeyBehavior(boolean adjust) {
        mAdjustBackKeyBehavior = adjust;
    }

    public void setOnFinishEventHandler(OnFinishEventHandler handler) {
        mFinishHandler = handler;
    }

    public void setOnSSLEventReceiver(OnSSLEventReceiver receiver) {
        mSSLEventReceiver = receiver;
    }

    public void setPageLoadedListener(PageLoadedListener listener) {
        mPageLoadedListener = listener;
    }

    /**
     * Without the adjusted behaviour: false, the caller handles back itself. With it: true, and
     * the page gets the key (see the class comment); the finish handler runs when the page has
     * nothing left to close or go back to.
     */
    public boolean onBackPressed() {
        if (!mAdjustBackKeyBehavior) {
            return false;
        }
        evaluateJavascript(JS_CLOSE_DIALOG, result -> {
            if ("true".equals(result)) {
                return;
            }
            if (canGoBack()) {
                goBack();
            } else if (mFinishHandler != null) {
                mFinishHandler.onFinishEvent();
            }
        });
        return true;
    }

    /**
     * Shows the view at this index (0 first) of the dashboard on screen.
     */
    public void setTabIndex(int index) {
        if (index < 0) {
            return;
        }
        evaluateJavascript(String.format(Locale.US, JS_SHOW_VIEW, index), null);
    }

    @Override
    public void loadUrl(String url) {
        mServerOrigin = getOrigin(url);
        super.loadUrl(url);
    }

    private static String getOrigin(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase(Locale.US) + "://" + uri.getHost().toLowerCase(Locale.US)
                + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    private class HassWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mHideAdminMenuItems) {
                view.evaluateJavascript(JS_HIDE_ADMIN_ITEMS, null);
            }
            if (mPageLoadedListener != null) {
                mPageLoadedListener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (mSSLEventReceiver != null) {
                mSSLEventReceiver.onReceivedSslError(handler, error);
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openOutside(request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openOutside(Uri.parse(url));
        }

        /**
         * Pages of the server stay in the view; other web links and app links open outside.
         */
        private boolean openOutside(Uri uri) {
            if (uri == null) {
                return false;
            }
            String origin = getOrigin(uri.toString());
            if (origin != null && origin.equals(mServerOrigin)) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "openOutside: exception = " + e.toString());
                return false;
            }
        }
    }
}
