/*
 * Builds a borderless about dialog that fills in the app version and current year and hides the
 * platform title divider. A tap on the dialog or the logo closes it, and a long press on the logo
 * shares a device identifier through a chooser.
 */
package cz.evtevo.dvbtmapeu.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.settings.AppVersion;
import app.common.AppUtils;

import java.util.Calendar;

/**
 * The dialog which shows/hides the about window.
 * @see Dialog
 */
public class AboutDialog extends Dialog implements ApiUrls {

    /**
     * The constructor which set init layout and values
     * @param activity The activity which shows dialog
     */
    public AboutDialog(final AppCompatActivity activity) {
        super(activity, R.style.TransparentDialogNoTitle);

        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.about_dialog);

        TextView version = (TextView)findViewById(R.id.version);
        // The ##VERSION## placeholder is replaced before HTML parsing, so the inserted label is
        // rendered together with the string's markup.
        version.setText(HtmlCompat.fromHtml(activity.getResources().getString(R.string.info_l1).replace("##VERSION##", "" + AppVersion.getInstance().getLabel(activity)), HtmlCompat.FROM_HTML_MODE_LEGACY));

        TextView copyright = (TextView)findViewById(R.id.copyright);
        // The year is read from the device clock each time the dialog is built.
        copyright.setText(HtmlCompat.fromHtml(activity.getResources().getString(R.string.copyright).replace("##YEAR##", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // getIdentifier yields 0 when no such view exists, and then nothing is found, hence the
        // null check; the colour 0 is fully transparent.
        int dividerId = getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = findViewById(dividerId);
        if(divider!=null) divider.setBackgroundColor(0);

        findViewById(R.id.aboutDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only the Android ID is shared, with the app name as subject; returning false
                // leaves the long press unmarked as handled.
                String deviceData = AppUtils.getAndroidId(activity);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, deviceData);
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share)));
                return false;
            }
        });
    }
}
