// Stand-in for play-services-location's LocationSettingsResponse: the result of a met settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
