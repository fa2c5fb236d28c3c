/*
 * Copies each location fix into the shared renvidor coordinate fields; enabling, disabling or
 * changing provider status has no effect.
 */
package hu.renvidor.miskolc;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {
    GpsLocationListener() {
    }

    // coordinates are stored as microdegrees
    @Override
    public final void onLocationChanged(Location location) {
        // The cast drops any fraction, so latitude 48.5 becomes 48500000.
        renvidor.gpsLatitude = (int) (location.getLatitude() * 1.0E6d);
        renvidor.gpsLongitude = (int) (location.getLongitude() * 1.0E6d);
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
