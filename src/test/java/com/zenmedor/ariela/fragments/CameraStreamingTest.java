/*
 * Drives the camera screen in a Robolectric-run app against the server stub. setUp points the app
 * at the stub, starts the hosted service, launches the dashboard and waits until the client knows
 * the camera entity. Each test then opens the screen in one of two ways: through the entity's
 * more-info (openCamera) or through a launch intent shaped like a tapped push (openPush). Stream
 * URLs are set on the stub before opening, because the screen fetches them over the websocket when
 * it starts. played waits for the player's looping source and unwraps it, so tests can check the
 * concrete source type and URI.
 */
package com.zenmedor.ariela.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The camera screen (fragment 9 of BaseFragmentActivity), opened as the app opens it while the
 * dashboard runs: the camera's more-info, or a push that names a stream source.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamingTest {
    /**
     * Entity id that setUp waits for and that the more-info tests open; it must exist in the
     * stub's example states.
     */
    private static final String CAMERA = "camera.front_door";
    private HassServerStub server;
    private Activity dashboard;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        dashboard = ArielaHost.launch(DashboardActivity.class);
        // openCamera looks the entity up in this same client, so setUp polls for up to 15 s until
        // it is present before any test runs.
        assertTrue(ArielaHost.idleUntil(() -> ServiceClient.getInstance(dashboard).getEntityById(CAMERA) != null, 15000));
        assertTrue(ArielaHost.settle(10000));
    }

    @After
    public void tearDown() {
        // Stops the hosted service before the stub, the reverse of the start order in setUp.
        ArielaHost.stopService();
        server.stop();
    }

    /** The camera's more-info, as a camera row, card or dialog opens it. */
    private Activity openCamera() throws Exception {
        AbstractInfoDialog.showInfoDialog(ServiceClient.getInstance(dashboard).getEntityById(CAMERA), dashboard);
        // Opening a camera's more-info starts a separate activity. follow picks it up from the
        // dashboard, and the assert fails the test if none was started.
        Activity camera = ArielaHost.follow(dashboard);
        assertNotNull(camera);
        return camera;
    }

    /** The screen as a tapped push with this stream_source opens it. */
    private static Activity openPush(String streamSource) {
        Intent intent = new Intent(ArielaHost.app(), BaseFragmentActivity.class);
        // Together these flags start the screen in a fresh task with no activity beneath it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Fragment id 9 selects the camera screen. The stream source travels in the entity-id
        // extra, so a push without a source is sent as an empty string here.
        intent.putExtra("extra_fragment_id", 9);
        intent.putExtra("extra_entity_id", streamSource);
        return ArielaHost.launch(BaseFragmentActivity.class, intent);
    }

    /** The source the screen's player plays in a loop. */
    private static MediaSource played(Activity camera) {
        SimpleExoPlayerView view = camera.findViewById(R.id.ep_video_view);
        // The player and its media source are both attached after the screen starts, so the helper
        // polls up to 10 s for both before casting.
        assertTrue(ArielaHost.idleUntil(() -> view.getPlayer() != null
                && ((SimpleExoPlayer) view.getPlayer()).getMediaSource() != null, 10000));
        // The screen wraps its source in a LoopingMediaSource. getChildSource returns the inner
        // source so tests can check whether it is HLS or extractor-based.
        return ((LoopingMediaSource) ((SimpleExoPlayer) view.getPlayer()).getMediaSource()).getChildSource();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes. Tests recognise which picture is
     * shown by its size alone; for example, png(32, 24) becomes a 32-wide, 24-high drawable.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void cameraWithStreamPlaysHls() throws Exception {
        // A path relative to the server; the URI assert below expects the screen to prefix it with
        // the server URL.
        server.setCameraStream(CAMERA, "/api/hls/f00d/master_playlist.m3u8");
        Activity camera = openCamera();
        MediaSource source = played(camera);

        assertTrue(source instanceof HlsMediaSource);
        assertEquals(server.getUrl() + "/api/hls/f00d/master_playlist.m3u8", source.getUri().toString());
        // The latest camera/stream request must name this camera, which shows the screen asked the
        // server for this entity's stream.
        List<JSONObject> asked = server.getReceivedWsMessages("camera/stream");
        assertEquals(CAMERA, asked.get(asked.size() - 1).getString("entity_id"));
        // The loading overlay must be hidden within 5 s once playback is set up.
        assertTrue(ArielaHost.idleUntil(() -> camera.findViewById(R.id.loadingLayout).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void cameraWithoutStreamRefreshesItsPicture() throws Exception {
        Activity camera = openCamera();
        ImageView image = camera.findViewById(R.id.imageView);
        assertTrue(ArielaHost.idleUntil(() -> image.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, image.getVisibility());
        // The first picture is 64 px wide, different from the 32 px image set below, so the
        // refresh can be observed.
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        // Without a stream the video view never gets a player.
        assertNull(((SimpleExoPlayerView) camera.findViewById(R.id.ep_video_view)).getPlayer());

        // the camera's picture changes at the server: the screen shows the new one
        server.setCameraImage(CAMERA, png(32, 24));
        // No user action happens between setting the image and this poll, so the screen must fetch
        // the picture again on its own within 5 s.
        assertTrue(ArielaHost.idleUntil(() -> image.getDrawable().getIntrinsicWidth() == 32, 5000));
        assertEquals(24, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void streamUrlChoosesTheSource() throws Exception {
        // only a url ending in .m3u8 is a playlist; any other plays as a progressive file
        server.setCameraStream(CAMERA, "/api/camera_stream/front.mp4");
        // A .mp4 path is not a playlist, so it plays through an ExtractorMediaSource with the
        // server URL prefixed.
        MediaSource file = played(openCamera());
        assertTrue(file instanceof ExtractorMediaSource);
        assertEquals(server.getUrl() + "/api/camera_stream/front.mp4", file.getUri().toString());

        // The query string means the URL no longer ends in .m3u8, so even this HLS path is
        // expected to play as a progressive file.
        server.setCameraStream(CAMERA, "/api/hls/f00d/playlist.m3u8?token=1");
        assertTrue(played(openCamera()) instanceof ExtractorMediaSource);
    }

    @Test
    public void pushWithUrlPlaysItDirectly() {
        // Counts the stream requests before the push, to prove afterwards that a full URL is
        // played without asking the server.
        int asked = server.getReceivedWsMessages("camera/stream").size();
        MediaSource source = played(openPush("https://cams.example/door/live.m3u8"));

        assertTrue(source instanceof HlsMediaSource);
        assertEquals("https://cams.example/door/live.m3u8", source.getUri().toString());
        // Waits 300 ms so that any late request would have reached the stub before the second
        // count.
        ArielaHost.idle(300);
        assertEquals(asked, server.getReceivedWsMessages("camera/stream").size());
    }

    @Test
    public void pushWithoutSourceClosesTheScreen() {
        // An empty stream source makes the screen finish itself as soon as it is launched.
        assertTrue(openPush("").isFinishing());
    }

    @Test
    public void lostConnectionClosesOnlyThePictureScreen() throws Exception {
        // A push-opened player and a more-info picture screen are open at the same time before the
        // connection drops.
        Activity player = openPush("http://cams.example/door/clip.mp4");
        played(player);
        Activity picture = openCamera();
        ImageView image = picture.findViewById(R.id.imageView);
        assertTrue(ArielaHost.idleUntil(() -> image.getDrawable() != null, 10000));

        // After the stub drops its connections, the picture screen must finish within 10 s while
        // the player playing a direct URL stays open.
        server.dropConnections();
        assertTrue(ArielaHost.idleUntil(picture::isFinishing, 10000));
        assertFalse(player.isFinishing());
    }
}
