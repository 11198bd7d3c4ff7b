/*
 * Calls the DvbtMapServer singleton and checks its answers against the data and rules StubServer
 * serves, such as its coverage-radius formula and version limits. Each asynchronous call gets a
 * fresh Result, which implements all three callbacks and sets done from whichever one fires. The
 * helpers run Stub.idleUntil until done is true, then hand the Result to the assertions. setUp
 * resets shared state and calls initImageHandler before each test. A private parser is reached by
 * reflection, and the last test goes through RemoteImageLoader instead.
 */
package cz.evtevo.dvbtmapeu.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.Stub;
import cz.evtevo.dvbtmapeu.model.kml.KML;
import cz.evtevo.dvbtmapeu.model.transmitter.Service;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lib.common.image.loader.RemoteImageLoader;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DvbtMapServerTest {

    private final DvbtMapServer server = DvbtMapServer.getInstance();

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        server.initImageHandler();
    }

    private static class Result implements DvbtMapServer.TransmitterCallback, DvbtMapServer.KmlCallback,
            DvbtMapServer.AltitudeCallback {
        /**
         * volatile, so a write from a callback thread is seen by the polling lambda.
         */
        volatile boolean done;
        List<Transmitter> transmitters;
        KML kml;
        int altitude;
        Throwable error;
        Response response;

        public void onTransmittersLoaded(List<Transmitter> values) { transmitters = values; done = true; }
        public void onKmlLoaded(KML k) { kml = k; done = true; }
        public void onAltitude(int value) { altitude = value; done = true; }
        public void onError(Response r, Throwable t) { response = r; error = t; done = true; }
    }

    /**
     * The arguments follow StubServer's search: distance in km, erp in kW with 0 for any, and
     * channel with 20 for any.
     */
    private Result transmitters(double lat, double lng, int distance, int erp, int channel) throws Exception {
        Result r = new Result();
        server.getTransmitters(lat, lng, distance, erp, channel, r);
        Stub.idleUntil(() -> r.done);
        return r;
    }

    private Result kml(String id, boolean diagram) throws Exception {
        Result r = new Result();
        server.loadKml(id, r, diagram);
        Stub.idleUntil(() -> r.done);
        return r;
    }

    private static List<String> names(List<Transmitter> list) {
        List<String> out = new ArrayList<>();
        for (Transmitter t : list) out.add(t.getName());
        return out;
    }

    @Test
    public void transmittersNearAPointAreFoundAndIndexed() throws Exception {
        // The answer keeps its order, Zizkov then Strahov. Each transmitter is indexed both by its
        // LatLng's toString and by its id, so either key finds the same one.
        Result r = transmitters(50.08, 14.42, 50, 0, 20);
        assertEquals(List.of("Praha - Zizkov", "Praha - Strahov"), names(r.transmitters));
        Transmitter zizkov = r.transmitters.get(0);
        assertEquals(3, zizkov.getServices().size());
        assertEquals("CT1", zizkov.getServices().get(0).getStations().get(0).getName());
        assertTrue(r.transmitters.get(1).isInterpreter());
        assertEquals("101", server.getTransmitter(zizkov.getLatLng().toString()).getId());
        assertEquals(zizkov.getLatLng(), server.getTransmitter("101").getLatLng());

        // A point with no transmitter in range gives an empty list, not null or an error.
        assertTrue(transmitters(45.0, 5.0, 50, 0, 20).transmitters.isEmpty());
    }

    @Test
    public void theFilterKeepsOnlyMatchingServices() throws Exception {
        // erp 60 keeps only services of at least 60 kW, which leaves Zizkov alone with one of its
        // three services; channel 47 keeps only Strahov.
        List<Transmitter> strong = transmitters(50.07, 14.43, 60, 60, 20).transmitters;
        assertEquals(List.of("Praha - Zizkov"), names(strong));
        assertEquals(1, strong.get(0).getServices().size());

        List<Transmitter> channel = transmitters(50.07, 14.43, 60, 0, 47).transmitters;
        assertEquals(List.of("Praha - Strahov"), names(channel));
    }

    @Test
    public void aSecondRequestIsAnsweredFromTheCache() throws Exception {
        transmitters(49.2, 16.6, 30, 0, 20);
        // The same query again is not idled: done must already be true when getTransmitters
        // returns, so this answer comes from what the first call stored.
        Result second = new Result();
        server.getTransmitters(49.2, 16.6, 30, 0, 20, second);
        assertTrue("answered before any network round trip", second.done);
        assertEquals(List.of("Brno - Hady"), names(second.transmitters));
    }

    @Test
    public void altitudeComesFromTheServersGrid() throws Exception {
        Result r = new Result();
        server.getAltitude(50.08, 14.42, r);
        Stub.idleUntil(() -> r.done);
        // StubServer interpolates its height grid at the point and rounds, giving 167 m here.
        assertEquals(167, r.altitude);
    }

    @Test
    public void versionStatusFollowsTheServersLimits() throws Exception {
        // The app is at version 2.4.1, the version TransmitterLoaderTest's message names.
        // Stub.versions takes the newest, then the oldest version served. So 2.5/2.0 leaves 2.4.1
        // below the newest only (307), and 3.0/2.5 puts it below the oldest too (308).
        assertEquals(200, server.checkServerStatus());
        Stub.versions("2.5", "2.0");
        assertEquals(307, server.checkServerStatus());
        Stub.versions("3.0", "2.5");
        assertEquals(308, server.checkServerStatus());
    }

    @Test
    public void kmlLoadsWithItsCoverBitmapAndDiagram() throws Exception {
        // Service 1031 has 100 kW and a diagram, and the cover is StubServer's 256-pixel coverage
        // image. The box's half-height is 15·100^0.25 = 47.43 km, which is 0.4261° at 111.32 km a
        // degree. So north is 51.1587 before the shift and 51.1237 after it.
        Result r = kml("1031", true);
        assertNull(r.error);
        Bitmap cover = r.kml.getCoverMapBitmap();
        assertEquals(256, cover.getWidth());
        assertTrue(r.kml.hasDiagram());
        assertEquals(new LatLng(50.7326, 14.9847), r.kml.getExtendedData().getDiagramProperties().getGeoPoint());
        // the LatLonBox is shifted south by 0.035 degrees
        double north = 50.7326 + 15 * Math.pow(100, 0.25) / 111.32;
        assertEquals(north - 0.035, r.kml.getDocument().getFolder().getGroundOverlay().getLatLonBox().getNE().latitude, 1e-4);
    }

    @Test
    public void kmlErrorsReachTheErrorCallback() throws Exception {
        // An unknown id answers 404 with an empty body, and onError receives that response while
        // kml stays null.
        Result unknown = kml("999", false);
        assertNull(unknown.kml);
        assertEquals(404, unknown.response.code());

        // the server answers with an image, which is not KML
        Result notKml = kml("1/../../logo/a.png?", false);
        assertNull(notKml.kml);
        assertEquals(200, notKml.response.code());
    }

    @Test
    public void unreadableTransmitterXmlGivesNoListAndAMissingListAnEmptyOne() throws Exception {
        // Truncated XML gives null, while an empty ts element gives an empty list.
        Method parse = DvbtMapServer.class.getDeclaredMethod("parseTransmitters", byte[].class);
        parse.setAccessible(true);
        assertNull(parse.invoke(server, (Object) "<ts><t id=".getBytes()));
        assertEquals(0, ((List<?>) parse.invoke(server, (Object) "<ts/>".getBytes())).size());
    }

    @Test
    public void imagesLoadIntoImageViews() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        AtomicReference<String> loaded = new AtomicReference<>();
        // The asserted bitmap width of 80 is the fourth format argument here.
        new RemoteImageLoader(5).displayImage(view, String.format(ApiUrls.myPosImageryUrl, 50.0, 14.0, 17, 80, 32),
                new RemoteImageLoader.LoadCallback() {
                    public void onLoadComplete(ImageView v, String uri) { loaded.set("ok"); }
                    public void onLoadFailed(ImageView v, String uri, Throwable t) { loaded.set("failed " + t); }
                });
        Stub.idleUntil(() -> loaded.get() != null);
        assertEquals("ok", loaded.get());
        assertEquals(80, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        AtomicReference<String> missing = new AtomicReference<>();
        // A path StubServer does not know answers 404, and the loader reports it through
        // onLoadFailed.
        new RemoteImageLoader(5).displayImage(view, ApiUrls.apiBaseUrl + "/nothing.png", new RemoteImageLoader.LoadCallback() {
            public void onLoadComplete(ImageView v, String uri) { missing.set("ok"); }
            public void onLoadFailed(ImageView v, String uri, Throwable t) { missing.set("failed"); }
        });
        Stub.idleUntil(() -> missing.get() != null);
        assertEquals("failed", missing.get());
    }
}
