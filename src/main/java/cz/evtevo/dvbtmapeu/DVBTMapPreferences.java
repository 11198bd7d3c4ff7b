/*
 * Hosts the settings screen. It inflates a layout and places a SettingsFragment in its container
 * on first creation. It keeps the screen on, fixes orientation to landscape on tablets and
 * portrait elsewhere, and then asks for a garbage collection.
 */
package cz.evtevo.dvbtmapeu;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.common.AppUtils;
import cz.evtevo.dvbtmapeu.settings.SettingsFragment;

public class DVBTMapPreferences extends AppCompatActivity implements ApiUrls {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets appropriate layout
        setContentView(R.layout.apppreferences);

        // Show the preferences fragment on first creation
        if (savedInstanceState == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            // After a recreation the fragment manager restores the earlier fragment itself, so
            // placing it again only when there is no saved state avoids a second copy.
            fm.replace(R.id.fragment_container, new SettingsFragment());
            fm.commit();
        }

        // Keeps the screen on
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Orientation fix for tablet
        if (AppUtils.isTablet(this)) {
            // The orientation is requested only when it differs, because a change can restart the
            // activity; on the restart the check finds it already set.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != getRequestedOrientation()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Request garbage collection
        System.gc();
    }

}
