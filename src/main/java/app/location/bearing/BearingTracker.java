/*
 * Tracks the device's location and compass bearing and passes both to registered listeners. start
 * builds the fused-location and settings clients once, then registers for the first accelerometer
 * and magnetometer. checkLocationSettings must follow, because it uses those clients; it then
 * either requests continuous updates or reads the last known location. Each non-null fix stops
 * location updates, is stored, and is sent to location listeners. Each sensor event refreshes the
 * smoothed buffers, turns them into an azimuth, corrects it by the magnetic declination at the
 * stored fix, and sends the result to bearing listeners. Buffers, bearing and sensor handles are
 * static and shared through the single INSTANCE.
 */
package app.location.bearing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.widget.Toast;

import app.common.AppLog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.compass.smoothing.Smoother;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements LocationListener so the callback and the last-location path can both feed fixes
 * through the same onLocationChanged.
 */
public class BearingTracker implements LocationListener, SensorEventListener {
    private static final String TAG = BearingTracker.class.getName();

    /**
     * The only instance; getInstance returns it, so all callers share one set of listener lists
     * and one sensor registration.
     */
    private static final BearingTracker INSTANCE = new BearingTracker();

    /**
     * Guards onSensorChanged. Every exit after a successful compareAndSet must reset it to false,
     * or all later sensor events would be dropped.
     */
    private static final AtomicBoolean sensorBusy = new AtomicBoolean(false);

    /**
     * Persistent per-sensor buffers holding the latest smoothed readings; getRotationMatrix
     * combines the two, so a bearing needs both to hold readings.
     */
    private static final float[] accelerometerData = new float[3];
    private static final float[] magnetometerData = new float[3];

    /**
     * Scratch outputs reused on every event: a 3x3 rotation matrix in row-major order, and
     * azimuth, pitch and roll in radians.
     */
    private static final float[] rotationMatrix = new float[9];
    private static final float[] orientationAngles = new float[3];

    /**
     * Set by initSensors and cleared by unregisterSensors, so a second unregisterSensors call does
     * nothing.
     */
    private static SensorManager sensorManager = null;

    private static Sensor accelerometerSensor = null;
    private static Sensor magnetometerSensor = null;

    /**
     * Last computed bearing in degrees; it stays 0 until the first rotation matrix succeeds.
     */
    private static double bearing = 0.0f;

    /**
     * Set once by enableLocationProvider and never reset in this class, so the location clients
     * are built only on the first call, even after uninstall.
     */
    protected Boolean locationProviderInitiated = Boolean.FALSE;

    private final List<LocationListener> locationListeners = new ArrayList<>();
    private final List<BearingListener> bearingListeners = new ArrayList<>();

    /**
     * When true, checkLocationSettings requests continuous updates instead of a single last-known
     * fix. stopLocationUpdates clears it only once removal completes, and an unfixable settings
     * check also clears it.
     */
    protected boolean updatesRequested;

    protected LocationRequest locationRequest;

    /**
     * Most recent non-null fix. It is null until the first fix arrives, so getLatLng returns null
     * and the bearing gets no declination correction until then.
     */
    private Location location;

    private LocationSettingsRequest locationSettingsRequest;

    private FusedLocationProviderClient fusedLocationClient;

    private SettingsClient settingsClient;

    private LocationCallback locationCallback;

    /**
     * Wraps the current locationRequest, so createLocationRequest must run first, as
     * buildLocationClients ensures.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        locationSettingsRequest = builder.build();
    }

    /**
     * Forwards only the newest location of each delivered batch to onLocationChanged.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Declination depends on position, altitude and date, so the field is rebuilt on every sensor
     * event from the fix and the current clock. With no fix it returns null and the caller skips
     * the correction.
     */
    private GeomagneticField createGeomagneticField(final Location loc) {

        if (loc == null) {
            return null;
        }

        return new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(),
                System.currentTimeMillis());
    }

    public static BearingTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Registers this object for the first accelerometer and the first magnetometer found. If
     * either is missing, its buffer stays at zero and no bearing is computed.
     */
    private void initSensors() {
        AppLog.debug(TAG, "Initiating sensors for bearing");

        sensorManager = (SensorManager) DVBTMapApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            List<Sensor> accelerometerSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensors.size() > 0) {
                AppLog.debug(TAG, "Accelerometer sensor is available");
                accelerometerSensor = accelerometerSensors.get(0);
            }

            List<Sensor> magneticFieldSensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticFieldSensors.size() > 0) {
                AppLog.debug(TAG, "Magnetic sensor available");
                magnetometerSensor = magneticFieldSensors.get(0);
            }

            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (magnetometerSensor != null) {
                sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Listeners are called in registration order, and all receive the same static bearing value.
     */
    private void notifyBearingListeners() {
        for (final BearingTracker.BearingListener listener : this.bearingListeners) {
            listener.onBearingChanged(bearing);
        }
    }

    /**
     * Listeners must register again after this. Sensor handles and location clients are kept, so a
     * later start reuses the clients.
     */
    public void uninstall() {
        AppLog.debug(TAG, "Uninstalling location and bearing");

        stopLocationUpdates();
        unregisterSensors();

        locationListeners.clear();
        bearingListeners.clear();
    }

    /**
     * Order matters here: the settings request built last reads the location request built just
     * before it. All clients are bound to the given activity.
     */
    protected synchronized void buildLocationClients(Activity activity) {
        AppLog.verbose(TAG, "Building GoogleApiClient");
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    /**
     * Asks for fixes about every 10 s, never more often than every 5 s, at high accuracy.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Only the first call builds the clients. Later calls with another activity keep the clients
     * bound to the first one.
     */
    public void enableLocationProvider(Activity activity) {
        AppLog.debug(TAG, String.format("enableLocationProvider: enableLocationProvider = %s, locationProviderInitiated = %s", activity, locationProviderInitiated));

        if (!locationProviderInitiated) {
            locationProviderInitiated = Boolean.TRUE;

            buildLocationClients(activity);
        }
    }

    /**
     * Returns null before the first fix; otherwise a new LatLng built from the stored fix.
     */
    public LatLng getLatLng() {
        LatLng result = null;

        if (location != null) {
            result = new LatLng(location.getLatitude(), location.getLongitude());
        }

        return result;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Null fixes, such as a missing last-known location, are ignored. A non-null fix first stops
     * continuous updates, so a requested run of updates yields one fix; listeners then get the
     * stored fix.
     */
    @Override
    public void onLocationChanged(Location pLocation) {
        AppLog.debug(TAG, String.format("Location has been changed. Last known location: %s", pLocation));

        if (pLocation != null) {
            stopLocationUpdates();

            this.location = pLocation;

            @SuppressWarnings("unused")
            long time = System.currentTimeMillis();

            notifyLocationListeners();
        }
    }

    public boolean isUpdatesRequested() {
        return updatesRequested;
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Only an unreliable magnetometer is logged; the bearing is still computed from its readings.
     */
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            AppLog.warn(TAG, "Compass data unreliable");
        }
    }

    // called when the accelerometer or magnetometer readings change; recomputes the bearing

    public void onSensorChanged(final SensorEvent event) {
        // events arriving while a previous one is still being processed are dropped
        if (!sensorBusy.compareAndSet(false, true)) {
            // Dropped events are lost, not queued. The next event of that sensor type refreshes
            // its buffer.
            return;
        }

        // the sensor values are smoothed, so peaks are minimized
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The second argument is the persistent buffer that getRotationMatrix reads below.
            Smoother.smooth(event.values, accelerometerData);
            System.arraycopy(accelerometerData, 0, accelerometerData, 0, accelerometerData.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            Smoother.smooth(event.values, magnetometerData);
            System.arraycopy(magnetometerData, 0, magnetometerData, 0, magnetometerData.length);
        }

        // calculation of rotation matrix; none until both sensors have given usable readings
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerData, magnetometerData)) {
            // Released here because this return skips the release at the end.
            sensorBusy.set(false);
            return;
        }

        // orientation angles (in radians) are computed from "rotationMatrix"
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // rotation from radians into degrees
        bearing = Math.toDegrees(orientationAngles[0]);

        // getLocation is null before any fix; in that case the bearing stays relative to magnetic
        // north.
        final GeomagneticField geomagneticField = createGeomagneticField(getLocation());

        if (geomagneticField != null) {
            bearing += geomagneticField.getDeclination(); // correction from magnetic to true north
        }

        // bearing is modified from -180...+180 => 0....360 degree area
        if (bearing < 0) {
            // Example: an azimuth of -0.5236 rad gives -30°, a declination of +4° makes it -26°,
            // and adding 360 yields 334°.
            bearing += 360;
        }

        // Listeners run while sensorBusy is still set, so events arriving during their work are
        // dropped.
        notifyBearingListeners();

        sensorBusy.set(false);
    }

    /**
     * Must run before checkLocationSettings, which needs the clients built here.
     */
    public void start(Activity activity) {
        enableLocationProvider(activity);

        initSensors();
    }

    /**
     * Does nothing before the first fix; otherwise every listener receives the same stored fix, in
     * registration order.
     */
    public void notifyLocationListeners() {
        if (this.location != null) {
            AppLog.debug(TAG, "Notifying listeners: " + locationListeners.size());

            for (final LocationListener listener : this.locationListeners) {
                AppLog.debug(TAG, "Notifying listener: " + listener.getClass().getName());
                listener.onLocationChanged(this.location);
            }
        }
    }

    /**
     * Appends unless the listener is already present; an existing entry keeps its place.
     */
    public void addBearingListener(BearingListener listener) {
        registerBearingListener(listener, false);
    }

    /**
     * With removeFirst, a listener that is already present moves to the end of the notification
     * order. For example, with [A, B], registering A with removeFirst gives [B, A], and without it
     * the list stays [A, B]. Duplicates are never added.
     */
    public void registerBearingListener(BearingListener listener, boolean removeFirst) {
        AppLog.debug(TAG, String.format("Trying to register bearing listener: %s, removeFirst %s", listener.getClass().getName(), Boolean.valueOf(removeFirst)));

        if (removeFirst) {
            this.bearingListeners.remove(listener);
        }

        if (!this.bearingListeners.contains(listener)) {
            AppLog.debug(TAG, "Registering bearing listener: " + listener.getClass().getName());
            this.bearingListeners.add(listener);
            AppLog.debug(TAG, String.format("Bearing listeners count %s", this.bearingListeners.size()));
        }
    }

    /**
     * The contains check keeps each listener once; within this class only uninstall removes them.
     */
    public void addLocationListener(LocationListener listener) {
        if (!this.locationListeners.contains(listener)) {
            AppLog.debug(TAG, "Registering location listener: " + listener.getClass().getName());
            this.locationListeners.add(listener);
            AppLog.debug(TAG, String.format("Location listeners count %s", this.locationListeners.size()));
        }
    }

    public void setUpdatesRequested(Boolean pUpdatesRequested) {
        this.updatesRequested = pUpdatesRequested;
    }

    /**
     * Needs settingsClient and locationSettingsRequest from buildLocationClients. Both result
     * listeners are registered with the given activity.
     */
    public void checkLocationSettings(Activity activity) {
        Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(locationSettingsRequest);

        // check if the initial location settings check is satisfied
        result.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                AppLog.info(TAG, "All location settings are satisfied.");

                if (updatesRequested) {
                    // Looper.myLooper() is the looper of the thread running this success callback,
                    // so updates are delivered on that thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                } else {
                    // get last known location
                    fusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        public void onSuccess(Location location) {
                            onLocationChanged(location);
                        }
                    });
                }
            }
        });

        result.addOnFailureListener(activity, new OnFailureListener() {
            public void onFailure(Exception e) {
                // Status codes other than the two handled below are only logged.
                int statusCode = ((ApiException) e).getStatusCode();
                AppLog.verbose(TAG, "Checking location settings: failed. Status code: " + statusCode);

                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        AppLog.info(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");

                        try {
                            // show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            // here, the hardcoded request code is used
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // This method requests no updates on this path; location starts only
                            // if settings are checked again after the user answers.
                            rae.startResolutionForResult(activity, 1);
                        } catch (IntentSender.SendIntentException ignored) {
                            AppLog.info(TAG, "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                        AppLog.error(TAG, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                        Toast.makeText(activity, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();

                        // Clearing the flag makes a later stopLocationUpdates a no-op, since no
                        // updates were requested.
                        updatesRequested = false;
                        break;
                }
            }
        });
    }

    /**
     * Each unregister is guarded separately, so a failure for one sensor still lets the other be
     * unregistered.
     */
    public void unregisterSensors() {
        if (sensorManager != null) {
            AppLog.debug(TAG, "Unregister bearing listeners");

            if (accelerometerSensor != null) {
                try {
                    sensorManager.unregisterListener(BearingTracker.this, accelerometerSensor);
                } catch (Exception e) {
                    AppLog.errorWithCause(TAG, e.getMessage(), e);
                }
            }

            if (magnetometerSensor != null) {
                try {
                    sensorManager.unregisterListener(BearingTracker.this, magnetometerSensor);
                } catch (Exception e) {
                    AppLog.errorWithCause(TAG, e.getMessage(), e);
                }
            }
        }

        sensorManager = null;
    }

    public void stopLocationUpdates() {
        // Without an active request there is nothing to remove.
        if (!updatesRequested) {
            AppLog.debug(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        // The flag is cleared only when removal completes, so until then isUpdatesRequested still
        // returns true.
        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(new OnCompleteListener<Void>() {
            public void onComplete(Task<Void> task) {
                updatesRequested = false;
            }
        });
    }

    /**
     * Receives the bearing in degrees after the optional declination correction and the wrapping
     * of negative values.
     */
    public interface BearingListener {
        void onBearingChanged(double pBearing);
    }
}
