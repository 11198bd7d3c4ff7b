/*
 * Builds the settings screen from the preference XML and wires its actions. setupPreferences runs
 * right after inflation, because it looks up and edits preferences that exist only once the
 * resource is loaded. When ads are allowed it drops the buy category. It then registers this
 * fragment for shared preference changes and attaches click handlers that open the system location
 * settings and a store listing.
 */
package cz.evtevo.dvbtmapeu.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import app.ads.AdManager;

import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preference, rootKey);
		setupPreferences();
	}
	
   
    /**
     * Resolves the string resource to its key and delegates to the library's key-based lookup, so
     * preferences are found by the key text defined in resources.
     */
    private Preference findPreference(int stringResId) {
    	return findPreference(loadString(stringResId));
    }
    
    
    private String loadString(int StringResId) {
    	return getResources().getString(StringResId);
    }
     

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		
	}
	
	
	private void setupPreferences() {
		DVBTMapApplication app = DVBTMapApplication.getInstance();
		if (AdManager.getInstance().isAdsAllowed(app)) {
			// The lookup key is the section title text, passed as a CharSequence to the library's
			// findPreference.
			PreferenceCategory categBuy = (PreferenceCategory)findPreference(getResources().getText(R.string.app_buy_section));
			// The buy category is taken out of the screen when ads are allowed.
			getPreferenceScreen().removePreference(categBuy);
		}

		// Registration uses the screen's own SharedPreferences, so this fragment receives changes
		// to the same store the preferences write to.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		findPreference(R.string.pref_title_gps_os_settings).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				// Opens the platform location source settings screen, and returning true marks the
				// click as handled.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				return true;
			}
		});
		Preference prefBuy = findPreference(R.string.app_buy);
		// The lookup can return null, for example once the buy category has been removed above, so
		// the handler is attached only when the preference is present.
		if (prefBuy != null) {
			prefBuy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key"));
					startActivity(launcher);
					return true;
				}
			});			
		}
	}
}
