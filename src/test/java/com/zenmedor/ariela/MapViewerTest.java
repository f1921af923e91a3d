/*
 * Robolectric tests that start the app against a stub server, open a map in one of three ways (the
 * drawer's map screen, a map card from a dashboard configuration, a zone's info dialog) and check
 * what lands on the resulting GoogleMap: marker positions and icons, zone circles, and camera
 * moves and animations. setUp gives each test a fresh host and example server. Each test then goes
 * through startDashboard and reads the map through the markers, assertCircle and assertFitted
 * helpers. tearDown stops the service and then the server.
 */
package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.DeviceTrackerInfoDialog;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps: the map screen from the drawer, the map card and the device-tracker dialog put zones
 * (circles and icons) and people (IconGenerator markers) on the maps stand-in and fit the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewerTest {
    /**
     * Zone centres the tests expect from the example server; all points are compared by exact
     * LatLng equality.
     */
    private static final LatLng HOME = new LatLng(52.3731, 4.8922);
    private static final LatLng WORK = new LatLng(52.3429, 4.8738);
    /**
     * ANNA sits just north and west of HOME (52.37312 > 52.3731, 4.89218 < 4.8922), so a fitted
     * northeast corner takes ANNA's latitude and HOME's longitude.
     */
    private static final LatLng ANNA = new LatLng(52.37312, 4.89218);
    /**
     * North and east of every other point, so any map that shows it gets it as the northeast
     * corner.
     */
    private static final LatLng AWAY = new LatLng(52.40, 4.95);
    private HassServerStub server;
    /**
     * Set by startDashboard and used later to read string resources and the screen's texts.
     */
    private Activity dashboard;

    @Before
    public void setUp() throws Exception {
        // Clears host state left by earlier tests; configure stores the server URL and token
        // before hostService starts the service.
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        ArielaHost.hostService();
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: the service first, then the server it talks to.
        ArielaHost.stopService();
        server.stop();
    }

    private void startDashboard() {
        dashboard = ArielaHost.launch(DashboardActivity.class);
        // The sun.sun entity is used as the sign that entities have loaded; it waits up to 15 s,
        // then settle gives pending work up to 10 s.
        assertTrue(ArielaHost.idleUntil(() -> ServiceClient.getInstance(dashboard).getEntityById("sun.sun") != null, 15000));
        assertTrue(ArielaHost.settle(10000));
    }

    /** The map screen, as the drawer opens it over the dashboard. */
    private GoogleMap openMapFromDrawer() throws Exception {
        startDashboard();
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item's handler without opening the drawer;
        // follow returns the activity that handler started.
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        Activity viewer = ArielaHost.follow(dashboard);
        assertTrue(viewer instanceof MapViewerActivity);
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) viewer)
                .getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so getMap is polled until it is non-null, for up to 5 s.
        assertTrue(ArielaHost.idleUntil(() -> fragment.getMap() != null, 5000));
        return fragment.getMap();
    }

    private static Set<LatLng> markers(GoogleMap map, int count) {
        // Waits for at least count markers, then idles 200 ms more so late extra markers arrive;
        // the exact count check at the end catches them.
        assertTrue(ArielaHost.idleUntil(() -> map.getMarkers().size() >= count, 5000));
        ArielaHost.idle(200);
        Set<LatLng> positions = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            // Every marker must carry a bitmap icon anchored at bottom centre (u 0.5, v 1), so the
            // icon's tip sits on the position.
            assertNotNull(marker.getIcon().getBitmap());
            assertEquals(0.5f, marker.getAnchorU(), 0f);
            assertEquals(1f, marker.getAnchorV(), 0f);
            // A set makes the order of markers irrelevant; equal positions collapse, which is why
            // the count is checked on the map's list.
            positions.add(marker.getPosition());
        }
        assertEquals(count, map.getMarkers().size());
        return positions;
    }

    private static void assertCircle(Circle circle, LatLng center, double radius) {
        assertEquals(center, circle.getCenter());
        // A delta of 0.0 means an exact match, e.g. 100 m for HOME and 250 m for WORK.
        assertEquals(radius, circle.getRadius(), 0.0);
    }

    /** The camera jumps to the centre of the bounds at zoom 10, then animates to fit them. */
    private static void assertFitted(GoogleMap map, LatLng southwest, LatLng northeast) {
        // Only the first animation and the first move are checked; padding is a fifth of the
        // shorter side, truncated, so a 1080 by 1920 fit gives (int)(1080 * 0.2) = 216.
        CameraUpdate fit = map.getCameraAnimations().get(0);
        assertEquals(southwest, fit.getBounds().southwest);
        assertEquals(northeast, fit.getBounds().northeast);
        assertEquals((int) (Math.min(fit.getWidth(), fit.getHeight()) * 0.2), fit.getPadding());
        CameraUpdate jump = map.getCameraMoves().get(0);
        assertEquals(fit.getBounds().getCenter(), jump.getTarget());
        assertEquals(10f, jump.getZoom(), 0f);
    }

    /** A tracker of no person, away from the zones. */
    private void addTrackerAway() throws Exception {
        // A GPS tracker in state not_home with coordinates; the drawer map must skip it, while a
        // map card listing it must show it.
        server.setState("device_tracker.tablet", "not_home", new JSONObject()
                .put("source_type", "gps").put("latitude", AWAY.latitude).put("longitude", AWAY.longitude)
                .put("friendly_name", "Tablet"));
    }

    @Test
    public void drawerMapShowsZonesAndPeople() throws Exception {
        GoogleMap map = openMapFromDrawer();

        // The two zone icons plus Anna's person marker make three markers.
        assertEquals(new HashSet<>(Arrays.asList(HOME, WORK, ANNA)), markers(map, 3));
        List<Circle> circles = map.getCircles();
        assertEquals(2, circles.size());
        // Circles are read in the order the map holds them: HOME first, then WORK.
        assertCircle(circles.get(0), HOME, 100);
        assertCircle(circles.get(1), WORK, 250);
        // WORK has both the lowest latitude (52.3429) and the lowest longitude (4.8738), so it is
        // the southwest corner; northeast pairs 52.37312 with 4.8922.
        assertFitted(map, WORK, new LatLng(ANNA.latitude, HOME.longitude));
    }

    @Test
    public void drawerMapTakesZonesAndLocatedPersonsOnly() throws Exception {
        addTrackerAway();
        // Bob has state unknown and no coordinates; Carl gives his latitude and longitude as
        // strings.
        server.setState("person.bob", "unknown", new JSONObject().put("friendly_name", "Bob"));
        server.setState("person.carl", "not_home", new JSONObject()
                .put("latitude", "52.36").put("longitude", "4.88").put("friendly_name", "Carl"));
        GoogleMap map = openMapFromDrawer();

        // trackers are left out (persons stand for them), and so is a person without coordinates;
        // coordinates given as text count
        assertEquals(new HashSet<>(Arrays.asList(HOME, WORK, ANNA, new LatLng(52.36, 4.88))), markers(map, 4));
        // Carl at 52.36, 4.88 lies inside the box from WORK to ANNA/HOME and the tablet is
        // skipped, so the bounds stay the same.
        assertFitted(map, WORK, new LatLng(ANNA.latitude, HOME.longitude));
    }

    @Test
    public void drawerMapWithNothingLocatedShowsTheWorldAndANotice() throws Exception {
        server.removeState("zone.home");
        server.removeState("zone.work");
        server.removeState("person.anna");
        GoogleMap map = openMapFromDrawer();

        // With no zones or people there is a single move to a fixed target at zoom 2 and no fit
        // animation.
        assertEquals(1, map.getCameraMoves().size());
        assertEquals(new LatLng(37.3333395, -30.3274332), map.getCameraMoves().get(0).getTarget());
        assertEquals(2f, map.getCameraMoves().get(0).getZoom(), 0f);
        assertTrue(map.getCameraAnimations().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(ArielaHost.screenTexts(dashboard).contains(
                dashboard.getString(R.string.no_zone_message)));
    }

    @Test
    public void mapCardShowsItsZonesAndTrackers() throws Exception {
        addTrackerAway();
        // The card names the zone as a plain id string and the tracker as an object with an entity
        // key; both forms must become places.
        server.setLovelaceConfig("{\"title\":\"Map\",\"views\":[{\"title\":\"Where\",\"cards\":[{\"type\":\"map\","
                + "\"title\":\"Where is everyone\",\"entities\":[\"zone.work\","
                + "{\"entity\":\"device_tracker.tablet\"},\"light.living_room\"]}]}]}");
        startDashboard();
        // A one-element array lets the polling lambda keep the found view; the card's MapView and
        // its map are both polled for up to 10 s.
        MapView[] view = new MapView[1];
        assertTrue(ArielaHost.idleUntil(() -> (view[0] = dashboard.findViewById(R.id.map)) != null
                && view[0].getMap() != null, 10000));
        GoogleMap map = view[0].getMap();

        // the zone is a circle with its icon, the tracker a marker; the light is no place
        assertEquals(new HashSet<>(Arrays.asList(WORK, AWAY)), markers(map, 2));
        assertEquals(1, map.getCircles().size());
        assertCircle(map.getCircles().get(0), WORK, 250);
        // WORK is lower than AWAY in both latitude and longitude, so WORK is southwest and AWAY
        // northeast.
        assertFitted(map, WORK, AWAY);
    }

    @Test
    public void zoneInfoDialogShowsItsCircle() throws Exception {
        startDashboard();
        // Showing the info for zone.home must open a DeviceTrackerInfoDialog that holds its own
        // MapView.
        AbstractInfoDialog.showInfoDialog(ServiceClient.getInstance(dashboard).getEntityById("zone.home"), dashboard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DeviceTrackerInfoDialog);
        MapView view = dialog.findViewById(R.id.map);
        assertTrue(ArielaHost.idleUntil(() -> view.getMap() != null, 5000));
        GoogleMap map = view.getMap();

        assertEquals(new HashSet<>(Arrays.asList(HOME)), markers(map, 1));
        assertEquals(1, map.getCircles().size());
        assertCircle(map.getCircles().get(0), HOME, 100);
        // A single place gives bounds whose two corners are both HOME; the padding and the zoom-10
        // jump still apply.
        assertFitted(map, HOME, HOME);
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
