/*
 * Checks that the splash screen's try-again button reconnects once a server starts listening at
 * the configured address. The server is created in setUp but only started mid-test, on a port that
 * had nothing listening, so two failed attempts come before a successful one.
 */
package com.zenmedor.ariela.fragments.setup;

import static com.zenmedor.ariela.fragments.setup.SetupScreens.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SplashRetryTest {

    private HassServerStub server;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = HassServerStub.example(ArielaHost.EXAMPLE);
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void retryConnectsOnceTheServerAnswers() throws Exception {
        int port;
        // Binding port 0 yields a free port, and closing the socket leaves it unused, so the first
        // two connection attempts fail.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ArielaHost.configure(ArielaHost.app(), "http://127.0.0.1:" + port, ArielaHost.TOKEN, true);
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        dialogWith(text(R.string.connection_server_failed_splash), 10000);
        tapDialogButton(text(R.string.try_again_text));
        dialogWith(text(R.string.connection_server_failed_splash), 10000);

        // Started on that same port, the server answers the third attempt, which opens the
        // dashboard and leads to one authenticated connection.
        server.start(port);
        ArielaHost.hostService();
        tapDialogButton(text(R.string.try_again_text));
        assertTrue(next(splash, 10000) instanceof DashboardActivity);
        assertTrue(ArielaHost.idleUntil(() -> server.getAuthenticatedCount() == 1, 15000));
    }
}
