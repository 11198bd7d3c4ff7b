/*
 * Keeps favorite transmitters in memory and persists them as JSON in the default shared
 * preferences, under the TAG string as key. init must run before any add or remove, since prefs is
 * assigned only there. Adds and removes go through save, which writes the whole map and then
 * notifies listeners; load notifies them as well. Each transmitter added, loaded ones included, is
 * also handed to the server cache.
 */
package cz.evtevo.dvbtmapeu.transmitters;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.model.transmitter.TS;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;

import app.common.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FavoritesStore implements ApiUrls {

	private static FavoritesStore INSTANCE;
	private static final String TAG = "cz.evtevo.dvbtmapeu.h.c";
	private static final Gson gson;

	private final List<FavoritesListener> listeners = new ArrayList<FavoritesListener>();
	/**
	 * Keyed by LatLng.toString(), so two transmitters at the same coordinates count as one
	 * favorite. Insertion order is kept for getFavorites.
	 */
	private final Map<String, Transmitter> favorites = new LinkedHashMap<String, Transmitter>();

	private SharedPreferences prefs;

	
	public static FavoritesStore getInstance() {
		if (INSTANCE == null) {
			synchronized (FavoritesStore.class) {
				if (INSTANCE == null) {
					INSTANCE = new FavoritesStore();
				}
			}
		}
		return INSTANCE;
	}


	private FavoritesStore() {
		if (INSTANCE != null) {
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}
	}


	/**
	 * A key that is already present is skipped without saving. Parsing passes false so stored
	 * entries are not rewritten one by one. The server cache call runs even for duplicates.
	 */
	private void addFavorite(Transmitter transmitter, boolean indicateChange) {
		String key = transmitter.getLatLng().toString();
		
		if (!favorites.containsKey(key)) {
			AppLog.debug(TAG, String.format("Adding transmitter %s to favorites", transmitter.getName()));
			favorites.put(key, transmitter);
			if (indicateChange) {
				save();
			}
		}
		
		// Save as transmitter for later use
		DvbtMapServer.getInstance().cacheTransmitter(transmitter);
	}


	/**
	 * Falls back to the older key when the current key is missing or empty. Data read from the old
	 * key is not written under the new key until a later save.
	 */
	private void load(String oldKey) {
		String key = TAG;
		String data = prefs.getString(key , null);
		if (data == null || data.length() == 0) {
			AppLog.debug(TAG, String.format("Loading data for old key. JSON: %s", data));
			data = prefs.getString(oldKey , null);
		}
		
		AppLog.debug(TAG, String.format("Loading JSON data %s", data));
		if (data != null) {
			parseFavorites(data);
		}
		// Listeners are notified even when nothing was stored.
		notifyListeners();
	}


	private void notifyListeners() {
		AppLog.debug(TAG, "Notifying listeners");
		for (FavoritesListener l : listeners) {
			l.onFavoritesChanged();
		}
	}


	/**
	 * If parsing throws, the map is cleared and the empty list is saved, which overwrites the
	 * stored value under the current key.
	 */
	private void parseFavorites(String data) {
		AppLog.debug(TAG, String.format("Loading favorites. JSON %s", data));
		try {
			TS loaded = gson.fromJson(data, TS.class);
			if (loaded != null) {
				for (Transmitter entry : loaded.getList()) {
					addFavorite(entry, false);
				}
				AppLog.debug(TAG, String.format("Favorites loaded: %s", favorites.size()));
			}
		} catch (Exception ex) {
			favorites.clear();
			save();
		}
	}


	private void removeFavorite(LatLng at) {
		favorites.remove(at.toString());
		save();
	}


	private void save() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TAG, toJson(favorites.values()));
		// apply() commits to memory at once and writes to disk in the background, so listeners may
		// run before the disk write finishes.
		edit.apply();

		notifyListeners();
	}


	private String toJson(Collection<Transmitter> transmitters) {
		TS serialize = new TS();
		serialize.setList(new ArrayList<Transmitter>(transmitters));
		
		// If serialization fails, "" is stored, and load then treats that empty value as missing
		// and reads the old key instead.
		String out = "";
		try {
			out = gson.toJson(serialize, TS.class);
		} catch (Exception ex) {
			AppLog.logException(TAG, ex);
		}
		AppLog.debug(TAG, String.format("JSON to write %s", out));
		return out;
	}

	
	public void addFavorite(Transmitter transmitter) {
		addFavorite(transmitter, true);
	}

	
	public List<Transmitter> getFavorites() {
		// Returns a copy, so callers can change the list without affecting the store.
		return new ArrayList<Transmitter>(favorites.values());						
	}
	
	
	public boolean hasFavorites() {
		return !favorites.isEmpty();
	}


	public boolean isFavorite(LatLng latLng) {
		return favorites.containsKey(latLng.toString());
	}


	public boolean isFavorite(Transmitter transmitter) {
		return isFavorite(transmitter.getLatLng());
	}
	
	
	public void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(DVBTMapApplication.getInstance());
		load(DVBTMapApplication.getInstance().getString(R.string.pref_title_favorites));
	}


	public void addListener(FavoritesListener listener) {
		listeners.add(listener);
	}


	public void removeListener(FavoritesListener listener) {
		listeners.remove(listener);
	}


	public void removeFavorite(Transmitter transmitter) {
		// A null transmitter is ignored, so no save or notification happens.
		if (transmitter != null) {
			removeFavorite(transmitter.getLatLng());
		}
	}
	

	static {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// Fields carrying the given modifier flags are left out of both reading and writing JSON.
		gsonBuilder.excludeFieldsWithModifiers(16, 128, 8);
		gson = gsonBuilder.create();

		// Runs after gson is built, and INSTANCE is still null here, so the constructor check
		// passes.
		INSTANCE = new FavoritesStore();
	}
}
