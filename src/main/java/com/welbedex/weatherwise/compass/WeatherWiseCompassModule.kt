/*
 * Streams compass headings to JavaScript as headingChanged events, built from the rotation-vector
 * sensor or, failing that, from accelerometer plus magnetometer readings. startWatching checks
 * location permission, builds a geomagnetic model from a location, picks a sensor mode and
 * registers this module as listener. onSensorChanged routes each event by mode into a rotation
 * matrix that dispatchHeading throttles, remaps for the display rotation and turns into magnetic
 * and true headings. stopWatchingInternal unregisters and resets all session state, and runs on
 * stop, on destroy and at the start of every startWatching.
 */
package com.welbedex.weatherwise.compass

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val HEADING_EVENT_NAME = "headingChanged"

private const val DEFAULT_UPDATE_INTERVAL_MS = 200

private const val MIN_UPDATE_INTERVAL_MS = 16

class WeatherWiseCompassModule : Module(), SensorEventListener {
  private lateinit var context: Context
  private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
  private lateinit var locationManager: LocationManager
  private lateinit var sensorManager: SensorManager
  /**
   * Null until a location is found, and reset on stop; while null, trueHeading is sent as -1.
   */
  private var geomagneticField: GeomagneticField? = null
  /**
   * Both flags must be true before the accelerometer/magnetometer path computes a matrix, so no
   * heading is sent until each sensor has reported once since start.
   */
  private var hasGravity = false
  private var hasMagnetic = false
  private var isWatching = false
  private var lastAccuracy = 0
  /**
   * Throttle timestamp; zero after stop so the first event of a new session passes the interval
   * check.
   */
  private var lastHeadingSentAtMs = 0L
  private var sensorMode: SensorMode? = null
  private val gravity = FloatArray(3)
  private val magnetic = FloatArray(3)
  /**
   * Reused for every event: remapRotationMatrixForDisplay returns this array itself, so its
   * contents are overwritten by the next event.
   */
  private val remappedRotationMatrix = FloatArray(9)
  private val rotationMatrix = FloatArray(9)
  private var updateIntervalMs = DEFAULT_UPDATE_INTERVAL_MILLISECONDS

  override fun definition() = ModuleDefinition {
    Name("WeatherWiseCompass")
    Events(EVENT_NAME)

    OnCreate {
      // Module creation fails if the React context is gone or either system service cannot be
      // obtained.
      context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
      locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: throw IllegalStateException("Location manager is unavailable.")
      sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        ?: throw IllegalStateException("Sensor manager is unavailable.")
    }

    OnDestroy {
      stopWatchingInternal()
    }

    OnStopObserving {
      stopWatchingInternal()
    }

    // Stopping first prevents a second registration when called while already running; the
    // permission check then throws before any sensor is registered.
    AsyncFunction("startWatching") { intervalMs: Int? ->
      stopWatchingInternal()
      ensureForegroundLocationPermission()
      // May complete asynchronously through the fused client, so early events can carry
      // trueHeading -1 until the field is set.
      refreshGeomagneticField()
      updateIntervalMs = sanitizeIntervalMs(intervalMs)

      // Rotation vector is tried first; if neither mode registers, the call rejects and isWatching
      // stays false.
      sensorMode = if (startRotationVectorUpdates(updateIntervalMs)) {
        SensorMode.ROTATION_VECTOR
      } else if (startAccelerometerMagneticUpdates(updateIntervalMs)) {
        SensorMode.ACCELEROMETER_MAGNETIC
      } else {
        throw IllegalStateException("Compass sensors are unavailable on this device.")
      }
      isWatching = true
    }

    AsyncFunction("stopWatching") {
      stopWatchingInternal()
    }
  }

  /**
   * Events arriving after a stop, when sensorMode is null, are ignored.
   */
  override fun onSensorChanged(event: SensorEvent) {
    when (sensorMode) {
      SensorMode.ROTATION_VECTOR -> handleRotationVectorEvent(event)
      SensorMode.ACCELEROMETER_MAGNETIC -> handleAccelerometerMagneticEvent(event)
      null -> Unit
    }
  }

  /**
   * Clamping maps values outside the status range, such as -1, to unreliable (0) or high (3).
   */
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    lastAccuracy = accuracy.coerceIn(
      SensorManager.SENSOR_STATUS_UNRELIABLE,
      SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    )
  }

  private fun handleRotationVectorEvent(event: SensorEvent) {
    if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) {
      return
    }

    lastAccuracy = event.accuracy.coerceIn(
      SensorManager.SENSOR_STATUS_UNRELIABLE,
      SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    )

    // Converts the rotation-vector values into a 3x3 matrix, since the target array has nine
    // entries.
    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
    dispatchHeading(rotationMatrix)
  }

  private fun handleAccelerometerMagneticEvent(event: SensorEvent) {
    when (event.sensor.type) {
      Sensor.TYPE_ACCELEROMETER -> {
        event.values.copyInto(gravity)
        hasGravity = true
      }

      Sensor.TYPE_MAGNETIC_FIELD -> {
        event.values.copyInto(magnetic)
        hasMagnetic = true
        lastAccuracy = event.accuracy.coerceIn(
          SensorManager.SENSOR_STATUS_UNRELIABLE,
          SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        )
      }

      else -> return
    }

    // getRotationMatrix returns false when it cannot build a matrix from the readings, and then no
    // heading is sent for this event.
    if (
      hasGravity &&
      hasMagnetic &&
      SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magnetic)
    ) {
      dispatchHeading(rotationMatrix)
    }
  }

  private fun dispatchHeading(sourceRotationMatrix: FloatArray) {
    val now = System.currentTimeMillis()
    // With a 200 ms interval and the last send at 1000, an event at 1150 is dropped and one at
    // 1200 is sent; dropped events have still updated the sensor buffers.
    if (now - lastHeadingSentAtMs < updateIntervalMs) {
      return
    }

    val remappedMatrix = remapRotationMatrixForDisplay(sourceRotationMatrix)
    val magneticHeading = CompassHeadingMath.headingFromRemappedRotationMatrix(remappedMatrix)
    val trueHeading = trueHeadingFromMagneticHeading(magneticHeading)

    lastHeadingSentAtMs = now
    sendEvent(
      EVENT_NAME,
      bundleOf(
        "accuracy" to lastAccuracy,
        "magHeading" to magneticHeading.toDouble(),
        "trueHeading" to trueHeading.toDouble()
      )
    )
  }

  /**
   * Each non-zero display rotation gets its own axis pair for remapCoordinateSystem; rotation 0
   * and any other value copy the matrix unchanged.
   */
  private fun remapRotationMatrixForDisplay(sourceRotationMatrix: FloatArray): FloatArray {
    val remapped = when (getDisplayRotation()) {
      Surface.ROTATION_90 ->
        SensorManager.remapCoordinateSystem(
          sourceRotationMatrix,
          SensorManager.AXIS_Y,
          SensorManager.AXIS_MINUS_X,
          remappedRotationMatrix
        )

      Surface.ROTATION_180 ->
        SensorManager.remapCoordinateSystem(
          sourceRotationMatrix,
          SensorManager.AXIS_MINUS_X,
          SensorManager.AXIS_MINUS_Y,
          remappedRotationMatrix
        )

      Surface.ROTATION_270 ->
        SensorManager.remapCoordinateSystem(
          sourceRotationMatrix,
          SensorManager.AXIS_MINUS_Y,
          SensorManager.AXIS_X,
          remappedRotationMatrix
        )

      else -> {
        sourceRotationMatrix.copyInto(remappedRotationMatrix)
        true
      }
    }

    // If remapping fails, the unremapped matrix is used rather than stale buffer contents.
    if (!remapped) {
      sourceRotationMatrix.copyInto(remappedRotationMatrix)
    }

    return remappedRotationMatrix
  }

  private fun getDisplayRotation(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      appContext.currentActivity?.display?.rotation ?: Surface.ROTATION_0
    } else {
      @Suppress("DEPRECATION")
      (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
        ?.defaultDisplay
        ?.rotation
        ?: Surface.ROTATION_0
    }

  private fun trueHeadingFromMagneticHeading(magneticHeading: Float): Float {
    // Declination is added and the sum wrapped to 0..360: magnetic 350 with declination 15 gives
    // 365, sent as 5.
    val geomagneticField = geomagneticField ?: return INVALID_HEADING
    // `GeomagneticField.getDeclination()` converts magnetic north to true north.
    return normalizeHeading(magneticHeading + geomagneticField.declination)
  }

  /**
   * Cleared first so a field from an older location is not kept; the newest last-known location
   * from enabled providers wins, and the fused client is asked only when none exists.
   */
  private fun refreshGeomagneticField() {
    geomagneticField = null

    val bestAvailableLocation = getLastKnownLocation()
    if (bestAvailableLocation != null) {
      updateGeomagneticField(bestAvailableLocation)
      return
    }

    fusedLocationProviderClient.lastLocation
      .addOnSuccessListener { location ->
        updateGeomagneticField(location)
      }
      .addOnFailureListener {
        geomagneticField = null
      }
  }

  private fun ensureForegroundLocationPermission() {
    val hasFineLocationPermission =
      ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val hasCoarseLocationPermission =
      ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    if (!hasFineLocationPermission && !hasCoarseLocationPermission) {
      throw IllegalStateException("Location permission is required to start the compass.")
    }
  }

  /**
   * Providers that throw or have no fix are skipped; the location with the largest timestamp is
   * returned, or null if none.
   */
  private fun getLastKnownLocation(): Location? =
    locationManager.getProviders(true)
      .asSequence()
      .mapNotNull { provider ->
        runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
      }
      .maxByOrNull { location ->
        locationTimestampMillis(location)
      }

  private fun locationTimestampMillis(location: Location): Long =
    location.time

  /**
   * A null location from the fused client clears the field; otherwise the model is evaluated at
   * the current time for the location's latitude, longitude and altitude.
   */
  private fun updateGeomagneticField(location: Location?) {
    if (location == null) {
      geomagneticField = null
      return
    }

    geomagneticField = GeomagneticField(
      location.latitude.toFloat(),
      location.longitude.toFloat(),
      location.altitude.toFloat(),
      System.currentTimeMillis()
    )
  }

  private fun startRotationVectorUpdates(intervalMs: Int): Boolean {
    // Returns false, letting startWatching fall back, when the sensor is missing or registration
    // fails.
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return false
    return sensorManager.registerListener(
      this,
      sensor,
      intervalMs.toSamplingPeriodUs()
    )
  }

  private fun startAccelerometerMagneticUpdates(intervalMs: Int): Boolean {
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return false
    val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ?: return false
    val samplingPeriodUs = intervalMs.toSamplingPeriodUs()
    val accelerometerRegistered = sensorManager.registerListener(
      this,
      accelerometer,
      samplingPeriodUs
    )
    val magnetometerRegistered = sensorManager.registerListener(
      this,
      magnetometer,
      samplingPeriodUs
    )

    // If either registration fails, every sensor registered for this listener is removed, so a
    // half-registered fallback is not left active.
    if (accelerometerRegistered && magnetometerRegistered) {
      return true
    }

    sensorManager.unregisterListener(this)
    return false
  }

  private fun stopWatchingInternal() {
    // The isInitialized check lets this run even if OnCreate threw before the manager was set;
    // unregistering happens only while watching, but all state is reset either way.
    if (::sensorManager.isInitialized && isWatching) {
      sensorManager.unregisterListener(this)
    }

    isWatching = false
    sensorMode = null
    hasGravity = false
    hasMagnetic = false
    geomagneticField = null
    lastAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    lastHeadingSentAtMs = 0L
  }

  /**
   * Null, zero or negative give 200 ms; positive values below 16 become 16, so 10 gives 16 and 500
   * stays 500.
   */
  private fun sanitizeIntervalMs(intervalMs: Int?): Int =
    (intervalMs ?: DEFAULT_UPDATE_INTERVAL_MILLISECONDS)
      .takeIf { value -> value > 0 }
      ?.coerceAtLeast(MIN_UPDATE_INTERVAL_MILLISECONDS)
      ?: DEFAULT_UPDATE_INTERVAL_MILLISECONDS

  private fun normalizeHeading(heading: Float): Float =
    ((heading % FULL_CIRCLE_DEGREES) + FULL_CIRCLE_DEGREES) % FULL_CIRCLE_DEGREES

  /**
   * Milliseconds to microseconds for registerListener: 200 becomes 200000; larger results are
   * clamped to Int.MAX_VALUE.
   */
  private fun Int.toSamplingPeriodUs(): Int =
    (this.toLong() * 1_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

  private companion object {
    private const val DEFAULT_UPDATE_INTERVAL_MILLISECONDS = 200
    private const val EVENT_NAME = "headingChanged"
    private const val FULL_CIRCLE_DEGREES = 360f
    private const val INVALID_HEADING = -1f
    private const val MIN_UPDATE_INTERVAL_MILLISECONDS = 16
  }
}
