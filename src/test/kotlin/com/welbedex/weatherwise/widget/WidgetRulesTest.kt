/*
 * Checks the widget companion's private rules by calling them through reflection with the
 * arguments the widgets pass. The rules covered are preference key suffixes, the manual refresh
 * cooldown, interval clamping, header parsing, scan time text, layer decoding and async job
 * fetching. The rules that read settings get this SharedPreferences file or the application
 * context, so each check writes the keys it needs before it calls. The job fetch check starts
 * RadarServer before its first call.
 */
package com.welbedex.weatherwise.widget

import android.content.Context
import android.graphics.Bitmap
import com.welbedex.weatherwise.RadarServer
import com.welbedex.weatherwise.widget.PalParser.PalStop
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetBase.SubscriptionLevel.FREE
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetBase.SubscriptionLevel.PLUS
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetBase.SubscriptionLevel.PRO
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The widgets' private rules, called the way the providers call them. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file name must match the one the widget code opens. readUpdateIntervalMillis receives
     * only the context, so its expected values come from keys written here.
     */
    private val prefs = app.getSharedPreferences("wxwise_radar_widget_prefs", Context.MODE_PRIVATE)

    /**
     * Picks the first companion method whose name and parameter count match, so overloads that
     * differ only in parameter types cannot be told apart, and no match throws
     * NoSuchElementException. Kotlin boxes primitive arguments, Method.invoke unboxes them, and
     * the result comes back boxed as Any?.
     */
    private fun call(name: String, vararg args: Any?): Any? {
        val companion = WxWiseRadarWidgetBase.Companion
        return companion.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(companion, *args)
    }

    @Test
    fun slotsAreClampedPerTierAndFreeSharesOneKeySet() {
        // Widget 1 stores slot 5, widget 2 slot 0 and widget 3 slot 3. The expectations show that
        // FREE ignores the slot, PLUS clamps 5 down to 2, and PRO lifts 0 up to 1 and keeps 3.
        // Widget 9 has no stored slot and falls back to slot 1.
        prefs.edit().putInt("widgetSlot1", 5).putInt("widgetSlot2", 0).putInt("widgetSlot3", 3).apply()
        assertEquals("_free", call("prefKeySuffix", prefs, 1, FREE))
        assertEquals("_plus2", call("prefKeySuffix", prefs, 1, PLUS))
        assertEquals("_pro1", call("prefKeySuffix", prefs, 2, PRO))
        assertEquals("_pro3", call("prefKeySuffix", prefs, 3, PRO))
        assertEquals("_plus1", call("prefKeySuffix", prefs, 9, PLUS))
    }

    @Test
    fun manualRefreshIsBlockedForTenSeconds() {
        fun blockedAfter(lastRefresh: Long): Boolean {
            // Widget 4 has no stored slot, so for PLUS its keys carry the "_plus1" suffix, which
            // is why the timestamp goes under lastManualRefresh_plus1.
            prefs.edit().putLong("lastManualRefresh_plus1", lastRefresh).apply()
            return call("isManualRefreshBlocked", prefs, 4, PLUS) as Boolean
        }
        val now = System.currentTimeMillis()
        // With no timestamp stored yet, the first call is not blocked.
        assertFalse(call("isManualRefreshBlocked", prefs, 4, PLUS) as Boolean)
        // A refresh 5 s ago is inside the 10 s window and one 11 s ago is past it. A timestamp 60
        // s in the future also counts as blocked.
        assertTrue(blockedAfter(now - 5_000))
        assertFalse(blockedAfter(now - 11_000))
        assertTrue(blockedAfter(now + 60_000))
    }

    @Test
    fun updateIntervalIsClampedTo20To600Seconds() {
        // Each call stores the seconds as a string under the FREE key and reads them back for
        // widget 1 in milliseconds.
        fun interval(seconds: String) = prefs.edit().putString("updateIntervalSec_free", seconds).apply()
            .let { call("readUpdateIntervalMillis", app, 1, FREE) }
        // 5 s is raised to the 20 s floor and 900 s is capped at 600 s. Text that is not a number
        // gives the 180 s default, and 300 s passes through as 300 000 ms.
        assertEquals(20_000L, interval("5"))
        assertEquals(600_000L, interval("900"))
        assertEquals(180_000L, interval("abc"))
        assertEquals(300_000L, interval("300"))
    }

    @Test
    fun bboxAndRangeHeaders() {
        assertEquals(
            "Bbox(minLon=-84.36, minLat=39.413, maxLon=-79.36, maxLat=43.413)",
            call("parseBboxHeader", "-84.36,39.413,-79.36,43.413").toString()
        )
        // A bbox is refused when it is null, is empty, has other than four fields or holds a
        // non-number. It is also refused at zero width (minLon 1 equal to maxLon 1) or zero height
        // (minLat 2 equal to maxLat 2).
        for (bad in listOf(null, "", "1,2,3", "1,2,x,4", "1,2,1,4", "1,2,3,2")) assertNull(call("parseBboxHeader", bad))
        // Surrounding spaces are stripped before the number is read, and both non-numeric and
        // blank text give null.
        assertEquals(-32.0, call("parseRangeHeader", " -32 "))
        assertNull(call("parseRangeHeader", "n/a"))
        assertNull(call("parseRangeHeader", " "))
    }

    @Test
    fun scanTimeIsShownLocallyAndStaleAfterTwentyMinutes() {
        val zone = TimeZone.getDefault()
        try {
            // Switching the default zone fixes the conversion: the scan time is read as UTC, so
            // 09:22 becomes 04:22 in New York, five hours behind UTC on standard time. Restoring
            // the zone in finally keeps later tests on the original one.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals("12-17 04:22", call("formatScanDatetime", "2026-12-17 09:22:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
        // Empty text shows as "--", and text that does not parse as a timestamp is returned
        // unchanged.
        assertEquals("--", call("formatScanDatetime", ""))
        assertEquals("soon", call("formatScanDatetime", "soon"))

        // Builds timestamps in the same UTC "yyyy-MM-dd HH:mm:ss" form the widget reads, offset
        // from the real clock.
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun minutesAgo(minutes: Int) = utc.format(System.currentTimeMillis() - minutes * 60_000L)
        // 21 minutes old is past the 20 minute limit and 5 minutes is not. A time 60 minutes in
        // the future and an unparseable string are both treated as fresh.
        assertTrue(call("isStaleTimestamp", minutesAgo(21)) as Boolean)
        assertFalse(call("isStaleTimestamp", minutesAgo(5)) as Boolean)
        assertFalse(call("isStaleTimestamp", minutesAgo(-60)) as Boolean)
        assertFalse(call("isStaleTimestamp", "soon") as Boolean)
    }

    @Test
    fun layerDecodeColoursValuesAndClearsNoDataAndTransparentStops() {
        // Range 0..20: encoded 0 is no data, 0x4000 is ~5 (a clear stop), 0x9999 ~12 (red), 0xFFFF 20 (blue).
        val layer = Bitmap.createBitmap(
            intArrayOf(0xFF000000.toInt(), 0xFF004000.toInt(), 0xFF999900.toInt(), 0xFFFFFF00.toInt()), 4, 1,
            Bitmap.Config.ARGB_8888
        )
        val stops = listOf(PalStop(0.0, 0, 0, 0, 0), PalStop(10.0, 255, 0, 0, 255), PalStop(20.0, 0, 0, 255, 255))

        val decoded = call("processLayerBitmap", layer, 0.0, 20.0, stops) as Bitmap

        // The expected colours show a stepped lookup rather than a blend. About 12 takes the red
        // stop at 10 with no shift toward blue, 20 takes the blue stop, and encoded 0 stays fully
        // transparent.
        assertEquals(listOf(0, 0, 0xFFFF0000.toInt(), 0xFF0000FF.toInt()), (0 until 4).map { decoded.getPixel(it, 0) })
    }

    @Test
    fun asyncJobsArePolledAtTheRelativeLocationUntilDone() {
        val layer = "https://image-api.radar.example/api/v1/layer/radar?site=KCLE&product=REF0&encoding=rgba"
        // A relative Location keeps the layer URL's scheme and host and replaces its path and
        // query, while an absolute one is used unchanged.
        assertEquals("https://image-api.radar.example/api/v1/jobs/j1", call("resolveJobUrl", layer, "/api/v1/jobs/j1"))
        assertEquals("https://elsewhere.example/j1", call("resolveJobUrl", layer, "https://elsewhere.example/j1"))

        // Started before the fetch so the layer request gets an answer.
        RadarServer.ensureStarted()
        // FetchResult is reachable only through reflection here, so its toString is compared. A
        // finished job gives status 200 with a bitmap and the REF range -32 to 95.
        val done = call("fetchBitmapAsync", layer).toString()
        assertTrue(done, done.startsWith("FetchResult(status=200, bitmap=android.graphics.Bitmap"))
        assertTrue(done, done.endsWith("rangeMin=-32.0, rangeMax=95.0)"))
        // An unknown site gives a 404 with no bitmap.
        val missing = call("fetchBitmapAsync", layer.replace("KCLE", "KXXX")).toString()
        assertTrue(missing, missing.startsWith("FetchResult(status=404, bitmap=null"))
    }
}
