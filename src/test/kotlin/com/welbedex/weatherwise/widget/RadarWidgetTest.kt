package com.welbedex.weatherwise.widget

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.welbedex.weatherwise.MainActivity
import com.welbedex.weatherwise.R
import com.welbedex.weatherwise.RadarServer
import com.welbedex.weatherwise.WidgetPreferencesModule
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wxwise_radar_widget_prefs", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun startServer() = RadarServer.ensureStarted()

    /** Waits until the widgets' shared fetch thread has run everything queued so far. */
    @After
    fun drainWidgetWork() {
        // The executor is a private static field reached by reflection.
        val executor = WxWiseRadarWidgetBase::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }.get(null) as ExecutorService
        // On a single fetch thread, an empty task finishes only after everything queued before it.
        // Idling the looper afterwards applies the views those fetches posted back.
        executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun add(provider: Class<out WxWiseRadarWidgetBase>) =
        widgets.createWidget(provider, R.layout.wxwise_radar_widget).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun view(id: Int) = widgets.getViewFor(id)

    private fun <T : View> Int.find(viewId: Int): T = view(this).findViewById(viewId)

    private fun Int.visible(viewId: Int) = find<View>(viewId).visibility == View.VISIBLE

    private fun picture(id: Int): Bitmap? {
        drainWidgetWork()
        // Only a 512-pixel-wide picture counts as a radar picture; any other bitmap, such as a
        // placeholder, gives null.
        return (id.find<ImageView>(R.id.widget_image).drawable as BitmapDrawable).bitmap.takeIf { it.width == 512 }
    }

    /**
     * Sends the broadcast explicitly to the provider class and idles so that it is received; the
     * default action is the periodic auto-update.
     */
    private fun update(provider: Class<out WxWiseRadarWidgetBase>, action: String = WxWiseRadarWidgetBase.ACTION_AUTO_UPDATE) {
        app.sendBroadcast(Intent(app, provider).setAction(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun freeWidgetShowsTheComposedRadarPictureAndArmsTheNextAlarm() {
        // Every radar value coloured magenta, so the radar layer can be told from map and labels.
        prefs.edit().putString("REF_PAL", "SolidColor: -40 255 0 255\nSolidColor: 100 255 0 255").apply()
        val id = add(WxWiseRadarWidgetFree::class.java)

        val picture = picture(id)!!
        assertEquals("KCLE", id.find<TextView>(R.id.widget_site).text.toString())
        assertTrue(id.find<TextView>(R.id.widget_timestamp).text.matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertFalse(id.visible(R.id.widget_loading))
        val pixels = IntArray(512 * 512).also { picture.getPixels(it, 0, 512, 0, 0, 512, 512) }
        // More than 1000 magenta pixels show that the radar layer was drawn with the stored
        // palette.
        assertTrue(pixels.count { it == 0xFFFF00FF.toInt() } > 1000)   // radar
        assertEquals(0xFFE8E4D8.toInt(), picture.getPixel(20, 480))      // navigation-style land
        assertTrue(pixels.count { it == 0xFF000000.toInt() } > 50)       // the station's label
        // Near the centre, the label's white edge is blended, so this pixel is not pure white.
        assertTrue(picture.getPixel(263, 256) != -1)                     // its half-white edge blends

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // The next update is armed about 180 s ahead of now, with a 1 s tolerance for the time the
        // fetch took.
        assertEquals(SystemClock.elapsedRealtime() + 180_000.0, alarm.triggerAtMs.toDouble(), 1_000.0)
    }

    @Test
    fun paidWidgetsStayLockedUntilTheJsSideStoresALevelOfTheirRank() {
        val plus = add(WxWiseRadarWidgetPlus::class.java)
        assertTrue(plus.visible(R.id.widget_subscribe_overlay))
        assertFalse(plus.visible(R.id.widget_loading))
        assertNull(picture(plus))
        // While a widget is locked, it stores no cached entry for itself.
        assertFalse(prefs.contains("cachedKey_plus1"))

        // A pro level outranks plus, so the Plus widget unlocks on its next update.
        WidgetPreferencesModule(ReactApplicationContext(app)).setSubscriptionLevel("pro")
        update(WxWiseRadarWidgetPlus::class.java)
        assertTrue(picture(plus) != null)
        assertFalse(plus.visible(R.id.widget_subscribe_overlay))
    }

    @Test
    fun refreshButtonIsDisabledAfterAPressUntilTheFetchSucceeds() {
        val id = add(WxWiseRadarWidgetFree::class.java)
        picture(id)

        id.find<View>(R.id.widget_refresh).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After a press, the refresh button stays disabled and dimmed to alpha 120 until the fetch
        // finishes; then it returns to 255.
        assertFalse(id.find<ImageView>(R.id.widget_refresh).isEnabled)
        assertEquals(120, id.find<ImageView>(R.id.widget_refresh).imageAlpha)

        picture(id)
        assertTrue(id.find<ImageView>(R.id.widget_refresh).isEnabled)
        assertEquals(255, id.find<ImageView>(R.id.widget_refresh).imageAlpha)
    }

    @Test
    fun locationMarkerIsDrawnAtTheFixOrPinnedToTheEdge() {
        WidgetPreferencesModule(ReactApplicationContext(app)).setSubscriptionLevel("pro")
        // Enables the location marker under the key read by the Pro widget added below.
        prefs.edit().putBoolean("showLocation_pro1", true).apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lon: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })

        // KCLE's box is lon -84.36..-79.36, lat 39.413..43.413, drawn on 512 x 512 pixels.
        fix(42.413, -80.61)
        val id = add(WxWiseRadarWidgetPro::class.java)
        // Lon -80.61 is 3.75 of the 5-degree span, 0.75 × 512 = 384. Lat 42.413 is 1 degree below
        // the top of the 4-degree span, 0.25 × 512 = 128.
        assertEquals(0xFFFF3B30.toInt(), picture(id)!!.getPixel(384, 128))

        fix(42.413, -70.0)
        update(WxWiseRadarWidgetPro::class.java)
        // Lon -70 lies beyond the east edge, so the marker is pinned at x 509, just inside the
        // 512-pixel width, at the same height.
        assertEquals(0xFFFF3B30.toInt(), picture(id)!!.getPixel(509, 128))
    }

    @Test
    fun buttonsOpenTheTiersSettingsAndTheApp() {
        val id = add(WxWiseRadarWidgetPlus::class.java)

        id.find<View>(R.id.widget_settings).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(WxWiseRadarWidgetSettingsPlus::class.java.name, settings.component!!.className)
        // The settings intent carries the widget's id, so the screen knows which widget to
        // configure.
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        id.find<View>(R.id.widget_open_app).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun removalCancelsTheAlarms() {
        val first = add(WxWiseRadarWidgetFree::class.java)
        add(WxWiseRadarWidgetFree::class.java)
        // Each widget arms its own alarm.
        assertEquals(2, alarms.scheduledAlarms.size)

        // Deleting one widget cancels only that widget's alarm.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WxWiseRadarWidgetFree::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alarms.scheduledAlarms.size)

        // Disabling the provider cancels the alarms of the remaining widgets.
        update(WxWiseRadarWidgetFree::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
