/*
 * Runs the transmitter detail activity under Robolectric and checks what it shows and does. The
 * transmitter comes from Stub's query around its test point. The tests cover the texts, the
 * service rows, the buttons, the layouts for each screen qualifier, the fallback for an unknown
 * point and toggling a favourite. Each test opens the activity with the transmitter's position as
 * a string extra. A location fix given to BearingTracker before opening is what fills distance and
 * bearing. setUp clears shared singletons before loading transmitters and initialising favourites,
 * so no test sees another's state.
 */
package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;
import cz.evtevo.dvbtmapeu.compass.DVBTCompass;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class POIDetailTest {

    /**
     * First transmitter returned near the test point; it is fetched again before every test.
     */
    private Transmitter zizkov;

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears favourites, listeners, the location and the loaded
        // transmitters left by a previous test in the shared class loader.
        Stub.reset();
        zizkov = Stub.transmitters().get(0);
        FavoritesStore.getInstance().init();
    }

    /**
     * Passes the position as the LatLng's toString text under the extra the activity reads.
     * setup() drives the activity through create, start and resume before it is returned.
     */
    private POIDetail open(String latLng) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), POIDetail.class).putExtra("EXTRAS_DATA_LATLNG", latLng);
        return Robolectric.buildActivity(POIDetail.class, intent).setup().get();
    }

    private static String text(POIDetail activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The order of clicks matters, because each getNextStartedActivity call takes the next started
     * intent in turn.
     */
    @Test
    public void detailShowsTheTransmitterItsServicesAndActions() {
        // This exact intent is registered below so the package manager resolves the geo URI to one
        // handler; the navigate button's result is later compared by this URI.
        Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:50.0809,14.451?q=50.0809,14.451(Praha - Zizkov)"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "maps.app";
        maps.activityInfo.name = "Maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigate, maps);
        // The fix must be in place before open, since the distance and bearing texts are asserted
        // straight after creation.
        BearingTracker.getInstance().onLocationChanged(Stub.fix(50.0, 14.0));
        POIDetail activity = open(zizkov.getLatLng().toString());

        assertEquals("Praha, Zizkov tower", text(activity, R.id.poi_title));
        assertEquals(CoordinateFormatter.getInstance().formatLatLng(zizkov.getLatLng()), text(activity, R.id.poi_coordination));
        assertEquals("Altitude: 260 m", text(activity, R.id.poi_altitude));
        assertEquals("Height: 134 m", text(activity, R.id.poi_height));
        assertEquals("Distance: 33.4 km", text(activity, R.id.poi_distance));
        assertEquals("Bearing: 74°", text(activity, R.id.poi_bearing));

        ListView services = activity.findViewById(R.id.services);
        assertEquals(3, services.getAdapter().getCount());
        // Makes the ListView create its row views, without which getChildAt(0) would return null.
        shadowOf(services).populateItems();
        View first = services.getChildAt(0);
        assertEquals("ch. 34 (578 MHz), H, 100000", ((TextView) first.findViewById(R.id.description)).getText().toString());
        LinearLayout logos = first.findViewById(R.id.images);
        assertEquals(2, logos.getChildCount());
        // Logos load asynchronously, so the looper is pumped until the first switcher's second
        // child holds a drawable.
        Stub.idleUntil(() -> ((ImageView) ((android.widget.ImageSwitcher) logos.getChildAt(0)).getChildAt(1)).getDrawable() != null);
        // Builds the third row directly with a null convertView to check that its map marker is
        // hidden.
        assertEquals(View.GONE, services.getAdapter().getView(2, null, services).findViewById(R.id.hasmap).getVisibility());

        activity.findViewById(R.id.share).performClick();
        // Sharing starts a chooser; the real share intent is nested in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Praha - Zizkov, Praha, Zizkov tower, "));
        activity.findViewById(R.id.navigate).performClick();
        assertEquals(navigate.getData(), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.directing).performClick();
        Intent compass = shadowOf(activity).getNextStartedActivity();
        assertEquals(DVBTCompass.class.getName(), compass.getComponent().getClassName());
        assertEquals(zizkov.getLatLng(), compass.getParcelableExtra("EXTRAS_DATA_LATLNG"));
    }

    /**
     * After Stub.reset the tracker has no location, so both values format as NaN and the compass
     * button stays disabled.
     */
    @Test
    public void withoutALocationDistanceAndBearingAreNaNAndTheCompassIsOff() {
        POIDetail activity = open(zizkov.getLatLng().toString());
        assertEquals("Distance: NaN km", text(activity, R.id.poi_distance));
        assertEquals("Bearing: NaN°", text(activity, R.id.poi_bearing));
        assertFalse(activity.findViewById(R.id.directing).isEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheTerrainProfile() {
        BearingTracker.getInstance().onLocationChanged(Stub.fix(50.0, 14.0));
        POIDetail activity = open(zizkov.getLatLng().toString());
        ImageView terrain = activity.findViewById(R.id.terrain);
        Stub.idleUntil(() -> text(activity, R.id.terrainCopyright).length() > 0);
        assertEquals(400, ((android.graphics.drawable.BitmapDrawable) terrain.getDrawable()).getBitmap().getWidth());
        assertTrue(text(activity, R.id.terrainInfo).endsWith("your antenna 2 m above ground"));
    }

    /**
     * The sw600dp-land qualifier selects the tablet layout, which holds the service list, the
     * profile and a static map; the wait covers both async loads before the map width is checked.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsServicesProfileAndStaticMap() {
        BearingTracker.getInstance().onLocationChanged(Stub.fix(50.0, 14.0));
        POIDetail activity = open(zizkov.getLatLng().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.services)).getAdapter().getCount());
        ImageView map = activity.findViewById(R.id.staticMap);
        Stub.idleUntil(() -> map.getDrawable() != null && text(activity, R.id.terrainCopyright).length() > 0);
        assertEquals(800, ((android.graphics.drawable.BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anUnknownTransmitterGoesBackToTheMap() {
        POIDetail activity = open(new LatLng(1, 1).toString());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DVBTMap.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
    }

    @Test
    public void theStarTogglesAndPersistsTheFavourite() {
        POIDetail activity = open(zizkov.getLatLng().toString());
        ImageView star = activity.findViewById(R.id.favicon);
        star.performClick();
        assertTrue(FavoritesStore.getInstance().isFavorite(zizkov));
        assertTrue(ShadowToast.showedToast("Added to favourites"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("cz.evtevo.dvbtmapeu.h.c", "").contains("Praha - Zizkov"));
        assertEquals(R.drawable.star, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        assertFalse(FavoritesStore.getInstance().isFavorite(zizkov));
        assertEquals(R.drawable.starg, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
