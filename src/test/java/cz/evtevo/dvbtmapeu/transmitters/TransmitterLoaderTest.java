/*
 * Checks how TransmitterLoader reports failures. handleMessage is fed failure messages (what −1,
 * obj an array of response and throwable), and each case is matched to a notification or a toast.
 * setUp puts the two transmitters from Stub.transmitters into the loader's list, so each test can
 * see whether a failure keeps or clears them.
 */
package cz.evtevo.dvbtmapeu.transmitters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import cz.evtevo.dvbtmapeu.Stub;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransmitterLoaderTest {

    private final TransmitterLoader loader = TransmitterLoader.getInstance();

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        loader.getTransmitters().addAll(Stub.transmitters());
    }

    /**
     * Only the status code matters: the URL must parse, but nothing is sent to it.
     */
    private static Response response(int code) {
        return new Response.Builder().request(new Request.Builder().url("https://api.tvcoverage.example/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("status").build();
    }

    private void fail(Response response) {
        // The second array slot is the Throwable, left null here.
        loader.handleMessage(Message.obtain(null, -1, new Object[]{response, null}));
    }

    /**
     * Compares the exact content text of every notification posted so far.
     */
    private static boolean notified(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(shadowOf(n).getContentText().toString())) return true;
        }
        return false;
    }

    @Test
    public void serverErrorsEachGiveTheirMessageAndEmptyTheList() {
        // 503 posts a notification and empties the list. 307 and 308, the codes the version check
        // returns, each post their own notification. Any other code, such as 302, only shows a
        // toast with that code, and a missing response a toast that the server does not answer.
        fail(response(503));
        assertTrue(notified("The server is not available"));
        assertTrue(loader.getTransmitters().isEmpty());
        fail(response(307));
        assertTrue(notified("A new version of the app is available"));
        fail(response(308));
        assertTrue(notified("This version 2.4.1 is obsolete, please update"));
        fail(response(302));
        assertTrue(ShadowToast.showedToast("The server answered with code 302"));
        fail(null);
        assertTrue(ShadowToast.showedToast("The server does not answer"));
    }

    @Test
    public void offlineSaysSoAndKeepsTheTransmitters() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request stops early; Stub.idleFor(50) lets the posted toast
        // show, and the list keeps its two transmitters.
        shadowOf(cm).setActiveNetworkInfo(null);
        loader.requestTransmittersAt(false, 50, 0, 20);
        Stub.idleFor(50);
        assertTrue(ShadowToast.showedToast("No network connection"));
        assertEquals(2, loader.getTransmitters().size());
    }
}
