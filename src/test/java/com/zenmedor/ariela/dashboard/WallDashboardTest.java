/*
 * Launches the wall dashboard directly against the stub server, then checks its tab strip, its
 * strip of tracked devices and the pages the view pager shows. It also checks the device dialog's
 * map and the camera fragment a tile opens. setUp leaves the wall with its tabs laid out and
 * pending work settled. page() switches the pager and waits for that page's fragment to show
 * cards, and tapCameraTile() builds on it to open the camera fragment. texts() and collect()
 * gather the visible text of a view tree in depth-first order, so lists compared with assertEquals
 * depend on layout order.
 */
package com.zenmedor.ariela.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.dashboard.infofragments.CameraStreamingFragment;
import com.zenmedor.ariela.moreoptions.DeviceTrackerInfoDialog;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The wall dashboard, started directly (nothing in the app opens it): the device strip, a page per
 * view with its rows and camera tiles, and the camera shown over the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WallDashboardTest {
    /**
     * Entity id under which the stub is given a stream path or a picture for the front door
     * camera.
     */
    private static final String CAMERA = "camera.front_door";
    private HassServerStub server;
    /**
     * Activity launched in setUp and shared by the helpers and every test.
     */
    private DashboardWallActivity wall;
    /**
     * View pager holding one page per tab; page() changes its current item.
     */
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
        wall = ArielaHost.launch(DashboardWallActivity.class);
        pager = wall.findViewById(R.id.container);
        RecyclerView tabs = wall.findViewById(R.id.tabsRecycle);
        // The wall is ready once the tab strip has an adapter and at least one laid-out child,
        // waiting up to 15000.
        assertTrue(ArielaHost.idleUntil(() -> tabs.getAdapter() != null && tabs.getChildCount() > 0, 15000));
        assertTrue(ArielaHost.settle(10000));
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    /**
     * Collects the texts visible in a view tree, in depth-first order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Any visibility other than VISIBLE (INVISIBLE or GONE) cuts off the whole subtree,
        // children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not shift the positions that tests compare.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Shows the page of the given tab and returns its fragment once its cards are in. */
    private GroupFragment page(int position) {
        // Passing false switches pages without a smooth scroll.
        pager.setCurrentItem(position, false);
        GroupFragment[] found = new GroupFragment[1];
        assertTrue(ArielaHost.idleUntil(() -> {
            for (Fragment f : wall.getSupportFragmentManager().getFragments()) {
                // Pager position 0 is the Dashboard tab, so the page at position p carries
                // KEY_VALUE p - 1: page(1), Home, matches 0 and page(2), Media & security, matches
                // 1. A fragment only counts once its view exists and its card list has at least
                // one child.
                if (f instanceof GroupFragment && f.getArguments().getInt("KEY_VALUE") == position - 1
                        && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(R.id.view_recycler)).getChildCount() > 0) {
                    found[0] = (GroupFragment) f;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    /** Taps the front door camera's tile on the "Media & security" page. */
    private CameraStreamingFragment tapCameraTile() {
        // Page 2 is the Media & security tab.
        GroupFragment group = page(2);
        RecyclerView cards = group.getView().findViewById(R.id.view_recycler);
        // Scrolls to position 4 so that row gets laid out and the camera tile can be found in the
        // list.
        cards.scrollToPosition(4);
        View[] tile = new View[1];
        // findViewById returns the first camera tile laid out, and the next line checks it is the
        // front door camera.
        assertTrue(ArielaHost.idleUntil(() -> (tile[0] = cards.findViewById(R.id.camera_parent)) != null, 5000));
        assertEquals("Front Door", ((TextView) tile[0].findViewById(R.id.name)).getText().toString());
        tile[0].performClick();
        // A short idle lets the tap's fragment transaction run before the fragment is looked up by
        // tag.
        ArielaHost.idle(100);
        // The camera fragment is added to the group page's child fragment manager, not the
        // activity's.
        CameraStreamingFragment camera = (CameraStreamingFragment) group.getChildFragmentManager()
                .findFragmentByTag("CameraStreamingFragment");
        assertNotNull(camera);
        assertTrue(camera.isVisible());
        return camera;
    }

    @Test
    public void tabsDeviceStripAndViewPages() {
        RecyclerView tabs = wall.findViewById(R.id.tabsRecycle);
        // Five tabs: Dashboard, one per view, then Settings; the pager has one page for each.
        assertEquals(Arrays.asList("Dashboard", "Home", "Media & security", "Garden", "Settings"), texts(tabs));
        assertEquals(5, pager.getAdapter().getCount());

        RecyclerView devices = wall.findViewById(R.id.peopleRecycle);
        // Two tracked devices are listed; each row gives its name and its state, in that order.
        assertTrue(ArielaHost.idleUntil(() -> devices.getChildCount() == 2, 5000));
        assertEquals(Arrays.asList("Anna", "HOME", "Anna's Phone", "HOME"), texts(devices));

        List<String> home = texts(page(1).getView());
        // The Home page shows a section header, then card names and their states.
        assertTrue(home.toString(), home.containsAll(Arrays.asList("LIVING ROOM", "Living Room", "on", "Coffee", "off")));
    }

    @Test
    public void deviceTapOpensItsInfoDialogWithMap() {
        RecyclerView devices = wall.findViewById(R.id.peopleRecycle);
        assertTrue(ArielaHost.idleUntil(() -> devices.getChildCount() == 2, 5000));
        // Taps the second device row, which opens its info dialog.
        devices.getChildAt(1).findViewById(R.id.parent).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceTrackerInfoDialog);
        assertTrue(dialog.isShowing());
        MapView map = dialog.findViewById(R.id.map);
        // Waits until the dialog's map is ready and holds exactly one marker; the test expects
        // that marker at the coordinates given below.
        assertTrue(ArielaHost.idleUntil(() -> map.getMap() != null && map.getMap().getMarkers().size() == 1, 5000));
        assertEquals(new LatLng(52.37312, 4.89218), map.getMap().getMarkers().get(0).getPosition());
    }

    @Test
    public void cameraTilePlaysTheStream() {
        // The stream path must be set before the tap, because the fragment is expected to play the
        // stream instead of showing a still.
        server.setCameraStream(CAMERA, "/api/hls/wall/playlist.m3u8");
        CameraStreamingFragment camera = tapCameraTile();
        SimpleExoPlayerView view = camera.getView().findViewById(R.id.ep_video_view);
        assertTrue(ArielaHost.idleUntil(() -> view.getPlayer() != null
                && ((SimpleExoPlayer) view.getPlayer()).getMediaSource() != null, 10000));
        // The player's source is wrapped in a LoopingMediaSource; its child is the HLS source. Its
        // URI is the relative path joined to the configured server URL.
        MediaSource source = ((LoopingMediaSource) ((SimpleExoPlayer) view.getPlayer()).getMediaSource()).getChildSource();
        assertTrue(source instanceof HlsMediaSource);
        assertEquals(server.getUrl() + "/api/hls/wall/playlist.m3u8", source.getUri().toString());
    }

    @Test
    public void cameraTileWithoutStreamRefreshesThePicture() throws Exception {
        // With no stream set for the camera, the fragment shows a picture and leaves the player
        // unset.
        CameraStreamingFragment camera = tapCameraTile();
        ImageView image = camera.getView().findViewById(R.id.imageView);
        assertTrue(ArielaHost.idleUntil(() -> image.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNull(((SimpleExoPlayerView) camera.getView().findViewById(R.id.ep_video_view)).getPlayer());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a 40 by 30 PNG in memory and gives it to the stub. The picture's intrinsic width
        // then turning to 40 shows the fragment fetched the image again after it first loaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        server.setCameraImage(CAMERA, png.toByteArray());
        assertTrue(ArielaHost.idleUntil(() -> image.getDrawable().getIntrinsicWidth() == 40, 5000));
    }
}
