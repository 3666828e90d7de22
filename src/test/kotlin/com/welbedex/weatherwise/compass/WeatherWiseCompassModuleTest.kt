/*
 * Tests the WeatherWiseCompass Expo module through the activity's ReactActivityDelegateWrapper.
 * Each test registers fake sensors on the shadow SensorManager, grants location permission, and
 * calls startWatching with an interval. It then pushes sensor events and inspects the
 * headingChanged bundles collected by the listener installed in init; each bundle has magHeading,
 * trueHeading and accuracy. The activity is built with its own display so that the
 * display-rotation test can take effect.
 */
package com.welbedex.weatherwise.compass

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Surface
import com.welbedex.weatherwise.MainActivity
import com.welbedex.weatherwise.withActivityContexts
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class WeatherWiseCompassModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity, module and
     * event list.
     */
    private val activity = withActivityContexts { Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup() }
    private val js = activity.get().reactActivityDelegate as ReactActivityDelegateWrapper
    private val events = mutableListOf<Bundle>()

    init {
        // Only headingChanged events are kept. The !! requires every such event to carry a body.
        js.addListener("WeatherWiseCompass") { name, body -> if (name == "headingChanged") events += body!! }
    }

    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

    /**
     * Accuracy defaults to high unless a test passes another value.
     */
    private fun send(sensor: Sensor, vararg values: Float, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) =
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(accuracy).build()
        )

    private fun start(intervalMs: Int?) = js.callAsyncFunction("WeatherWiseCompass", "startWatching", intervalMs)

    /**
     * startWatching refuses to start without this grant.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

    // A rotation vector for a device lying flat with its top towards magnetic east.
    private val east = floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)

    @Test
    fun startWatchingEmitsMagneticAndTrueHeading() {
        grant()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.4
            longitude = -81.9
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)

        start(100)
        send(rotation, *east)

        val event = events.single()
        assertEquals(90.0, event.getDouble("magHeading"), 1e-3)
        val declination = GeomagneticField(41.4f, -81.9f, 0f, System.currentTimeMillis()).declination
        // True heading is magnetic heading plus declination, wrapped into 0 to 360. For example, a
        // declination of -8 gives 82.
        assertEquals((90.0 + declination + 360.0) % 360.0, event.getDouble("trueHeading"), 1e-3)
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, event.getInt("accuracy"))
    }

    @Test
    fun startWatchingRefusesWithoutPermissionOrSensors() {
        sensor(Sensor.TYPE_ROTATION_VECTOR)
        // With a rotation sensor present but no permission, the call throws. After the grant,
        // removing every sensor makes it throw again.
        assertThrows(IllegalStateException::class.java) { start(null) }
        grant()
        sensorManager.getSensorList(Sensor.TYPE_ALL).forEach { shadowOf(sensorManager).removeSensor(it) }
        assertThrows(IllegalStateException::class.java) { start(null) }
    }

    @Test
    fun fallsBackToAccelerometerAndMagnetometerWithoutLocation() {
        grant()
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD)

        start(null)
        send(accelerometer, 0f, 0f, 9.81f)
        // An accelerometer reading alone emits nothing; a heading needs a magnetometer reading as
        // well.
        assertTrue(events.isEmpty())
        // Flat, with magnetic north along the device's right edge: the top points west.
        send(magnetometer, 30f, 0f, -40f, accuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW)

        val event = events.single()
        assertEquals(270.0, event.getDouble("magHeading"), 1e-3)
        // With no location fix, trueHeading is reported as -1.
        assertEquals(-1.0, event.getDouble("trueHeading"), 0.0)
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, event.getInt("accuracy"))
    }

    @Test
    fun headingIsRemappedForTheDisplayRotation() {
        grant()
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        start(null)
        // The identity quaternion points the device north, and the 90° display rotation turns the
        // reported heading to 90.
        send(rotation, 0f, 0f, 0f, 1f)
        assertEquals(90.0, events.single().getDouble("magHeading"), 1e-3)
    }

    @Test
    fun intervalIsSanitisedAndThrottlesEvents() {
        grant()
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        // The throttle reads the wall clock, so these pauses are real.
        fun sendAfter(ms: Long) {
            Thread.sleep(ms)
            send(rotation, *east)
        }

        // The first two events arrive within 16 ms, so the second is dropped. The third comes 25
        // ms later and passes, giving 2 events.
        start(5) // raised to 16 ms
        sendAfter(0)
        sendAfter(0)
        sendAfter(25)
        assertEquals(2, events.size)

        events.clear()
        // A negative interval falls back to 200 ms. The event at 25 ms is dropped, and the one
        // about 225 ms after the first passes, again giving 2.
        start(-3) // 200 ms
        sendAfter(0)
        sendAfter(25)
        sendAfter(200)
        assertEquals(2, events.size)
    }

    @Test
    fun stopWatchingStopObservingAndDestroyStopTheSensors() {
        grant()
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        val module = js.expoModules.getValue("WeatherWiseCompass")
        val compass = shadowOf(sensorManager)

        start(null)
        js.callAsyncFunction("WeatherWiseCompass", "stopWatching")
        send(rotation, *east)
        assertTrue(events.isEmpty())
        assertTrue(compass.listeners.isEmpty())

        start(null)
        // Removing every JS listener also unregisters the sensors, even without a stopWatching
        // call.
        js.removeAllListeners("WeatherWiseCompass")
        assertTrue(compass.listeners.isEmpty())

        js.addListener("WeatherWiseCompass") { _, body -> events += body!! }
        start(null)
        // Destroying the activity stops the sensors, but the module still lists its async
        // functions afterwards.
        activity.destroy()
        assertTrue(compass.listeners.isEmpty())
        assertFalse(module.asyncFunctions.isEmpty())
    }
}
