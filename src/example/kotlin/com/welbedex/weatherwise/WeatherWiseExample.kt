package com.welbedex.weatherwise

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetBase
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetFree
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetPlus
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetPro
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetSettingsFree
import expo.modules.ReactActivityDelegateWrapper
import java.io.FileOutputStream
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The README's example: plays the launcher, the JS side and the home screen against the app, with
 * the radar server stand-in, and prints what the user would see.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherWiseExample {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preference file the widgets and the WidgetPreferences module write and read; the prints
     * read it back to show what each native call stored.
     */
    private val prefs = app.getSharedPreferences("wxwise_radar_widget_prefs", Context.MODE_PRIVATE)
    /**
     * Work posted to the main thread runs only when this shadow is idled, so each step idles it
     * before reading results.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private val home = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun run() {
        RadarServer.ensureStarted()

        println("== The launcher starts the app")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Only this build gets an activity context with its own display, which the compass reads
        // for rotation; later broadcasts to the widgets keep the application context.
        val activity = withActivityContexts { Robolectric.buildActivity(MainActivity::class.java, launch).setup() }
        val js = activity.get().reactActivityDelegate as ReactActivityDelegateWrapper
        println("started ${activity.get().javaClass.simpleName}, component \"${js.delegate.startedComponentName}\"")
        println("native modules: ${js.delegate.nativeModules.keys}, Expo modules: ${js.expoModules.keys}")

        println("== The JS side sets the widget preferences (billing answers unpaid)")
        js.callNativeMethod("WidgetPreferences", "setMapStyle", "dark-v11")
        println("setMapStyle(\"dark-v11\") -> wxwise_map_style=${prefs.getString("wxwise_map_style", null)}")
        // One Product line and five Color lines, each a value followed by red, green and blue.
        val pal = "Product: BR\nColor: 10 0 120 255\nColor: 30 0 200 0\nColor: 45 255 220 0\nColor: 60 220 0 0\nColor: 70 255 0 255"
        js.callNativeMethod("WidgetPreferences", "setRadarColormapPal", "reflectivity", pal)
        println("setRadarColormapPal(\"reflectivity\", <5 colours>) -> REF_PAL stored: ${prefs.contains("REF_PAL")}")
        // A null level leaves no stored subscription, so the Plus and Pro widgets added later show
        // their subscribe overlay.
        js.callNativeMethod("WidgetPreferences", "setSubscriptionLevel", null)
        println("setSubscriptionLevel(null) -> rc_subscription_level=${prefs.getString("rc_subscription_level", null)}")
        // Delivers the update broadcasts that each setter sent before the compass step starts.
        looper.idle()

        println("== The JS side watches the compass")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With fine location granted and a GPS fix present, the compass can report a true heading
        // as well as a magnetic one.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 41.413
                longitude = -81.86
                time = System.currentTimeMillis()
            }
        )
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor must be registered before startWatching, which refuses to start when no
        // suitable sensor exists.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
        js.addListener("WeatherWiseCompass") { name, body -> println("$name $body") }
        // The 100 ms interval throttles events by wall-clock time, which is why the loop below
        // sleeps 150 ms between events.
        js.callAsyncFunction("WeatherWiseCompass", "startWatching", 100)
        for (heading in listOf(0.0, 90.0, 225.0)) {
            // A device lying flat, turned clockwise from magnetic north by `heading` degrees.
            val half = Math.toRadians(-heading) / 2
            println("sensor: device turned to $heading")
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                    .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).build()
            )
            // Sleeping longer than the 100 ms interval lets each of the three events through the
            // throttle.
            Thread.sleep(150)
        }
        js.callAsyncFunction("WeatherWiseCompass", "stopWatching")
        // Expected to print 0, since stopWatching unregisters the sensor listener.
        println("stopWatching: sensor listeners left ${shadowOf(sensors).listeners.size}")

        println("== The home screen adds a Free, a Plus and a Pro widget")
        val free = home.createWidget(WxWiseRadarWidgetFree::class.java, R.layout.wxwise_radar_widget)
        val plus = home.createWidget(WxWiseRadarWidgetPlus::class.java, R.layout.wxwise_radar_widget)
        val pro = home.createWidget(WxWiseRadarWidgetPro::class.java, R.layout.wxwise_radar_widget)
        // The call waits until the loading indicator hides; the !! requires that the Free widget
        // ends up showing a bitmap.
        val picture = awaitUpdate(free)!!
        FileOutputStream("target/free-widget.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for ((name, id) in listOf("Free" to free, "Plus" to plus, "Pro" to pro)) show(name, id)
        println("Free widget's picture written to target/free-widget.png")

        println("== The Free widget's settings button")
        // Clicking the view fires the widget's pending intent, which Robolectric records as the
        // next started activity; that intent builds the settings screen below.
        home.getViewFor(free).findViewById<View>(R.id.widget_settings).performClick()
        val settings = Robolectric.buildActivity(WxWiseRadarWidgetSettingsFree::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        val site = settings.findViewById<AutoCompleteTextView>(R.id.widget_site_input)
        site.setText("kbuf")
        // Losing focus is what triggers validation of the typed site.
        site.onFocusChangeListener.onFocusChange(site, false)
        val apply = settings.findViewById<Button>(R.id.widget_apply_button)
        looper.idleFor(java.time.Duration.ofMillis(600)) // the screen's 500 ms debounce
        // Enabling Apply can depend on work outside the looper, so this polls instead of idling
        // once.
        waitFor { apply.isEnabled }
        println("typed \"kbuf\", validated, Apply enabled: ${apply.isEnabled}")
        apply.performClick()
        looper.idle()
        println("result ${if (shadowOf(settings).resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}, " +
            "saved site_free=${prefs.getString("site_free", null)}")
        // Saving the site triggers another widget update; this waits for it before showing the new
        // site and scan time.
        awaitUpdate(free)
        show("Free", free)
    }

    /**
     * Polls for up to 60 s. Each round advances the looper 100 ms of virtual time and sleeps 100
     * ms of real time, so that both posted callbacks and background threads make progress. On
     * timeout it throws IllegalStateException.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            looper.idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    /** Waits while the widget shows its loading indicator; returns its picture, if any. */
    private fun awaitUpdate(id: Int): Bitmap? {
        waitFor { home.getViewFor(id).findViewById<View>(R.id.widget_loading).visibility != View.VISIBLE }
        return (home.getViewFor(id).findViewById<ImageView>(R.id.widget_image).drawable as? BitmapDrawable)?.bitmap
    }

    private fun show(name: String, id: Int) {
        val view = home.getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId).text
        fun shown(viewId: Int) = view.findViewById<View>(viewId).visibility == View.VISIBLE
        // This cast requires the widget to hold a BitmapDrawable in every state, including when
        // locked or loading.
        val picture = (view.findViewById<ImageView>(R.id.widget_image).drawable as BitmapDrawable).bitmap
        // The overlay is checked first, so a locked widget reports as locked even if its loading
        // view is also visible.
        val what = when {
            shown(R.id.widget_subscribe_overlay) -> "subscribe overlay (locked)"
            shown(R.id.widget_loading) -> "loading"
            else -> "radar picture ${picture.width}x${picture.height}"
        }
        println("$name widget $id: site ${text(R.id.widget_site)}, scan time ${text(R.id.widget_timestamp)}, shows $what")
    }
}
