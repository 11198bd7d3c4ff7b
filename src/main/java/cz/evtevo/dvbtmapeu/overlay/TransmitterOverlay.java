package cz.evtevo.dvbtmapeu.overlay;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import androidx.core.content.ContextCompat;

import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesListener;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;
import cz.evtevo.dvbtmapeu.transmitters.TransmittersListener;

import app.common.AppLog;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;
import app.location.format.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransmitterOverlay implements TransmittersListener, FavoritesListener {

    private static final String TAG = TransmitterOverlay.class.getName();

    private final GoogleMap map;
    private final Context context;

    private final BitmapDescriptor transmitterIcon;
    private final BitmapDescriptor transmitterSmallIcon;
    private final BitmapDescriptor interpreterIcon;
    private final BitmapDescriptor interpreterSmallIcon;

    private final Map<String, Marker> markers = new HashMap<>();
    private final List<LatLng> transmitterPositions = new ArrayList<>();
    private final List<Polyline> routeLines = new ArrayList<>();

    private LatLng userPosition;
    private boolean showFavorites;

    /**
     * Initializes object
     *
     * @param ctx Context
     * @param map Map
     */
    public TransmitterOverlay(Context ctx, GoogleMap map) {

        context = ctx;
        this.map = map;

        // Marker icons
        transmitterIcon = BitmapDescriptorFactory.fromResource(R.drawable.transmitter);
        transmitterSmallIcon = BitmapDescriptorFactory.fromResource(R.drawable.transmitter_small);
        interpreterIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.transmitter_orange);
        interpreterSmallIcon = BitmapDescriptorFactory.fromResource(R.drawable.transmitter_orangle_small);
    }

    private void addMarker(Transmitter transmitter, boolean showFavorites) {

        // Create marker and add to markers collection
        boolean favorite = FavoritesStore
                .getInstance().isFavorite(transmitter.getLatLng());

        // Favorites use the orange icons and all others the blue ones. Interpreters get the small
        // size and other transmitters the full size.
        BitmapDescriptor icon = transmitter.isInterpreter() ? (favorite ? interpreterSmallIcon
                : transmitterSmallIcon)
                : (favorite ? interpreterIcon
                : transmitterIcon);

        Marker marker = map
                .addMarker(new MarkerOptions().position(transmitter.getLatLng())
                        .icon(icon)
                        .title(transmitter.getName())
                        .snippet(CoordinateFormatter.getInstance()
                                .formatLatLng(transmitter.getLatLng())));

        // Markers are keyed by the LatLng string, so a second transmitter at the same coordinates
        // replaces the map entry, and its earlier marker is taken off the map.
        Marker replaced = markers.put(transmitter.getLatLng().toString(), marker);
        if (replaced != null) {
            replaced.remove();
        }

        // Save transmitter position for map centering (without favorites)
        if (!favorite) {
            // Only non-favorite positions are collected, so camera fitting ignores favorites.
            transmitterPositions.add(transmitter.getLatLng());
        }

        // Draw route lines
        if (showFavorites) {
            // A line is drawn from the user position to each favorite. The caller enables this
            // only when userPosition is non-null.
            Polyline routeLine = map.addPolyline(new PolylineOptions()
                    .add(userPosition)
                    .add(transmitter.getLatLng())
                    .color(ContextCompat.getColor(context, R.color.colorPrimaryTransparent))
                    .width(3f));

            routeLines.add(routeLine);
        }
    }

    @Override
    public void onFavoritesChanged() {

        // A change in favorites rebuilds every marker and refits the camera, since favorite status
        // changes both icons and the set of positions used for fitting.
        onTransmittersUpdated(true);
    }

    /**
     * Clears overlays
     */
    public void clearOverlays() {

        // Map objects are removed before the collections are cleared, so no marker or line is left
        // on the map without a reference.
        for (Marker m : markers.values()) {
            m.remove();
        }

        for (Polyline r : routeLines) {
            r.remove();
        }

        markers.clear();
        transmitterPositions.clear();
        routeLines.clear();
    }

    /**
     * Removes marker from overlays
     *
     * @param location Marker location
     */
    public void removeMarker(LatLng location) {

        // The location must match the stored key exactly, as the LatLng string used in addMarker.
        Marker marker = markers.remove(location.toString());

        if (marker != null) {
            marker.remove();
        }
    }

    @Override
    public void onTransmittersUpdated(boolean fit) {

        AppLog.debug(TAG, "Transmitter overlay onPOIsChanged");

        // Clear previous overlays
        clearOverlays();

        // Get position from tracking
        if (BearingTracker.getInstance().hasLocation()) {
            userPosition = BearingTracker.getInstance()
                    .getLatLng();
        } else {
            userPosition = null;
        }

        // Check if route lines are enabled
        boolean routeLines = showFavorites && userPosition != null;

        // Add overlays for transmitters; route lines go to the favorites alone
        for (Transmitter t : TransmitterLoader
                .getInstance().getTransmitters()) {
            addMarker(t, false);
        }

        // Add overlays for favorites
        if (FavoritesStore.getInstance().hasFavorites()) {
            List<Transmitter> favs = FavoritesStore.getInstance()
                    .getFavorites();

            AppLog.debug(TAG, String.format("Number of favorites %s", favs.size()));

            for (Transmitter f : favs) {
                addMarker(f, routeLines);
            }
        } else {
            AppLog.warn(TAG, "Skipping favorites. Not defined yet.");
        }

        // Fit map bounds
        if (fit && 1 < transmitterPositions.size()) {
            GeoUtils.moveCameraToFit(context, map,
                    transmitterPositions);
        }
    }

    /**
     * Sets favorite routes visibility
     *
     * @param value Visibility
     */
    public void setShowFavorites(boolean value) {

        showFavorites = value;
    }

    /**
     * Moves to a transmitter position or location
     *
     * @param location Transmitter location
     * @param showInfo Show info panel
     */
    public void showTransmitter(LatLng location, boolean showInfo) {

        // Unknown locations are ignored, and the camera does not move.
        Marker marker = markers.get(location.toString());

        if (marker != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(location));

            if (showInfo) {
                marker.showInfoWindow();
            }
        }
    }
}
