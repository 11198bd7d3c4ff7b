/*
 * Map geometry helpers: the initial bearing between two points as 0 to 360 degrees, and a camera
 * move that frames a list of points.
 */
package app.location.format;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.List;

public class GeoUtils implements RadianBounds {
    /**
     * SphericalUtil returns degrees in [-180, 180). Negative values are wrapped by a full turn in
     * radians, so -90° becomes 270°.
     */
    public static double computeBearing(double fromLat, double fromLng, double toLat, double toLng) {
        double direction = Math.toRadians(SphericalUtil.computeHeading(
                new LatLng(fromLat, fromLng),
                new LatLng(toLat, toLng)));

        if (direction < 0) {
            direction = direction + 2 * Math.PI;
        }

        return Math.toDegrees(direction);
    }

    /**
     * Does nothing for a null or empty list. The bounds are fitted into half the display width and
     * height, with no padding.
     */
    public static void moveCameraToFit(Context context, GoogleMap googleMap, List<LatLng> latLngList) {
        if (latLngList != null && 0 < latLngList.size()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LatLng latLng : latLngList) {
                builder.include(latLng);
            }

            LatLngBounds bounds = builder.build();

            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width / 2, height / 2, 0));
        }
    }
}
