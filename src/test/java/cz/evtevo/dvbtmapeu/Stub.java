package cz.evtevo.dvbtmapeu;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.location.bearing.BearingTracker;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;

/** Test helpers: the main looper, the map without Play services, Pro, and app state between tests. */
public final class Stub {
    public static final double LAT = 50.08, LNG = 14.42;

    private Stub() {
    }

    /** Pumps the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps the main looper for the given time. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Makes the purchase check pass: the paid key app is installed. */
    public static void pro() {
        PackageInfo info = new PackageInfo();
        info.packageName = "cz.evtevo.dvbtmapeu.key";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A map over a mocked delegate, with the camera at the test point. */
    public static GoogleMap map(IGoogleMapDelegate delegate) throws Exception {
        CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate.class, RETURNS_DEEP_STUBS));
        BitmapDescriptorFactory.zza(mock(com.google.android.gms.internal.maps.zzi.class, RETURNS_DEEP_STUBS));
        when(delegate.getCameraPosition()).thenReturn(new CameraPosition(new LatLng(LAT, LNG), 9.7f, 0, 0));
        return new GoogleMap(delegate);
    }

    public static IGoogleMapDelegate delegate() {
        return mock(IGoogleMapDelegate.class, RETURNS_DEEP_STUBS);
    }

    public static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The server stand-in's version limits. */
    public static void versions(String newest, String oldest) throws Exception {
        try (Writer w = new FileWriter(System.getProperty("stub.settings"))) {
            w.write("newest=" + newest + "\noldest=" + oldest + "\n");
        }
    }

    /** The app's singletons outlive a test in Robolectric's shared class loader: start each test afresh. */
    public static void reset() throws Exception {
        BearingTracker.getInstance().uninstall();
        set(BearingTracker.getInstance(), "location", null);
        ((Map<?, ?>) get(FavoritesStore.getInstance(), "favorites")).clear();
        ((Collection<?>) get(FavoritesStore.getInstance(), "listeners")).clear();
        ((Collection<?>) get(TransmitterLoader.getInstance(), "listeners")).clear();
        TransmitterLoader.getInstance().getTransmitters().clear();
        versions("2.4.1", "2.0.0");
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
