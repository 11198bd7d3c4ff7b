package c.c.a;

/**
 * Stand-in for the shortened geo library class that GeoUtils calls (no registry serves it):
 * degree/radian conversion and the initial great-circle bearing.
 */
public final class a_2 {

    private a_2() {
    }

    /** Degrees to radians. */
    public static double a(double degrees) {
        return Math.toRadians(degrees);
    }

    /** Radians to degrees. */
    public static double b(double radians) {
        return Math.toDegrees(radians);
    }

    /** Initial great-circle bearing from point 1 to point 2, all in radians; result in -pi..pi. */
    public static double c(double lat1, double lng1, double lat2, double lng2) {
        double dLng = lng2 - lng1;
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.atan2(y, x);
    }
}
