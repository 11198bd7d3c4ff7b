package cz.evtevo.dvbtmapeu.dialog;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import app.common.AppLog;
import app.common.AppUtils;

import java.io.IOException;
import java.util.List;

/**
 * This class covers searching popup which will be shown when search tool is triggered.
 *
 */
public final class SearchDialog implements ApiUrls {
    /**
     * Tag for AppLog messages from this dialog.
     */
    private static final String TAG = SearchDialog.class.getName();

    private final AppCompatActivity activity;
    private final SearchResultsDialog resultsDialog;
    private final Geocoder geocoder;
    private final ProgressBar progressBar;

    private final View layout;
    private final EditText searchInput;
    private final Button searchButton;

    /**
     * Constructor.
     *
     * @param activity the activity looking for result
     * @param resultsDialog the dialog result to be about to be shown
     * @param progressBar the bar showing processing indicator
     */
    public SearchDialog(final AppCompatActivity activity, final SearchResultsDialog resultsDialog, final ProgressBar progressBar) {
        this.activity = activity;
        this.resultsDialog = resultsDialog;
        this.progressBar = progressBar;

        this.layout = activity.findViewById(R.id.searchDialogLayout);
        this.searchInput = (EditText)activity.findViewById(R.id.location_to_search);
        this.searchButton = (Button)activity.findViewById(R.id.buttonSearch);

        this.geocoder = new Geocoder(activity);

        // clear text when the text is long-clicked
        this.searchInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchInput.setText("");
                return true;
            }
        });

        registerListeners();
    }

    /**
     * Performs actual search.
     */
    private void performSearch() {
        final String location = this.searchInput.getText().toString();
        AppLog.debug(TAG, String.format("Searching for location %s", location));
        // The dialog is hidden and the progress bar shown on the UI thread; the geocoder call
        // blocks, so it runs on its own thread and hands its answer back to the UI thread.
        hide();

        // Show progress wheel
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.debug(TAG, "Service state " + Geocoder.isPresent());

                    // Asks for at most 15 matches.
                    final List<Address> foundAddressList = geocoder.getFromLocationName(location, 15);
                    AppLog.debug(TAG, String.format("Addresses found %s", foundAddressList));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hide
                            progressBar.setVisibility(View.GONE);
                            if (!AppUtils.isListEmpty(foundAddressList)) {
                                resultsDialog.showResults(foundAddressList);
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.search_not_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (IOException e) {
                    AppLog.errorWithCause(TAG, "Error while calling geocoder", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, activity.getString(R.string.err_service_not_available_repeatedly), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void registerListeners() {
        AppLog.debug(TAG, "Registering events");
        // register button click
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden before the search so it does not cover the results.
                if (!AppUtils.isStringEmpty(SearchDialog.this.searchInput.getText().toString())) {
                    AppLog.debug(TAG, "Processing search dialog");

                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null && activity.getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }

                    performSearch();
                } else {
                    Toast.makeText(activity, R.string.warn_no_input, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hides the dialog layout.
     */
    public void hide() {
        this.layout.setVisibility(View.GONE);
    }

    /**
     * Gets current visibility state.
     *
     * @return <code>true</code> if the dialog layout is visible, otherwise <code>false</code>
     */
    public boolean isVisible() {
        return this.layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles visibility of the dialog layout.
     */
    public void toggle() {
        // check internet connection and do nothing if not
        if (AppUtils.isNetworkAvailable(this.activity)) {
            // geocoding service present check
            if (!Geocoder.isPresent()) {
                Toast.makeText(activity, activity.getString(R.string.err_service_not_available), Toast.LENGTH_SHORT).show();
            }
            else {
                // toggle layout visibility
                final boolean visible = this.layout.getVisibility() == View.VISIBLE;
                this.layout.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        } else {
            Toast.makeText(this.activity, R.string.err_not_online, Toast.LENGTH_SHORT).show();
        }
    }

}
