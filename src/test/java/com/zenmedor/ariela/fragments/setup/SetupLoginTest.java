package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        server.setLegacyPassword("legacy-pw");
        BaseFragmentActivity setup = openSetupFromSplash();
        CredentialsInputFragment credentials = toCredentials(setup, "HomeNet", server.getUrl());
        type(credentials, R.id.editPassword, "wrong");
        tap(credentials, R.id.nextBtn);
        dialogWith(text(R.string.incorrect_password_message_text), 10000);
        tapDialogButton(text(R.string.ok_text));
        type(credentials, R.id.editPassword, "legacy-pw");
        tap(credentials, R.id.nextBtn);
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        assertEquals("legacy-pw", Utils.getSharedStringValue(setup, "ha_server_password_key", ""));
        assertFalse(Utils.getSharedBooleanValue(setup, "has_server_token_access", true));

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
        String page = shadowOf(web).getLastLoadedUrl();
        System.out.println("PAGE " + page);
        // What the page does when the person logs in: its form goes to the server, which redirects.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        okhttp3.HttpUrl form = okhttp3.HttpUrl.get(server.getUrl() + "/auth/authorize/login").newBuilder()
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", server.getUrl() + "/")
                .addQueryParameter("redirect_uri", server.getUrl() + "/?auth-callback")
                .addQueryParameter("username", "owner").addQueryParameter("password", "owner").build();
        String redirect;
        try (Response response = http.newCall(new Request.Builder().url(form).build()).execute()) {
            redirect = response.header("Location");
        }
        System.out.println("REDIRECT " + redirect);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        String token = Utils.getSharedStringValue(setup, "ha_server_password_key", "");
        assertTrue(server.hasToken(token));
        assertTrue(Utils.getSharedBooleanValue(setup, "ha_server_temporary_key", false));
        tapDialogButton(text(R.string.ok_text));
        assertTrue(next(setup, 5000) instanceof DashboardActivity);
    }
}
