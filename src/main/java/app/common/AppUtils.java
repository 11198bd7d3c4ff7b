/*
 * Static helpers for the screens: screen size and density tests, a network check, posting a
 * notification on one shared channel, parsing coordinate text, scaling bitmaps, null-or-blank
 * checks and reading the device's Android ID.
 */
package app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.R;

import java.util.List;

/**
 * Helpers shared by the app's screens.
 */
public final class AppUtils {

    /**
     * Every notification posted by showNotification goes to this one channel.
     */
    private static final String CHANNEL_ID = "messages";

    private AppUtils() {
    }

    public static void applyTintList(View view, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(view, tint);
    }

    /**
     * Agrees with the layout-sw600dp resources.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the smaller of width and height in dp, so the answer does not
        // change when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; creating a channel whose ID already exists
            // does not add a second one, so every call here keeps the single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.transmitter)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        // The ID is the text's hash, so posting the same text again replaces the earlier
        // notification instead of adding another; different texts whose hashes are equal also
        // replace each other.
        manager.notify(text.hashCode(), builder.build());
    }

    /**
     * Reads "latitude,longitude".
     */
    public static LatLng parseLatLng(String value) {
        String[] parts = value.split(",");
        // Example: " 50.08 , 14.42" splits into " 50.08 " and " 14.42", which are trimmed and
        // parsed to LatLng(50.08, 14.42). Input without a comma throws
        // ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and
        // anything after a second comma is ignored.
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, double factor) {
        // Sizes are truncated toward zero: a 101 by 75 bitmap at factor 0.5 becomes 50 by 37;
        // filter=true smooths the scaled result.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                (int) (bitmap.getHeight() * factor), true);
    }

    public static boolean isHighDensityScreen(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isStringEmpty(String value) {
        // Whitespace-only text counts as empty, so "  " gives true, as does null.
        return value == null || value.trim().isEmpty();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
