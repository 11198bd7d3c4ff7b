package cz.evtevo.dvbtmapeu.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.model.kml.KML;
import cz.evtevo.dvbtmapeu.model.kml.LatLonBox;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;

import app.common.AnalyticsTracker;
import app.common.AppLog;
import app.common.AppUtils;

import okhttp3.Response;

/**
 * Overlay for displaying coverage map on Google map
 */
public class CoverageOverlay implements ApiUrls {

    private static final String TAG = CoverageOverlay.class.getName();

    private final Object lock = new Object();

    private final Context context;
    private final GoogleMap map;

    private SharedPreferences prefs;

    private KML kml;
    private GroundOverlay groundOverlay;
    private Marker diagramMarker;
    private boolean showDiagram;

    private float opacity = 0.5f;

    /**
     * Initializes object
     *
     * @param ctx Context
     * @param map Map
     */
    public CoverageOverlay(Context ctx, GoogleMap map) {

        context = ctx;
        this.map = map;

        initPreferences();
    }

    /**
     * Initializes preferences
     */
    private void initPreferences() {

        prefs = PreferenceManager.getDefaultSharedPreferences(DVBTMapApplication.getInstance());
    }

    /**
     * Returns if diagram is displayed
     *
     * @return Diagram is displayed
     */
    private boolean isDiagramPrefOn() {

        return prefs.getBoolean(DVBTMapApplication.getInstance()
                .getString(R.string.pref_title_diagram), true);
    }

    /**
     * Updates overlays
     */
    private void updateOverlays() {

        // Nothing is drawn until a KML with a coverage bitmap has arrived; with no bitmap any
        // overlay or marker already on the map stays as it was.
        if (kml != null && kml.getCoverMapBitmap() != null) {
            // The lock is re-entrant, so this call works both directly and from the load callback,
            // which already holds it.
            synchronized (lock) {
                LatLonBox box = kml.getDocument().getFolder()
                        .getGroundOverlay().getLatLonBox();

                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                        kml.getCoverMapBitmap());

                // The ground overlay is created once and then updated in place, so repeated loads
                // never stack several coverage images on the map.
                if (groundOverlay == null) {
                    // The stored opacity is passed as 1 - opacity, because this value is read as
                    // transparency: opacity 0.5 gives 0.5, and opacity 0.8 gives 0.2.
                    groundOverlay =
                            map.addGroundOverlay(new GroundOverlayOptions()
                                    .image(bitmapDescriptor)
                                    .transparency(1f - opacity)
                                    .positionFromBounds(new LatLngBounds(box.getSW(), box.getNE())));
                } else {
                    groundOverlay.setImage(BitmapDescriptorFactory.fromBitmap(kml
                            .getCoverMapBitmap()));
                    groundOverlay.setPositionFromBounds(new LatLngBounds(box.getSW(), box.getNE()));
                    groundOverlay.setTransparency(1f - opacity);
                }

                // Diagram
                AppLog.debug(TAG, String.format("KML has diagram %s", kml.hasDiagram()));

                // A diagram needs both the visibility flag and a KML that carries a diagram. If
                // either is false, the previous KML's diagram marker is taken off the map.
                if (showDiagram && kml.hasDiagram()) {
                    AppLog.verbose(TAG, "Showing diagram");

                    LatLng geoPoint = kml.getExtendedData()
                            .getDiagramProperties().getGeoPoint();

                    // The diagram bitmap is scaled by a factor of 2.0 before it is used as the
                    // marker icon.
                    BitmapDescriptor diagramIcon = BitmapDescriptorFactory.fromBitmap(
                            AppUtils.scaleBitmap(context, kml.getDiagram(), 2.0d));

                    // Like the ground overlay, the diagram marker is created once and then
                    // moved and re-iconed in place.
                    if (diagramMarker == null) {
                        diagramMarker = map.addMarker(new MarkerOptions()
                                .icon(diagramIcon)
                                .position(geoPoint)
                                .anchor(0.5f, 0.5f));
                    } else {
                        diagramMarker.setPosition(geoPoint);
                        diagramMarker.setIcon(diagramIcon);
                    }
                } else if (diagramMarker != null) {
                    diagramMarker.remove();
                    diagramMarker = null;
                }
            } // lock
        }
    }

    /**
     * Applies opacity.<br>
     * Note that map and coverage also uses opacity, but in an opposite way.
     * Coverage uses transparency, but opacity here.
     *
     * @param opacity Opacity, a decimal value from 0 to 1.0, where
     *                0 means that the overlay is completely transparent and 1.0 means that the overlay is opaque
     */
    private void applyOpacity(float opacity) {

        // The value is always stored, so an overlay created later starts with it even if nothing
        // is on the map yet.
        this.opacity = opacity;

        if (groundOverlay != null) {
            groundOverlay.setTransparency(1f - this.opacity);
        }
    }

    /**
     * Clears map
     */
    public void clear() {

        // Overlay and marker references are cleared under the lock, so a load callback running at
        // the same time creates fresh objects rather than reusing removed ones.
        synchronized (lock) {
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
            if (diagramMarker != null) {
                diagramMarker.remove();
                diagramMarker = null;
            }
        } // lock
    }

    /**
     * Sets diagram visibility
     *
     * @param value Visible
     */
    public void setShowDiagram(boolean value) {

        showDiagram = value;
    }

    /**
     * Sets opacity
     *
     * @param value Value in percent
     */
    public void setOpacityPercent(int value) {

        // For example, 30 percent becomes opacity 0.3, which is then applied as 0.7. The value is
        // not clamped, so input outside 0 to 100 passes straight through.
        applyOpacity((float) value / 100);
    }

    /**
     * Loads coverage map
     *
     * @param context  Context
     * @param channel  Channel name
     * @param listener Listener notified about the loading result
     */
    public void loadCoverage(final Context context, String channel,
                             final CoverageListener listener) {

        AppLog.debug(TAG, String.format("Loading coverage map for channel %s", channel));

        try {
            // The diagram preference is read once here, at request time, and passed to the server
            // call. It is separate from the showDiagram flag that updateOverlays checks.
            DvbtMapServer.getInstance().loadKml(channel,
                    new DvbtMapServer.KmlCallback() {
                        @Override
                        public void onKmlLoaded(KML k) {

                            synchronized (lock) {
                                // The new KML is stored and drawn under the same lock, so a
                                // concurrent clear() cannot run between the two steps.
                                kml = k;

                                updateOverlays();

                                listener.onLoadSucceeded();
                            } // lock
                        }

                        @Override
                        public void onError(Response response, Throwable t) {

                            // The listener is notified before the analytics, toast and log steps,
                            // so it learns of the failure even if one of those later steps throws.
                            listener.onLoadFailed();

                            // The exception is reported to analytics only when the response chain
                            // down to h() is non-null.
                            if (response != null && response.request() != null
                                    && response.request().url() != null) {
                                AnalyticsTracker.getInstance()
                                        .trackException(context, t,
                                                response.request().url().toString());
                            }

                            Toast.makeText(context,
                                    context.getText(R.string.err_no_coverage_map),
                                    Toast.LENGTH_SHORT).show();

                            AppLog.errorWithCause(TAG, "Can't load KML file from server", t);
                        }

                    }, isDiagramPrefOn());
        } catch (Exception ex) {
            // Exceptions thrown while starting the request are only logged, and the listener is
            // not called for them.
            AppLog.errorWithCause(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Toggles diagram visibility
     *
     * @return New visibility state
     */
    public boolean toggleDiagram() {

        // Returns false when no diagram marker exists, without changing anything.
        if (diagramMarker != null) {
            diagramMarker.setVisible(!diagramMarker.isVisible());
            return diagramMarker.isVisible();
        } else {
            return false;
        }
    }

    /**
     * Interface for listening to loading coverage map events
     */
    public interface CoverageListener {

        /**
         * Called after map is successfully loaded
         */
        void onLoadSucceeded();

        /**
         * Called when loading map is failed
         */
        void onLoadFailed();
    }
}
