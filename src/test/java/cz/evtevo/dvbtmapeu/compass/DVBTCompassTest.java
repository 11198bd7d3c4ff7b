/*
 * Runs the compass screen under Robolectric and checks what it shows. Each test but the warning
 * test first gives the shared BearingTracker a location fix. It then builds DVBTCompass with a
 * target LatLng in the intent or, with no extra, from the stored favourites. Simulated
 * accelerometer and magnetometer events set the device heading. The assertions read the bearing
 * texts, the delta view's background colour, the next button and the registered sensor listeners,
 * and the private bearing formatter is called by reflection.
 */
package cz.evtevo.dvbtmapeu.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import app.location.bearing.BearingTracker;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.Stub;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DVBTCompassTest {

    /**
     * Shared by every test: they tag the simulated events, and in the lifecycle test they are
     * added to the shadow SensorManager so the activity has sensors to register for.
     */
    private static final Sensor ACCEL = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private static final Sensor MAGNET = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    private static String text(DVBTCompass activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The device lies flat with its top pointing to the given magnetic heading. */
    private static void point(DVBTCompass activity, double heading) {
        // Gravity lies along +z, so the device is flat with its screen up. The field's horizontal
        // part turns with the heading: at 0° it is (0, 30), along +y toward the device top. At 90°
        // it is (-30, 0), to the left, where north lies when the top faces east. The -40 down
        // component matches a northern-hemisphere field.
        double h = Math.toRadians(heading);
        float[] field = {(float) (-30 * Math.sin(h)), (float) (30 * Math.cos(h)), -40f};
        // Sixty pairs rather than one, so a smoothed heading can settle: at Smoother's one-fifth
        // step, 0.8^60, about 1.5e-6, of any earlier value would be left.
        for (int i = 0; i < 60; i++) {
            activity.onSensorChanged(SensorEventBuilder.newBuilder(ACCEL, new float[]{0f, 0f, 9.81f}).build());
            activity.onSensorChanged(SensorEventBuilder.newBuilder(MAGNET, field).build());
        }
    }

    private static int deltaColour(DVBTCompass activity) {
        return ((ColorDrawable) activity.findViewById(R.id.delta).getBackground()).getColor();
    }

    @Test
    public void theNeedleFollowsTheDeviceAndTheDeltaIsColoured() {
        // The fix at 49°N 14°E and the target at 50°N 14°E share a longitude, so the target lies
        // due north and bearing2 reads 0°N.
        BearingTracker.getInstance().onLocationChanged(Stub.fix(49.0, 14.0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVBTCompass.class)
                .putExtra("EXTRAS_DATA_LATLNG", new LatLng(50.0, 14.0));
        DVBTCompass activity = Robolectric.buildActivity(DVBTCompass.class, intent).setup().get();
        assertEquals("0°N", text(activity, R.id.bearing2));
        // Only one target came in the intent, so there is nothing to step to.
        assertEquals(View.GONE, activity.findViewById(R.id.next).getVisibility());

        // Subtracting the declination at the fix turns each magnetic heading below into a true one
        // against a target at 0°. At 357 the device is 3° off across north and stays green. At 6.5
        // it turns yellow and shows 6°N, since bearings are cut to whole degrees. At 180.5 it
        // faces away and turns red.
        float declination = new GeomagneticField(49f, 14f, 0f, System.currentTimeMillis()).getDeclination();
        point(activity, -declination);
        assertEquals(0xFF00FF00, deltaColour(activity));
        point(activity, 357 - declination);
        assertEquals(0xFF00FF00, deltaColour(activity));
        point(activity, 6.5 - declination);
        assertEquals(0xFFFFFF00, deltaColour(activity));
        assertEquals("6°N", text(activity, R.id.bearing1));
        point(activity, 180.5 - declination);
        assertEquals(0xFFFF0000, deltaColour(activity));
        assertEquals("180°S", text(activity, R.id.bearing1));
    }

    @Test
    public void theSensorsComeBackWhenTheScreenReturns() {
        BearingTracker.getInstance().onLocationChanged(Stub.fix(49.0, 14.0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVBTCompass.class)
                .putExtra("EXTRAS_DATA_LATLNG", new LatLng(50.0, 14.0));
        ActivityController<DVBTCompass> screen = Robolectric.buildActivity(DVBTCompass.class, intent);
        SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ACCEL);
        shadowOf(sensors).addSensor(MAGNET);
        // The sensors are added before setup so the screen finds both when it registers. After
        // pause and stop no listener of the activity may remain for any sensor, and restart with
        // resume must register it again for each sensor.
        screen.setup().pause().stop();
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
        screen.restart().resume();
        assertTrue(shadowOf(sensors).hasListener(screen.get(), ACCEL));
        assertTrue(shadowOf(sensors).hasListener(screen.get(), MAGNET));
    }

    @Test
    public void fromTheMenuItCyclesThroughTheFavourites() throws Exception {
        List<Transmitter> near = Stub.transmitters();
        FavoritesStore.getInstance().init();
        FavoritesStore.getInstance().addFavorite(near.get(0));
        FavoritesStore.getInstance().addFavorite(near.get(1));
        BearingTracker.getInstance().onLocationChanged(Stub.fix(50.0, 14.0));
        // No intent extra here, so the targets come from the two favourites added above, in
        // insertion order. With more than one, next is visible, and two clicks step to the second
        // and wrap back to the first.
        DVBTCompass activity = Robolectric.buildActivity(DVBTCompass.class).setup().get();

        assertEquals("Praha - Zizkov", text(activity, R.id.poi_title));
        // 33.4 km is the distance from the fix at 50°N 14°E to the first favourite.
        assertTrue(text(activity, R.id.poi_coordination).endsWith("Distance: 33.4 km"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next).getVisibility());
        activity.findViewById(R.id.next).performClick();
        assertEquals("Praha - Strahov", text(activity, R.id.poi_title));
        activity.findViewById(R.id.next).performClick();
        assertEquals("Praha - Zizkov", text(activity, R.id.poi_title));
    }

    @Test
    public void withoutALocationItOnlyWarns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVBTCompass.class)
                .putExtra("EXTRAS_DATA_LATLNG", new LatLng(50.0, 14.0));
        // No fix was given to BearingTracker in this test, so the screen is expected to show only
        // the toast and leave the title empty.
        DVBTCompass activity = Robolectric.buildActivity(DVBTCompass.class, intent).setup().get();
        assertTrue(ShadowToast.showedToast("Your location is not known yet"));
        assertEquals("", text(activity, R.id.poi_title));
    }

    @Test
    public void bearingsAreNamedBySector() throws Exception {
        // formatBearing is private and static, hence invoke on null. The table shows its rules:
        // bearings are cut to whole degrees, so 359.9 gives 359. Each 45° sector is centred on its
        // point, so 22 is still N, 23 and 67 are NE, 68 is E, 337 is NW and 338 is N again. 400,
        // past a full turn, gets no sector name.
        Method format = DVBTCompass.class.getDeclaredMethod("formatBearing", double.class);
        format.setAccessible(true);
        String[] expected = {"0°N", "22°N", "23°NE", "67°NE", "68°E", "100°E", "135°SE", "180°S",
                "225°SW", "270°W", "315°NW", "337°NW", "338°N", "359°N", "400°"};
        double[] bearings = {0, 22.4, 23, 67, 68, 100, 135, 180, 225, 270, 315, 337, 338, 359.9, 400};
        for (int i = 0; i < bearings.length; i++) {
            assertEquals(expected[i], format.invoke(null, bearings[i]));
        }
    }
}
