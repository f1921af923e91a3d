/*
 * Shows every person and zone entity known to the service client on a Google map. onCreate applies
 * the theme and toolbar, prepares two icon generators and requests the map fragment's map
 * asynchronously. onMapReady then walks all entities: each zone with coordinates gets a circle and
 * an icon marker, each person gets an icon marker, and the camera is fitted to the collected
 * points. If nothing is placed, it shows a world view and a dialog instead. The dialog is kept in
 * a field so onPause can dismiss it.
 */
package com.zenmedor.ariela;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.ason.Ason;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.common.IconGenerator;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Map;

public class MapViewerActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final String TAG = Utils.makeTAG(MapViewerActivity.class);
    private ServiceClient mService;
    /**
     * Holds the dialog shown when no zones or persons could be placed; it is null at other times,
     * so onPause can test it safely.
     */
    private AlertDialog mDialog;
    /**
     * Set only in onMapReady; the marker callbacks and createMarker use it, so it is null until
     * the map is ready.
     */
    private GoogleMap mMap;
    /**
     * Used for person markers, while mifZoneIcon is used for zone markers; setupIconGenerator
     * gives both the same rotation and style.
     */
    private IconGenerator mifMarkerText;
    private IconGenerator mifZoneIcon;
    /**
     * Attribute keys read by getLocation for zone and person coordinates.
     */
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_map_viewer);

        // setStatusBarColor and setNavigationBarColor exist only from API 21, hence the version
        // guard.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarCollapsedColor = getResources().getColor(R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(statusBarCollapsedColor);
            int navigationbarHideColor = getResources().getColor(R.color.app_navigationbar_color_hide);
            getWindow().setNavigationBarColor(navigationbarHideColor);
        }

        MaterialToolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.map_text);
        setSupportActionBar(myToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupIconGenerator();
        mService = ServiceClient.getInstance(this);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        // If the layout has no map fragment, onMapReady never runs and nothing is drawn.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        // Dismissing on pause keeps the dialog from outliving the window; clearing the field keeps
        // a later check from touching a dismissed dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }


    private void setupIconGenerator() {
        mifZoneIcon = new IconGenerator(this);
        mifZoneIcon.setRotation(0);
        mifZoneIcon.setStyle(7);
        mifMarkerText = new IconGenerator(this);
        mifMarkerText.setRotation(0);
        mifMarkerText.setStyle(7);
    }

    /**
     * Returns null for a null entity, null attributes, an entity that is neither zone nor person,
     * a missing coordinate, or a value that is neither parsable text nor a Double. Errors are
     * logged and never thrown, so callers only check for null.
     */
    public LatLng getLocation(Entity entity) {
        LatLng returnValue = null;
        if (entity == null) {
            Log.e(TAG, "getLocation: null entity");
            return null;
        }

        Ason attributes = entity.attributes;
        if (attributes == null) {
            Log.e(TAG, "getLocation: null entity attributes for " + entity.id);
            return null;
        }

        try {
            if (entity.isZone() || entity.isPerson()) {
                if (attributes.get(LATITUDE) != null && attributes.get(LONGITUDE) != null) {
                    double lat, lng;
                    try {
                        // Coordinates may arrive as text or as a Double. The value's text form is
                        // parsed first; if the parse fails, the Double cast is used. Any
                        // other type lands in the outer catch and gives null.
                        lat = Double.parseDouble(String.valueOf((Object) attributes.get(LATITUDE)));
                        lng = Double.parseDouble(String.valueOf((Object) attributes.get(LONGITUDE)));
                    } catch (Exception ee) {
                        lat = (Double) attributes.get(LATITUDE);
                        lng = (Double) attributes.get(LONGITUDE);
                    }
                    // For example, the texts "52.1" and "4.3" give LatLng(52.1, 4.3).
                    returnValue = new LatLng(lat, lng);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getLocation: exception = " + ex.toString());
        }
        return returnValue;
    }

    /**
     * Tries the radius as a double, then as an int, and returns -1.0 when the key is absent or
     * both reads fail; onMapReady treats -1.0 as no radius. Adding 0.0 turns the int into a
     * double, so 100 gives 100.0. The attributes are not null-checked here, but onMapReady only
     * calls this after getLocation has returned a location, which needs non-null attributes.
     */
    private double getEntityRadius(Entity entity) {
        if (entity.attributes.has("radius")) {
            try {
                return 0.0 + entity.attributes.getDouble("radius");
            } catch (Exception ex) {
                Log.e(TAG, "getEntityRadius: exception = " + ex.toString());
            }
            try {
                return 0.0 + entity.attributes.getInt("radius");
            } catch (Exception ex) {
                Log.e(TAG, "getEntityRadius: exception2 = " + ex.toString());
            }
        }
        return -1.0d;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because the marker callbacks and createMarker draw on mMap.
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        UiSettings settings = mMap.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setAllGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);

        Map<String, Entity> entities = mService.getEntities();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        int zoneCount = 0;
        int deviceTrackerCount = 0;
        // Null entries are logged and skipped, as are entities that are neither persons nor zones
        // or that have no coordinates.
        for (String entityId : entities.keySet()) {
            Entity entity = entities.get(entityId);
            if (entity == null) {
                Log.e(TAG, "onMapReady: failed to retrieve entity with id = " + entityId);
                continue;
            }
            if (!entity.isPerson() && !entity.isZone()) {
                continue;
            }
            LatLng location = getLocation(entity);
            if (location == null) {
                Log.e(TAG, "onMapReady: failed to retrieve coordinates for entity = " + entity.toString());
                continue;
            }
            // Each counted entity adds its point here, so the builder holds at least one point
            // whenever either count is non-zero; LatLngBounds.Builder.build fails on an empty
            // builder, which the else branch below never meets.
            boundsBuilder.include(location);
            if (entity.isZone()) {
                zoneCount++;
                // The circle is added without a radius; setRadius is called only when
                // getEntityRadius read one, otherwise the circle keeps its default.
                Circle circ = mMap.addCircle(new CircleOptions().center(location).
                        strokeColor(Color.parseColor("#FF5722")).
                        fillColor(Color.parseColor("#33FFAB91")));
                double radius = getEntityRadius(entity);
                if (radius != -1.0d) {
                    circ.setRadius(radius);
                }
                // The default icon is applied before the drawable is requested, and the marker is
                // added from the drawable callback; exceptions are logged here so the loop goes on
                // to the next entity.
                HassUtils.applyDefaultIcon(entity);
                try {
                    ImageUtils.getInstance(MapViewerActivity.this).getEntityDrawable(MapViewerActivity.this, entity, drawable -> {
                        mMap.addMarker(new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromBitmap(mifZoneIcon.makeIcon(entity, drawable))).
                                position(location).
                                zIndex(1.0f).
                                anchor(mifZoneIcon.getAnchorU(), mifZoneIcon.getAnchorV()));
                    });
                } catch (Exception iex) {
                    Log.e(TAG, "onMapReady: exception = " + iex.toString());
                }
            } else if (entity.isPerson()) {
                deviceTrackerCount++;
                // createMarker computes the location again; here it is already known to be
                // non-null.
                createMarker(entity);
                Log.e(TAG, "onMapReady: creating marker for entity = " + entity.toString());
            }
        }

        // With no placed points there are no bounds to fit, so the camera shows a fixed point at
        // zoom 2 and the dialog explains why.
        if (deviceTrackerCount == 0 && zoneCount == 0) {
            LatLng center = new LatLng(37.3333395, -30.3274332);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 2));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_zone_message).setTitle("").setCancelable(true).setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss());
            mDialog = builder.create();
            mDialog.show();
        } else {
            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Padding is 20% of the screen width, used on every side; a 1080-pixel-wide screen
            // gives 216 pixels.
            int padding = (int) (width * 0.2);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

            // The camera first jumps to the bounds' center at zoom 10, then animates to the view
            // that fits all points. With a single point the bounds collapse to that point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10));
            mMap.animateCamera(cu);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map's default click handling is skipped; the
        // info window is shown here instead.
        marker.showInfoWindow();
        return true;
    }

    /**
     * Builds a person marker the same way as the zone markers in onMapReady, but with
     * mifMarkerText. Exceptions from the icon lookup are logged and not thrown.
     */
    private void createMarker(final Entity entity) {
        final LatLng location = getLocation(entity);
        if (location == null) {
            Log.e(TAG, "createMarker: null location for entity = " + entity.toString());
        }
        try {
            HassUtils.applyDefaultIcon(entity);
            ImageUtils.getInstance(MapViewerActivity.this).getEntityDrawable(MapViewerActivity.this, entity, drawable -> {
                mMap.addMarker(new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(mifMarkerText.makeIcon(entity, drawable))).
                        position(location).
                        zIndex(1.0f).
                        anchor(mifMarkerText.getAnchorU(), mifMarkerText.getAnchorV()));
            });
        } catch (Exception iex) {
            Log.e(TAG, "createMarker: exception = " + iex.toString());
        }
    }

}
