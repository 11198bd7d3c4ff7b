/*
 * Turns a latitude and longitude into text in one of five styles and keeps the chosen style in
 * formatMode. The style is read from default shared preferences when the singleton is built.
 * getInstance registers it as a preference listener, so later changes switch the mode.
 * formatCoordinates picks the helper for the mode: the three degree styles format each axis
 * without sign and then append a hemisphere letter, while the two grid styles produce the whole
 * text themselves.
 */
package app.location.format;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;

import java.text.DecimalFormat;

import mil.nga.mgrs.MGRS;

/**
 * Singleton that formats coordinates in the style chosen in preferences: the saved style when it
 * is created, then each change. Without a saved style it is mode 1 (degrees, minutes, seconds).
 */
public final class CoordinateFormatter implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final CoordinateFormatter INSTANCE = new CoordinateFormatter();

    /**
     * 0 degrees and minutes, 1 degrees, minutes and seconds, 2 decimal degrees, 3 MGRS, 4
     * SjtskPoint grid. onSharedPreferenceChanged sets only these values, so one switch branch
     * always runs.
     */
    private int formatMode = 1;

    /**
     * Calls the listener directly with the style key, so the saved value is applied before any
     * change event.
     */
    private CoordinateFormatter() {
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(DVBTMapApplication.getInstance()),
                DVBTMapApplication.getInstance().getString(R.string.pref_title_coord_fmt));
    }

    /**
     * Uses the absolute value because the hemisphere letter carries the sign; digits and layout
     * come from string resources.
     */
    private String formatDegrees(double degrees) {
        double temp = degrees < 0 ? -degrees : degrees;

        DecimalFormat degreesFormat = new DecimalFormat(DVBTMapApplication.getInstance().getString(R.string.deg_fmt));

        return String.format(DVBTMapApplication.getInstance().getString(R.string.dd_fmt), degreesFormat.format(temp));
    }

    /**
     * Example: 14.25 gives deg 14 and 15.0 minutes before resource formatting.
     */
    private String formatDegreesMinutes(double degrees) {
        double temp = degrees < 0 ? -degrees : degrees;

        int deg = (int) Math.floor(temp);

        double tmp = (temp - deg) * 60.0D;

        DecimalFormat minutesFormat = new DecimalFormat(DVBTMapApplication.getInstance().getString(R.string.min_fmt));

        return String.format(DVBTMapApplication.getInstance().getString(R.string.ddm_fmt), deg, minutesFormat.format(tmp));
    }

    /**
     * Example: -50.5125 gives temp 50.5125, deg 50, tmp 30.75, min 30 and sec 45.0. The minus sign
     * is dropped, and formatCoordinates appends S.
     */
    private String formatDegreesMinutesSeconds(double degrees) {
        double temp = degrees < 0 ? -degrees : degrees;

        int deg = (int) Math.floor(temp);

        double tmp = (temp - deg) * 60.0D;
        int min = (int) Math.floor(tmp);
        double sec = (tmp - min) * 60.0D;

        DecimalFormat secondsFormat = new DecimalFormat(DVBTMapApplication.getInstance().getString(R.string.sec_fmt));

        return String.format(DVBTMapApplication.getInstance().getString(R.string.ddms_fmt), deg, min, secondsFormat.format(sec));
    }

    /**
     * Registers on every call, so style changes are followed only after getInstance has been
     * called at least once.
     */
    public static CoordinateFormatter getInstance() {
        return INSTANCE.registerPreferenceListener();
    }

    private String formatMgrs(double latitude, double longitude) {
        // MGRS.from takes longitude first, hence the reversed argument order.
        return MGRS.from(longitude, latitude).coordinate();
    }

    private CoordinateFormatter registerPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(DVBTMapApplication.getInstance()).registerOnSharedPreferenceChangeListener(this);

        return INSTANCE;
    }

    public String formatCoordinates(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder();

        String latitudeText = null;
        String longitudeText = null;

        switch (formatMode) {
            case 0:
                latitudeText = formatDegreesMinutes(latitude);
                longitudeText = formatDegreesMinutes(longitude);
                break;

            case 1:
                latitudeText = formatDegreesMinutesSeconds(latitude);
                longitudeText = formatDegreesMinutesSeconds(longitude);
                break;

            case 2:
                latitudeText = formatDegrees(latitude);
                longitudeText = formatDegrees(longitude);
                break;

            case 3:
                sb.append(formatMgrs(latitude, longitude));
                break;

            case 4:
                // The third argument is the height passed to SjtskPoint.fromWgs84.
                SjtskPoint point = SjtskPoint.fromWgs84(latitude, longitude, 430f);

                sb.append("x=").append(point.formatY()).append(" y=").append(point.formatX());
                break;
        }

        // Only the degree styles set both texts; the grid styles have already written the whole
        // result.
        if ((latitudeText != null) && (longitudeText != null)) {
            sb.append(latitudeText);

            // Exactly 0 is not positive, so the equator gets S and the prime meridian gets W.
            if (latitude > 0.0D) {
                sb.append("N");
            } else {
                sb.append("S");
            }

            sb.append(", ");

            sb.append(longitudeText);

            if (longitude > 0.0D) {
                sb.append("E");
            } else {
                sb.append("W");
            }
        }

        return sb.toString();
    }

    public String formatLatLng(LatLng latLng) {
        String result = "-";

        // Every position is formatted; only null gives "-".
        if (latLng != null) {
            result = formatCoordinates(latLng.latitude, latLng.longitude);
        }

        return result;
    }

    /**
     * Keys other than the style key are ignored, and a stored value that matches none of the known
     * styles leaves formatMode unchanged.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(DVBTMapApplication.getInstance().getString(R.string.pref_title_coord_fmt))) {
            String value = sharedPreferences.getString(key, DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_ddms));

            if (DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_dd).equals(value)) {
                formatMode = 2;
            } else if (DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_ddms).equals(value)) {
                formatMode = 1;
            } else if (DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_mgrs).equals(value)) {
                formatMode = 3;
            } else if (DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_ddm).equals(value)) {
                formatMode = 0;
            } else if (DVBTMapApplication.getInstance().getString(R.string.pref_value_coord_fmt_sjtsk).equals(value)) {
                formatMode = 4;
            }
        }
    }
}
