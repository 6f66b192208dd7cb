/*
 * Tracks the device position from the GPS provider. The constructor registers a listener for
 * updates at most every 300000 ms (five minutes), with no minimum distance. The listener keeps the
 * latest fix and an availability flag. getCoords returns that fix when both are set, otherwise the
 * last known GPS fix, otherwise a location at 0,0. stop unregisters the listener.
 */
package com.altarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class GPS {

  double latitude;
  double longitude;
  private final Context context;
  private LocationManager locationManager;
  private Location _location=null;

  boolean locationAvailable;

  public GPS(Context context) {
    this.context=context;
    locationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    if (locationManager != null) {

          try {

              // locationListener is a field initializer, so it already exists here. A
              // RuntimeException such as a SecurityException from missing permission is swallowed,
              // and getCoords then relies on its fallbacks.
              locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 300000, 0f,
                      locationListener);

          } catch (RuntimeException ex) {

          }

    }


  }


  /**
   * The cached fix is used only after onStatusChanged has reported AVAILABLE; until then each call
   * queries getLastKnownLocation. If neither fine nor coarse permission is granted, or no last
   * known fix exists, it returns a new "gps" Location at 0,0.
   */
  public Location getCoords(){
    if(locationAvailable&&_location!=null){
      return _location;
    }
    else{
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        Location loc = new Location("gps");
        loc.setLatitude(0);
        loc.setLongitude(0);
        return loc;
      }

      Location lastKnownLocationGPS = locationManager.getLastKnownLocation("gps");

      if(null==lastKnownLocationGPS) {
        Location loc = new Location("gps");
        loc.setLatitude(0);
        loc.setLongitude(0);
        return loc;
      }


      return lastKnownLocationGPS;
    }

  }


    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

  LocationListener locationListener=new LocationListener() {

    @Override
    public void onLocationChanged(Location location) {
      _location = location;
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      Log.v("GPS","loc change: "+longitude+", "+latitude);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
      // Only these three statuses change the flag; OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both
      // clear it.
      switch (status) {
        case LocationProvider.AVAILABLE:
          locationAvailable=true;
          break;
        case LocationProvider.OUT_OF_SERVICE:
          locationAvailable=false;
          break;

        case LocationProvider.TEMPORARILY_UNAVAILABLE:
          locationAvailable=false;
          break;

      }

    }

  };
}
