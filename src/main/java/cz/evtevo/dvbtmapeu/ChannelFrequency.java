/*
 * Shows a reference table of TV channel numbers beside two frequency columns: VHF channels 5 to
 * 12, then UHF 21 to 69, each band under a bold header row. onCreate prepares the window and
 * analytics, then calls populateTable. populateTable builds the rows in order through addHeaderRow
 * and addChannelRows, which both append to the same TableLayout, while createCell gives every cell
 * its shared style. A banner ad is requested last.
 */
package cz.evtevo.dvbtmapeu;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

import app.ads.AdManager;
import app.common.AnalyticsTracker;
import app.common.AppUtils;

public class ChannelFrequency extends AppCompatActivity {

    /**
     * Application context used for colour lookups and the ad check. It stays null until onCreate
     * sets it, so the table cannot be built any earlier.
     */
    protected Context appContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        // Force landscape on tablet
        if (AppUtils.isTablet(appContext)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // Set appropriate layout
        setContentView(R.layout.channelfrequency);

        // Keeps the screen on
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Report statistics
        AnalyticsTracker.getInstance().trackPage(appContext, "/channelfrequency");

        // Populate
        populateTable();
    }

    private void populateTable() {

        addHeaderRow("VHF");

        // VHF rows start at 177.5 and step by 7, so channel 5 is 177.5 and channel 12 is 226.5.
        // fraction keeps the .5 visible in the third column.
        addChannelRows(5, 12, 177.5, 7, true);

        addHeaderRow("UHF");

        // UHF rows start at 474.0 and step by 8, ending at channel 69 with 474 + 48 × 8 = 858.
        // fraction is false, so the third column drops the decimal.
        addChannelRows(21, 69, 474.0, 8, false);

        // Show ad
        showBannerAd();
    }

    private void addHeaderRow(String text)
    {
        TableLayout table = findViewById(R.id.tableContainer);

        TableRow rowHead = new TableRow(this);
        TableRow.LayoutParams headParams = new TableRow.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headParams.setMargins(10, 15, 10, 15);

        TextView headText = createCell(text, false);
        headText.setTextColor(Color.WHITE);
        headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        headText.setTypeface(headText.getTypeface(), Typeface.BOLD);
        headText.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));

        TableRow.LayoutParams textParams = new TableRow.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A span of 3 stretches the header across all three data columns.
        textParams.span = 3;
        headText.setLayoutParams(textParams);
        rowHead.addView(headText);

        table.addView(rowHead, headParams);
    }

    private void addChannelRows(int chMin, int chMax, double frMin, int step, boolean fraction)
    {
        // Equal bounds still produce one row; only a reversed range is rejected.
        if (chMin > chMax)
            throw new IllegalArgumentException("Channel min must be min than max!");

        TableLayout table = findViewById(R.id.tableContainer);

        // frMin advances together with i, so on each pass it holds the frequency of channel i.
        for (int i = chMin; i <= chMax; i++, frMin += step) {

            // Odd channels get shaded cells. Multiples of ten are even, so their row highlight
            // never sits under shaded cells.
            boolean oddRow = ((i & 1) != 0);
            boolean zeroRow = ((i % 10) == 0);

            TableRow row = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 15, 10, 15);

            row.addView(createCell(String.valueOf(i), oddRow));
            // The second column is the value times 1000, truncated to an integer, so 177.5 becomes
            // 177500. The third column prints the value as is or truncated, so 474.0 shows as 474.
            row.addView(createCell(String.valueOf((int)(frMin * 1000)), oddRow));
            row.addView(createCell(fraction ? String.valueOf(frMin) : String.valueOf((int)frMin), oddRow));

            if (zeroRow) {
                row.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPrimaryTransparent));
            }

            table.addView(row, params);
        }
    }

    /**
     * Common style for every cell; shade adds the alternate background that addChannelRows uses
     * for odd channels.
     */
    private TextView createCell(String text, boolean shade)
    {
        TextView tv = new TextView(this);

        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setPadding(5, 2, 5, 2);
        tv.setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        if (shade) {
            tv.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPositionAccuracy));
        }

        return tv;
    }

    /**
     * Installs a large banner through the shared AdManager, gated on its isAdsAllowed result for
     * this context.
     */
    private void showBannerAd() {

        if (!AdManager.getInstance().isAdsAllowed(appContext)) {
            AdManager.getInstance().installBannerAd(this, AdSize.LARGE_BANNER);
        }
    }
}
