/*
 * Shows how far the device heading is from the bearing to a target. The target comes from the
 * LatLng intent extra or else from the favourite transmitters, which a next button cycles through
 * when there are several. onCreate picks the target and reads the last location from
 * BearingTracker. Only when both exist does it build a GeomagneticField, register the first
 * accelerometer and magnetometer, and fill in the target info. Each sensor event is smoothed and
 * turned into a true-north azimuth. That azimuth goes with the target bearing to the CompassView
 * and is shown as text with a colour-coded difference. Sensors are released in onStop and
 * registered again in onResume. The sensor arrays, azimuth and target bearing are static and
 * shared.
 */
package cz.evtevo.dvbtmapeu.compass;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.compass.smoothing.Smoother;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;

import app.common.AnalyticsTracker;
import app.common.AppLog;
import app.common.AppUtils;
import app.ads.AdManager;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;
import app.location.format.GeoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Compares the device heading with the bearing to a target, which is either the LatLng extra or a
 * transmitter from the favourites.
 */
public class DVBTCompass extends AppCompatActivity implements SensorEventListener, ApiUrls {
    private static final String TAG = DVBTCompass.class.getName();

    /**
     * Drops sensor events that arrive while a previous one is still being handled.
     */
    private static final AtomicBoolean sensorBusy = new AtomicBoolean (false);

    /**
     * Smoothed sensor readings and the matrix and angles derived from them. They persist between
     * events, so a new reading from one sensor combines with the latest reading from the other.
     */
    private static final float[] accelValues = new float[3];
    private static final float[] magneticValues = new float[3];
    private static final float[] rotationMatrix = new float[9];
    private static final float[] orientation = new float[3];

    private static SensorManager sensorManager = null;

    private static Sensor accelerometer = null;
    private static Sensor magnetometer = null;

    private static GeomagneticField geomagneticField = null;

    /**
     * Device azimuth in degrees from true north, kept in 0 to 360 by onSensorChanged.
     */
    private static double azimuth = 0d;
    /**
     * Bearing in degrees from the current location to the target, set by showTargetInfo.
     */
    private static double targetBearing = 0d;

    private Context context;

    private final List<OrientationListener> listeners = new ArrayList<> ();

    private TextView bearingText = null;
    private TextView targetBearingText = null;
    private TextView deltaText = null;

    private CompassView compassView = null;

    private Location location;
    private LatLng target;
    private List<Transmitter> transmitters;

    /**
     * Index of the next favourite to show; onCreate already consumes index 0.
     */
    private int transmitterIndex = 0;

    private boolean hasTarget;

    /**
     * Tablets are held in landscape and other devices in portrait, and the screen is kept on while
     * the compass is open.
     */
    private void setupScreen () {
        if (AppUtils.isTablet (this)) {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (this.getWindow() != null) {
            this.getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Get bearing description */
    private static String formatBearing (double bearing) {
        StringBuilder graded = new StringBuilder();
        // Whole degrees are truncated, so 359.7 shows as 359, followed by a degree sign.
        graded.append ((int) bearing).append ((char) 0x00B0);

        // Each label covers two 22.5° slots, i.e. 45° centred on its direction, and North takes
        // slots 15 and 0 (337.5° to 22.5°). Worked: 100 / 22.5 = 4.44, slot 4, giving "100°E".
        switch ((int) (bearing / 22.5)) {
            case 15:
            case 0:
                graded.append ("N"); break;
            case 1:
            case 2:
                graded.append ("NE"); break;
            case 3:
            case 4:
                graded.append ("E"); break;
            case 5:
            case 6:
                graded.append ("SE"); break;
            case 7:
            case 8:
                graded.append ("S"); break;
            case 9:
            case 10:
                graded.append ("SW"); break;
            case 11:
            case 12:
                graded.append ("W"); break;
            case 13:
            case 14:
                graded.append ("NW"); break;
        }

        return graded.toString();
    }

    private void setupAds () {
        // if it's not allowed, switch it on
        if (!AdManager.getInstance().isAdsAllowed (context)) {
            AdManager.getInstance().installBannerAd (this, AdManager.getAdSize (this));
        }
    }

    private void startCompass () {
        // The view is added as a listener before the sensors start, so it receives the very first
        // notification.
        this.addListener (this.compassView);
        this.registerSensors ();
    }

    private void registerSensors () {
        // Storing the manager also marks the sensors as registered, which onResume checks through
        // its null test.
        sensorManager = (SensorManager) this.getSystemService (Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            return; }

        // Only the first sensor of each type is used, and a missing sensor type is simply not
        // registered.
        List<Sensor> sensors = sensorManager.getSensorList (Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            accelerometer = sensors.get(0); }

        sensors = sensorManager.getSensorList (Sensor.TYPE_MAGNETIC_FIELD);

        if (sensors.size() > 0) {
            magnetometer = sensors.get(0); }

        if (accelerometer != null) {
            sensorManager.registerListener (this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL); }

        if (magnetometer != null) {
            sensorManager.registerListener (this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL); }
    }

    private void notifyListeners () {
        for (OrientationListener listener : this.listeners) {
            // Sends the device azimuth with 360 minus the target bearing, so a listener that adds
            // the two gets the heading relative to the target. E.g. azimuth 100 and target 90 give
            // 100 + 270 = 370, which is 10° past the target direction.
            listener.onOrientationChanged (azimuth, 360.0 - targetBearing);
        }
    }

    private void addListener (OrientationListener listener) {
        // Keeps each listener once, so repeated startCompass calls don't cause double
        // notifications.
        if (!this.listeners.contains (listener)) {
            this.listeners.add (listener); }
    }

    private void showTargetInfo () {
        this.findViewById(R.id.transmitterInfo).setVisibility (this.hasTarget ? View.VISIBLE : View.GONE);

        if (this.hasTarget && this.location != null) {
            // The transmitter is looked up by the target's toString text. Without a match, the
            // title and coordinates stay as they are, but the bearing is still updated.
            Transmitter item = DvbtMapServer.getInstance().getTransmitter (this.target.toString());

            if (item != null) {
                TextView title = (TextView) this.findViewById (R.id.poi_title);
                title.setText (item.getName());

                LatLng currentLatLng = new LatLng (this.location.getLatitude(), this.location.getLongitude());
                // Great-circle distance in metres, divided by 1000 for the kilometre distance
                // format string.
                double distance = (SphericalUtil.computeDistanceBetween(currentLatLng, new LatLng (item.getLat(), item.getLng())) / 1000.0);

                TextView sub = (TextView) this.findViewById (R.id.poi_coordination);
                sub.setText (CoordinateFormatter.getInstance().formatLatLng (item.getLatLng()) + ", " + String.format (this.getString (R.string.distance), distance));
            }

            // show vector orientation
            double bearing = GeoUtils.computeBearing (this.location.getLatitude(), this.location.getLongitude(), this.target.latitude, this.target.longitude);

            this.targetBearing = bearing;
            this.targetBearingText.setText (formatBearing (bearing));
        }
    }

    private void nextTransmitter () {
        // Wraps to the first favourite once the index passes the last one; e.g. with three
        // favourites, clicks show indices 1, 2, 0, 1.
        if (this.transmitterIndex == this.transmitters.size()) {
            this.transmitterIndex = 0; }

        this.target = transmitters.get (this.transmitterIndex++).getLatLng();
        this.hasTarget = (this.target != null);

        if (this.hasTarget) {
            this.showTargetInfo (); }
    }

    private void unregisterSensors () {
        // Each unregister runs in its own try, so a failure for one sensor still lets the other be
        // released.
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener (this, accelerometer);
            } catch (Exception e) {
                AppLog.errorWithCause (TAG, e.getMessage(), e);
            }

            try {
                sensorManager.unregisterListener (this, magnetometer);
            } catch (Exception e) {
                AppLog.errorWithCause (TAG, e.getMessage(), e);
            }
        }

        // Clearing the manager lets onResume see that registration is needed again.
        sensorManager = null;
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy) {
        // Only an unreliable magnetometer triggers the calibration warning; accelerometer accuracy
        // changes are ignored.
        if ((sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) && (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)) {
            Toast.makeText (this.context, this.getString (R.string.warn_calibration_needed), Toast.LENGTH_SHORT).show();
            AppLog.warn (TAG, "Compass data unreliable");
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        this.setContentView (R.layout.compass);

        this.context = this;

        this.bearingText = (TextView) this.findViewById (R.id.bearing1);
        this.targetBearingText = (TextView) this.findViewById (R.id.bearing2);
        this.deltaText = (TextView) this.findViewById (R.id.delta);

        this.compassView = (CompassView) this.findViewById (R.id.compass);

        this.setupScreen ();

        // track if the page was loaded
        AnalyticsTracker.getInstance().trackPage (this.context, "/compass");

        // add "next" button, if needed
        if (!(this.getIntent().hasExtra ("EXTRAS_DATA_LATLNG")) || (this.getIntent().getExtras() == null)) {
            // Without a usable LatLng extra, the first favourite becomes the target and the index
            // moves on to 1.
            this.transmitters = FavoritesStore.getInstance().getFavorites();
            this.target = this.transmitters.get (this.transmitterIndex++).getLatLng();

            // The next button and the info panel switch targets only when there is more than one
            // favourite.
            if (1 < this.transmitters.size ()) {
                this.findViewById(R.id.next).setVisibility (View.VISIBLE);

                View.OnClickListener impl = new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        nextTransmitter ();
                    }
                };

                this.findViewById(R.id.next).setOnClickListener (impl);
                this.findViewById(R.id.transmitterInfo).setOnClickListener (impl);
            } else {
                this.findViewById(R.id.next).setVisibility(View.GONE);
            }
        } else {
            this.target = (LatLng)(this.getIntent().getExtras().get ("EXTRAS_DATA_LATLNG"));
            this.findViewById(R.id.next).setVisibility (View.GONE);
        }

        this.hasTarget = (this.target != null);
        this.location = BearingTracker.getInstance().getLocation();

        if (this.hasTarget && (this.location != null)) {
            // Declination at the current place and time, later added to the magnetic azimuth to
            // refer it to true north.
            this.geomagneticField = new GeomagneticField ((float) this.location.getLatitude(), (float) this.location.getLongitude(), (float) this.location.getAltitude(), System.currentTimeMillis());

            this.startCompass ();
            this.showTargetInfo ();

            // Pushes an initial value to the compass view before any sensor event arrives.
            this.notifyListeners ();

            this.setupAds ();
        } else {
            ((TextView) this.findViewById (R.id.poi_title)).setText ("");
            ((TextView) this.findViewById (R.id.poi_coordination)).setText ("");
            Toast.makeText (this.context, R.string.warn_no_location, Toast.LENGTH_SHORT).show ();
        }

        System.gc();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Resets the background so the map is fetched anew on the first draw after returning.
        this.compassView.clearBackground();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // onStop unregistered the sensors; they come back when the screen returns.
        if (sensorManager == null && this.hasTarget && this.location != null) {
            this.registerSensors (); }
    }

    @Override
    public void onSensorChanged (SensorEvent event) {
        if (!sensorBusy.compareAndSet (false, true)) { return; }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] input = event.values;
            float[] output = accelValues;

            // The stored array serves as the output, so the smoothed reading replaces the previous
            // one for this sensor type.
            Smoother.smooth (input, output);

            System.arraycopy (output, 0, accelValues, 0, output.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float[] input = event.values;
            float[] output = magneticValues;

            Smoother.smooth (input, output);

            System.arraycopy (output, 0, magneticValues, 0, output.length);
        }

        // Until both sensors have given usable readings there is no rotation matrix to read.
        if (!SensorManager.getRotationMatrix (rotationMatrix, null, accelValues, magneticValues)) {
            // Releases the busy flag before returning, so later events are still processed.
            sensorBusy.set(false);
            return; }
        SensorManager.getOrientation (rotationMatrix, orientation);

        // orientation[0] is the azimuth in radians, from -π to π, with 0 at magnetic north.
        azimuth = orientation[0];
        azimuth = Math.toDegrees (azimuth);

        if (geomagneticField != null) {
            // Declination is positive east; e.g. -10° with a 3° declination becomes -7°, then 353°
            // after the wrap below.
            azimuth += geomagneticField.getDeclination(); }

        if (azimuth < 0) {
            azimuth += 360; }

        this.notifyListeners ();

        this.bearingText.setText (formatBearing(azimuth));

        // The difference between the two headings the shorter way round, at most 180°.
        double delta = Math.abs (azimuth - targetBearing) % 360;
        // Worked: azimuth 350 and target 10 give 340, which folds to 20.
        if (delta > 180) {
            delta = 360 - delta; }

        this.deltaText.setText (String.format ((this.getString (R.string.dd_fmt)), delta));

        // Green within 4°, yellow within 8°, red beyond, as opaque ARGB colours.
        int red = (4d >= delta) ? 0xFF00FF00 : ((8d >= delta) ? 0xFFFFFF00 : 0xFFFF0000);

        this.deltaText.setBackgroundColor (red);
        sensorBusy.set(false);
    }

    @Override
    protected void onStop () {
        super.onStop();

        this.unregisterSensors ();
    }

    /**
     * Receives the device azimuth as bearing and 360 minus the target bearing as correction, as
     * sent by notifyListeners.
     */
    interface OrientationListener {
        void onOrientationChanged (double bearing, double correction);
    }
}
