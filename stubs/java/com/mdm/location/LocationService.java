// Stand-in for the MDM location service system app (package com.mdm.location).
package com.mdm.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the MDM location service app (package com.mdm.location, started by action
 * "com.mdm.location.service"). Between the broadcasts "bd.start.location" and "bd.stop.location"
 * it follows the device's GPS provider and broadcasts each fix as "bd.request.location" with the
 * string extras latitude, lontitude, time ("yyyy-MM-dd HH:mm:ss"), radius (accuracy in metres)
 * and msg (the provider).
 */
public class LocationService extends Service {
    private LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Intent fix = new Intent("bd.request.location");
            fix.putExtra("latitude", String.valueOf(location.getLatitude()));
            fix.putExtra("lontitude", String.valueOf(location.getLongitude()));
            fix.putExtra("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime())));
            fix.putExtra("radius", String.valueOf(location.getAccuracy()));
            fix.putExtra("msg", location.getProvider());
            sendBroadcast(fix);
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
    };

    private final BroadcastReceiver control = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bd.start.location".equals(intent.getAction())) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
            } else {
                locationManager.removeUpdates(listener);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter("bd.start.location");
        filter.addAction("bd.stop.location");
        registerReceiver(control, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(control);
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
