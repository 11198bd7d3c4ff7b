/*
 * Robolectric tests of the main map screen. Each test starts the activity and gives it a GoogleMap
 * built over a mocked delegate. It then feeds in location fixes, sensor events, menu taps, clicks
 * and activity results, and checks texts, panel visibility, toasts, started intents and the calls
 * made on the map. Fixes and favourites go straight into the BearingTracker, FavoritesStore and
 * TransmitterLoader singletons, the same instances the screen reacts to. A custom Geocoder shadow
 * replaces the blocking address lookup.
 */
package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.internal.maps.zzv;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.ads.AdManager;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;
import cz.evtevo.dvbtmapeu.compass.DVBTCompass;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DVBTMapTest {

    /**
     * A fresh delegate for each test; tests stub answers such as addMarker or addGroundOverlay
     * before starting and verify the map calls on it afterwards.
     */
    private IGoogleMapDelegate delegate;

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        delegate = Stub.delegate();
    }

    /**
     * Every test that uses this sees the screen after setup() has taken it through create, start,
     * resume and visible, followed by one Stub.idleFor(50).
     */
    private DVBTMap start() {
        DVBTMap activity = Robolectric.buildActivity(DVBTMap.class).setup().get();
        Stub.idleFor(50);
        return activity;
    }

    /**
     * onMapReady is called by hand with a GoogleMap over the mocked delegate, so every map call
     * the screen makes lands on the mock.
     */
    private DVBTMap startWithMap() throws Exception {
        DVBTMap activity = start();
        activity.onMapReady(Stub.map(delegate));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text matches exactly;
     * dialog texts and buttons are found this way, starting from the window's decor view.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds a fresh RoboMenu and lets the activity inflate into it, so tests can read each item's
     * visibility.
     */
    private static android.view.Menu menu(DVBTMap activity) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Looks only at direct children of the content frame, which is where AdManager.installBannerAd
     * adds its AdView.
     */
    private static boolean hasBanner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) return true;
        }
        return false;
    }

    @Test
    public void startShowsTheMainScreenWithBannerAndHiddenPanels() {
        DVBTMap activity = start();

        // Before any fix, position and accuracy show dashes, the bearing shows 0°, and the
        // altitude shows n/a.
        assertEquals("Position: -", text(activity, R.id.location));
        assertEquals("Accuracy: -", text(activity, R.id.accuracy));
        assertEquals("Bearing: 0°", text(activity, R.id.bearing));
        assertEquals("Altitude: n/a m", text(activity, R.id.altitude));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infobar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filterDialogLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchDialogLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchedItemsDialogLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favoritesDialogLayout).getVisibility());
        // Ads start on, so a banner is present, and no toast has appeared yet.
        assertTrue(hasBanner(activity));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startOfflineSaysSoAndProHasNoBanner() {
        // With Stub.pro() applied first and no active network, the screen must show the offline
        // toast and must have no banner.
        Stub.pro();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        DVBTMap activity = start();
        assertTrue(ShadowToast.showedToast("No network connection"));
        assertFalse(hasBanner(activity));
    }

    @Test
    public void aNewerVersionShowsTheInfoTextAndANotification() throws Exception {
        // With versions "9.0" and "1.0" the screen announces a newer version; with "9.0" and "8.0"
        // in the next test it declares itself obsolete instead.
        Stub.versions("9.0", "1.0");
        DVBTMap activity = start();
        // The info text arrives after start, so the test waits for it instead of asserting at
        // once.
        Stub.idleUntil(() -> text(activity, R.id.messageinfo).length() > 0);
        assertEquals("A new version of the app is available", text(activity, R.id.messageinfo));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted alongside the info text.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void anObsoleteVersionHidesTheBarsAndEveryMenuActionOnlyWarns() throws Exception {
        Stub.versions("9.0", "8.0");
        Robolectric.buildActivity(DVBTMap.class).create(); // recreated at once for its orientation
        DVBTMap activity = startWithMap();
        Stub.idleUntil(() -> activity.findViewById(R.id.messagewarning).getVisibility() == View.VISIBLE);
        // The warning shows the full version name 2.4.1A, while the toast for blocked actions
        // below shows 2.4.1.
        assertEquals("This version 2.4.1A is obsolete, please update", text(activity, R.id.messagewarning));
        assertEquals(View.GONE, activity.findViewById(R.id.infobar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.signallevels).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.floatingButtons).getVisibility());

        // Neither settings nor filter may act: no activity starts, the filter panel stays hidden,
        // and the obsolete toast appears instead.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.filterDialogLayout).getVisibility());
        assertTrue(ShadowToast.showedToast("This version 2.4.1 is obsolete, please update"));
    }

    @Test
    public void locateMeAsksForThePermissionAndExplainsWhyOnARepeat() {
        DVBTMap activity = start();
        activity.findViewById(R.id.myLocationBtn).performClick();
        // The first tap asks for both location permissions in one request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With the rationale flag set, the next tap first shows an explanation dialog, and its OK
        // button repeats the same permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        activity.findViewById(R.id.myLocationBtn).performClick();
        Stub.idleFor(100);
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "The location is needed to show the transmitters around you"));
        find(root, "OK").performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denied result for request code 34 brings up a dialog whose Settings button opens this
        // app's details page, named by a package: URI.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Stub.idleFor(100);
        assertNotNull(find(root, "Location permission denied"));
        find(root, "Settings").performClick();
        assertEquals("package:cz.evtevo.dvbtmapeu", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locateMeFollowsTheFixAndAsksForTransmitters() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        DVBTMap activity = startWithMap();
        activity.findViewById(R.id.myLocationBtn).performClick();
        // With permissions granted, a tap starts location updates and a toast; declining the
        // location settings result stops the updates again.
        assertTrue(BearingTracker.getInstance().isUpdatesRequested());
        assertTrue(ShadowToast.showedToast("Looking for your location…"));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null); // the location settings were declined
        assertFalse(BearingTracker.getInstance().isUpdatesRequested());
        Stub.idleFor(200);

        android.location.Location fix = Stub.fix(Stub.LAT, Stub.LNG);
        fix.setAccuracy(12);
        // The fix goes straight into the BearingTracker singleton that the screen listens to.
        BearingTracker.getInstance().onLocationChanged(fix);

        assertEquals(CoordinateFormatter.getInstance().formatLatLng(new LatLng(Stub.LAT, Stub.LNG)), text(activity, R.id.location));
        // Accuracy 12 shows as "12 m"; the expected position comes from the same
        // CoordinateFormatter, so the test does not depend on its exact format.
        assertEquals("Accuracy: 12 m", text(activity, R.id.accuracy));
        verify(delegate, atLeastOnce()).moveCamera(any());
        // For this fix the camera moves at least once and exactly one circle is added.
        verify(delegate).addCircle(any());
        Stub.idleUntil(() -> Stub.titles(delegate).size() == 2);
        // The two marker titles must come back in this order once the transmitters load.
        assertEquals(List.of("Praha - Zizkov", "Praha - Strahov"), Stub.titles(delegate));
        Stub.idleUntil(() -> text(activity, R.id.altitude).equals("Altitude: 167 m"));
        assertTrue(ShadowToast.showedToast("Transmitters found: 2"));
        // After the load, the progress bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aFixWithAltitudeShowsItAndAnEmptyAreaSaysSo() throws Exception {
        DVBTMap activity = startWithMap();
        android.location.Location fix = Stub.fix(40.4168, -3.7038);
        fix.setAltitude(321.7);
        BearingTracker.getInstance().onLocationChanged(fix);
        assertEquals(CoordinateFormatter.getInstance().formatCoordinates(40.4168, -3.7038), text(activity, R.id.location));
        // 321.7 becomes 321, so the altitude is truncated, not rounded.
        assertEquals("Altitude: 321 m", text(activity, R.id.altitude));
        // This position finds no transmitters, so no marker is titled and the empty-result toast
        // shows.
        Stub.idleUntil(() -> ShadowToast.showedToast("No transmitters found"));
        assertTrue(Stub.titles(delegate).isEmpty());
    }

    @Test
    public void filterPanelShowsItsValuesPersistsThemAndRequestsWithThem() throws Exception {
        DVBTMap activity = startWithMap();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterDialogLayout).getVisibility());
        // On opening, the distance shows 50 against a free maximum of 100, and ERP and channel
        // show "-" until a value is chosen.
        assertEquals("50", text(activity, R.id.seekBarValueDistance));
        assertEquals("-", text(activity, R.id.seekBarValueERP));
        assertEquals("-", text(activity, R.id.seekBarValueChannel));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBarDistance)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy).getVisibility());

        ((SeekBar) activity.findViewById(R.id.seekBarChannel)).setProgress(27);
        ((SeekBar) activity.findViewById(R.id.seekBarERP)).setProgress(3);
        // Channel progress 27 displays as channel 47, so the label is the progress plus 20; ERP
        // progress 3 displays as 3.
        assertEquals("47", text(activity, R.id.seekBarValueChannel));
        assertEquals("3", text(activity, R.id.seekBarValueERP));
        activity.findViewById(R.id.buttonFilter).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.filterDialogLayout).getVisibility());
        // The preference keeps the raw progress 27, not the displayed channel 47.
        assertEquals(27, PreferenceManager.getDefaultSharedPreferences(activity).getInt("Filter channel", 0));
        Stub.idleUntil(() -> ShadowToast.showedToast("Transmitters found: 1"));
        // With the filter applied, only one of the two transmitters remains on the map.
        assertEquals(List.of("Praha - Strahov"), Stub.titles(delegate));

        activity.findViewById(R.id.buy).performClick();
        // The buy button opens the store page of the key package as a URL intent.
        assertEquals("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void proRaisesTheFilterMaximaAndHidesTheBuyButtons() {
        Stub.pro();
        // Written before start so the screen finds 180 when it sets up; 180 only fits under the
        // larger maximum of 300.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Filter distance", 180).commit();
        DVBTMap activity = start();
        assertEquals(300, ((SeekBar) activity.findViewById(R.id.seekBarDistance)).getMax());
        assertEquals("180", text(activity, R.id.seekBarValueDistance));
        // The ERP maximum is 100 here.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBarERP)).getMax());
        assertEquals(View.GONE, activity.findViewById(R.id.buy).getVisibility());
        // The buy menu item is hidden as well, unlike in the ad-enabled menu test.
        assertFalse(menu(activity).findItem(R.id.action_buy).isVisible());
    }

    /** Robolectric shadows only the asynchronous geocoder calls; the app makes the synchronous one. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so values set by one test stay for later tests in the same JVM unless they are
         * reset, as failure is at the end of the search test.
         */
        static List<Address> results;
        static IOException failure;
        static Thread caller;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            // Records the calling thread so the test can check the lookup did not run on the
            // test's own thread.
            caller = Thread.currentThread();
            if (failure != null) throw failure;
            return results;
        }

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available on the device.
            return true;
        }
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void searchListsAddressesAndATapMovesThereLikeAFix() throws Exception {
        DVBTMap activity = startWithMap();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Vodickova 1");
        address.setAdminArea("Praha");
        address.setCountryName("Czechia");
        address.setLatitude(50.08);
        address.setLongitude(14.42);
        GeocoderShadow.results = List.of(address);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchDialogLayout).getVisibility());
        activity.findViewById(R.id.buttonSearch).performClick();
        // Searching with an empty field only shows a toast.
        assertTrue(ShadowToast.showedToast("Type a place to search for"));

        ((EditText) activity.findViewById(R.id.location_to_search)).setText("Vodickova");
        activity.findViewById(R.id.buttonSearch).performClick();
        // Checked right after the click, while the lookup is still pending, so the progress bar
        // must already show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility()); // the UI thread is not blocked
        Stub.idleUntil(() -> activity.findViewById(R.id.searchedItemsDialogLayout).getVisibility() == View.VISIBLE);
        assertNotSame(Thread.currentThread(), GeocoderShadow.caller);
        ListView list = activity.findViewById(R.id.listOfSearchedItems);
        shadowOf(list).populateItems();
        // An address is listed as its first line, admin area and country, joined with ", ".
        assertEquals("Vodickova 1, Praha, Czechia", ((TextView) list.getChildAt(0).findViewById(R.id.poi_title)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals(View.GONE, activity.findViewById(R.id.searchedItemsDialogLayout).getVisibility());
        // Choosing a result acts like a fix: the location line shows its coordinates and the
        // transmitters around it load.
        assertEquals(CoordinateFormatter.getInstance().formatLatLng(new LatLng(50.08, 14.42)), text(activity, R.id.location));
        Stub.idleUntil(() -> Stub.titles(delegate).size() == 2);

        GeocoderShadow.results = null; // the geocoder's answer when nothing matches
        shadowOf(activity).clickMenuItem(R.id.action_search);
        activity.findViewById(R.id.buttonSearch).performClick();
        // A null result list ends in the "Nothing found" toast.
        Stub.idleUntil(() -> ShadowToast.showedToast("Nothing found"));

        GeocoderShadow.failure = new IOException("service down");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        activity.findViewById(R.id.buttonSearch).performClick();
        // A geocoder IOException must still hide the progress bar.
        Stub.idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Reset because the field is static and would otherwise make later lookups throw.
        GeocoderShadow.failure = null;
    }

    @Test
    public void favouritesListCentresOnATapAndRemovesOnALongTap() throws Exception {
        Transmitter zizkov = Stub.transmitters().get(0);
        List<zzah> zizkovMarkers = new ArrayList<>();
        // Every marker gets its own mock; those whose options carry Zizkov's title are collected,
        // so the test can tell the newest Zizkov marker from earlier ones.
        when(delegate.addMarker(any())).thenAnswer(i -> {
            zzah m = mock(zzah.class);
            if (zizkov.getName().equals(((MarkerOptions) i.getArgument(0)).getTitle())) zizkovMarkers.add(m);
            return m;
        });
        DVBTMap activity = startWithMap();
        BearingTracker.getInstance().onLocationChanged(Stub.fix(Stub.LAT, Stub.LNG)); // Zizkov is loaded too
        // Waits until exactly one Zizkov marker has been added before the favourite is stored.
        Stub.idleUntil(() -> zizkovMarkers.size() == 1);
        FavoritesStore.getInstance().addFavorite(zizkov);

        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favoritesDialogLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_buy).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        shadowOf(activity).clickMenuItem(R.id.action_favorites);
        ListView list = activity.findViewById(R.id.list);
        // The list holds the one favourite and the empty view is hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // A tap on the list row must act on the newest Zizkov marker.
        shadowOf(list).performItemClick(0);
        zzah drawn = zizkovMarkers.get(zizkovMarkers.size() - 1);
        verify(drawn).zzD(); // showInfoWindow
        // The long-tap listener is called directly with a null view and position 0, which removes
        // the only favourite.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        for (zzah earlier : zizkovMarkers.subList(0, zizkovMarkers.size() - 1)) {
            verify(earlier, atLeastOnce()).zzo(); // remove: no marker of Zizkov is left behind
        }
        assertFalse(FavoritesStore.getInstance().hasFavorites());
        // With no favourites left, the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void linesToFavouritesFollowTheSetting() throws Exception {
        Transmitter zizkov = Stub.transmitters().get(0);
        DVBTMap activity = startWithMap();
        BearingTracker.getInstance().onLocationChanged(Stub.fix(49.9, 14.2));
        FavoritesStore.getInstance().addFavorite(zizkov);
        // With the default setting, adding a favourite draws no line.
        verify(delegate, never()).addPolyline(any());

        // After the setting is switched on, the favourite is removed and added again, and this
        // time a polyline appears.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Lines to favourites", true).commit();
        FavoritesStore.getInstance().removeFavorite(zizkov);
        FavoritesStore.getInstance().addFavorite(zizkov);
        verify(delegate, atLeastOnce()).addPolyline(any());
    }

    /** Opens the detail screen and taps its first service. */
    private static POIDetail tapFirstService(Intent detailIntent) {
        // Rows are populated before the first service row can be found and clicked, and the short
        // idle lets the click's work finish.
        POIDetail detail = Robolectric.buildActivity(POIDetail.class, detailIntent).setup().get();
        ListView services = detail.findViewById(R.id.services);
        shadowOf(services).populateItems();
        services.getChildAt(0).findViewById(R.id.serviceItem).performClick();
        Stub.idleFor(100);
        return detail;
    }

    /** Opens the detail of a transmitter from its info window, taps its first service, and hands the result back. */
    private void coverageFromDetail(DVBTMap activity, Transmitter transmitter) throws Exception {
        // An info-window tap on a marker at the transmitter's position must start the detail
        // screen for a result.
        activity.onInfoWindowClick(Stub.marker(transmitter.getLatLng()));
        Intent detailIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        POIDetail detail = tapFirstService(detailIntent);
        // A finishing detail screen means the tap chose a service; its result intent is handed
        // back to the map screen as RESULT_OK.
        assertTrue(detail.isFinishing());
        shadowOf(activity).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
    }

    @Test
    public void proCoverageMapIsDrawnClearedAndItsDiagramToggled() throws Exception {
        Stub.pro();
        Transmitter zizkov = Stub.transmitters().get(0);
        zzv overlay = mock(zzv.class);
        // The overlay and every marker resolve to single mocks, so removals and visibility changes
        // can be verified on them.
        when(delegate.addGroundOverlay(any())).thenReturn(overlay);
        zzah diagram = mock(zzah.class);
        when(delegate.addMarker(any())).thenReturn(diagram);
        DVBTMap activity = startWithMap();

        coverageFromDetail(activity, zizkov);
        Stub.idleUntil(() -> activity.findViewById(R.id.floatingButtons).getVisibility() == View.VISIBLE);
        ArgumentCaptor<GroundOverlayOptions> options = ArgumentCaptor.forClass(GroundOverlayOptions.class);
        verify(delegate).addGroundOverlay(options.capture());
        // The coverage overlay is drawn with 0.5 transparency.
        assertEquals(0.5f, options.getValue().getTransparency(), 1e-6);
        // Exactly one marker call is made while the coverage loads.
        verify(delegate).addMarker(any());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signallevels).getVisibility());
        assertTrue(ShadowToast.showedToast("Coverage map loaded"));

        activity.findViewById(R.id.diagramBtn).performClick();
        // The mock's getter answers false by default, so one toggle turns the diagram visible.
        verify(diagram).zzB(true); // setVisible(!isVisible())

        activity.findViewById(R.id.clearMapBtn).performClick();
        verify(overlay).zzn(); // remove
        verify(diagram).zzo(); // remove
        // Clearing removes both the overlay and the diagram and hides the floating buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.floatingButtons).getVisibility());

        // Called directly with two channel IDs in a row, skipping the detail screen.
        activity.rewardAndLoadMap("1011");
        activity.rewardAndLoadMap("1012"); // a map without a diagram takes the earlier diagram off
        // The diagram mock's removal count must reach two: once from the clear button and once
        // when the second map replaces the first.
        Stub.idleUntil(() -> Mockito.mockingDetails(diagram).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("zzo")).count() == 2);
    }

    @Test
    public void withoutProATapOnAServiceDoesNothing() throws Exception {
        Transmitter zizkov = Stub.transmitters().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIDetail.class)
                .putExtra("EXTRAS_DATA_LATLNG", zizkov.getLatLng().toString());
        // Without the paid state, a service tap leaves the detail screen open.
        assertFalse(tapFirstService(intent).isFinishing());
    }

    @Test
    public void aDetailResultWithoutProLoadsTheMapOnlyAfterTheRewardedAd() throws Exception {
        Transmitter zizkov = Stub.transmitters().get(0);
        DVBTMap activity = startWithMap();
        assertTrue(AdManager.adsEnabled);
        activity.onInfoWindowClick(Stub.marker(zizkov.getLatLng()));
        Intent detailIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The channel ID "1011" is returned as a result without going through the detail screen.
        shadowOf(activity).receiveResult(detailIntent, Activity.RESULT_OK, new Intent().putExtra("EXTRAS_CHANNEL_ID", "1011"));
        // Right after the result, no rewarded ad is held and no overlay is drawn, so the map waits
        // for the ad.
        assertNull(activity.rewardedAd);
        verify(delegate, never()).addGroundOverlay(any());

        Stub.idleUntil(() -> activity.findViewById(R.id.floatingButtons).getVisibility() == View.VISIBLE);
        // Once the floating buttons show, an ad has been loaded and the overlay drawn.
        assertNotNull(activity.rewardedAd);
        verify(delegate).addGroundOverlay(any());
    }

    @Test
    public void aDestroyedMainScreenGetsNoMoreUpdatesAndStopsBlinking() throws Exception {
        Transmitter zizkov = Stub.transmitters().get(0);
        zzah marker = mock(zzah.class);
        when(delegate.addMarker(any())).thenReturn(marker);
        // Built through a controller so the test can itself drive pause, stop and destroy.
        ActivityController<DVBTMap> screen = Robolectric.buildActivity(DVBTMap.class).setup();
        screen.get().onMapReady(Stub.map(delegate));
        BearingTracker.getInstance().onLocationChanged(Stub.fix(Stub.LAT, Stub.LNG));
        Stub.idleUntil(() -> Stub.titles(delegate).size() == 2);
        // After teardown, recorded calls are cleared so only calls made from here on count.
        screen.pause().stop().destroy();
        Mockito.clearInvocations(delegate, marker);

        FavoritesStore.getInstance().addFavorite(zizkov);
        // A new favourite and a transmitter request after destroy, followed by two seconds of
        // main-looper time for delayed work, must reach neither the map nor its marker.
        TransmitterLoader.getInstance().requestTransmittersAt(true, 50, 0, 20);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Mockito.verifyNoInteractions(delegate, marker);
    }

    @Test
    public void compassNeedsFavourites() throws Exception {
        DVBTMap activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_compass);
        // Without favourites, the compass action only shows a toast and starts nothing.
        assertTrue(ShadowToast.showedToast("Available only with favourites"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        FavoritesStore.getInstance().addFavorite(Stub.transmitters().get(0));
        shadowOf(activity).clickMenuItem(R.id.action_compass);
        // With one favourite, it opens the compass screen.
        assertEquals(DVBTCompass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensTheChannelTableSettingsStoreAndAbout() {
        DVBTMap activity = start();
        // The channel table and the settings each start their own activity.
        shadowOf(activity).clickMenuItem(R.id.action_channelfrequency);
        assertEquals(ChannelFrequency.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(DVBTMapPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Ads are on here, so the buy item is visible and opens the store with ACTION_VIEW.
        assertTrue(menu(activity).findItem(R.id.action_buy).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key", store.getData().toString());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 2.4.1A", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("© " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
                ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // A long press on the logo opens a share chooser; the wrapped share intent carries the
        // device's Android ID as its text.
        about.findViewById(R.id.logo).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.provider.Settings.Secure.getString(activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mapTypeCyclesAndZoomFollowsTheCamera() throws Exception {
        DVBTMap activity = startWithMap();
        // The mock does not remember setMapType, so before each tap getMapType is stubbed to the
        // previous result, walking the cycle normal, terrain, hybrid, normal.
        when(delegate.getMapType()).thenReturn(GoogleMap.MAP_TYPE_NORMAL);
        shadowOf(activity).clickMenuItem(R.id.action_maptype);
        verify(delegate).setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        when(delegate.getMapType()).thenReturn(GoogleMap.MAP_TYPE_TERRAIN);
        shadowOf(activity).clickMenuItem(R.id.action_maptype);
        verify(delegate).setMapType(GoogleMap.MAP_TYPE_HYBRID);
        when(delegate.getMapType()).thenReturn(GoogleMap.MAP_TYPE_HYBRID);
        shadowOf(activity).clickMenuItem(R.id.action_maptype);
        verify(delegate).setMapType(GoogleMap.MAP_TYPE_NORMAL);

        activity.onCameraIdle();
        // onCameraIdle refreshes the zoom label from the camera, which reads 9 here.
        assertEquals("Zoom: 9", text(activity, R.id.zoomlevel));
    }

    @Test
    public void backClosesAnOpenPanelFirst() {
        DVBTMap activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The first back press only closes the open search panel; the second finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.searchDialogLayout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bearingFollowsTheSensors() throws Exception {
        zzah bearingMarker = mock(zzah.class);
        when(delegate.addMarker(any())).thenReturn(bearingMarker);
        DVBTMap activity = startWithMap();
        BearingTracker.getInstance().onLocationChanged(Stub.fix(45.0, 5.0));

        // device lying flat, top pointing east: magnetic north is to its left
        Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Forty identical reading pairs are fed in, and the assertions accept 80 to 100 rather
        // than exactly 90.
        for (int i = 0; i < 40; i++) {
            BearingTracker.getInstance().onSensorChanged(SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.81f}).build());
            // Gravity of 9.81 on z alone means the device lies flat; the horizontal field (-30, 0)
            // points along negative x, 90° counterclockwise from the top's y axis, so the heading
            // is about 90°.
            BearingTracker.getInstance().onSensorChanged(SensorEventBuilder.newBuilder(magnet, new float[]{-30f, 0f, -40f}).build());
        }
        String bearing = text(activity, R.id.bearing);
        // Keeps only the digits, so "Bearing: 91°" gives 91.
        int degrees = Integer.parseInt(bearing.replaceAll("[^0-9]", ""));
        assertTrue(bearing, degrees > 80 && degrees < 100);
        // The marker's rotation must also fall between 80 and 100.
        verify(bearingMarker, atLeastOnce()).zzx(org.mockito.ArgumentMatchers.floatThat(f -> f > 80 && f < 100)); // setRotation
    }
}
