/*
 * Opens the Free, Plus and Pro widget settings screens under Robolectric with a widget id in the
 * intent. It checks what each tier shows, what it loads from and saves to the shared preferences
 * file, site validation, slot switching, cancelling and the location permission prompt. The
 * screens work partly on a background executor and partly on the main looper after a delay. So
 * after each open or input, settle advances the looper clock, waits for the executor and drains
 * the looper again before anything is read. Preferences are written before a screen opens because
 * the screen loads them while opening.
 */
package com.welbedex.weatherwise.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.welbedex.weatherwise.MainActivity
import com.welbedex.weatherwise.R
import com.welbedex.weatherwise.RadarServer
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetSettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("wxwise_radar_widget_prefs", Context.MODE_PRIVATE)

    /**
     * Started before every test because each opened screen sends requests that settle waits for.
     */
    @Before
    fun startServer() = RadarServer.ensureStarted()

    /**
     * A null widgetId leaves the extra out of the intent. setup() runs create, start and resume,
     * and settle then lets the screen's first delayed work and requests finish.
     */
    private fun open(screen: Class<out WxWiseRadarWidgetSettingsBase>, widgetId: Int? = 7) = Robolectric.buildActivity(
        screen,
        Intent(app, screen).apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }
    ).setup().get().also { settle(it) }

    /** Lets the 500 ms validation debounce pass and the screen's requests come back. */
    private fun settle(screen: Activity) {
        val looper = shadowOf(Looper.getMainLooper())
        // Moving the looper's clock 600 ms runs the callbacks posted with the 500 ms delay.
        looper.idleFor(Duration.ofMillis(600))
        // The executor is private, so it is read by reflection from the given screen instance.
        val executor = WxWiseRadarWidgetSettingsBase::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }.get(screen) as ExecutorService
        // Waiting on an empty task returns once that task has run. On an executor that runs tasks
        // in order, the tasks queued ahead of it have finished by then.
        executor.submit {}.get()
        // Runs what the background work posted back to the main thread, so the results are on
        // screen before the assertions read them.
        looper.idle()
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.site() = findViewById<AutoCompleteTextView>(R.id.widget_site_input)

    private fun Activity.apply() = findViewById<Button>(R.id.widget_apply_button)

    @Test
    fun openLoadsTheSlotAndHidesWhatTheTierLacks() {
        // Without EXTRA_APPWIDGET_ID the screen finishes as soon as it opens.
        assertTrue(open(WxWiseRadarWidgetSettingsFree::class.java, widgetId = null).isFinishing)

        prefs.edit().putString("site_free", "KBUF").putString("updateIntervalSec_free", "600").apply()
        val free = open(WxWiseRadarWidgetSettingsFree::class.java)
        assertEquals("KBUF", free.site().text.toString())
        // The stored interval "600" selects the third entry, position 2, and that spinner stays
        // visible on Free.
        assertEquals(2, free.findViewById<Spinner>(R.id.widget_interval_spinner).selectedItemPosition)
        assertTrue(free.shown(R.id.widget_interval_spinner))
        // The Free screen hides the slot, product, style and location controls.
        for (id in listOf(R.id.widget_slot_spinner, R.id.widget_product_spinner, R.id.widget_style_spinner, R.id.widget_location_switch)) {
            assertFalse(free.shown(id))
        }
        // The site suggestions hold five station ids in alphabetical order, with the stored KBUF
        // among them.
        assertEquals(listOf("KBUF", "KCLE", "KDTX", "KILN", "KPBZ"), (0 until free.site().adapter.count).map { free.site().adapter.getItem(it) })

        // The product and location keys carry the slot suffix "_plus1", while the map style key
        // has no suffix at all. VEL0 maps to product position 1 and dark-v11 to style position 2.
        prefs.edit().putString("product_plus1", "VEL0").putString("wxwise_map_style", "dark-v11").putBoolean("showLocation_plus1", true).apply()
        val plus = open(WxWiseRadarWidgetSettingsPlus::class.java)
        assertEquals(1, plus.findViewById<Spinner>(R.id.widget_product_spinner).selectedItemPosition)
        assertEquals(2, plus.findViewById<Spinner>(R.id.widget_style_spinner).selectedItemPosition)
        assertTrue(plus.findViewById<Switch>(R.id.widget_location_switch).isChecked)
        // Plus hides the interval spinner, and its subtitle names the tier it needs.
        assertFalse(plus.shown(R.id.widget_interval_spinner))
        assertEquals("Requires Plus subscription", plus.findViewById<TextView>(R.id.widget_header_subtitle).text)
    }

    @Test
    fun validationKeepsApplyDisabledForAnUnsupportedPair() {
        // KILN with CC0 is a pair the validation rejects, so the product error shows and Apply
        // stays disabled.
        prefs.edit().putString("site_plus1", "KILN").putString("product_plus1", "CC0").apply()
        val screen = open(WxWiseRadarWidgetSettingsPlus::class.java)
        assertTrue(screen.shown(R.id.widget_product_error))
        assertFalse(screen.apply().isEnabled)

        screen.site().setText("kcle")
        // Focus loss triggers revalidation here, and settle lets the debounce and the check
        // finish. The lowercase "kcle" is then accepted.
        screen.site().onFocusChangeListener.onFocusChange(screen.site(), false)
        settle(screen)
        assertFalse(screen.shown(R.id.widget_product_error))
        assertTrue(screen.apply().isEnabled)
    }

    @Test
    fun applySavesTheTiersKeysAndCancelSavesNothing() {
        val free = open(WxWiseRadarWidgetSettingsFree::class.java, widgetId = 42)
        // " kbuf " is saved trimmed and upper-cased, and interval position 1 saves "300". The
        // widget's slot is recorded as 1 for the Free tier.
        free.site().setText(" kbuf ")
        free.findViewById<Spinner>(R.id.widget_interval_spinner).setSelection(1)
        free.apply().performClick()

        assertEquals("KBUF", prefs.getString("site_free", null))
        assertEquals("300", prefs.getString("updateIntervalSec_free", null))
        assertEquals(1, prefs.getInt("widgetSlot42", 0))
        assertEquals(Activity.RESULT_OK, shadowOf(free).resultCode)
        assertEquals(42, shadowOf(free).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Apply broadcasts to all three widget providers in Free, Plus, Pro order, each addressed
        // by explicit component, which the !! requires.
        val told = shadowOf(app).broadcastIntents.map { it.component!!.className }
        assertEquals(listOf(WxWiseRadarWidgetFree::class, WxWiseRadarWidgetPlus::class, WxWiseRadarWidgetPro::class).map { it.java.name }, told)

        val pro = open(WxWiseRadarWidgetSettingsPro::class.java, widgetId = 43)
        // Spinner position 3 is slot 4, so each key gets the "_pro4" suffix. "nowhere" falls back
        // to KCLE, and the untouched product is still saved as REF0.
        pro.findViewById<Spinner>(R.id.widget_slot_spinner).setSelection(3)
        pro.site().setText("nowhere")
        pro.findViewById<Switch>(R.id.widget_location_switch).isChecked = true
        pro.apply().performClick()
        assertEquals("KCLE", prefs.getString("site_pro4", null))
        assertTrue(prefs.getBoolean("showLocation_pro4", false))
        assertEquals("REF0", prefs.getString("product_pro4", null))
        assertEquals(4, prefs.getInt("widgetSlot43", 0))

        // Cancel sets RESULT_CANCELED and finishes, and widget 7's default slot 1 gets no site
        // key.
        val cancelled = open(WxWiseRadarWidgetSettingsPlus::class.java)
        cancelled.findViewById<Button>(R.id.widget_cancel_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        assertTrue(cancelled.isFinishing)
        assertNull(prefs.getString("site_plus1", null))
    }

    @Test
    fun pickingAnotherSlotLoadsItsValues() {
        // Slot 2 is filled before opening, yet the screen starts on slot 1 and shows the default
        // KCLE.
        prefs.edit().putString("site_plus2", "KDTX").putString("product_plus2", "PRT0").apply()
        val screen = open(WxWiseRadarWidgetSettingsPlus::class.java)
        assertEquals("KCLE", screen.site().text.toString())

        // Position 1 is slot 2, and its values load through a listener on the looper, so settle
        // runs before reading. PRT0 sits at product position 3.
        screen.findViewById<Spinner>(R.id.widget_slot_spinner).setSelection(1)
        settle(screen)
        assertEquals("KDTX", screen.site().text.toString())
        assertEquals(3, screen.findViewById<Spinner>(R.id.widget_product_spinner).selectedItemPosition)
    }

    @Test
    fun showLocationAsksTheAppForThePermissionOnlyWhenMissing() {
        val screen = open(WxWiseRadarWidgetSettingsPro::class.java)
        // Without location permission, turning the switch on starts an ACTION_VIEW pinned to this
        // app's own package, and that intent resolves to MainActivity.
        screen.findViewById<Switch>(R.id.widget_location_switch).isChecked = true
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ask.action)
        assertEquals(Uri.parse("https://radar-web.example/d/locate-me"), ask.data)
        assertEquals(app.packageName, ask.`package`)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(ask, 0)!!.activityInfo.name)

        // Once coarse location is granted, switching off and on again starts no activity.
        // nextStartedActivity gives null when nothing has started since the last read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.findViewById<Switch>(R.id.widget_location_switch).isChecked = false
        screen.findViewById<Switch>(R.id.widget_location_switch).isChecked = true
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun resolveSiteFallsBackToKcle() {
        val screen = open(WxWiseRadarWidgetSettingsFree::class.java)
        // resolveSite is a private member of the screen, so it is called on the opened instance.
        // Blank and unknown ids fall back to KCLE, and a known id is trimmed and upper-cased.
        val resolve = WxWiseRadarWidgetSettingsBase::class.java.getDeclaredMethod("resolveSite", String::class.java)
            .apply { isAccessible = true }
        assertEquals("KCLE", resolve.invoke(screen, "  "))
        assertEquals("KCLE", resolve.invoke(screen, "kxyz"))
        assertEquals("KBUF", resolve.invoke(screen, " kbuf "))
    }
}
