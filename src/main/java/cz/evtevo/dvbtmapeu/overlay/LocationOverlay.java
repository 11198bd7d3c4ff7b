/*
 * Draws the device position on a Google map as a blinking marker, with an accuracy circle and a
 * bearing marker rotated to the heading. onLocationChanged stores each fix and its LatLng, then
 * refresh creates the circle and markers on the first call and moves them on later calls. Bearing
 * updates rotate the bearing marker once it exists. A Handler loop swaps the location icon until
 * stopBlinking is called. refresh needs a fix delivered first, because both drawing paths read
 * location and position.
 */
package cz.evtevo.dvbtmapeu.overlay;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import androidx.core.content.ContextCompat;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import app.location.bearing.BearingTracker;

public class LocationOverlay implements LocationListener, BearingTracker.BearingListener, ApiUrls {

    private final Context context;
    private final GoogleMap map;

    private Handler handler;

    private Location location;
    private LatLng position;
    private Marker locationMarker;
    private Marker bearingMarker;
    private Circle accuracyCircle;

    /**
     * True while the marker shows the "on" icon; drawLocation adds the marker with that icon, so
     * the starting value matches.
     */
    private boolean blinkOn = true;
    private float bearing = 0.0f;

    /**
     * Initializes object
     *
     * @param ctx Context
     * @param map Map
     */
    public LocationOverlay(Context ctx, GoogleMap map) {

        context = ctx;
        this.map = map;

        initialize();
    }

    /**
     * Initializes object
     */
    private void initialize() {
    }

    /**
     * Draws location overlay
     */
    private void drawLocation() {

        // Without a reported accuracy the radius falls back to 0, so the circle is drawn with no
        // area.
        double accuracyMeters = location.hasAccuracy() ? location.getAccuracy()
                : 0.0d;

        // Draw accuracy circle
        int strokeColor = ContextCompat.getColor(context,
                R.color.colorPositionStroke);

        int fillColor = ContextCompat.getColor(context,
                R.color.colorPositionAccuracy);

        accuracyCircle = map.addCircle(
                new CircleOptions().center(position)
                        .radius(accuracyMeters).fillColor(fillColor).strokeColor(strokeColor)
                        .strokeWidth(1f));

        // Draw marker
        locationMarker = map.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.locationon))
                .anchor(0.5f, 0.5f));

        // The blink task is started only once per overlay. It reposts itself every 750 ms until
        // stopBlinking is called.
        if (handler == null) {
            // Start blinking runnable
            handler = new Handler();
            // Each run swaps the icon and flips blinkOn. The first run shows the "off" icon, and
            // the next, 750 ms later, shows "on" again, so one full blink takes 1.5 s.
            Runnable updateTask = new Runnable() {

                @Override
                public void run() {
                    // Draw marker
                    if (blinkOn) {
                        locationMarker.setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.locationoff));
                    } else {
                        locationMarker.setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.locationon));
                    }

                    blinkOn = !blinkOn;
                    // Reposting itself keeps the loop going; it stops only when stopBlinking
                    // clears the handler's queue.
                    handler.postDelayed(this, 750);
                }
            };

            handler.post(updateTask);
        }
    }

    /**
     * Draws bearing overlay
     */
    private void drawBearing() {

        // The bearing marker is created once. After that, rotation changes come from applyBearing
        // and position changes from updateDrawings. The anchor (0.5, 1.0) puts its bottom centre
        // on the position.
        if (bearingMarker == null) {

            MarkerOptions bearingMarkerOptions = new MarkerOptions()
                    .position(position).anchor(0.5f, 1.0f)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.bearingview))
                    .rotation(bearing);

            bearingMarker = map.addMarker(bearingMarkerOptions);
        }
    }

    /**
     * Updates drawings after position is changed
     */
    private void updateDrawings() {

        double accuracyMeters = location.hasAccuracy() ? location.getAccuracy()
                : 0.0d;

        accuracyCircle.setCenter(position);
        accuracyCircle.setRadius(accuracyMeters);
        locationMarker.setPosition(position);

        if (bearingMarker != null) {
            bearingMarker.setPosition(position);
        }
    }

    /**
     * Applies bearing to map view
     *
     * @param bearing Bearing
     */
    private void applyBearing(float bearing) {

        // A bearing that arrives before the marker exists is dropped, not stored, so the marker is
        // created with the last bearing applied, which is 0 for the first one.
        if (bearingMarker != null) {
            this.bearing = bearing;
            bearingMarker.setRotation(bearing);
        }
    }

    /**
     * Refreshes overlay
     */
    public void refresh() {

        // Either shape missing counts as a first draw, and drawLocation creates both.
        if (accuracyCircle == null || locationMarker == null) {
            drawLocation();
        } else {
            updateDrawings();
        }

        // Called on every refresh but does nothing once the bearing marker exists.
        drawBearing();
    }

    /**
     * Stops the blinking once the overlay is discarded
     */
    public void stopBlinking() {

        if (handler != null) {
            // A null token removes every pending callback and message, which ends the blink loop.
            // The markers and the circle stay on the map.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {

        // Null fixes are ignored, so the last known position stays drawn.
        if (loc != null) {
            location = loc;
            position = new LatLng(location.getLatitude(),
                    location.getLongitude());

            refresh();
        }
    }

    @Override
    public void onBearingChanged(double degrees) {

        applyBearing((float) degrees);
    }
}
