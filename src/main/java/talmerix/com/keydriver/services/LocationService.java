/*
 * Activities start and stop the service and clear shouldContinue before stopping it.
 * onStartCommand registers this listener once with each provider that is enabled at that moment.
 * Each fix updates the static coordinates that getLat and getLon read. While shouldContinue is
 * set, each fix is broadcast only to receivers that hold the app's permission. onDestroy removes
 * the listener.
 */
package talmerix.com.keydriver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import talmerix.com.keydriver.Manifest;

/**
 * Takes location updates from the enabled providers while running, keeps the last fix and
 * broadcasts each one to the app's activities as MY_LOCATION with "lat" and "lon".
 */
public class LocationService extends Service implements LocationListener {

    public static final String MY_LOCATION = "talmerix.com.keydriver.services.LocationService.MY_LOCATION";
    /**
     * 10000 ms and 10 metres, in the units that requestLocationUpdates takes, so updates come no
     * more often than every 10 seconds or 10 metres.
     */
    private static final long MIN_TIME = 10 * 1000;
    private static final float MIN_DISTANCE = 10;
    private static final String[] PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * Cleared by the activities before stopService; no fix is sent once it is false.
     */
    public static boolean shouldContinue = true;

    /**
     * Static, so the last fix stays readable after the service stops; both read 0 until the first
     * fix arrives.
     */
    private static double lat = 0, lon = 0;

    private LocationManager locationManager;

    public static double getLat() {
        return lat;
    }

    public static double getLon() {
        return lon;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start turns broadcasting back on, even on a service that is already running.
        shouldContinue = true;
        // Later starts skip registration, so the listener is not added to a provider twice.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : PROVIDERS) {
                // Only checked here: a provider enabled later is not used until the service is
                // created again, since onProviderEnabled does nothing.
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                try {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                } catch (SecurityException e) {
                    Log.e("LocationService", provider + ": " + e.getMessage());
                }
            }
        }
        // START_STICKY has the system restart the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
        // The coordinates are updated even while broadcasting is off.
        if (shouldContinue) {
            Intent intent = new Intent(MY_LOCATION);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            // Null only if the service never received a start; otherwise the listener is removed
            // from every provider it registered with.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }
}
