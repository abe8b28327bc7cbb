package com.cyvevia.gpslocation.common;

import java.util.Locale;

/**
 * Formats a WGS84 position for display and sharing: decimal degrees, degrees with minutes and
 * seconds, UTM and MGRS. Latitude/longitude formats take one coordinate; the boolean picks the
 * hemisphere letters (N/S for latitude, E/W for longitude).
 */
public class CoordinateConverter {

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final String[] COLUMNS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};

    /** Signed decimal degrees, e.g. "-33.856784". */
    public static String decDegs(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** Decimal degrees to seven places after the hemisphere letter, e.g. "S33.8567840°". */
    public static String decDegsMicro(double value, boolean isLatitude) {
        return String.format(Locale.US, "%s%.7f°", hemisphere(value, isLatitude), Math.abs(value));
    }

    /** Degrees and decimal minutes, e.g. "N48°51.5022'". */
    public static String decMins(double value, boolean isLatitude) {
        long t = Math.round(Math.abs(value) * 600000);
        return String.format(Locale.US, "%s%d°%07.4f'", hemisphere(value, isLatitude), t / 600000, t % 600000 / 10000.0);
    }

    /** Degrees, minutes and whole seconds, e.g. "N48°51'30\"". */
    public static String degMinSecs(double value, boolean isLatitude) {
        long t = Math.round(Math.abs(value) * 3600);
        return String.format(Locale.US, "%s%d°%02d'%02d\"", hemisphere(value, isLatitude), t / 3600, t / 60 % 60, t % 60);
    }

    /** Degrees, minutes and seconds to two places, e.g. "N48°51'30.13\"". */
    public static String decMinSecs(double value, boolean isLatitude) {
        long t = Math.round(Math.abs(value) * 360000);
        return String.format(Locale.US, "%s%d°%02d'%05.2f\"", hemisphere(value, isLatitude), t / 360000, t / 6000 % 60, t % 6000 / 100.0);
    }

    /** UTM zone, latitude band, easting and northing in whole metres, e.g. "31U 448252 5411933". */
    public static String utmFromLatLon(double lat, double lon) {
        double[] utm = utm(lat, lon);
        return String.format(Locale.US, "%d%c %d %d", (int) utm[0], band(lat), Math.round(utm[1]), Math.round(utm[2]));
    }

    /** MGRS grid zone, 100 km square and 1 m easting/northing (truncated), e.g. "31U DQ 48251 11932". */
    public static String mgrsFromLatLon(double lat, double lon) {
        double[] utm = utm(lat, lon);
        int zone = (int) utm[0];
        long e = (long) utm[1], n = (long) utm[2];
        char column = COLUMNS[(zone - 1) % 3].charAt((int) (e / 100000) - 1);
        char row = ROWS.charAt((int) ((n / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
        return String.format(Locale.US, "%d%c %c%c %05d %05d", zone, band(lat), column, row, e % 100000, n % 100000);
    }

    private static String hemisphere(double value, boolean isLatitude) {
        return isLatitude ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E");
    }

    /** The 8° latitude band letter; beyond 80°S and 84°N the outer letters are kept. */
    private static char band(double lat) {
        return BANDS.charAt(Math.max(0, Math.min(20, (int) Math.floor((lat + 80) / 8))));
    }

    /** Zone, easting and northing: transverse Mercator on WGS84 by Krüger's series, k0 = 0.9996. */
    private static double[] utm(double lat, double lon) {
        int zone = (int) Math.floor((lon + 180) / 6) % 60 + 1;
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12)
            zone = 32;
        if (lat >= 72 && lon >= 0 && lon < 42)
            zone = 31 + 2 * (int) ((lon + 3) / 12);
        double f = 1 / 298.257223563, n = f / (2 - f);
        double a = 6378137 / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double[] alpha = {n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240};
        double sin = Math.sin(Math.toRadians(lat)), dLon = Math.toRadians(lon - zone * 6 + 183);
        double c = 2 * Math.sqrt(n) / (1 + n);
        double t = Math.sinh(atanh(sin) - c * atanh(c * sin));
        double xi = Math.atan2(t, Math.cos(dLon)), eta = atanh(Math.sin(dLon) / Math.sqrt(1 + t * t));
        double x = eta, y = xi;
        for (int j = 1; j <= 3; j++) {
            x += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            y += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        return new double[]{zone, 500000 + 0.9996 * a * x, (lat < 0 ? 10000000 : 0) + 0.9996 * a * y};
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
