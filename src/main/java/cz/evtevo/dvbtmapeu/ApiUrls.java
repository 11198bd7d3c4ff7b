/*
 * Holds the remote endpoint templates. Each constant is built once from a scheme chosen by the
 * inherited isAtMostKitKatWatch flag: http when it is true, https otherwise. Callers fill the %s
 * placeholders with String.format.
 */
package cz.evtevo.dvbtmapeu;

import app.common.VersionGate;

public interface ApiUrls
    extends VersionGate
{
    // protocol selected by the version flag
    String httpScheme = ( isAtMostKitKatWatch ? "http" : "https" );

    String logoUrl = httpScheme + "://www.tvcoverage.example/%s";

    String apiBaseUrl = httpScheme + "://api.tvcoverage.example/rest/transmitters";
    String myPosImageryUrl = apiBaseUrl + "/myposimagery/get?lat=%s&lon=%s&zoom=%s&width=%s&height=%s";
    /**
     * The placeholders are filled in this order: transmitter lat, lon and height, then user lat,
     * lon and height, then the curvature and refraction flags.
     */
    String profileUrl = apiBaseUrl + "/profile/get?lat1=%s&lon1=%s&height1=%s&lat2=%s&lon2=%s&height2=%s&curved=%s&refraction=%s";

    String transmittersUrl = apiBaseUrl + "/search";
    String altitudeUrl = apiBaseUrl + "/altitude";
    String checkVersionUrl = apiBaseUrl + "/checkversion";
    String kmlUrl = httpScheme + "://www.tvcoverage.example/kml/ch%s.kml";
}
