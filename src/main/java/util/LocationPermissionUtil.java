/*
 * One static check of the system location settings, to tell whether a BLE scan can find anything.
 */
package util;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location services state; BLE scans find nothing while location is off.
 */
public class LocationPermissionUtil {

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; e.g. GPS off with network location on gives true, and only
        // both off gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
