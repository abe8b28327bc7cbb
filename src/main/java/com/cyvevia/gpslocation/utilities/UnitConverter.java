package com.cyvevia.gpslocation.utilities;

/**
 * Converts the metric values that locations and the map give into the units the readouts show.
 */
public class UnitConverter {
    public static double meterToKm(double meter) {
        return meter / 1000.0;
    }

    public static double meterToMiles(double meter) {
        return meter / 1609.344;
    }

    public static double meterToFeet(double meter) {
        return meter / 0.3048;
    }

    public static double mpsToKmh(double mps) {
        return mps * 3.6;
    }

    public static double mpsToMph(double mps) {
        return mps * 3600.0 / 1609.344;
    }
}
