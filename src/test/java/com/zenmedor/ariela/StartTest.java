package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void splashWithServerOpensDashboard() throws Exception {
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        Activity splash = ArielaHost.launch(ArielaSplashActivity.class);
        final Activity[] next = new Activity[1];
        assertTrue(ArielaHost.idleUntil(() -> {
            try { return (next[0] = ArielaHost.follow(splash)) != null; } catch (Exception e) { throw new RuntimeException(e); }
        }, 10000));
        System.out.println("NEXT " + next[0] + " " + ArielaHost.screenTexts(next[0]));
        ArielaHost.idle(5000);
        System.out.println("TEXTS " + ArielaHost.screenTexts(next[0]));
    }
}
