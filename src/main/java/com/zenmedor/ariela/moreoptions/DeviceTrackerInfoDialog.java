/*
 * Shows a device tracker, person or zone on a Google map embedded in the info dialog. The
 * constructor forwards the MapView lifecycle by hand (onCreate, onStart, onResume), and
 * onDialogDismissed unwinds it with onPause, onStop and onDestroy. Each updateView asks for the
 * map asynchronously. onMapReady then reads the entity's latitude and longitude, draws a zone as a
 * circle with an icon marker or a tracker or person as one marker, and fits the camera to that
 * point. Marker icons come from two IconGenerator instances and are added only when the entity
 * drawable callback delivers the image.
 */
package com.zenmedor.ariela.moreoptions;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.IconGenerator;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;

public class DeviceTrackerInfoDialog extends GenericInfoDialog implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private static final String TAG = Utils.makeTAG(DeviceTrackerInfoDialog.class);
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";

    /**
     * Assigned in onMapReady and used by the marker callbacks, which run only after the map
     * exists.
     */
    private GoogleMap mMap;
    /**
     * Zone markers use mifZoneIcon, while tracker and person markers use mifMarkerText.
     */
    private IconGenerator mifZoneIcon;
    private IconGenerator mifMarkerText;
    private final MapView mMapView;

    public DeviceTrackerInfoDialog(Context context,
                                   Entity entity) {
        super(context, entity);
        // The icon generators are created first so they exist before updateView can lead to marker
        // creation.
        setupIconGenerator();
        mMapView = findViewById(R.id.map);
        if (mMapView != null) {
            try {
                // A MapView outside a fragment needs its lifecycle calls forwarded by hand; a null
                // bundle restores no saved map state, and failures are only logged so the dialog
                // still opens.
                mMapView.onCreate(null);
                mMapView.onStart();
                mMapView.onResume();
            } catch (Exception e) {
                Log.e(TAG, "DeviceTrackerInfoDialog: exception = " + e.toString());
            }
        }
        updateView();
    }

    @Override
    protected int getLayoutRes() {
        // Supplies the device-tracker layout, which holds the map view, to the base dialog.
        return R.layout.layout_info_dialog_device_tracker;
    }

    @Override
    protected void updateView() {
        // The base class refreshes the common views before the map is requested; onMapReady runs
        // later through the callback.
        super.updateView();
        if (mMapView != null) {
            mMapView.getMapAsync(this);
        }
    }

    @Override
    protected void onDialogDismissed() {
        // Errors are logged so that dismissal still completes.
        try {
            if (mMapView != null) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDialogDismissed: exception = " + e.toString());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) {
            Log.d(TAG, "onMapReady: called");
        }
        boolean hasCoordinates = false;
        boolean hasZone = false;
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        UiSettings mapUISettings = mMap.getUiSettings();
        mapUISettings.setCompassEnabled(true);
        mapUISettings.setZoomControlsEnabled(true);
        mapUISettings.setMyLocationButtonEnabled(true);
        mapUISettings.setAllGesturesEnabled(true);
        mapUISettings.setMyLocationButtonEnabled(true);
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        try {
            if (mEntity == null) {
                Log.e(TAG, "onMapReady: failed to retrieve entity = " + mEntity);
            } else {
                final LatLng ll = getLocation(mEntity);
                if (ll == null) {
                    Log.e(TAG, "onMapReady: failed to retrieve coordinates for entity = " + mEntity.toString());
                    // With no coordinates the wide default view is shown before the method returns.
                    mMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(37.3333395, -30.3274332), 2));
                    return;
                }
                builder.include(ll);
                // A zone gets a circle at its centre with fixed stroke and fill colours, plus an
                // icon marker at the same point.
                if (mEntity.isZone()) {
                    hasZone = true;
                    final Circle circle = mMap.addCircle(new CircleOptions()
                            .center(ll)
                            .strokeColor(Color.parseColor("#FF5722"))
                            .fillColor(Color.parseColor("#33FFAB91")));
                    final double radius = getEntityRadius(mEntity);
                    // -1 from getEntityRadius means no usable radius, so the circle keeps its
                    // default radius.
                    if (Double.compare(radius, -1) != 0) {
                        circle.setRadius(radius);
                    }
                    HassUtils.applyDefaultIcon(mEntity);
                    try {
                        ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity,
                                drawable -> mMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory
                                                .fromBitmap(mifZoneIcon.makeIcon(mEntity, drawable)))
                                        .position(ll)
                                        .zIndex(1.0f)
                                        .anchor(mifZoneIcon.getAnchorU(), mifZoneIcon.getAnchorV())));
                    } catch (Exception e) {
                        Log.e(TAG, "onMapReady: exception = " + e.toString());
                    }
                } else if (mEntity.isDeviceTracker() || mEntity.isPerson()) {
                    // Set before the marker exists, because createMarker adds the marker later
                    // from the drawable callback; the camera still targets the point already held
                    // in builder.
                    hasCoordinates = true;
                    createMarker(mEntity);
                    Log.e(TAG, "onMapReady: creating marker for entity = " + mEntity.toString());
                }
                if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                    Log.d(TAG, "onMapReady: adding entity = " + mEntity.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onMapReady: exception = " + e.toString());
        }

        // Nothing placed on the map: show a wide default view instead
        if (!hasZone && !hasCoordinates) {
            // Reached only when the entity was null or something threw before a flag was set,
            // since a missing location already returned above.
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(37.3333395, -30.3274332), 2));
        } else {
            final LatLngBounds bounds = builder.build();
            // Padding is 20% of the screen width, for example 216 px on a 1080 px wide display;
            // the bounds update is sized to the full display rather than to the map view.
            final int padding = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.20);
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                    mContext.getResources().getDisplayMetrics().widthPixels,
                    mContext.getResources().getDisplayMetrics().heightPixels,
                    padding);
            // Jumps to the point at zoom 10 first, then animates to the padded bounds.
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(bounds.getCenter(), 10));
            mMap.animateCamera(cu);
        }
    }

    private LatLng getLocation(Entity entity) {
        LatLng ll = null;
        if (entity == null) {
            Log.e(TAG, "getLocation: null entity");
            return null;
        }
        final Ason attributes = entity.attributes;
        if (attributes == null) {
            Log.e(TAG, "getLocation: null entity attributes for " + entity.id);
            return null;
        }
        try {
            // Only trackers, zones and persons that have both latitude and longitude attributes
            // yield a location; every other entity gets null.
            if (entity.isDeviceTracker() || entity.isZone()
                    || entity.isPerson()) {
                if (attributes.get(LATITUDE) != null
                        && attributes.get(LONGITUDE) != null) {
                    double lat = 0, lng = 0;
                    try {
                        // Parsing through the string form accepts both numeric and text values.
                        // Going through double keeps the full precision of the coordinates.
                        lat = Double.parseDouble(String.valueOf((Object) attributes.get(LATITUDE)));
                        lng = Double.parseDouble(String.valueOf((Object) attributes.get(LONGITUDE)));
                    } catch (Exception e) {
                        // If string parsing fails, the values are read directly; if that also
                        // throws, the outer catch logs it and null is returned.
                        lat = attributes.get(LATITUDE);
                        lng = attributes.get(LONGITUDE);
                    }
                    ll = new LatLng(lat, lng);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocation: exception = " + e.toString());
        }
        return ll;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click behaviour.
        return false;
    }

    /**
     * Both generators get rotation 0 and style 7, so zone and tracker icons are drawn the same
     * way.
     */
    private void setupIconGenerator() {
        mifZoneIcon = new IconGenerator(mContext);
        mifZoneIcon.setRotation(0);
        mifZoneIcon.setStyle(7);

        mifMarkerText = new IconGenerator(mContext);
        mifMarkerText.setRotation(0);
        mifMarkerText.setStyle(7);
    }

    /**
     * Reads radius as a double and retries as an int if that throws; -1 tells onMapReady the
     * radius is missing or unreadable.
     */
    private double getEntityRadius(Entity entity) {
        if (entity.attributes.has("radius")) {
            try {
                return entity.attributes.getDouble("radius");
            } catch (Exception e) {
                Log.e(TAG, "getEntityRadius: exception = " + e.toString());
                try {
                    return entity.attributes.getInt("radius");
                } catch (Exception e2) {
                    Log.e(TAG, "getEntityRadius: exception2 = " + e2.toString());
                }
            }
        }
        return -1;
    }

    private void createMarker(final Entity entity) {
        // The location is looked up again here, and the marker is added inside the drawable
        // callback, so it appears whenever the icon is ready, possibly after the camera has
        // already moved.
        final LatLng ll = getLocation(entity);
        if (ll == null) {
            Log.e(TAG, "createMarker: null location for entity = " + entity.toString());
        }
        try {
            HassUtils.applyDefaultIcon(entity);
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity, drawable ->
                    mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(mifMarkerText.makeIcon(entity, drawable)))
                            .position(ll)
                            .zIndex(1.0f)
                            .anchor(mifMarkerText.getAnchorU(), mifMarkerText.getAnchorV())));
        } catch (Exception e) {
            Log.e(TAG, "createMarker: exception = " + e.toString());
        }
    }
}
