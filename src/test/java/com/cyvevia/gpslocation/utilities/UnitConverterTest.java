/*
 * Checks each metric-to-imperial helper against exact factors, within 1e-9.
 */
package com.cyvevia.gpslocation.utilities;

import static com.cyvevia.gpslocation.utilities.UnitConverter.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {
    /** Metric to imperial readouts. */
    @Test
    public void converts() {
        assertEquals(3.2, meterToKm(3200), 1e-9);
        // At 1609.344 m to the mile and 0.3048 m to the foot, these inputs give whole results
        // exactly.
        assertEquals(2, meterToMiles(3218.688), 1e-9);
        assertEquals(10, meterToFeet(3.048), 1e-9);
        assertEquals(36, mpsToKmh(10), 1e-9);
        assertEquals(100, mpsToMph(44.704), 1e-9);
    }
}
