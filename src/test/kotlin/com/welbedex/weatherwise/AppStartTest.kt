/*
 * Checks app start and the WidgetPreferences bridge under Robolectric. Every test launches
 * MainActivity from the launcher intent and reaches the JS-facing API through the activity's
 * ReactActivityDelegateWrapper. The setter tests read the shared preference file back. Most of
 * them also require that the latest broadcast is an explicit ACTION_AUTO_UPDATE to the Free widget
 * provider.
 */
package com.welbedex.weatherwise

import android.content.Context
import android.os.Build
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetFree
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val prefs = app.getSharedPreferences("wxwise_radar_widget_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    private fun js() = launch().get().reactActivityDelegate as ReactActivityDelegateWrapper

    /**
     * Only the most recent broadcast is checked, so each call must come right after the setter
     * whose broadcast it verifies.
     */
    private fun lastUpdateBroadcast() = shadowOf(app).broadcastIntents.last().also {
        assertEquals("com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE", it.action)
        assertEquals(WxWiseRadarWidgetFree::class.java.name, it.component!!.className)
    }

    @Test
    fun launchStartsMainAndLoadsBothModules() {
        val activity = launch().get()
        val host = activity.reactActivityDelegate as ReactActivityDelegateWrapper

        // Launching must register this activity with the splash screen manager.
        assertSame(activity, SplashScreenManager.registeredActivity)
        assertEquals("main", host.delegate.startedComponentName)
        assertEquals(setOf("WidgetPreferences"), host.delegate.nativeModules.keys)
        assertEquals(setOf("WeatherWiseCompass"), host.expoModules.keys)
    }

    @Test
    fun backKeyMovesTheRootTaskBackOnApi30AndFinishesOnApi35() {
        val sdk = Build.VERSION.SDK_INT
        try {
            // SDK_INT is restored in the finally block, so the second launch and later tests see
            // the runner's real level even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
            val old = launch().get()
            // At API 30 a back press on the root activity leaves it alive instead of finishing it.
            old.onBackPressed()
            assertFalse(old.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val current = launch().get()
        current.onBackPressed()
        assertTrue(current.isFinishing)
    }

    @Test
    fun setSubscriptionLevelStoresOrRemovesAndBroadcasts() {
        val js = js()
        js.callNativeMethod("WidgetPreferences", "setSubscriptionLevel", "plus")
        assertEquals("plus", prefs.getString("rc_subscription_level", null))
        lastUpdateBroadcast()

        // A value of only spaces counts as blank: the key is removed rather than stored, and an
        // update is still broadcast.
        js.callNativeMethod("WidgetPreferences", "setSubscriptionLevel", " ")
        assertFalse(prefs.contains("rc_subscription_level"))
        lastUpdateBroadcast()
    }

    @Test
    fun setRadarColormapPalKeysByProductPrefix() {
        val js = js()
        // The product is matched by prefix, so "velocity" here and "vel" below both address
        // VEL_PAL.
        js.callNativeMethod("WidgetPreferences", "setRadarColormapPal", "velocity", "Color: 0 0 0 0")
        assertEquals("Color: 0 0 0 0", prefs.getString("VEL_PAL", null))
        lastUpdateBroadcast()

        // An empty palette removes the stored key.
        js.callNativeMethod("WidgetPreferences", "setRadarColormapPal", "vel", "")
        assertNull(prefs.getString("VEL_PAL", null))

        val sent = shadowOf(app).broadcastIntents.size
        // A blank product maps to no key, so nothing is stored and no broadcast is sent; the count
        // stays unchanged.
        js.callNativeMethod("WidgetPreferences", "setRadarColormapPal", " ", "Color: 0 0 0 0")
        assertEquals(sent, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun setMapStyleStoresAndIgnoresBlank() {
        val js = js()
        js.callNativeMethod("WidgetPreferences", "setMapStyle", "dark-v11")
        lastUpdateBroadcast()
        // An empty style is ignored, so the value stored earlier remains.
        js.callNativeMethod("WidgetPreferences", "setMapStyle", "")
        assertEquals("dark-v11", prefs.getString("wxwise_map_style", null))
    }
}
