// Stand-in for Google Play services' fused location provider (a device service): lastLocation
// answers, as a real Task, the freshest last known fix of Android's LocationManager, or null.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
  val lastLocation: Task<Location?>
    get() {
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val freshest = locationManager.getProviders(true)
        .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
      return Tasks.forResult(freshest)
    }
}
