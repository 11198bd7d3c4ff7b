/*
 * Loads transmitters near a point from the server and keeps the latest result for its listeners.
 * requestTransmitters picks a focus point, calls the server with the stored tile and zoom, and the
 * server callbacks post messages to a WeakHandler targeting this object. handleMessage then
 * decodes the message code: 0 is a result list, -1 an error, -2 offline. Results and errors
 * replace the held list and notify listeners, while offline only shows a toast. setMap must be
 * called before a request that uses the map camera.
 */
package cz.evtevo.dvbtmapeu.transmitters;

import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;
import cz.evtevo.dvbtmapeu.settings.AppVersion;

import app.common.AppLog;
import app.common.AppUtils;
import app.location.bearing.BearingTracker;

import ui.handler.MessageTarget;
import ui.handler.WeakHandler;

import okhttp3.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TransmitterLoader implements ApiUrls, MessageTarget {

	private static final TransmitterLoader INSTANCE;
	private static final String TAG = TransmitterLoader.class.getName();

	/*
	 * Requested zoom and tile for request
	 */
	private int zoom, tileX, tileY;
	
	private final List<TransmittersListener> listeners = new ArrayList<TransmittersListener>();
	/**
	 * Replaced as a whole on each successful or failed response and exposed directly by
	 * getTransmitters.
	 */
	private final List<Transmitter> transmitters = new ArrayList<Transmitter>();


	private GoogleMap gmap;
	
	
	public static TransmitterLoader getInstance() {
		return INSTANCE;
	}


	private TransmitterLoader() {	
	}


	private void setTransmitters(List<Transmitter> transmitters) {
		// Clearing first means a null or empty result leaves the list empty. Listeners are always
		// notified with true.
		TransmitterLoader.this.transmitters.clear();
		if (transmitters != null && !transmitters.isEmpty()) {
			TransmitterLoader.this.transmitters.addAll(transmitters);
		}
		for (TransmittersListener listener : listeners) {
			listener.onTransmittersUpdated(true);
		}
	}


	public Collection<Transmitter> getTransmitters() {
		// Returns the live list, not a copy, so its contents change on the next update.
		return TransmitterLoader.this.transmitters;
	}


	public void setMap(GoogleMap map) {
		this.gmap = map;
	}


	public void addListener(TransmittersListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}


	public void removeListener(TransmittersListener listener) {
		listeners.remove(listener);
	}


	public void requestTransmitters(boolean focusCurrentLocation) {
		AppLog.debug(TAG, "Show transmitters call");
		// A new handler per request, with this loader as its message target.
		final WeakHandler handler = new WeakHandler(this);

		DvbtMapServer server = DvbtMapServer.getInstance();
		boolean online = server.hasNetworkConnection(DVBTMapApplication.getInstance());

		if (online) {
			LatLng focus;
			// The current location is used only when requested and known, otherwise the map's
			// camera target, which needs gmap to be set.
			if (focusCurrentLocation && BearingTracker.getInstance().hasLocation()) {
				focus = BearingTracker.getInstance().getLatLng();
			} else {
				focus = gmap.getCameraPosition().target;
			}

			AppLog.debug(TAG, String.format("Android is online. Requesting server with geo point %s", focus));
			try {
				server.getTransmitters(focus.latitude, focus.longitude, tileX, tileY, zoom, new DvbtMapServer.TransmitterCallback() {
					
					@Override
					public void onTransmittersLoaded(List<Transmitter> transmitters) {			
						handler.sendMessage(Message.obtain(handler, 0, transmitters));
					}
					
					@Override
					public void onError(Response response, Throwable throwable) {
						// Packs response and throwable in that order, and the -1 case unpacks them
						// by index.
						handler.sendMessage(Message.obtain(handler, -1, new Object[]{response, throwable}));
					}
				});
			} catch (Exception ex) {
				// An exception thrown while starting the request is only logged, so no message is
				// posted and listeners are not notified.
				AppLog.errorWithCause(TAG, ex.getMessage(), ex);
			}
		} else {
			AppLog.warn(TAG, "Android is offline");
			// The offline message carries no object.
			handler.sendMessage(Message.obtain(handler, -2));
		}
	}


	/**
	 * The tile and zoom stay stored, so later plain requestTransmitters calls reuse them.
	 */
	public void requestTransmittersAt(boolean focusCurrentLocation, int x, int y, int zoom) {
		this.tileX = x;
		this.tileY = y;
		this.zoom = zoom;

		requestTransmitters(focusCurrentLocation);
	}

	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case -1: {
				Object[] array = (Object[]) msg.obj;
				Response response = (Response) array[0];
				Throwable throwable = (Throwable) array[1];

				// Falls back to "Unknown" when there is no throwable.
				String message = throwable == null ? "Unknown" : throwable.getMessage();
				AppLog.errorWithCause(TAG, message, throwable);

				if (response != null) {
					int code = response.code();
					// Maps status codes to messages: 400, 401, 403, 404, 500 and 503 give
					// server-not-available, 307 a new-version warning, and 308 an obsolete-version
					// warning with the version such as "2.4.1". Any other code, for example 502,
					// shows a toast with that number.
					switch (code) {
						case 400:
						case 401:
						case 403:
						case 404:
						case 500:
						case 503:

							AppUtils.showNotification(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.err_server_not_available));
							break;

						case 307:

							AppUtils.showNotification(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.war_version_new));
							break;

						case 308:

							String ver = AppVersion.getInstance().getVersion();
							AppUtils.showNotification(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.war_version_obsolete, ver));
							break;
						
						default:

							Toast.makeText(DVBTMapApplication.getInstance(), String.format(DVBTMapApplication.getInstance().getString(R.string.err_no_response_with_code), response.code()), Toast.LENGTH_SHORT).show();
							break;
					}
				} else {
					Toast.makeText(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.err_no_response), Toast.LENGTH_SHORT).show();
				}
				// Any error clears the held transmitters and notifies listeners.
				setTransmitters(null);			
				break;
			}
			case -2: {
				// The current list is left unchanged here and listeners are not notified.
				Toast.makeText(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.err_not_online), Toast.LENGTH_SHORT).show();
				break;
			}
			case 0: {
				// The cast is unchecked and relies on onTransmittersLoaded posting a List of
				// Transmitter.
				List<Transmitter> result = (List<Transmitter>) msg.obj;

				DvbtMapServer server = DvbtMapServer.getInstance();
				if (result != null && result.size() > 0) {
					for (Transmitter t : result) {						
						server.cacheTransmitter(t);
					}
					// For example, 12 results are cached one by one and the count 12 is shown.
					Toast.makeText(DVBTMapApplication.getInstance(), String.format(DVBTMapApplication.getInstance().getString(R.string.info_transmitters_found), result.size()), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DVBTMapApplication.getInstance(), DVBTMapApplication.getInstance().getString(R.string.warn_not_transmitters_found), Toast.LENGTH_SHORT).show();
				}
				
				// Runs for empty or null results too, which clears the list.
				setTransmitters(result);
				break;
			}
		}
	}

	
	static {
		// Eager creation, so getInstance never returns null once the class is loaded.
		INSTANCE = new TransmitterLoader();
	}
}
