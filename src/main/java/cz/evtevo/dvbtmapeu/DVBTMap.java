/*
 * Runs the main map screen. onCreate builds the views and the shared singleton services, and the
 * asynchronous map callback later adds the overlays. Location fixes from BearingTracker reach
 * onLocationChanged, which updates the info texts, recentres the camera and asks TransmitterLoader
 * for transmitters filtered by signalPanel's distance, ERP and channel. Tapping a marker's info
 * window opens POIDetail, and a channel id returned from it leads to a coverage map, loaded either
 * directly or after a rewarded video. The overlay fields stay null until onMapReady, and onDestroy
 * detaches this screen from the long-lived singletons it registered with.
 */
package cz.evtevo.dvbtmapeu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.common.AnalyticsTracker;
import app.common.AppLog;
import app.common.AppUtils;
import app.common.VersionGate;
import app.ads.AdManager;
import app.ads.RewardAdController;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;

import cz.evtevo.dvbtmapeu.compass.DVBTCompass;
import cz.evtevo.dvbtmapeu.dialog.AboutDialog;
import cz.evtevo.dvbtmapeu.dialog.FavoritesDialog;
import cz.evtevo.dvbtmapeu.dialog.FilterDialog;
import cz.evtevo.dvbtmapeu.dialog.SearchDialog;
import cz.evtevo.dvbtmapeu.dialog.SearchResultsDialog;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;
import cz.evtevo.dvbtmapeu.overlay.CoverageOverlay;
import cz.evtevo.dvbtmapeu.overlay.LocationOverlay;
import cz.evtevo.dvbtmapeu.overlay.TransmitterOverlay;
import cz.evtevo.dvbtmapeu.settings.AppVersion;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;
import cz.evtevo.dvbtmapeu.transmitters.TransmittersListener;
import cz.evtevo.dvbtmapeu.update.VersionStatus;
import cz.evtevo.dvbtmapeu.update.VersionStatusCallback;

import okhttp3.Response;

/**
 * Main activity.
 * Initializes UI, handles location updates, display MAP overlay with signal strength diagram.
 */
public class DVBTMap extends AppCompatActivity
        implements OnMapReadyCallback, ApiUrls,
        GoogleMap.OnCameraIdleListener,
        LocationListener,
        BearingTracker.BearingListener, SharedPreferences.OnSharedPreferenceChangeListener, GoogleMap.OnInfoWindowClickListener,
        TransmittersListener {

    /**
     * Log tag for every AppLog and Log call here; getName gives the fully qualified class name.
     */
    private static final String TAG = DVBTMap.class.getName();

    /**
     * POI detail request
     */
    private static final int POI_DETAIL_REQUEST_CODE = 2;

    /**
     * Id to identify the location permission request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /*
     * Location permission denial flag, reset after fragments resume.
     */
    private boolean permissionDenied = false;

    /**
     * Assigned in onCreate just before initialize runs, so every method reached from initialize
     * can use it for strings, toasts and service calls; null before that point.
     */
    protected Context appContext;

    /**
     * Flag indicates this application version is obsolete
     */
    private boolean versionObsolete = false;

    /**
     * Null until onMapReady. onLocationChanged checks it before moving the camera, and
     * onCameraIdle is registered only in configureMap, after this field is set.
     */
    private GoogleMap googleMap;

    /**
     * Created once in onMapReady and registered with BearingTracker for both location and bearing;
     * onResume pushes the tracker's current location into it.
     */
    private LocationOverlay signalOverlay;

    /**
     * Created in onMapReady; the clear and diagram buttons, loadCoverageMap and the preference
     * handler all act on it.
     */
    private CoverageOverlay coverageOverlay;

    /**
     * Draws lines to transmitters. It listens to FavoritesStore, TransmitterLoader and the
     * favorites panel; onDestroy removes it from the first two.
     */
    private TransmitterOverlay transmitterLinesOverlay;

    /**
     * All of these are created lazily by initPanels. channelDataSource is created only together
     * with filterPanel, so the two are either both null or both set.
     */
    private AboutDialog aboutDialog;
    /**
     * Its distance, ERP and channel values filter every transmitter request made in
     * onLocationChanged.
     */
    private FilterDialog signalPanel;
    private FavoritesDialog listPanel;
    /**
     * Search dialog; it receives channelDataSource at construction and fills it with results.
     */
    private SearchDialog filterPanel;
    private SearchResultsDialog channelDataSource;

    /**
     * The info texts are looked up in initialize and rewritten by the location, bearing and camera
     * callbacks.
     */
    private TextView locationText;

    private TextView accuracyText;

    private TextView bearingText;

    private TextView zoomText;

    private TextView altitudeText;

    /**
     * warningText becomes visible only in showObsoleteVersion; infoText only receives the
     * new-version message.
     */
    private TextView warningText;
    private TextView infoText;

    /**
     * Hidden when the map is cleared or the version is obsolete, shown after a coverage map loads
     * successfully.
     */
    private View floatingButtons;

    /**
     * Diagram button
     */
    private View diagramButton;

    /**
     * Signal levels layout - reference to hide them when the coverage map is cleared
     */
    private View signalLevelsView;

    /**
     * Shared with the filter and search dialogs. It is shown before each transmitter request and
     * coverage load, and hidden by onTransmittersUpdated or by the coverage listener.
     */
    private ProgressBar progressBar;


    /*
     * Preferences
     */
    private SharedPreferences preferences;

    /**
     * AdMob rewarded video
     */
    RewardAdController rewardedAd;



    /**
     * Each dialog is created only when its field is null, so repeated calls keep the existing
     * instances and their state. It must run after progressBar is assigned, because FilterDialog
     * and SearchDialog receive it.
     */
    private void initPanels() {
        if (aboutDialog == null)
            aboutDialog = new AboutDialog(this);

        if (signalPanel == null)
            signalPanel = new FilterDialog(this, progressBar);

        if (listPanel == null)
            listPanel = new FavoritesDialog(this);

        // The results dialog is built inside this check and handed to the search dialog, keeping
        // the pair together.
        if (filterPanel == null) {
            channelDataSource = new SearchResultsDialog(this);
            filterPanel = new SearchDialog(this, channelDataSource, progressBar);
        }

    }

    /**
     * Hides the three panels and the search results; aboutDialog is left alone. It dereferences
     * every panel, so initPanels must have run first.
     */
    private void resetPanels() {
        signalPanel.hide();
        listPanel.hide();
        filterPanel.hide();
        channelDataSource.hide();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The large banner is installed only when isAdsAllowed returns false. onCreateOptionsMenu uses
     * the same test to show the buy item.
     */
    private void loadBannerAd() {
        if (!AdManager.getInstance().isAdsAllowed(appContext)) {
            AdManager.getInstance().installBannerAd(this, AdSize.LARGE_BANNER);
        }
    }

    /**
     * Must run after setContentView; it also stores floatingButtons and diagramButton, which the
     * coverage and preference code use later.
     */
    private void setupButtons() {
        floatingButtons = findViewById(R.id.floatingButtons);
        findViewById(R.id.clearMapBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undoes what onLoadSucceeded shows: the coverage image, the floating buttons and
                // the signal level legend.
                coverageOverlay.clear();
                floatingButtons.setVisibility(View.GONE);
                // Hide signal levels layout too
                if (signalLevelsView != null) {
                    signalLevelsView.setVisibility(View.GONE);
                }
            }
        });

        diagramButton = findViewById(R.id.diagramBtn);
        diagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleDiagram returns the new state. True tints the button with the accent
                // colour and false with the light colour, the same pair the diagram preference
                // handler uses.
                if (coverageOverlay.toggleDiagram()) {
                    AppUtils.applyTintList(diagramButton, ContextCompat.getColorStateList(getApplicationContext(), R.color.colorAccent));
                } else {
                    AppUtils.applyTintList(diagramButton, ContextCompat.getColorStateList(getApplicationContext(), R.color.semi_white_light));
                }
            }
        });
    }

    /**
     * Runs on every onCreate. BearingTracker is started before listeners are added, and AdManager
     * is initialized before it is registered to receive location fixes.
     */
    private void initServices() {
        // Initializes the version singleton
        AppVersion.getInstance();
        // Init formatter
        CoordinateFormatter.getInstance();
        // Init advertisement manager
        AdManager.getInstance().initialize(appContext);
        // Start bearing tracker
        BearingTracker.getInstance().start(this);

        // This activity gets fixes in onLocationChanged and headings in onBearingChanged;
        // onDestroy calls uninstall on the tracker.
        BearingTracker.getInstance().addLocationListener(this);
        BearingTracker.getInstance().addLocationListener(AdManager.getInstance());
        BearingTracker.getInstance().addBearingListener(this);
        // Init DVBTMapServer image handler
        DvbtMapServer.getInstance().initImageHandler();
        // Init favorites store
        FavoritesStore.getInstance().init();
    }

    /**
     * @param transmitterId channel id
     */
    private void loadCoverageMap(final String transmitterId) {
        // The progress bar is hidden on both outcomes. Success also reveals the floating buttons
        // and the legend, and failure shows a toast instead. Uses coverageOverlay, so the map must
        // already be ready.
        showProgress();
        Toast.makeText(appContext, getString(R.string.info_loading_map), Toast.LENGTH_SHORT).show();
        coverageOverlay.loadCoverage(this, transmitterId, new CoverageOverlay.CoverageListener() {
            @Override
            public void onLoadFailed() {
                AppLog.warn(TAG, "Error while loading coverage map!");
                hideProgress();
                Toast.makeText(appContext, getString(R.string.warn_loading_map_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadSucceeded() {
                AppLog.verbose(TAG, "Coverage map loaded successfully");
                Toast.makeText(appContext, getString(R.string.info_loading_map_success), Toast.LENGTH_SHORT)
                        .show();
                floatingButtons.setVisibility(View.VISIBLE);
                if (signalLevelsView != null) {
                    signalLevelsView.setVisibility(View.VISIBLE);
                }
                hideProgress();
            }
        });
    }

    /**
     * Set default values for overlays from preferences
     */
    private void applyPreferences() {
        // Apply preferences to both coverage and line overlays
        onSharedPreferenceChanged(preferences, getString(R.string.pref_title_coveragemap_transparency));
        // Replays three stored keys through the change handler so the overlays start from saved
        // values. Both coverageOverlay and transmitterLinesOverlay are dereferenced, which is why
        // onMapReady calls this only after creating them.
        onSharedPreferenceChanged(preferences, getString(R.string.pref_title_diagram));
        onSharedPreferenceChanged(preferences, getString(R.string.pref_title_transmitterlines));
    }

    /**
     * Requests the location permission. If the permission has been denied
     * previously, a SnackBar will prompt the user to grant the permission, otherwise it is
     * requested directly.
     */
    private void requestLocationPermission() {
        // Both paths ask for coarse and fine location, which hasLocationPermission needs. Both
        // results come back to onRequestPermissionsResult under REQUEST_PERMISSIONS_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            AppLog.info(TAG, "Displaying permission rationale to provide additional context.");

            // On this path the request is sent only if the user taps the snackbar action. The
            // snackbar is LENGTH_SHORT, so if it times out no request is made until the location
            // button is pressed again.
            showSnackbar(R.string.permission_rationale_location, android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(DVBTMap.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                                            .permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            // shouldShowRequestPermissionRationale is also false on the first request and after
            // "Don't ask again". In the latter case Android denies at once and
            // onRequestPermissionsResult takes the denied branch with the settings snackbar.
            AppLog.info(TAG, "Requesting permission");
            //Request location permission. It's handled in onRequestPermissionsResult callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Only sets the text; the visibility of infoText is not changed here.
     */
    private void showNewVersionMessage() {
        infoText.setText(R.string.war_version_new);
    }

    /**
     * Besides showing the warning with the version label, it hides the floating buttons, the
     * legend and the info bar. The flag makes onOptionsItemSelected answer every menu item with a
     * toast.
     */
    private void showObsoleteVersion() {
        warningText.setText(getString(R.string.war_version_obsolete, AppVersion.getInstance().getLabel
                (appContext)));
        warningText.setVisibility(View.VISIBLE);
        findViewById(R.id.floatingButtons).setVisibility(View.GONE);
        findViewById(R.id.signallevels).setVisibility(View.GONE);
        findViewById(R.id.infobar).setVisibility(View.GONE);
        versionObsolete = true;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a {@link Snackbar}.
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // Anchored to the content root. Without a listener the snackbar shows only text, and
        // actionStringId is not read.
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_SHORT);

        if (listener != null) {
            snackbar.setAction(getString(actionStringId), listener);
        }

        snackbar.show();
    }

    /**
     * Rewards coverage map after ad awarded
     *
     * @param transmitterId channel id
     */
    final void rewardAndLoadMap(String transmitterId) {
        // Reached from RewardEarnedListener once the user has earned the reward; it loads the map
        // exactly as the direct path in onActivityResult does.
        AppLog.verbose(TAG, String.format("Rewarding by coverage map for channel id %s", transmitterId));
        loadCoverageMap(transmitterId);
    }

    /**
     * Resets the permission denied flag once fragments are resumed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared here each time fragments resume, so any denial it records lasts only
        // until the next resume.
        AppLog.debug(TAG, String.format("onResumeFragments permissionDenied = %s", permissionDenied));
        if (permissionDenied) {
            permissionDenied = false;
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    public boolean hasLocationPermission() {
        // Both coarse and fine must be granted, and the result is always false below Marshmallow
        // because VersionGate is checked first. For example, coarse granted and fine denied gives
        // false, so the location button asks for permission again.
        return VersionGate.isAtLeastMarshmallow
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onTransmittersUpdated(boolean added) {
        // Ends the progress shown by onLocationChanged before its transmitter request; the added
        // flag is ignored here.
        hideProgress();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker position travels as LatLng.toString text under EXTRAS_DATA_LATLNG.
        // POIDetail's answer returns to onActivityResult under POI_DETAIL_REQUEST_CODE.
        Intent poiActivity = new Intent(appContext, POIDetail.class);
        Bundle extras = new Bundle();
        extras.putString("EXTRAS_DATA_LATLNG", marker.getPosition().toString());
        poiActivity.putExtras(extras);
        if (poiActivity.getExtras() != null)
            AppLog.verbose(TAG, "POI activity intent" + poiActivity.getExtras().toString());
        startActivityForResult(poiActivity, POI_DETAIL_REQUEST_CODE);
    }

    /**
     * Initialize map, set event listener if listener implemented and defaults for stored preferences values.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        // Each overlay is created only if its field is null. The listPanel.setListener call relies
        // on initialize having created listPanel in onCreate.
        AppLog.debug(TAG, "onMapReady");
        // Initialize reference to map
        googleMap = gMap;
        // Configure
        configureMap();

        // Add bearing layer
        if (null == signalOverlay) {
            signalOverlay = new LocationOverlay(appContext, gMap);
            BearingTracker.getInstance().addLocationListener(signalOverlay);
            BearingTracker.getInstance().addBearingListener(signalOverlay);
        }

        // Add coverage map overlay
        if (null == coverageOverlay) {
            coverageOverlay = new CoverageOverlay(appContext, gMap);
        }

        // Add transmitter lines
        if (null == transmitterLinesOverlay) {
            transmitterLinesOverlay = new TransmitterOverlay(appContext, gMap);
            FavoritesStore.getInstance().addListener(transmitterLinesOverlay);
            // Called once with true right after registration, so lines for favourites already
            // stored are drawn without waiting for a store change.
            transmitterLinesOverlay.onTransmittersUpdated(true);
        }

        // The loader needs the map to place transmitters. This activity listens only to hide the
        // progress bar, and the lines overlay listens to redraw.
        TransmitterLoader.getInstance().setMap(gMap);
        TransmitterLoader.getInstance().addListener(this);
        TransmitterLoader.getInstance().addListener(transmitterLinesOverlay);

        listPanel.setListener(transmitterLinesOverlay);

        // Must come after both overlays exist, because the preference handler dereferences them.
        applyPreferences();

        // Only a hint to the VM; collection is not guaranteed.
        System.gc();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix updates the texts, recentres the camera and triggers a new filtered transmitter
        // request.
        AppLog.debug(TAG, "Location changed " + location.toString());

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Display location in UI
        locationText.setText(CoordinateFormatter.getInstance().formatLatLng(latLng));

        // A fix with altitude is shown truncated, so 312.8 m becomes "312". Without altitude the
        // server is queried, and the reply is written through runOnUiThread so the view is touched
        // on the UI thread. On error it is only logged and the previous text stays.
        if (location.hasAltitude()) {
            altitudeText.setText(String.format(appContext.getString(R.string.altitude),
                    String.valueOf((int) location.getAltitude())));
        } else {
            DvbtMapServer.getInstance().getAltitude(location.getLatitude(), location.getLongitude(), new DvbtMapServer.AltitudeCallback() {

                @Override
                public void onError(Response call, Throwable t) {
                    Log.e(TAG, "Error while getting altitude for location", t);
                }

                @Override
                public void onAltitude(final int altitude) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            altitudeText.setText(String.format(appContext.getString(R.string.altitude),
                                    String.valueOf(altitude)));
                        }
                    });

                }
            });
        }

        // Accuracy is truncated to whole metres. When the fix has none, the previous text remains.
        if (location.hasAccuracy()) {
            accuracyText.setText(String.format(appContext.getString(R.string.accuracy),
                    (int) location.getAccuracy()));
        }

        // onBearingChanged writes the same view, so whichever update arrives last is shown.
        if (location.hasBearing()) {
            bearingText.setText(String.format(appContext.getString(R.string.bearing),
                    location.getBearing()));
        }

        // Move cam if map is ready
        if (null != googleMap) {
            // newLatLng keeps the current zoom and only pans to the fix.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        } else {
            Log.w(TAG, "Google map object is null!");
        }

        // Hidden again by onTransmittersUpdated when the loader reports back.
        showProgress();

        // Update transmitters
        TransmitterLoader.getInstance().requestTransmittersAt(true, signalPanel.getDistance(),
                signalPanel.getErp(), signalPanel.getChannel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, String.format("onActivityResult: requestCode %s, resultCode %s", requestCode, resultCode));

        // Only request code 1 and POI_DETAIL_REQUEST_CODE are handled; other codes fall through
        // with nothing done.
        switch (requestCode) {

            // BearingTracker asks for the location settings with request code 1.
            case 1:
                // RESULT_OK is only logged. RESULT_CANCELED turns update requests off in the
                // tracker, and other result codes are ignored.
                switch (resultCode) {
                    //  User was asked to enable the location settings.
                    case Activity.RESULT_OK:
                        AppLog.info(TAG, "User agreed to make required location settings changes.");
                        break;
                    //  The user was asked to change settings, but chose not to
                    case Activity.RESULT_CANCELED:
                        AppLog.info(TAG, "User chose not to make required location settings changes.");
                        BearingTracker.getInstance().setUpdatesRequested(false);
                        break;
                }
                break;

            case POI_DETAIL_REQUEST_CODE:
                // A map loads only for RESULT_OK with extras holding a non-null channel id.
                // isAdsAllowed true loads directly. If it is false and adsEnabled is true, the
                // rewarded chain runs: RewardAdCallback shows the video, then RewardEarnedListener
                // calls rewardAndLoadMap. If both are false, the map loads without a video.
                if (Activity.RESULT_OK == resultCode) {
                    System.gc();
                    if (data != null && data.getExtras() != null) {
                        // Bundle.get returns Object, hence the cast; a non-String value here would
                        // throw ClassCastException.
                        String transmitterId = (String) data.getExtras().get("EXTRAS_CHANNEL_ID");
                        if (transmitterId != null) {
                            if (AdManager.getInstance().isAdsAllowed(appContext)) {
                                // Directly load the map
                                loadCoverageMap(transmitterId);
                            } else if (AdManager.adsEnabled) {
                                AdManager.getInstance().loadRewardedVideo(this,
                                        new RewardAdCallback(DVBTMap.this, transmitterId));
                            } else {
                                // Show map without reward
                                AppLog.warn(TAG, "Reward video add is not loaded!");
                                loadCoverageMap(transmitterId);
                            }
                        } else {
                            AppLog.warn(TAG, "Channel id is null. Map won't be loaded!");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only these three panels decide the outcome. If any is visible, all panels including the
        // search results are hidden and back is consumed. A visible results dialog alone does not
        // stop the activity from closing.
        boolean closeAction = signalPanel.isVisible() || listPanel.isVisible() || filterPanel
                .isVisible();

        if (closeAction ) {
            resetPanels();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate - start");
        super.onCreate(savedInstanceState);
        // Must precede initialize, whose findViewById calls need this layout.
        setContentView(R.layout.activity_main);

        if (null != getWindow()) {
            // Prevent sleep mode for navigation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Calling getMapAsync exposes a OnMapReadyCallback interface thru which the map
        // object instance can be accessed.
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(this);

        // Must be set before initialize, which passes it to AdManager and the analytics tracker.
        appContext = getApplicationContext();
        AppLog.debug(TAG, "onCreate application context " + appContext);

        hasLocationPermission();

        // Initialize services, preferences and UI
        initialize();

        // If we don't have a network, display an error
        if (!DvbtMapServer.getInstance().hasNetworkConnection(this)) {
            // Only informs the user; initialization has already run and is not retried.
            Toast.makeText(appContext, appContext.getString(R.string.err_not_online), Toast.LENGTH_SHORT).show();
        }

        AppLog.debug(TAG, "onCreate - end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);


        // The buy item is visible exactly when isAdsAllowed is false; invalidateOptionsMenu at the
        // end of initialize forces this check to run again.
        if (AdManager.getInstance().isAdsAllowed(appContext)) {
            menu.findItem(R.id.action_buy).setVisible(false);
        } else {
            menu.findItem(R.id.action_buy).setVisible(true);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from singletons that outlive the activity; otherwise they would keep calling
        // a destroyed screen.
        BearingTracker.getInstance().uninstall();
        // The loader, the favourites and the preferences outlive this screen: they let go of it.
        TransmitterLoader.getInstance().removeListener(this);
        TransmitterLoader.getInstance().removeListener(transmitterLinesOverlay);
        FavoritesStore.getInstance().removeListener(transmitterLinesOverlay);
        // preferences is assigned in initialize, which onCreate always runs.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // The overlay stays null if the map never became ready.
        if (null != signalOverlay) {
            signalOverlay.stopBlinking();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While obsolete, every item shows this toast with getVersion, not the label used in the
        // warning text, and no action runs.
        if (versionObsolete) {
            Toast.makeText(this, getString(R.string.war_version_obsolete,
                    AppVersion.getInstance().getVersion()),
                    Toast.LENGTH_SHORT).show();

        } else {

            int id = item.getItemId();

            if (id == R.id.action_settings) {
                AnalyticsTracker.getInstance().trackPage(appContext, "/settings");
                Intent settingsIntent = new Intent(this, DVBTMapPreferences.class);
                startActivity(settingsIntent);
            } else if (id == R.id.action_buy) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key"));
                startActivity(browserIntent);
            } else if (id == R.id.action_about) {
                resetPanels();
                AnalyticsTracker.getInstance().trackPage(appContext, "/about");
                aboutDialog.show();
            } else if (id == R.id.action_maptype) {
                // Change active overlay
                if (GoogleMap.MAP_TYPE_NORMAL == googleMap
                        .getMapType()) {
                    // Cycles NORMAL to TERRAIN, TERRAIN to HYBRID, and HYBRID or any other type
                    // such as satellite back to NORMAL.
                    googleMap
                            .setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else if (GoogleMap.MAP_TYPE_TERRAIN == googleMap.getMapType()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            } else if (id == R.id.action_filter) {
                // Hides the other panels before toggling, so at most one panel is open. The search
                // and favorites actions follow the same pattern.
                filterPanel.hide();
                channelDataSource.hide();
                listPanel.hide();
                signalPanel.toggle();

            } else if (id == R.id.action_search) {
                listPanel.hide();
                signalPanel.hide();
                channelDataSource.hide();
                filterPanel.toggle();
            } else if (id == R.id.action_favorites) {
                filterPanel.hide();
                channelDataSource.hide();
                signalPanel.hide();
                listPanel.toggle();
            } else if (id == R.id.action_compass) {
                // The compass screen opens only when at least one favourite is stored.
                if (FavoritesStore.getInstance().hasFavorites()) {
                    Intent compassIntent = new Intent(appContext, DVBTCompass.class);
                    startActivity(compassIntent);
                } else {
                    Toast.makeText(appContext, getString(R.string.warn_available_only_with_favorites)
                            , Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.action_channelfrequency) {
                // Start frequency activity
                Intent channelFreqIntent = new Intent(appContext, ChannelFrequency.class);
                startActivity(channelFreqIntent);
            }
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Results for both request paths arrive here under REQUEST_PERMISSIONS_REQUEST_CODE.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.debug(TAG, String.format("onRequestPermissionsResult. Request code %s", requestCode));

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                AppLog.info(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only grantResults[0] decides, which is coarse location because it comes first in
                // the request array. The settings check started here returns to onActivityResult
                // under request code 1.
                AppLog.info(TAG, "Permission granted, updates requested, starting location updates");
                // Permission was granted, check location settings
                BearingTracker.getInstance().checkLocationSettings(this);
            } else {
                // Permission denied.
                showSnackbar(R.string.location_permission_denied, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                // The package URI points the details screen at this app;
                                // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }


    @Override
    protected void onResume() {
        // Runs after every return to this screen. The bearing registration happens only once the
        // map has created signalOverlay.
        super.onResume();
        // Inform layer about current location and bearing and register it as listener
        if (null != signalOverlay) {
            signalOverlay.onLocationChanged(BearingTracker.getInstance().getLocation());
            BearingTracker.getInstance().registerBearingListener(this, true);
        }

        if (null != transmitterLinesOverlay) {
            // Redraws the lines with added set to false and reloads the favourites list, so
            // changes made on other screens are shown.
            transmitterLinesOverlay.onTransmittersUpdated(false);
        }

        if (null != listPanel) {
            listPanel.reload();
        }

        if (AdManager.adsEnabled) {
            if (!AdManager.getInstance().isAdsAllowed(appContext) && null != rewardedAd) {
                AppLog.verbose(TAG, "Setting rewarded video listener to this");
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Opacity falls back to 50 percent when the preference is unset. The call dereferences
        // coverageOverlay, so it needs the map to be ready.
        if (key.equals(getString(R.string.pref_title_coveragemap_transparency))) {
            AppLog.debug(TAG, "Transparency value " + sharedPreferences.getInt(key, 50));
            coverageOverlay.setOpacityPercent(sharedPreferences.getInt(key, 50));

        } else {
            if (key.equals(getString(R.string.pref_title_transmitterlines))) {
                // Lines to favourites default to off.
                transmitterLinesOverlay.setShowFavorites(sharedPreferences.getBoolean(key, false));
            } else if (key.equals(getString(R.string.pref_title_diagram))) {

                // Enable/disable diagram
                boolean status = sharedPreferences.getBoolean(key, true);
                // The diagram defaults to on. The button's enabled state mirrors the preference,
                // so isEnabled below equals status and picks the matching tint.
                coverageOverlay.setShowDiagram(status);

                // Enable or disable the diagram button accordingly
                if (diagramButton != null) {
                    diagramButton.setEnabled(status);
                    if (diagramButton.isEnabled()) {
                        AppUtils.applyTintList(diagramButton, ContextCompat.getColorStateList(getApplicationContext(), R.color
                                .colorAccent));
                    } else {
                        AppUtils.applyTintList(diagramButton, ContextCompat.getColorStateList(getApplicationContext(), R.color
                                .semi_white_light));
                    }
                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBearingChanged(double bearing) {
        // Updates the text from the tracker's heading; a fix carrying a bearing overwrites the
        // same view in onLocationChanged.
        bearingText.setText(String.format(appContext.getString(R.string.bearing), bearing));
    }

    /**
     * Configures map UI settings, initial camera position around Czech Republic and map listeners.
     */
    protected void configureMap() {
        // Disables the compass, indoor picker, my-location button, rotation and map toolbar, but
        // keeps the zoom controls.
        UiSettings settings = googleMap.getUiSettings();

        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setZoomControlsEnabled(true);

        settings.setMapToolbarEnabled(false);
        // Center camera on Czech Republic
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.5, 15.5), 6));
        // Both listeners are set only here, after googleMap is assigned, so onCameraIdle and
        // onInfoWindowClick can rely on it.
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Updates zoom level displayed in toolbar.
     */
    @Override
    public void onCameraIdle() {
        // Zoom is truncated, so a camera at 12.7 shows 12.
        zoomText.setText(String.format(appContext.getString(R.string.zoomlevel),
                (int) googleMap.getCameraPosition().zoom));
    }

    /**
     * Init method
     */
    protected void initialize() {
        // Order matters: views must exist before the click handlers and panels use them, and
        // progressBar must be set before initPanels passes it to the dialogs.
        AppLog.debug(TAG, "Init method start. Context " + appContext);

        // Start all services
        initServices();

        // Initialize and configure analytics tracker
        AnalyticsTracker.getInstance().enable().trackAppStart(appContext);

        // Portrait on phones, landscape on tablets
        if (!AppUtils.isTablet(this)) {
            // Phones are locked to portrait and tablets to landscape, as judged by
            // AppUtils.isTablet.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Check for new version
        VersionStatus.scheduleCheck(new VersionStatusCallback() {

            // A newer version only shows an info text. An obsolete one hides controls and blocks
            // the menu through showObsoleteVersion.
            @Override
            public void onNewVersion() {
                showNewVersionMessage();
            }

            @Override
            public void onObsoleteVersion() {
                showObsoleteVersion();
            }
        });

        // Set default text values for left top UI components
        locationText = (TextView) findViewById(R.id.location);
        // Placeholder texts remain until the first fix or heading replaces them.
        locationText.setText(appContext.getString(R.string.position_none));
        accuracyText = (TextView) findViewById(R.id.accuracy);
        accuracyText.setText(appContext.getString(R.string.accuracy_none));

        bearingText = (TextView) findViewById(R.id.bearing);
        // Bearing starts at 0.0 through the same format string that onBearingChanged uses.
        bearingText.setText(String.format(appContext.getString(R.string.bearing), 0.f));

        // Set default text values for right top UI components
        zoomText = (TextView) findViewById(R.id.zoomlevel);
        altitudeText = (TextView) findViewById(R.id.altitude);
        // Altitude shows the not-available text until a fix or the server supplies a value.
        altitudeText.setText(String.format(appContext.getString(R.string.altitude),
                getString(R.string.n_a)));

        warningText = (TextView) findViewById(R.id.messagewarning);
        infoText = (TextView) findViewById(R.id.messageinfo);

        //Signal levels layout
        signalLevelsView = findViewById(R.id.signallevels);

        // The beta label is always hidden on this screen.
        findViewById(R.id.beta).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Checks the network first and permission second. If both pass, updates are turned on and
        // the location settings check starts, and fixes then arrive in onLocationChanged.
        // Otherwise the permission request runs. Below Marshmallow hasLocationPermission is always
        // false, so a tap always goes to the permission request.
        findViewById(R.id.myLocationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(appContext)) {
                    if (hasLocationPermission()) {
                        BearingTracker.getInstance().setUpdatesRequested(true);
                        AppLog.info(TAG, String.format("Requests location updates enabled %s",
                                BearingTracker.getInstance().isUpdatesRequested()));
                        BearingTracker.getInstance().checkLocationSettings(DVBTMap.this);
                        Toast.makeText(appContext, getResources().getText(R.string.info_looking_for_location), Toast
                                .LENGTH_SHORT).show();
                    } else {
                        // Location permission is not granted...
                        if (!hasLocationPermission()) {
                            requestLocationPermission();
                        }
                    }
                } else {
                    // No connection show notification
                    Toast.makeText(appContext, R.string.err_not_online, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Must follow the layout lookups above; the diagram button it stores is later tinted by
        // the diagram preference.
        setupButtons();

        // Get shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Register us as a preference change listener
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Initialize panels and dialogs
        initPanels();

        // Called after initPanels; the banner decision uses the same isAdsAllowed check as the
        // menu and the coverage flow.
        loadBannerAd();
        // Force new options menu loading after full loading is run.
        invalidateOptionsMenu();

        AppLog.debug(TAG, "Init method end");

    }

}
