package com.cyvevia.gpslocation.common;

import static com.cyvevia.gpslocation.common.CoordinateConverter.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Expected UTM and MGRS values come from GeographicLib's GeoConvert (-u, -m -p 0) and agree with
 * PROJ; the degree forms were worked out by hand (decimal arithmetic, half-up rounding).
 */
public class CoordinateConverterTest {

    /** All seven forms, latitude then longitude, as the screens show them. */
    private static void check(double lat, double lon, String... expected) {
        assertArrayEquals(expected, new String[]{
                decDegs(lat) + " " + decDegs(lon),
                decDegsMicro(lat, true) + " " + decDegsMicro(lon, false),
                decMins(lat, true) + " " + decMins(lon, false),
                degMinSecs(lat, true) + " " + degMinSecs(lon, false),
                decMinSecs(lat, true) + " " + decMinSecs(lon, false),
                utmFromLatLon(lat, lon),
                mgrsFromLatLon(lat, lon)});
    }

    @Test
    public void formatsPositionsInAllFourHemispheres() {
        // Odd and even zones, all three MGRS column sets; MGRS truncates where UTM rounds.
        check(48.858370, 2.294481, "48.858370 2.294481", "N48.8583700° E2.2944810°",
                "N48°51.5022' E2°17.6689'", "N48°51'30\" E2°17'40\"", "N48°51'30.13\" E2°17'40.13\"",
                "31U 448251 5411952", "31U DQ 48250 11951");
        check(40.689247, -74.044502, "40.689247 -74.044502", "N40.6892470° W74.0445020°",
                "N40°41.3548' W74°02.6701'", "N40°41'21\" W74°02'40\"", "N40°41'21.29\" W74°02'40.21\"",
                "18T 580736 4504700", "18T WL 80735 04700");
        check(-33.856784, 151.215297, "-33.856784 151.215297", "S33.8567840° E151.2152970°",
                "S33°51.4070' E151°12.9178'", "S33°51'24\" E151°12'55\"", "S33°51'24.42\" E151°12'55.07\"",
                "56H 334900 6252291", "56H LH 34900 52290");
        check(-22.951916, -43.210487, "-22.951916 -43.210487", "S22.9519160° W43.2104870°",
                "S22°57.1150' W43°12.6292'", "S22°57'07\" W43°12'38\"", "S22°57'06.90\" W43°12'37.75\"",
                "23K 683478 7460686", "23K PQ 83477 60685");
    }

    @Test
    public void usesNorwayAndSvalbardZones() {
        assertEquals("32V 297354 6700648", utmFromLatLon(60.3913, 5.3221));
        assertEquals("32V KN 97353 00648", mgrsFromLatLon(60.3913, 5.3221));
        assertEquals("33X 434019 8763187", utmFromLatLon(78.9236, 11.9222));
        assertEquals("33X VH 34019 63186", mgrsFromLatLon(78.9236, 11.9222));
    }

    @Test
    public void carriesRoundedSecondsIntoMinutesAndDegrees() {
        double lat = 10 + 59 / 60.0 + 59.9999 / 3600, lon = -(179 + 59 / 60.0 + 59.9999 / 3600);
        assertEquals("N11°00.0000' W180°00.0000'", decMins(lat, true) + " " + decMins(lon, false));
        assertEquals("N11°00'00\" W180°00'00\"", degMinSecs(lat, true) + " " + degMinSecs(lon, false));
        assertEquals("N11°00'00.00\" W180°00'00.00\"", decMinSecs(lat, true) + " " + decMinSecs(lon, false));
        // 12°30'59.6" S: whole seconds carry into the minute, hundredths do not.
        double south = -(12 + 30 / 60.0 + 59.6 / 3600);
        assertEquals("S12°31'00\"", degMinSecs(south, true));
        assertEquals("S12°30'59.60\"", decMinSecs(south, true));
    }
}
