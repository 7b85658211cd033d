/*
 * Forwards fused location updates to a LocationListener. startLocationUpdates registers one shared
 * callback with high accuracy, asking for a location every 120000 ms (2 minutes) and accepting one
 * as often as every 20000 ms (20 seconds). stopLocationUpdates removes that same callback
 * instance, so the two calls must pair up on one LocationHelper object. Null entries in a result
 * are skipped, and each remaining location reaches the listener in batch order.
 */
package se.garvera.play.util2

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationHelper(
  private val context: Context,
  private val appLocationCallback: LocationListener
) {
  private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
  /**
   * A single callback instance is kept so that removeLocationUpdates can find the registration
   * made by requestLocationUpdates.
   */
  private val locationCallback: LocationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
      for (location in locationResult.locations) {
        if (location == null) {
          continue
        }
        appLocationCallback.onLocationChanged(location)
      }
    }
  }
  private val locationRequest: LocationRequest = LocationRequest.create()
    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    .setInterval(120000)
    .setFastestInterval(20000)

  fun startLocationUpdates() {
    // Returns silently only when both fine and coarse location are denied; either permission alone
    // is enough to request updates.
    if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
      if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
        return
      }
    }
    // Passing null as the looper makes the client deliver results on the looper of the calling
    // thread.
    this.fusedClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null)
  }

  fun stopLocationUpdates() {
    this.fusedClient.removeLocationUpdates(this.locationCallback)
  }

  interface LocationListener {
    fun onLocationChanged(location: Location?)
  }
}
