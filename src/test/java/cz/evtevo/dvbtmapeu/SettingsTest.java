/*
 * Opens the preferences activity and checks its preference fragment. Changing the "Coordinate
 * format" list switches CoordinateFormatter's output at once. The saved choice is also picked up
 * by a newly constructed formatter. Clicking items starts the system location settings and the
 * store page, and the buy section is missing when the key package is installed.
 */
package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.model.LatLng;

import app.location.format.CoordinateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /**
     * The fragment is looked up in the activity's fragment_container after setup has attached it.
     */
    private static PreferenceFragmentCompat open() {
        DVBTMapPreferences activity = Robolectric.buildActivity(DVBTMapPreferences.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settingsSwitchTheCoordinateFormatAndOpenTheSystemScreen() throws Exception {
        PreferenceFragmentCompat fragment = open();
        // Present because reset installs no key package.
        assertNotNull(fragment.findPreference("Full version"));
        LatLng point = new LatLng(50.08, 14.42);
        // reset sets formatMode to 1, which gives degrees, minutes and seconds: 50.08° is 50° plus
        // 0.08×60 = 4.8', that is 4' plus 0.8×60 = 48.0"; likewise 14.42° gives 14°25'12.0".
        assertEquals("50°4'48.0\"N, 14°25'12.0\"E", CoordinateFormatter.getInstance().formatLatLng(point));

        ListPreference format = fragment.findPreference("Coordinate format");
        // Setting the value persists the choice, and the singleton's next call already uses it, as
        // the next assertion shows.
        format.setValue("DD");
        assertEquals("50.08000°N, 14.42000°E", CoordinateFormatter.getInstance().formatLatLng(point));
        // The private no-argument constructor is called by reflection to get a fresh formatter
        // besides the singleton.
        java.lang.reflect.Constructor<CoordinateFormatter> restart = CoordinateFormatter.class.getDeclaredConstructor();
        restart.setAccessible(true);
        assertEquals("50.08000°N, 14.42000°E", restart.newInstance().formatLatLng(point)); // the saved format holds from the start
        format.setValue("DDM");
        // DDM keeps decimal minutes: 0.08×60 = 4.800' and 0.42×60 = 25.200'.
        assertEquals("50°4.800'N, 14°25.200'E", CoordinateFormatter.getInstance().formatLatLng(point));
        format.setValue("MGRS");
        assertEquals("33UVR5850247686", CoordinateFormatter.getInstance().formatLatLng(point));
        format.setValue("S-JTSK");
        // Krovak X is about 1043 km and Y about 743 km for central Prague; the code prints them as x and y the other way round
        assertTrue(CoordinateFormatter.getInstance().formatLatLng(point).matches("x=104\\d{4}\\.\\d\\d y=74\\d{4}\\.\\d\\d"));
        format.setValue("DDMS");
        assertEquals("50°4'48.0\"N, 14°25'12.0\"E", CoordinateFormatter.getInstance().formatLatLng(point));

        fragment.findPreference("Location settings").performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(fragment.getActivity()).getNextStartedActivity().getAction());
        // The store page opened is for the same package name that Stub.pro installs.
        fragment.findPreference("Buy the full version").performClick();
        assertEquals("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void proHasNoBuySection() {
        // Installing the key package must come before the activity is built, since the fragment
        // decides on the section when it is created.
        Stub.pro();
        assertNull(open().findPreference("Full version"));
    }
}
