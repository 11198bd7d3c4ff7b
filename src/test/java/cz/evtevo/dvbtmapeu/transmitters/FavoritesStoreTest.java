/*
 * Checks how FavoritesStore keeps favourites as JSON under KEY in the default SharedPreferences.
 * They come back with their services after a restart, and they are read from the old key
 * Favourites when KEY has none. Unreadable JSON is replaced by an empty list written back. A
 * restart is imitated by clearing the store's in-memory map and calling init again.
 */
package cz.evtevo.dvbtmapeu.transmitters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cz.evtevo.dvbtmapeu.Stub;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    /**
     * Must equal the key FavoritesStore writes, since the tests read and write it directly.
     */
    private static final String KEY = "cz.evtevo.dvbtmapeu.h.c";
    private final FavoritesStore store = FavoritesStore.getInstance();
    private SharedPreferences prefs;
    private Transmitter zizkov;

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        zizkov = Stub.transmitters().get(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        store.init();
    }

    /** What a new start of the app reads. */
    private void restart() throws Exception {
        ((Map<?, ?>) Stub.get(store, "favorites")).clear();
        store.init();
    }

    @Test
    public void favouritesSurviveARestartWithTheirServices() throws Exception {
        store.addFavorite(zizkov);
        restart();
        Transmitter restored = store.getFavorites().get(0);
        assertEquals("Praha - Zizkov", restored.getName());
        assertEquals(zizkov.getLatLng(), restored.getLatLng());
        assertEquals("CT2", restored.getServices().get(0).getStations().get(1).getName());
    }

    @Test
    public void theOldKeyIsReadWhenTheNewOneIsEmpty() throws Exception {
        store.addFavorite(zizkov);
        String json = prefs.getString(KEY, null);
        // commit finishes before it returns, so the following init finds the list only under the
        // old key.
        prefs.edit().remove(KEY).putString("Favourites", json).commit();
        restart();
        assertTrue(store.isFavorite(zizkov));
    }

    @Test
    public void unreadableDataIsReplacedByAnEmptyList() throws Exception {
        // Truncated JSON; after init the key holds an empty list, so the bad value is not read
        // again.
        prefs.edit().putString(KEY, "{\"list\":[{\"la\":").commit();
        restart();
        assertFalse(store.hasFavorites());
        assertEquals("{\"list\":[]}", prefs.getString(KEY, null));
    }
}
