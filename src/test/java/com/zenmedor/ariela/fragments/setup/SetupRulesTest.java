/*
 * Tests two setup rules against a stub server. The first is how a typed address is completed on
 * the local and external setup screens and on the settings' external address screen. The second is
 * which WebView navigations the login screen treats as its end and how it reads the code from
 * them. setupShowing opens the setup activity and pushes the wanted step directly, so each check
 * starts at that screen without walking the earlier ones. The stub is created in setUp but started
 * in each test, on port 8123 or any free port.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmedor.ariela.ArielaExternalSetupActivity;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import okhttp3.mockwebserver.RecordedRequest;

/** The rules the setup rests on: how typed addresses are completed, how the login code is read. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = HassServerStub.example(ArielaHost.EXAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The setup screens, showing the given step as the step before it would show it. */
    private static BaseFragmentActivity setupShowing(Supplier<BaseConfigFragment> step) {
        // Launches the setup activity with extra_fragment_id 4, then adds the step's fragment on
        // top.
        Intent intent = new Intent(ArielaHost.app(), BaseFragmentActivity.class).putExtra("extra_fragment_id", 4);
        BaseFragmentActivity setup = ArielaHost.launch(BaseFragmentActivity.class, intent);
        // The supplier gives a new fragment instance for each setup opened.
        setup.addAndShowFragment(step.get());
        ArielaHost.idle(0);
        return setup;
    }

    /** Typed addresses get a scheme and the default port when they have none; "/" and spaces go. */
    @Test
    public void typedAddressesAreCompleted() throws Exception {
        // the port that the app adds to a typed address
        server.start(8123);
        BaseFragmentActivity setup = setupShowing(ServerLocalIPFragment::new);
        ServerLocalIPFragment local = top(setup, ServerLocalIPFragment.class);
        // Only spaces: after trimming nothing is left, so the connection fails.
        type(local, R.id.editLocalIP, "   ");
        tap(local, R.id.nextBtn);
        dialogWith(text(R.string.connection_server_failed_message), 5000);
        tapDialogButton(text(R.string.ok_text));
        // The default "x" means this passes only if an empty value is actually stored.
        assertEquals("", Utils.getSharedStringValue(setup, "ha_server_key", "x"));

        type(local, R.id.editLocalIP, " 127.0.0.1/ ");
        tap(local, R.id.nextBtn);
        dialogWith(text(R.string.connection_local_ip_success_text_message), 10000);
        assertEquals("http://127.0.0.1:8123", Utils.getSharedStringValue(setup, "ha_server_key", ""));
        // This button on the success dialog moves on to the external address screen.
        tapDialogButton(text(R.string.setup_external_ip_text));

        ServerExternalFragment external = top(setup, ServerExternalFragment.class);
        // Already complete, so only the trailing "/" goes.
        type(external, R.id.editLocalIP, "http://127.0.0.1:8123/");
        tap(external, R.id.nextBtn);
        top(setup, CredentialsInputFragment.class);
        assertEquals("http://127.0.0.1:8123", Utils.getSharedStringValue(setup, "ha_server_external_key", ""));

        // the port goes before a typed path
        BaseFragmentActivity withPath = setupShowing(ServerExternalFragment::new);
        type(top(withPath, ServerExternalFragment.class), R.id.editLocalIP, "127.0.0.1/http");
        tap(top(withPath, ServerExternalFragment.class), R.id.nextBtn);
        top(withPath, CredentialsInputFragment.class);
        // Read through the first setup's context; both activities share the app's stored values.
        assertEquals("http://127.0.0.1:8123/http", Utils.getSharedStringValue(setup, "ha_server_external_key", ""));

        // The external address screen of the settings adds the port, but no scheme.
        ArielaHost.configure(setup, "http://127.0.0.1:8123", ArielaHost.TOKEN, true);
        // Cleared so the assertion below can only pass if this screen stores the value again.
        Utils.setSharedValue(setup, "ha_server_external_key", "");
        ArielaExternalSetupActivity screen = ArielaHost.launch(ArielaExternalSetupActivity.class);
        ((android.widget.TextView) screen.findViewById(R.id.editServer)).setText("127.0.0.1:8123");
        screen.findViewById(R.id.connectBtn).performClick();
        dialogWith(text(R.string.connection_server_failed_message), 10000);
        tapDialogButton(text(R.string.ok_text));
        ((android.widget.TextView) screen.findViewById(R.id.editServer)).setText("http://127.0.0.1/");
        screen.findViewById(R.id.connectBtn).performClick();
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        assertEquals("http://127.0.0.1:8123", Utils.getSharedStringValue(setup, "ha_server_external_key", ""));
    }

    /**
     * A navigation is taken for the login's end when it is the app callback with a code, or holds
     * a code but no response_type; the code is all after the first "=".
     */
    @Test
    public void loginCodeIsTakenFromTheRedirect() throws Exception {
        server.start();
        // Stored before the screen is created, since the login page it loads is built from this
        // address.
        Utils.setSharedValue(ArielaHost.app(), "ha_server_key", server.getUrl());
        BaseFragmentActivity setup = setupShowing(HASetupWebLogin::new);
        WebView web = top(setup, HASetupWebLogin.class).getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String loginPage = shadowOf(web).getLastLoadedUrl();

        String form = server.getUrl() + "/auth/authorize/login?response_type=code&code=x";
        // The URL holds a code but also response_type, so it is not the end; the client takes it
        // and loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, form));
        assertEquals(form, shadowOf(web).getLastLoadedUrl());

        // Holds the callback and a code the stub never issued, so the token exchange fails.
        client.shouldOverrideUrlLoading(web, server.getUrl() + "/?auth-callback&code=unknown");
        dialogWith(text(R.string.incorrect_password_message_text), 10000);
        tapDialogButton(text(R.string.ok_text));
        // After the failure dialog the WebView is back on the original login page.
        assertEquals(loginPage, shadowOf(web).getLastLoadedUrl());
        // The token request is form-encoded: grant_type, the code, and the client_id with the base
        // URL plus "/".
        assertEquals("grant_type=authorization_code&code=unknown&client_id=" + encoded(server.getUrl() + "/"),
                lastTokenRequest());

        String code = server.issueAuthCode(server.getOwnerId());
        // The custom scheme callback is also taken as the end, and its code is exchanged.
        client.shouldOverrideUrlLoading(web, "homeassistant://auth-callback?code=" + code);
        dialogWith(text(R.string.setup_complete_message_text), 10000);
        assertTrue(server.hasToken(Utils.getSharedStringValue(setup, "ha_server_password_key", "")));
        // The latest token request carried the issued code, not the earlier rejected one.
        assertFalse(lastTokenRequest().contains("unknown"));
    }

    private static String encoded(String value) throws Exception {
        // Form encoding, so ":" becomes "%3A" and "/" becomes "%2F", matching the request body.
        return java.net.URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Keeps the body of the last /auth/token request, or null if there was none.
     */
    private String lastTokenRequest() {
        String body = null;
        for (RecordedRequest request : server.getHttpRequests()) {
            if ("/auth/token".equals(request.getPath())) {
                // clone() reads a copy, so the recorded body is not consumed and a later call can
                // read it again.
                body = request.getBody().clone().readUtf8();
            }
        }
        return body;
    }
}
