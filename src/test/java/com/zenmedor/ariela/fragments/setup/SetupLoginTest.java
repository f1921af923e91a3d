/*
 * Drives the two login paths of the setup against a stub server. The legacy path rejects a wrong
 * password with a dialog, then stores the right one, marks it as not a token and reaches an
 * authenticated dashboard. The web path checks the authorize URL the WebView loads, then plays the
 * browser's part with OkHttp. It fetches the login form, submits its hidden fields with
 * credentials through the app's WebViewClient, and hands back the server's redirect, after which a
 * valid temporary token is stored.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SetupLoginTest {

    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void emptyUserChecksLegacyPassword() throws Exception {
        // Set before setup starts, so the stub accepts this password when no user name is given.
        server.setLegacyPassword("legacy-pw");
        BaseFragmentActivity setup = openSetupFromSplash();
        // Only the password field is filled; the user stays empty.
        CredentialsInputFragment credentials = toCredentials(setup, "HomeNet", server.getUrl());
        type(credentials, R.id.editPassword, "wrong");
        tap(credentials, R.id.nextBtn);
        dialogWith(text(R.string.incorrect_password_message_text), 10000);
        tapDialogButton(text(R.string.ok_text));
        type(credentials, R.id.editPassword, "legacy-pw");
        tap(credentials, R.id.nextBtn);
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        assertEquals("legacy-pw", Utils.getSharedStringValue(setup, "ha_server_password_key", ""));
        // The default is true, so this passes only if false is actually stored.
        assertFalse(Utils.getSharedBooleanValue(setup, "has_server_token_access", true));

        // Started before OK, so the dashboard opened by OK can connect.
        ArielaHost.hostService();
        tapDialogButton(text(R.string.ok_text));
        assertTrue(next(setup, 5000) instanceof DashboardActivity);
        assertTrue(ArielaHost.idleUntil(() -> server.getAuthenticatedCount() == 1, 10000));
    }

    @Test
    public void webLoginExchangesRedirectCode() throws Exception {
        BaseFragmentActivity setup = openSetupFromSplash();
        tap(toCredentials(setup, "HomeNet", server.getUrl()), R.id.btnWebLogin);
        HASetupWebLogin login = top(setup, HASetupWebLogin.class);
        WebView web = login.getView().findViewById(R.id.webview);
        String base = server.getUrl();
        String page = shadowOf(web).getLastLoadedUrl();
        // The client_id is the base URL with "/" and the redirect_uri is the base with
        // "/?auth-callback", neither URL-encoded in the loaded string.
        assertEquals(base + "/auth/authorize?response_type=code&client_id=" + base + "/&redirect_uri="
                + base + "/?auth-callback", page);
        // What the WebView does: it shows the page, the person submits its form with their login
        // (a navigation the app lets through), and the server answers with a redirect.
        OkHttpClient engine = new OkHttpClient.Builder().followRedirects(false).build();
        String html;
        try (Response response = engine.newCall(new Request.Builder().url(page).build()).execute()) {
            html = response.body().string();
        }
        // Takes the first form's action, a path that is appended to the base URL below.
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        HttpUrl.Builder submit = HttpUrl.get(base + action.group(1)).newBuilder();
        // Matches hidden inputs only with attributes in the order type, name, value; each becomes
        // a query parameter of the submission.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            submit.addQueryParameter(hidden.group(1), hidden.group(2));
        }
        String navigation = submit.addQueryParameter("username", "owner")
                .addQueryParameter("password", "owner").build().toString();
        // The client returns true and loads the URL into the WebView itself, which is why the next
        // request reads getLastLoadedUrl.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation));
        String redirect;
        try (Response response = engine.newCall(new Request.Builder()
                .url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
            redirect = response.header("Location");
        }
        // The redirect carries the code; handing it to the client is what starts the token
        // exchange that ends in the setup-complete dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        String token = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        assertTrue(server.hasToken(token));
        // The stored credential is marked as a temporary token, unlike the legacy password path.
        assertTrue(Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", false));
        tapDialogButton(text(R.string.ok_text));
        assertTrue(next(setup, 5000) instanceof DashboardActivity);
    }
}
