/*
 * Latitude and longitude limits in radians, inherited as constants by implementing classes such as
 * GeoUtils.
 */
package app.location.format;

public interface RadianBounds {
    double RADIAN_SOUTH_POLE = Math.toRadians(-90);
    double RADIAN_NORTH_POLE = Math.toRadians(90);
    double RADIAN_WEST_MERIDIAN = Math.toRadians(-180);
    double RADIAN_EAST_MERIDIAN = Math.toRadians(180);
}
