/*
 * The README's start: launches the app's launcher activity under Robolectric (the host stand-in)
 * and prints what each screen it reaches shows. Not part of the app.
 *
 *   -Dariela.start=example   starts the server stand-in with stubs/server/example and stores it as
 *                            the setup screens store a server (address and token)
 *   -Dariela.start=<url>     stores that server, with -Dariela.token=<token> (or a legacy password
 *                            with -Dariela.password=<password>)
 *   (none)                   no server stored: the app shows its "server not configured" sheet
 */
package com.zenmedor.host;

import android.app.Activity;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArielaStart {

    @Test
    public void start() throws Exception {
        ArielaHost.reset();
        String start = System.getProperty("ariela.start", "");
        HassServerStub server = null;
        if ("example".equals(start)) {
            server = ArielaHost.exampleServer();
            System.out.println("server stand-in at " + server.getUrl());
            ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        } else if (!start.isEmpty()) {
            String password = System.getProperty("ariela.password", "");
            boolean token = password.isEmpty();
            ArielaHost.configure(ArielaHost.app(), start, token ? System.getProperty("ariela.token", "") : password, token);
        }
        ArielaHost.hostService();
        try {
            Activity screen = ArielaHost.launch(ArielaSplashActivity.class);
            for (int step = 0; screen != null && step < 5; step++) {
                final Activity current = screen;
                final Activity[] next = new Activity[1];
                ArielaHost.idleUntil(() -> {
                    next[0] = ArielaHost.follow(current);
                    return next[0] != null;
                }, 8000);
                print(current);
                screen = next[0];
            }
        } finally {
            ArielaHost.stopService();
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void print(Activity screen) {
        List<String> texts = ArielaHost.screenTexts(screen);
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.getTitle() != null ? ": " + screen.getTitle() : ""));
        for (String text : texts) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
