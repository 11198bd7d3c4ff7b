/*
 * Shared helpers for the Robolectric tests. They pump the main looper in short real-time slices
 * while background work runs, and build a GoogleMap over Mockito mocks so map code runs without
 * Play services. They also install the paid key package, query transmitters near the test point
 * and write the version limits. reset clears the app singletons' fields by reflection so each test
 * starts from the same state. Tests call it first in setUp.
 */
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

import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;

import okhttp3.Response;

import org.mockito.Mockito;
import org.mockito.invocation.Invocation;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.location.bearing.BearingTracker;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;
import cz.evtevo.dvbtmapeu.update.VersionStatus;

/** Test helpers: the main looper, the map without Play services, Pro, and app state between tests. */
public final class Stub {
    /**
     * Test point used both as the map camera target and as the centre of the transmitter query.
     */
    public static final double LAT = 50.08, LNG = 14.42;

    private Stub() {
    }

    /** Pumps the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, because background threads progress in real time, not
        // on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs looper tasks due within the next 20 ms before testing the condition, so even a
            // condition that is already true gets one pump.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Sleeping gives background threads real time to post their results back to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps the main looper for the given time. */
    public static void idleFor(long millis) {
        // Built on idleUntil, so the duration must stay below its ten-second limit or the call
        // fails with a timeout.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Makes the purchase check pass: the paid key app is installed. */
    public static void pro() {
        // Only the package name is set; the purchase check looks for this package being installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "cz.evtevo.dvbtmapeu.key";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A map over a mocked delegate, with the camera at the test point. */
    public static GoogleMap map(IGoogleMapDelegate delegate) throws Exception {
        // The two factories get deep-stub mocks through these static calls before the GoogleMap is
        // built.
        CameraUpdateFactory.zza(mock(ICameraUpdateFactoryDelegate.class, RETURNS_DEEP_STUBS));
        BitmapDescriptorFactory.zza(mock(com.google.android.gms.internal.maps.zzi.class, RETURNS_DEEP_STUBS));
        // Reports the camera at the test point with zoom 9.7, no tilt and no bearing.
        when(delegate.getCameraPosition()).thenReturn(new CameraPosition(new LatLng(LAT, LNG), 9.7f, 0, 0));
        return new GoogleMap(delegate);
    }

    public static IGoogleMapDelegate delegate() {
        // Deep stubs make chained calls on the delegate return mocks rather than null.
        return mock(IGoogleMapDelegate.class, RETURNS_DEEP_STUBS);
    }

    /** Titles of the markers drawn through the delegate. */
    public static List<String> titles(IGoogleMapDelegate delegate) {
        // Reads Mockito's record of every call made on the delegate. It keeps the titles of
        // addMarker calls in call order and drops markers without a title.
        List<String> out = new ArrayList<>();
        for (Invocation i : Mockito.mockingDetails(delegate).getInvocations()) {
            if (i.getMethod().getName().equals("addMarker") && ((MarkerOptions) i.getArgument(0)).getTitle() != null) {
                out.add(((MarkerOptions) i.getArgument(0)).getTitle());
            }
        }
        return out;
    }

    /** A marker at the given position, as the map hands it to an info-window listener. */
    public static Marker marker(LatLng position) throws Exception {
        zzah delegate = mock(zzah.class);
        when(delegate.zzj()).thenReturn(position);
        return new Marker(delegate);
    }

    /** The transmitters the stand-in has within 50 km of the test point. */
    public static List<Transmitter> transmitters() throws Exception {
        // Carries the result from the callback back to the test thread, which waits on it below
        // for up to ten seconds.
        AtomicReference<List<Transmitter>> result = new AtomicReference<>();
        DvbtMapServer.getInstance().getTransmitters(LAT, LNG, 50, 0, 20, new DvbtMapServer.TransmitterCallback() {
            public void onTransmittersLoaded(List<Transmitter> values) { result.set(values); }
            public void onError(Response response, Throwable t) { throw new AssertionError(t); }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    public static Location fix(double lat, double lng) {
        // Only latitude and longitude are set on a "gps" fix.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The server stand-in's version limits. */
    public static void versions(String newest, String oldest) throws Exception {
        // The target file comes from the stub.settings system property, which must be set. Each
        // call overwrites the file with both limits.
        try (Writer w = new FileWriter(System.getProperty("stub.settings"))) {
            w.write("newest=" + newest + "\noldest=" + oldest + "\n");
        }
    }

    /** The app's singletons outlive a test in Robolectric's shared class loader: start each test afresh. */
    public static void reset() throws Exception {
        // The timer is a static field, hence get(null). Cancelling it stops checks scheduled by an
        // earlier test.
        Field timer = VersionStatus.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
        // Clearing the location after uninstalling is what gives a fresh test NaN distance and
        // bearing.
        BearingTracker.getInstance().uninstall();
        set(BearingTracker.getInstance(), "location", null);
        ((Map<?, ?>) get(FavoritesStore.getInstance(), "favorites")).clear();
        ((Collection<?>) get(FavoritesStore.getInstance(), "listeners")).clear();
        ((Collection<?>) get(TransmitterLoader.getInstance(), "listeners")).clear();
        // Empties the transmitter list the loader holds, so a test sees only the transmitters it
        // loads itself.
        TransmitterLoader.getInstance().getTransmitters().clear();
        set(app.location.format.CoordinateFormatter.getInstance(), "formatMode", 1);
        // Puts the version limits back to the defaults, after any test that changed them.
        versions("2.4.1", "2.0.0");
    }

    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        // Same lookup as get. setAccessible lets private fields be written, and static fields work
        // too since the instance is then ignored.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
