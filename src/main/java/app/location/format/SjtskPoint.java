/*
 * Converts a WGS-84 latitude and longitude into planar grid coordinates and formats them as text.
 * fromWgs84 runs a fixed chain, using its constants as given: geocentric coordinates, a datum
 * shift, new geodetic coordinates, then the projection. Each point stores the projected values
 * negated, and formatX and formatY negate them back when printing.
 */
package app.location.format;

import java.text.NumberFormat;

public final class SjtskPoint {
    /**
     * Shared by all points: exactly two decimals, no grouping separators, and the default locale's
     * decimal mark. So 1043567.8 prints as 1043567.80 where that mark is a point.
     */
    private static final NumberFormat FORMAT = NumberFormat.getInstance();

    static {
        FORMAT.setMaximumFractionDigits(2);
        FORMAT.setMinimumFractionDigits(2);
        FORMAT.setGroupingUsed(false);
    }

    private double xCoord;
    private double yCoord;

    public SjtskPoint(double xCoord, double yCoord) {
        this.xCoord = xCoord;
        this.yCoord = yCoord;
    }

    /**
     * Latitude and longitude are in degrees. The height enters X, Y and Z before the datum shift.
     */
    public static SjtskPoint fromWgs84(double latitude, double longitude, double height) {
        // WGS-84 geodetic coordinates to geocentric X, Y, Z
        double latitude1 = latitude * 0.017453292519943295;
        double longitude1 = 0.017453292519943295 * longitude;

        double e2 = 1.0 - Math.pow(0.9966471893352525, 2.0);
        double N = 6.378137E06 / Math.sqrt(1.0 - Math.pow(Math.sin(latitude1), 2.0) * e2);
        double NH = N + height;
        double X = Math.cos(latitude1) * NH * Math.cos(longitude1);
        double Y = NH * Math.cos(latitude1) * Math.sin(longitude1);
        double Z = ((1.0 - e2) * N + height) * Math.sin(latitude1);

        // Helmert transformation onto the Bessel ellipsoid
        double XS = (2.55065325768538e-05 * Y + X - Z * 7.692829566373672e-06) * 0.999996457 + -570.69;
        double YS = (-2.55065325768538e-05 * X + Y + Z * 2.423200589058494e-05) * 0.999996457 + -85.69;
        double ZS = (X * 7.692829566373672e-06 - Y * 2.423200589058494e-05 + Z) * 0.999996457 + -462.84;

        // geocentric coordinates to Bessel latitude and longitude
        double p = Math.sqrt(Math.pow(XS, 2.0) + Math.pow(YS, 2.0));
        double e21 = 1.0 - Math.pow(0.9966572268184174, 2.0);
        double theta = Math.atan(ZS * 1.0033539847919968 / p);
        double sinTheta = Math.sin(theta);
        double cosTheta = Math.cos(theta);
        double latitude2 = Math.atan((ZS + 1.0033539847919968 * e21 * 6.37739715508E06 * (sinTheta * sinTheta * sinTheta))
                / (p - e21 * 6.37739715508E06 * (cosTheta * cosTheta * cosTheta)));
        // Twice the arctangent of YS / (p + XS) is the half-angle form of the longitude, which
        // lands in the right quadrant without a separate sign test.
        double longitude2 = Math.atan(YS / (p + XS)) * 2.0;

        // Krovak projection
        double sinLatitude = Math.sin(latitude2);
        double eSinLatitude = sinLatitude * 0.081696831215303;
        double t = Math.exp(Math.log(Math.pow(sinLatitude + 1.0, 2.0) / (1.0 - Math.pow(sinLatitude, 2.0))
                * Math.exp(Math.log((1.0 - eSinLatitude) / (eSinLatitude + 1.0)) * 0.081696831215303)) * 1.000597498371542)
                * 1.00685001861538;
        double sinU = (t - 1.0) / (t + 1.0);
        double cosU = Math.sqrt(1.0 - sinU * sinU);
        double V = longitude2 * 1.000597498371542;
        double sinV = Math.sin(V);
        double cosV = Math.cos(V);
        double sinS = sinU * 0.863499969506341
                + 0.504348889819882 * cosU * (cosV * 0.907424504992097 + sinV * 0.420215144586493);
        // Only the non-negative root is used for the cosine. The epsilon step below uses atan(x /
        // sqrt(1 - x²)), which equals asin(x).
        double cosS = Math.sqrt(1.0 - sinS * sinS);
        double sinD = (cosV * 0.420215144586493 - sinV * 0.907424504992097) * cosU / cosS;
        double epsilon = Math.atan(sinD / Math.sqrt(1.0 - sinD * sinD)) * 0.97992470462083;
        double rho = Math.exp(Math.log((sinS + 1.0) / cosS) * -0.97992470462083) * 1.231023012797036E07;
        double xCoord = Math.sin(epsilon) * rho;
        double yCoord = rho * Math.cos(epsilon);

        // Both projected values are stored negated; the format methods undo this.
        return new SjtskPoint(-xCoord, -yCoord);
    }

    /**
     * Prints the projected x, since the stored value is its negative.
     */
    public String formatX() {
        return FORMAT.format(-xCoord);
    }

    /**
     * Prints the projected y in the same way, with two decimals and no grouping.
     */
    public String formatY() {
        return FORMAT.format(-yCoord);
    }
}
