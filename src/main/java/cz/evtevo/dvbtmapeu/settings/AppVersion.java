/*
 * Singleton that reports the app version and builds a label from it. The instance is created
 * eagerly by the field initializer, so the constructor's check passes only that first time.
 */
package cz.evtevo.dvbtmapeu.settings;

import android.content.Context;

import app.ads.AdManager;

import cz.evtevo.dvbtmapeu.ApiUrls;

public class AppVersion implements ApiUrls {

	private static AppVersion instance = new AppVersion();

	
	public static AppVersion getInstance() {
		if (instance == null) {
			synchronized (AppVersion.class) {
				if (instance == null) {
					instance = new AppVersion();
				}
			}
		}
		return instance;
	}
	
	
	public String getLabel(Context context) {
		// The suffix depends on the ad check, giving "2.4.1APro" when isAdsAllowed returns true
		// and "2.4.1A" otherwise.
		return getVersion()+(AdManager.getInstance().isAdsAllowed(context) ? "APro" : "A");
	}
	
	
	public String getVersion() {
		return "2.4.1";
	}
		
	
	private AppVersion() {
		if (instance != null) {
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}
	}

}
