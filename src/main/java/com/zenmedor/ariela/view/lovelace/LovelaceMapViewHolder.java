/*
 * Shows a map card for a set of zone, person and device-tracker entities, with a circle and icon
 * marker for each zone and an icon marker for each person or tracker. The holder starts and stops
 * its MapView by hand as the row attaches and detaches. updateViews sets the title and asks for
 * the map asynchronously; onMapReady then reads the card's "entities" list, looks each entry up
 * through mClient and reads its coordinates with getLocation. It collects every placed point into
 * bounds and fits the camera to them. Marker icons arrive later through drawable callbacks, which
 * add the markers once the icon is ready.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Card holder that also acts as the map-ready callback and the marker click listener for its own
 * map.
 */
public class LovelaceMapViewHolder extends LovelaceGroupViewHolder implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {
    private static final String TAG = Utils.makeTAG(LovelaceMapViewHolder.class);

    /*current map properties*/
    private GoogleMap mMap;
    /**
     * Renders zone marker icons. mifMarkerText renders person and tracker marker icons, and both
     * are set up the same way in setupIconGenerator.
     */
    private IconGenerator mifZoneIcon;
    private IconGenerator mifMarkerText;
    /**
     * Map widget looked up once; its lifecycle is driven from onViewAttached and onViewDetached
     * rather than by an activity.
     */
    private final MapView mMapView;
    /*card views*/
    private final TextView mCardTitle;


    /**
     * The icon generators are built before the map view is looked up. The map itself is not
     * requested until updateViews runs.
     */
    public LovelaceMapViewHolder(View itemView) {
        super(itemView);
        mCardTitle = itemView.findViewById(R.id.name);
        setupIconGenerator();
        mMapView = itemView.findViewById(R.id.map);
    }

    /**
     * Runs the MapView through create, start and resume in that order, with no saved state. Any
     * failure is logged so that the parent's attach handling still runs.
     */
    @Override
    public void onViewAttached() {
        // Ensures the MapView is initialised correctly.
        /* configure the map */
        try {
            if (mMapView != null) {
                mMapView.onCreate(null);
                mMapView.onStart();
                mMapView.onResume();
            }
        } catch (Exception e) {
            Log.e(TAG, "onViewAttached: exception = " + e.toString());
        }
        super.onViewAttached();
    }

    /**
     * Mirrors onViewAttached in reverse order (pause, stop, destroy) before the parent detaches. A
     * later attach creates the map again from scratch.
     */
    @Override
    public void onViewDetached() {
        try {
            if (mMapView != null) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            Log.e(TAG, "onViewDetached: exception = " + e.toString());
        }
        super.onViewDetached();
    }

    /**
     * Returns the card attribute as a string, or "" when it is missing or fails to read. An empty
     * title hides the title view. An empty "entities" value makes the JSONArray constructor in
     * onMapReady throw, so nothing is drawn.
     */
    private String getEntityAttrib(String key) {
        String out = "";
        try {
            out = entity.attributes.getString(key);
        } catch (Exception e) {
            Log.e(TAG, "getEntityAttrib: exception = " + e.toString());
        }
        return out;
    }

    /**
     * Refreshes the title, then calls getMapAsync, so onMapReady runs again after every update.
     */
    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        /* configure the map name */
        if (mCardTitle != null) {
            String name = getEntityAttrib("title");
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: name = " + name);
            if (TextUtils.isEmpty(name)) {
                mCardTitle.setVisibility(View.GONE);
            } else {
                mCardTitle.setText(name);
                mCardTitle.setVisibility(View.VISIBLE);
            }
            Utils.validateTextViewScroll(mCardTitle);

        } else {
            Log.e(TAG, "updateViews: null name view");
        }

        /*configure the map */
        if (mMapView != null) mMapView.getMapAsync(this);
    }

    /**
     * Configures the map controls, then places each listed entity and fits the camera. Entities of
     * other kinds, unknown IDs and entities without coordinates are skipped, and each skip is
     * logged where the code logs it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onMapReady: called");
        mMap = googleMap;
        mMap.setOnMarkerClickListener(this);
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        // Gathers every location that gets placed, so the camera can frame them all at the end.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // These counts decide between fitting the camera to the collected bounds and using the
        // fixed fallback view.
        int markersAdded = 0, circlesAdded = 0;
        try {
            // A parse failure anywhere in the list jumps to the outer catch. Entities placed
            // before the failure stay on the map and are still counted.
            JSONArray jsonArray = new JSONArray(getEntityAttrib("entities"));
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each item is either an object with an "entity" key or a plain entity ID string.
                JSONObject item = jsonArray.optJSONObject(i);
                // For example, the list ["zone.home", {"entity": "person.a"}] yields "zone.home"
                // from the plain string and "person.a" from the object.
                String entityId = item != null ? item.getString("entity") : jsonArray.getString(i);
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "onMapReady: trying to retrieve entity = " + entityId);
                // Looks the ID up through the client rather than using the card's own entity,
                // which only holds the list.
                Entity entity = mClient.getEntityById(entityId);
                if (entity != null) {
                    if (entity.isPerson() ||
                            entity.isZone() ||
                            entity.isDeviceTracker()
                    ) {
                        LatLng location = getLocation(entity);
                        if (location == null) {
                            Log.e(TAG, "onMapReady: failed to retrieve coordinates for entity = " + entity.toString());
                        } else {
                            // The point is included before branching on the kind, so every counted
                            // entity is inside the bounds.
                            builder.include(location);
                            if (entity.isZone()) {
                                circlesAdded++;
                                // Zones get a circle with fixed stroke and fill colours, centred
                                // on the zone's location.
                                Circle zoneCircle = mMap.addCircle(new CircleOptions()
                                        .center(location)
                                        .strokeColor(Color.parseColor("#FF5722"))
                                        .fillColor(Color.parseColor("#33FFAB91")));
                                // -1 means the radius is absent or unreadable, and the circle then
                                // keeps the default radius from CircleOptions.
                                double zoneRad = getEntityRadius(entity);
                                if (zoneRad != -1) {
                                    zoneCircle.setRadius(zoneRad);
                                }
                                // Sets a default icon on the entity before the drawable is
                                // requested, so the lookup has an icon to resolve.
                                HassUtils.applyDefaultIcon(entity);
                                try {
                                    // The marker is added only when the drawable callback fires,
                                    // using the location captured for this zone. A throw while
                                    // starting the lookup is logged and loses only this zone's
                                    // marker; its circle stays.
                                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity,
                                            iconDrawable -> mMap.addMarker(new MarkerOptions()
                                                    .icon(BitmapDescriptorFactory.fromBitmap(mifZoneIcon.makeIcon(entity, iconDrawable)))
                                                    .position(location)
                                                    .zIndex((float) 1.0)
                                                    .anchor(mifZoneIcon.getAnchorU(), mifZoneIcon.getAnchorV())));
                                } catch (Exception e) {
                                    Log.e(TAG, "onMapReady: exception = " + e.toString());
                                }
                            } else if (entity.isDeviceTracker() || entity.isPerson()) {
                                // Counted before createMarker runs, so the count shows the entity
                                // was located, not that a marker is already visible.
                                markersAdded++;
                                createMarker(entity);
                                Log.e(TAG, "onMapReady: creating marker for entity = " + entity.toString());
                            }
                            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onMapReady: adding entity = " + entity.toString());
                        }
                    }
                } else {
                    Log.e(TAG, "onMapReady: failed to retrieve entity = " + entityId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onMapReady: exception = " + e.toString());
        }
        // When nothing was placed, including when the list failed to parse, the camera shows a
        // fixed position at zoom 2.
        if (markersAdded == 0 && circlesAdded == 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(37.3333395, -30.3274332), 2f));
        } else {
            // Safe to build here because a count only rises after builder.include, so the builder
            // holds at least one point.
            final LatLngBounds bounds = builder.build();
            int width = mMapView.getWidth() > 0 ? mMapView.getWidth()
                    : mContext.getResources().getDisplayMetrics().widthPixels;
            int height = mMapView.getHeight() > 0 ? mMapView.getHeight()
                    : mContext.getResources().getDisplayMetrics().heightPixels;
            // For example, a 1080 x 656 px map gives a padding of 131 px on each edge.
            int padding = (int) (Math.min(width, height) * 0.20); // offset from edges of the map, 20% of its smaller side

            // The overload that takes width and height does not need the map to have been laid
            // out. The screen size stands in until the map has been laid out.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            // The camera jumps to the bounds centre at zoom 10 first, then animates to fit unless
            // the bounds have zero size. A single entity gives bounds of zero size centred on
            // that point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10f));
            // For example, a single zone gives northeast equal to southwest. Only the zoom-10 move
            // happens, which centres the map on that zone.
            if (!bounds.northeast.equals(bounds.southwest)) mMap.animateCamera(cu);
        }
    }

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    /**
     * Returns null for a null entity, null attributes, an entity that is not a tracker, zone or
     * person, a missing latitude or longitude, or any read failure.
     */
    private LatLng getLocation(Entity entity) {
        if (entity == null) {
            Log.e(TAG, "getLocation: null entity");
            return null;
        }

        Ason entityAttrs = entity.attributes;
        if (entityAttrs == null) {
            Log.e(TAG, "getLocation: null entity attributes for " + entity.id);
            return null;
        }
        LatLng coord = null;
        try {
            if (
                    entity.isDeviceTracker() ||
                            entity.isZone() ||
                            entity.isPerson()
            ) {
                // Both keys must be present; one coordinate alone gives null.
                if (
                        entityAttrs.get(LATITUDE) != null &&
                                entityAttrs.get(LONGITUDE) != null
                ) {
                    double lat, lon;
                    try {
                        // The value's text form is parsed first, so numbers and text both work.
                        // A value that does not parse falls through to the Double cast below.
                        lat = Double.parseDouble(String.valueOf((Object) entityAttrs.get(LATITUDE)));
                        lon = Double.parseDouble(String.valueOf((Object) entityAttrs.get(LONGITUDE)));
                    } catch (Exception e) {
                        // If the values are neither parseable text nor Double objects, the cast
                        // throws. The outer catch logs the failure and the method returns null.
                        lat = (double) entityAttrs.get(LATITUDE);
                        lon = (double) entityAttrs.get(LONGITUDE);
                    }
                    coord = new LatLng(lat,
                            lon);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocation: exception = " + e.toString());
        }
        return coord;
    }

    /**
     * Both generators get rotation 0 and the same style, so zone and person markers are drawn
     * alike.
     */
    private void setupIconGenerator() {
        // setup icon style
        mifZoneIcon = new IconGenerator(mContext);
        mifZoneIcon.setRotation(0);
        mifZoneIcon.setStyle(7);
        mifMarkerText = new IconGenerator(mContext);
        mifMarkerText.setRotation(0);
        mifMarkerText.setStyle(7);
    }

    /**
     * Reads "radius" as a double first and falls back to an int. For example, a stored value of
     * 150 comes back as 150.0. A missing key or two failed reads give the -1 sentinel.
     */
    private double getEntityRadius(Entity entity) {
        double zoneRad;
        if (entity.attributes.has("radius")) {
            try {
                zoneRad = entity.attributes.getDouble("radius");
            } catch (Exception e) {
                Log.e(TAG, "getEntityRadius: exception = " + e.toString());
                try {
                    zoneRad = entity.attributes.getInt("radius");
                } catch (Exception e2) {
                    Log.e(TAG, "getEntityRadius: exception2 = " + e2.toString());
                    zoneRad = -1;
                }
            }
        } else {
            zoneRad = -1;
        }
        return zoneRad;
    }

    /**
     * onMapReady calls this only after getLocation has returned a point for the entity, so the
     * location is read a second time here. The marker is added later from the drawable callback.
     */
    private void createMarker(final Entity entity) {
        LatLng entityLatLng = getLocation(entity);
        if (entityLatLng == null) {
            Log.e(TAG, "createMarker: null location for entity = " + entity.toString());
        }
        try {
            HassUtils.applyDefaultIcon(entity);
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity,
                    iconDrawable -> mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(mifMarkerText.makeIcon(entity, iconDrawable)))
                            .position(entityLatLng)
                            .zIndex((float) 1.0)
                            .anchor(mifMarkerText.getAnchorU(), mifMarkerText.getAnchorV())));
        } catch (Exception e) {
            Log.e(TAG, "createMarker: exception = " + e.toString());
        }
    }

    /**
     * Returning false leaves the map's default marker click behaviour in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
