package cz.evtevo.dvbtmapeu.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import app.ads.AdManager;
import app.common.AppLog;
import app.common.AppUtils;
import cz.evtevo.dvbtmapeu.transmitters.TransmitterLoader;

/**
 * This class handles the dialog which provides filter settings.
 *
 */
public final class FilterDialog implements ApiUrls {
    /**
     * Tag for AppLog messages from this dialog.
     */
    private static final String TAG = FilterDialog.class.getName();

    private final AppCompatActivity activity;
    private final ProgressBar progressBar;

    private final SharedPreferences preferences;

    private final View rootView;
    private final TextView distanceValueView;
    private final TextView erpValueView;
    private final TextView channelValueView;
    private final SeekBar distanceSeekBar;
    private final SeekBar erpSeekBar;
    private final SeekBar channelSeekBar;
    private final Button filterButton;

    /**
     * Constructor holding together data.
     *
     * @param activity the activity requesting this component
     * @param progressBar the bar to show while loading is in progress
     */
    public FilterDialog(final AppCompatActivity activity, final ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        this.rootView = activity.findViewById(R.id.filterDialogLayout);
        this.distanceValueView = (TextView)activity.findViewById(R.id.seekBarValueDistance);
        this.erpValueView = (TextView)activity.findViewById(R.id.seekBarValueERP);
        this.channelValueView = (TextView)activity.findViewById(R.id.seekBarValueChannel);
        this.distanceSeekBar = (SeekBar)activity.findViewById(R.id.seekBarDistance);
        this.erpSeekBar = (SeekBar)activity.findViewById(R.id.seekBarERP);
        this.channelSeekBar = (SeekBar)activity.findViewById(R.id.seekBarChannel);
        this.filterButton = (Button)activity.findViewById(R.id.buttonFilter);

        // Listeners are set before loadSettings so that setting progress also updates the value
        // labels.
        registerListeners();

        // The maxima are set before the saved values are loaded, so the seek bars don't clamp them.
        applyPurchaseState();
        loadSettings();
    }

    private void loadSettings() {
        // Defaults: distance 50, ERP 0 and channel 0, where 0 reads as "-", no filter.
        final int distance = preferences.getInt(this.activity.getString(R.string.pref_title_distance), 50);
        showDistance(distance);
        this.distanceSeekBar.setProgress(distance);

        final int erp = preferences.getInt(this.activity.getString(R.string.pref_title_erp), 0);
        showErp(erp);
        this.erpSeekBar.setProgress(erp);

        final int channel = preferences.getInt(this.activity.getString(R.string.pref_title_channel), 0);
        showChannel(channel);
        this.channelSeekBar.setProgress(channel);
    }

    /**
     * Registers all necessary listeners for this dialog.
     */
    private void registerListeners() {
        AppLog.debug(TAG, "Registering events");

        // register button click
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLog.debug(TAG, "Processing filter dialog settings");

                // Settings are saved before the request so the chosen filter persists even if
                // loading fails.
                saveSettings();
                hide();

                // Show progress wheel
                progressBar.setVisibility(View.VISIBLE);

                // reset the map
                TransmitterLoader.getInstance().requestTransmittersAt(false, getDistance(), getErp(), getChannel());
            }
        });

        // register slider change
        this.distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FilterDialog.this.showDistance(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FilterDialog.this.showDistance(seekBar.getProgress());
            }
        });

        // register slider change
        this.erpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                FilterDialog.this.showErp(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FilterDialog.this.showErp(seekBar.getProgress());
            }
        });

        // register slider change
        this.channelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads the seek bar instead of progress, which gives the same value.
                FilterDialog.this.showChannel(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FilterDialog.this.showChannel(seekBar.getProgress());
            }
        });
    }

    private void saveSettings() {
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(this.activity.getString(R.string.pref_title_distance), this.distanceSeekBar.getProgress());
        editor.putInt(this.activity.getString(R.string.pref_title_erp), this.erpSeekBar.getProgress());
        editor.putInt(this.activity.getString(R.string.pref_title_channel), this.channelSeekBar.getProgress());
        // apply() writes asynchronously, so a read right after may not see the new values on disk.
        editor.apply();
    }

    /**
     * Progress 0 shows "-"; other values show the channel, e.g. progress 5 shows 25.
     */
    private void showChannel(int progress) {
        String text = "-";
        if (progress != 0) {
            text = String.valueOf((progress+20));
        }
        this.channelValueView.setText(text);
    }

    /**
     * Shows given <code>progress</code> in distance settings.
     *
     * @param progress the value as <code>progress</code> provided
     */
    private void showDistance(int progress) {
        this.distanceValueView.setText(String.valueOf(progress));
    }

    /**
     * Shows given <code>progress</code> in power settings.
     *
     * @param progress the value as progress provided
     */
    private void showErp(int progress) {
        // Progress 0 shows "-"; other values are shown as they are.
        String text = "-";
        if (progress != 0) {
            text = String.valueOf(progress);
        }
        this.erpValueView.setText(text);
    }

    /**
     * Change the dialog layout based on the application's purchase state.
     */
    private void applyPurchaseState() {
        if (!AdManager.getInstance().isAdsAllowed(this.activity)) {
            View buyButton = activity.findViewById(R.id.buy);
            if (buyButton != null) {
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key")));
                    }
                });
            }
        } else {
            // expand maximum values
            this.distanceSeekBar.setMax(300);
            this.erpSeekBar.setMax(100);
        }
    }

    /**
     * Gets the selected channel to be used when searching for transmitters.
     *
     * @return the channel to be used in search
     */
    public int getChannel() {
        // Progress 0 returns 20, although the label shows "-" for it.
        return this.channelSeekBar.getProgress() + 20; // the progress is an offset from channel 20
    }

    /**
     * Gets the selected distance to be used when searching for transmitters.
     *
     * @return the distance to be used in search
     */
    public int getDistance() {
        return this.distanceSeekBar.getProgress();
    }

    /**
     * Gets the selected power to be used when searching for transmitters.
     *
     * @return the power to be used in search
     */
    public int getErp() {
        return this.erpSeekBar.getProgress();
    }

    /**
     * Hides the dialog layout.
     */
    public void hide() {
        this.rootView.setVisibility(View.GONE);
    }

    /**
     * Gets current visibility state.
     *
     * @return <code>true</code> if the dialog layout is visible, otherwise <code>false</code>
     */
    public boolean isVisible() {
        return this.rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles visibility of the dialog layout.
     */
    public void toggle() {
        // check internet connection and do nothing if not
        if (AppUtils.isNetworkAvailable(this.activity)) {
            // toggle layout visibility
            final boolean visible = this.rootView.getVisibility() == View.VISIBLE;
            if (visible) {
                // Settings are saved when the dialog is closed through toggle, even without
                // pressing the filter button.
                saveSettings();
            }
            this.rootView.setVisibility(visible ? View.GONE : View.VISIBLE);
        } else {
            Toast.makeText(this.activity, R.string.err_not_online, Toast.LENGTH_SHORT).show();
        }
    }

}
