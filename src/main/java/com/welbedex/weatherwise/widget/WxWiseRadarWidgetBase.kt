/*
 * Runs a home-screen radar widget provider that subclasses set up with a subscription tier and a
 * settings activity. Each update first draws a placeholder on the calling thread. A shared
 * single-thread executor then fetches a base map, a radar data layer and a labels overlay over
 * HTTP, recolors the layer through a palette, stacks the three images and pushes the result, with
 * an optional location dot. Per-widget settings live in one SharedPreferences file under keys
 * suffixed by tier and slot. Map and label images are cached on disk, alarms re-run updates at a
 * clamped interval, and the refresh button is throttled after each press.
 */
package com.welbedex.weatherwise.widget

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.welbedex.weatherwise.R

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Subclasses fix the tier. FREE widgets always count as authorized, always show the default
 * product and never get a location marker. PLUS and PRO widgets need a stored subscription level
 * of at least their rank, and they get 2 or 4 settings slots.
 */
abstract class WxWiseRadarWidgetBase(
    subscriptionLevel: SubscriptionLevel,
    private val settingsActivityClass: Class<out Activity>
) : AppWidgetProvider() {
    private val requiredLevel = subscriptionLevel

    /**
     * The helpers live in the companion so the alarm and broadcast paths can run them with only a
     * Context and an explicit provider class. The executor and the preferences file are shared by
     * every subclass.
     */
    companion object {
        /**
         * These are custom broadcast actions handled by onReceive. Alarms send the first and the
         * refresh button sends the second, and each carries the widget id as an extra.
         */
        const val ACTION_AUTO_UPDATE = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
        const val ACTION_MANUAL_REFRESH =
            "com.welbedex.weatherwise.widget.ACTION_MANUAL_REFRESH"

        private const val BASE_URL = "https://image-api.radar.example"
        private const val DEFAULT_SITE = "KCLE"
        private const val DEFAULT_PRODUCT = "REF0"
        private const val DEFAULT_STYLE = "navigation"
        private const val DEFAULT_WIDTH = "512"
        private const val DEFAULT_HEIGHT = "512"
        private const val DEFAULT_BEARING = "0"
        private const val DEFAULT_PITCH = "0"
        private const val DEFAULT_GROUP_ID = "RAW"
        private const val DEFAULT_COLORMAP_ID = "DEFAULT"
        private const val DEFAULT_FORMAT = "png"

        /**
         * Most keys below are joined with a suffix from prefKeySuffix, giving names such as
         * site_plus2. The style and subscription level keys are global, and the slot key is
         * suffixed with the raw widget id instead.
         */
        private const val PREFS_NAME = "wxwise_radar_widget_prefs"
        private const val PREF_SITE = "site"
        private const val PREF_PRODUCT = "product"
        private const val PREF_BEARING = "bearing"
        private const val PREF_PITCH = "pitch"
        private const val PREF_SHOW_LOCATION = "showLocation"
        private const val PREF_STYLE_KEY = "wxwise_map_style"
        private const val PREF_SUBSCRIPTION_LEVEL = "rc_subscription_level"
        private const val PREF_CACHED_KEY = "cachedKey"
        private const val PREF_WIDGET_SLOT = "widgetSlot"
        private const val PREF_UPDATE_INTERVAL_SEC = "updateIntervalSec"
        private const val PREF_LAST_MANUAL_REFRESH = "lastManualRefresh"

        /**
         * The interval is stored as a string of seconds and clamped by readUpdateIntervalMillis.
         * The debounce keeps a widget's refresh button disabled for 10 s after a press.
         */
        private const val DEFAULT_UPDATE_INTERVAL_SEC = "180"
        private const val DEFAULT_SUBSCRIPTION_LEVEL = "none"
        private const val REFRESH_DEBOUNCE_MS = 10_000L

        /**
         * A 202 job is polled at most 20 times, one second apart, so one async fetch can wait
         * about 20 s plus request time.
         */
        private const val ASYNC_POLL_ATTEMPTS = 20
        private const val ASYNC_POLL_DELAY_MS = 1_000L

        // Fallback reflectivity palette used when no palette is stored for the product
        private const val REFLECTIVITY_PAL = "\nProduct: BR\nUnits: dBZ\nStep: 5\nScale: 1\nOffset: 0\n\nColor: -12 53 8 72\nColor: -10 59 33 64\nColor: -5 64 63 66\nColor: 0 118 117 118\nColor: 5 188 187 187\nColor: 10 63 94 161\nColor: 15 92 171 216\nColor: 20 35 187 83\nColor: 25 2 154 11\nColor: 30 0 115 5\nColor: 35 0 77 0\nColor: 40 255 214 0\nColor: 45 255 173 0\nColor: 50 255 23 0\nColor: 55 213 18 3 168 15 0\nColor: 60 96 8 0 51 4 4\nColor: 65 255 191 253\nColor: 70 200 117 199 148 56 149\nColor: 75 255 252 255\nColor: 80 255 252 255\n"

        /**
         * One thread shared by every subclass serializes all background updates, so widgets are
         * fetched one after another and never concurrently.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Updates happen in three steps. First, every widget gets an immediate placeholder render.
         * Next, one queued background job fetches and renders each authorized widget. Finally, the
         * next alarm is armed for each id. Callers pass the concrete provider class so the intents
         * built here route back to the right subclass.
         */
        private fun updateAllWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
            providerClass: Class<out AppWidgetProvider>,
            settingsActivityClass: Class<out Activity>,
            requiredLevel: SubscriptionLevel
        ) {
            // The immediate pass has no bitmap, so updateAppWidget shows the placeholder. It also
            // shows a loading indicator when the widget is authorized, or the subscribe overlay
            // when it is not.
            for (appWidgetId in appWidgetIds) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val authorized = isAuthorized(prefs, requiredLevel)
                // Right after a manual press, markManualRefresh has just stored the current time,
                // so this is true. The button then appears disabled until the background pass
                // renders.
                val manualRefreshBlocked = isManualRefreshBlocked(prefs, appWidgetId, requiredLevel)
                val manualRefreshEnabled = authorized && !manualRefreshBlocked

                updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    null,
                    null,
                    manualRefreshEnabled,
                    authorized,
                    null,
                    null,
                    providerClass,
                    settingsActivityClass,
                    requiredLevel
                )
            }

            // Network work and decoding run off the caller's thread. A widget whose fetch fails is
            // skipped and keeps the placeholder from the first pass.
            executor.execute {
                for (appWidgetId in appWidgetIds) {
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // Unauthorized widgets keep the subscribe overlay and make no requests.
                    if (!isAuthorized(prefs, requiredLevel)) {
                        continue
                    }
                    val urls = buildImageUrls(context, appWidgetId, requiredLevel)
                    Log.d("WxWiseRadarWidget", "Request URLs: ${urls.mapOnly}, ${urls.layer}, ${urls.labels}")
                    val keySuffix = prefKeySuffix(prefs, appWidgetId, requiredLevel)
                    // Site and style are read again here because fetchCompositeBitmap builds its
                    // cache key and file names from them.
                    val site = prefs.getString("$PREF_SITE$keySuffix", DEFAULT_SITE) ?: DEFAULT_SITE
                    val style = prefs.getString(PREF_STYLE_KEY, DEFAULT_STYLE) ?: DEFAULT_STYLE
                    val product = readProduct(prefs, keySuffix, requiredLevel)
                    val palStops = readPalStops(prefs, product)
                    val composite = fetchCompositeBitmap(
                        context,
                        prefs,
                        keySuffix,
                        site,
                        style,
                        urls,
                        palStops
                    )
                    if (composite == null) {
                        Log.d("WxWiseRadarWidget", "Skipping update, image fetch failed")
                        continue
                    }
                    val showLocation = if (requiredLevel != SubscriptionLevel.FREE) {
                        prefs.getBoolean("$PREF_SHOW_LOCATION$keySuffix", false)
                    } else {
                        false
                    }
                    // The device location is looked up only when the tier allows it, the widget
                    // opted in, and the layer response carried a usable bounding box to project it
                    // into.
                    val location = if (showLocation && composite.bbox != null) {
                        getLastKnownLocation(context)
                    } else {
                        null
                    }
                    // A successful pass always re-enables the refresh button, even inside the
                    // debounce window.
                    updateAppWidget(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        composite.bitmap,
                        composite.scanDatetime,
                        true,
                        true,
                        location,
                        composite.bbox,
                        providerClass,
                        settingsActivityClass,
                        requiredLevel
                    )
                }
            }

            // Alarms are armed right away on the calling thread, so the next update is timed from
            // now, not from when the background fetch completes.
            for (appWidgetId in appWidgetIds) {
                scheduleNextUpdate(context, appWidgetId, providerClass, requiredLevel)
            }
        }

        /**
         * This builds the full RemoteViews for one widget on every call, because
         * AppWidgetManager.updateAppWidget replaces the previous view state instead of merging
         * with it. Click handlers, labels and visibility are therefore set again each time.
         */
        private fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            bitmap: Bitmap?,
            scanDatetime: String?,
            manualRefreshEnabled: Boolean,
            authorized: Boolean,
            location: Location?,
            bbox: Bbox?,
            providerClass: Class<out AppWidgetProvider>,
            settingsActivityClass: Class<out Activity>,
            requiredLevel: SubscriptionLevel
        ) {
            val views = RemoteViews(context.packageName, R.layout.wxwise_radar_widget)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keySuffix = prefKeySuffix(prefs, appWidgetId, requiredLevel)
            val showLocation = if (requiredLevel != SubscriptionLevel.FREE) {
                prefs.getBoolean("$PREF_SHOW_LOCATION$keySuffix", false)
            } else {
                false
            }
            // A null bitmap or an unauthorized widget falls back to the placeholder image.
            val displayBitmap = if (bitmap != null && authorized) {
                addLocationMarker(bitmap, location, bbox, showLocation)
            } else {
                null
            }

            if (displayBitmap != null && authorized) {
                views.setImageViewBitmap(R.id.widget_image, displayBitmap)
                views.setViewVisibility(R.id.widget_loading, View.GONE)
            } else {
                views.setImageViewResource(R.id.widget_image, R.drawable.widget_placeholder)
                views.setViewVisibility(
                    R.id.widget_loading,
                    if (authorized) View.VISIBLE else View.GONE
                )
            }

            val allowManualRefresh = manualRefreshEnabled && authorized
            views.setBoolean(R.id.widget_refresh, "setEnabled", allowManualRefresh)
            // An alpha of 120 out of 255 dims the button, so its disabled state is visible.
            views.setInt(
                R.id.widget_refresh,
                "setImageAlpha",
                if (allowManualRefresh) 255 else 120
            )

            views.setOnClickPendingIntent(
                R.id.widget_settings,
                createSettingsPendingIntent(context, appWidgetId, settingsActivityClass)
            )
            views.setOnClickPendingIntent(
                R.id.widget_refresh,
                createRefreshPendingIntent(context, appWidgetId, providerClass)
            )
            views.setOnClickPendingIntent(
                R.id.widget_open_app,
                createAppLaunchPendingIntent(context, appWidgetId)
            )

            val siteLabel = prefs.getString("$PREF_SITE$keySuffix", DEFAULT_SITE) ?: DEFAULT_SITE
            views.setTextViewText(R.id.widget_site, siteLabel)
            // With no scan time the label shows --.
            views.setTextViewText(R.id.widget_timestamp, formatScanDatetime(scanDatetime))
            if (authorized) {
                views.setViewVisibility(R.id.widget_subscribe_overlay, View.GONE)
                views.setViewVisibility(R.id.widget_meta, View.VISIBLE)
                // A scan older than 20 minutes switches the metadata strip to the stale
                // background.
                val metaBg = if (isStaleTimestamp(scanDatetime)) {
                    R.drawable.widget_meta_stale_bg
                } else {
                    R.drawable.widget_solid_bg
                }
                views.setInt(R.id.widget_meta, "setBackgroundResource", metaBg)
            } else {
                views.setViewVisibility(R.id.widget_subscribe_overlay, View.VISIBLE)
                views.setViewVisibility(R.id.widget_meta, View.GONE)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Compares the one global stored subscription level with this provider's tier. A missing
         * value reads as none and ranks as FREE, so PLUS and PRO widgets are then unauthorized.
         */
        private fun isAuthorized(prefs: SharedPreferences, requiredLevel: SubscriptionLevel): Boolean {
            if (requiredLevel == SubscriptionLevel.FREE) {
                return true
            }
            val levelRaw = prefs.getString(PREF_SUBSCRIPTION_LEVEL, DEFAULT_SUBSCRIPTION_LEVEL)
                ?: DEFAULT_SUBSCRIPTION_LEVEL
            return subscriptionRank(levelRaw) >= requiredLevel.rank
        }

        private fun subscriptionRank(level: String): Int {
            // Case and surrounding spaces are ignored, so " Pro" ranks as PRO. Any other text,
            // including none, gets FREE rank 0.
            return when (level.trim().lowercase(Locale.US)) {
                "pro" -> SubscriptionLevel.PRO.rank
                "plus" -> SubscriptionLevel.PLUS.rank
                else -> SubscriptionLevel.FREE.rank
            }
        }

        /**
         * A stored 0 means the button was never pressed. For example, a press stored 4000 ms ago
         * gives an elapsed time of 4000, which is under 10000, so the button is blocked. A
         * negative elapsed time, after the wall clock moves back, also counts as blocked.
         */
        private fun isManualRefreshBlocked(
            prefs: SharedPreferences,
            appWidgetId: Int,
            requiredLevel: SubscriptionLevel
        ): Boolean {
            val key = "$PREF_LAST_MANUAL_REFRESH${prefKeySuffix(prefs, appWidgetId, requiredLevel)}"
            val lastRefresh = prefs.getLong(key, 0L)
            if (lastRefresh == 0L) {
                return false
            }
            val elapsed = System.currentTimeMillis() - lastRefresh
            return elapsed < REFRESH_DEBOUNCE_MS
        }

        /**
         * Stores one timestamp per widget key in a single apply, before updateAllWidgets reads
         * them. That order is what makes the first render show the button disabled.
         */
        private fun markManualRefresh(
            context: Context,
            appWidgetIds: IntArray,
            requiredLevel: SubscriptionLevel
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val editor = prefs.edit()
            for (appWidgetId in appWidgetIds) {
                val key = "$PREF_LAST_MANUAL_REFRESH${prefKeySuffix(prefs, appWidgetId, requiredLevel)}"
                editor.putLong(key, now)
            }
            editor.apply()
        }

        /**
         * Sets a one-shot alarm per widget, re-armed by every update, so the chain goes on only
         * while updates keep running. ELAPSED_REALTIME_WAKEUP counts time since boot and ignores
         * wall-clock changes. setAndAllowWhileIdle lets the alarm fire in Doze, though the system
         * may defer it.
         */
        private fun scheduleNextUpdate(
            context: Context,
            appWidgetId: Int,
            providerClass: Class<out AppWidgetProvider>,
            requiredLevel: SubscriptionLevel
        ) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, providerClass).apply {
                action = ACTION_AUTO_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id is the request code, so each widget owns one alarm PendingIntent.
            // FLAG_UPDATE_CURRENT makes a new alarm replace the earlier one instead of adding a
            // second.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val interval = readUpdateIntervalMillis(context, appWidgetId, requiredLevel)
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                pendingIntent
            )
        }

        /**
         * Rebuilds the same component, action and request code that scheduleNextUpdate used.
         * PendingIntent matching ignores extras, so those three must match for cancel to find the
         * alarm.
         */
        private fun cancelNextUpdate(
            context: Context,
            appWidgetId: Int,
            providerClass: Class<out AppWidgetProvider>
        ) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, providerClass).apply {
                action = ACTION_AUTO_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
        }

        private fun createSettingsPendingIntent(
            context: Context,
            appWidgetId: Int,
            settingsActivityClass: Class<out Activity>
        ): PendingIntent {
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // widget click.
            val intent = Intent(context, settingsActivityClass).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * The offsets 10000 and 20000 keep the refresh and app-launch request codes apart from the
         * alarm and settings codes, which use the bare widget id.
         */
        private fun createRefreshPendingIntent(
            context: Context,
            appWidgetId: Int,
            providerClass: Class<out AppWidgetProvider>
        ): PendingIntent {
            val intent = Intent(context, providerClass).apply {
                action = ACTION_MANUAL_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getBroadcast(
                context,
                appWidgetId + 10_000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun createAppLaunchPendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            // When the package manager has no launch intent, this falls back to a MAIN/LAUNCHER
            // intent limited to this package.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } ?: Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                setPackage(context.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return PendingIntent.getActivity(
                context,
                appWidgetId + 20_000,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * FREE widgets ignore the stored product and always use REF0. Other tiers use their own
         * product, upper-cased so that palette lookups and URLs see one spelling.
         */
        private fun readProduct(
            prefs: SharedPreferences,
            keySuffix: String,
            requiredLevel: SubscriptionLevel
        ): String {
            val value = prefs.getString("$PREF_PRODUCT$keySuffix", DEFAULT_PRODUCT)
                ?: DEFAULT_PRODUCT
            val normalized = if (requiredLevel == SubscriptionLevel.FREE) {
                DEFAULT_PRODUCT
            } else {
                value
            }
            return normalized.uppercase(Locale.US)
        }

        /**
         * Palette text is stored per product family, so REF0 and REF1 both read REF_PAL through
         * prefProductKey. A missing or blank entry falls back to the built-in reflectivity
         * palette.
         */
        private fun readPalStops(prefs: SharedPreferences, product: String): List<PalParser.PalStop> {
            val key = "${prefProductKey(product)}_PAL"
            val palText = prefs.getString(key, null)
            return if (palText.isNullOrBlank()) {
                PalParser.parsePalStops(REFLECTIVITY_PAL, "REF")
            } else {
                PalParser.parsePalStops(palText, product)
            }
        }

        /**
         * Keeps at most the first three upper-cased characters, so ref0 becomes REF. Shorter names
         * are used whole.
         */
        private fun prefProductKey(product: String): String {
            val normalized = product.uppercase(Locale.US)
            return if (normalized.length > 3) {
                normalized.substring(0, 3)
            } else {
                normalized
            }
        }

        /**
         * Produces the three request URLs. The map and labels carry the global style. Only the
         * layer carries the product and asks for rgba encoding, whose red and green bytes
         * processLayerBitmap decodes.
         */
        private fun buildImageUrls(
            context: Context,
            appWidgetId: Int,
            requiredLevel: SubscriptionLevel
        ): ImageUrls {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keySuffix = prefKeySuffix(prefs, appWidgetId, requiredLevel)
            val site = prefs.getString("$PREF_SITE$keySuffix", DEFAULT_SITE) ?: DEFAULT_SITE
            val style = prefs.getString(PREF_STYLE_KEY, DEFAULT_STYLE) ?: DEFAULT_STYLE
            val product = readProduct(prefs, keySuffix, requiredLevel)

            Log.d("WxWiseRadarWidget", "Building URLs with style: $style (requiredLevel: $requiredLevel)")
            val mapOnlyUrl = buildImageUrl(
                endpoint = "map-only",
                site = site,
                style = style
            )
            val layerUrl = buildImageUrl(
                endpoint = "layer",
                site = site,
                product = product,
                encoding = "rgba"
            )
            val mapLabelsUrl = buildImageUrl(
                endpoint = "map-labels",
                site = site,
                style = style
            )
            
            Log.d("WxWiseRadarWidget", "mapOnlyUrl style param check: ${mapOnlyUrl.contains("style=$style")}")
            return ImageUrls(mapOnlyUrl, layerUrl, mapLabelsUrl)
        }

        /**
         * Builds the path api/v1/<endpoint>/radar under BASE_URL. The site is always set, and each
         * optional parameter is added only when non-null. Uri.Builder encodes the values.
         */
        private fun buildImageUrl(
            endpoint: String,
            site: String,
            product: String? = null,
            style: String? = null,
            encoding: String? = null
        ): String {
            val builder = Uri.parse(BASE_URL).buildUpon()
                .appendPath("api")
                .appendPath("v1")
                .appendPath(endpoint)
                .appendPath("radar")
                .appendQueryParameter("site", site)
            
            if (product != null) {
                builder.appendQueryParameter("product", product)
            }
            if (style != null) {
                builder.appendQueryParameter("style", style)
            }
            if (encoding != null) {
                builder.appendQueryParameter("encoding", encoding)
            }

            return builder.build().toString()
        }

        /**
         * This variant uses the path api/v1/<endpoint> with no radar segment. It always adds size,
         * bearing, pitch, group, colormap, format and product, and adds style and a RadarRenderer
         * layer only when asked.
         */
        private fun buildImageUrl(
            endpoint: String,
            site: String,
            product: String,
            groupId: String,
            colormapId: String,
            style: String,
            bearing: String,
            pitch: String,
            includeStyle: Boolean,
            includeLayer: Boolean
        ): String {
            val builder = Uri.parse(BASE_URL).buildUpon()
                .appendPath("api")
                .appendPath("v1")
                .appendPath(endpoint)
                .appendQueryParameter("site", site)
                .appendQueryParameter("width", DEFAULT_WIDTH)
                .appendQueryParameter("height", DEFAULT_HEIGHT)
                .appendQueryParameter("bearing", bearing)
                .appendQueryParameter("pitch", pitch)
                .appendQueryParameter("groupId", groupId)
                .appendQueryParameter("colormapId", colormapId)
                .appendQueryParameter("format", DEFAULT_FORMAT)
                .appendQueryParameter("product", product)

            if (includeStyle) {
                builder.appendQueryParameter("style", style)
            }
            if (includeLayer) {
                builder.appendQueryParameter("layer", "RadarRenderer")
            }

            return builder.build().toString()
        }

        /**
         * Reads seconds as a string and clamps them to 20..600 before converting to milliseconds.
         * For example, "abc" falls back to 180 and gives 180000 ms, "5" gives 20000 ms, and "900"
         * gives 600000 ms.
         */
        private fun readUpdateIntervalMillis(
            context: Context,
            appWidgetId: Int,
            requiredLevel: SubscriptionLevel
        ): Long {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keySuffix = prefKeySuffix(prefs, appWidgetId, requiredLevel)
            val seconds =
                prefs.getString(
                    "$PREF_UPDATE_INTERVAL_SEC$keySuffix",
                    DEFAULT_UPDATE_INTERVAL_SEC
                ) ?: DEFAULT_UPDATE_INTERVAL_SEC
            val parsed = seconds.toLongOrNull() ?: DEFAULT_UPDATE_INTERVAL_SEC.toLong()
            val clamped = parsed.coerceAtLeast(20L).coerceAtMost(600L)
            return clamped * 1000L
        }

        /**
         * For example, a PLUS widget whose stored slot is 3 gets slot 2 after clamping, giving the
         * suffix _plus2. FREE always gets _free, so all FREE widgets share one set of settings.
         */
        private fun prefKeySuffix(
            prefs: SharedPreferences,
            appWidgetId: Int,
            requiredLevel: SubscriptionLevel
        ): String {
            val slot = readWidgetSlot(prefs, appWidgetId, maxSlotsForLevel(requiredLevel))
            return when (requiredLevel) {
                SubscriptionLevel.FREE -> "_free"
                SubscriptionLevel.PLUS -> "_plus$slot"
                SubscriptionLevel.PRO -> "_pro$slot"
            }
        }

        /**
         * The slot is keyed by the raw widget id, not by suffix, because the slot is what picks
         * the suffix. A missing slot means 1, and out-of-range values are clamped, so 7 on PRO
         * becomes 4.
         */
        private fun readWidgetSlot(prefs: SharedPreferences, appWidgetId: Int, maxSlots: Int): Int {
            if (maxSlots <= 1) {
                return 1
            }
            val stored = prefs.getInt("$PREF_WIDGET_SLOT$appWidgetId", 1)
            return stored.coerceIn(1, maxSlots)
        }

        private fun maxSlotsForLevel(level: SubscriptionLevel): Int {
            return when (level) {
                SubscriptionLevel.FREE -> 1
                SubscriptionLevel.PLUS -> 2
                SubscriptionLevel.PRO -> 4
            }
        }

        /**
         * Allows 15 s to connect and 8 s per read. No traffic happens until connect is called.
         */
        private fun openConnection(urlString: String): HttpURLConnection {
            val url = URL(urlString)
            return (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 8_000
                doInput = true
            }
        }

        private fun fetchBitmapResponse(urlString: String): FetchResult {
            var connection: HttpURLConnection? = null
            return try {
                connection = openConnection(urlString)
                connection.connect()
                val status = connection.responseCode
                // Headers are captured for every status, because a 202 carries the job Location
                // and the layer's range and bbox headers are needed by later steps.
                val location = connection.getHeaderField("Location")
                val scanDatetime = connection.getHeaderField("X-Scan-Datetime")
                val bbox = parseBboxHeader(connection.getHeaderField("X-Map-Bbox"))
                val rangeMin = parseRangeHeader(connection.getHeaderField("X-Range-Min"))
                val rangeMax = parseRangeHeader(connection.getHeaderField("X-Range-Max"))

                if (status == HttpURLConnection.HTTP_OK) {
                    // Only a 200 body is read. A body that fails to decode still returns status
                    // 200 with a null bitmap.
                    val bytes = connection.inputStream.use { it.readBytes() }
                    val bitmap = decodeBitmap(bytes)
                    FetchResult(status, bitmap, location, scanDatetime, bbox, rangeMin, rangeMax)
                } else {
                    FetchResult(status, null, location, scanDatetime, bbox, rangeMin, rangeMax)
                }
            } catch (e: Exception) {
                // Any exception, including timeouts and malformed URLs, becomes status -1 with no
                // headers.
                Log.d("WxWiseRadarWidget", "Request failed")
                FetchResult(-1, null, null, null, null, null, null)
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * Adds async=1 to the request. fetchBitmapAsync then handles either a 200 image or a 202
         * with a Location to poll.
         */
        private fun buildAsyncUrl(urlString: String): String {
            return Uri.parse(urlString)
                .buildUpon()
                .appendQueryParameter("async", "1")
                .build()
                .toString()
        }

        /**
         * An absolute Location, http or https, is used as it is. A relative one becomes the path
         * of the original URL with its query dropped, so scheme and host are kept but site and
         * product are not.
         */
        private fun resolveJobUrl(baseUrl: String, location: String): String {
            if (location.startsWith("http")) {
                return location
            }
            return Uri.parse(baseUrl).buildUpon().encodedPath(location).clearQuery().build().toString()
        }

        /**
         * Tries the async request once. An immediate image is returned as it is, and a 202 with a
         * Location switches to polling the job URL.
         */
        private fun fetchBitmapAsync(urlString: String): FetchResult {
            val immediate = fetchBitmapResponse(buildAsyncUrl(urlString))
            if (immediate.status == HttpURLConnection.HTTP_OK && immediate.bitmap != null) {
                return immediate
            }
            // Any other status, or a 202 without a Location, is returned with the bitmap cleared,
            // so callers treat it as a failure.
            if (immediate.status != HttpURLConnection.HTTP_ACCEPTED || immediate.location == null) {
                return FetchResult(
                    immediate.status,
                    null,
                    immediate.location,
                    immediate.scanDatetime,
                    immediate.bbox,
                    immediate.rangeMin,
                    immediate.rangeMax
                )
            }

            val jobUrl = resolveJobUrl(urlString, immediate.location)
            // Each poll waits first. The first answer that is not 202 ends polling and is returned
            // as it is, whether it is an image, an error or -1.
            repeat(ASYNC_POLL_ATTEMPTS) {
                Thread.sleep(ASYNC_POLL_DELAY_MS)
                val poll = fetchBitmapResponse(jobUrl)
                if (poll.status != HttpURLConnection.HTTP_ACCEPTED) {
                    return poll
                }
            }
            // After 20 pending answers the result is still 202 with no bitmap.
            return FetchResult(
                HttpURLConnection.HTTP_ACCEPTED,
                null,
                immediate.location,
                null,
                immediate.bbox,
                immediate.rangeMin,
                immediate.rangeMax
            )
        }

        /**
         * Makes up to maxRetries whole async attempts, with doubling pauses between them: with the
         * default of 3 it waits 1 s, then 2 s. Only a bitmap counts as success. A final failure
         * returns status -1 without the last attempt's headers.
         */
        private fun fetchBitmapWithRetry(urlString: String, maxRetries: Int = 3): FetchResult {
            var delayMs = 1000L
            repeat(maxRetries) { attempt ->
                val result = fetchBitmapAsync(urlString)
                if (result.bitmap != null) {
                    return result
                }
                if (attempt + 1 < maxRetries) {
                    Log.d("WxWiseRadarWidget", "Attempt ${attempt + 1} failed, retrying in ${delayMs}ms...")
                    Thread.sleep(delayMs)
                    delayMs *= 2
                }
            }
            return FetchResult(-1, null, null, null, null, null, null)
        }

        /**
         * Returns the stacked widget image, or null on any failure. The layer is fetched every
         * call, while the map and labels come from the disk cache when both are present and the
         * stored key matches.
         */
        private fun fetchCompositeBitmap(
            context: Context,
            prefs: SharedPreferences,
            keySuffix: String,
            site: String,
            style: String,
            urls: ImageUrls,
            palStops: List<PalParser.PalStop>
        ): CompositeResult? {
            // The cache key ties stored map and labels to site and style. Changing either one, or
            // the v2 tag, forces all three images to be fetched again.
            val cacheKey = "$site|$style|v2"
            val cachedKey = prefs.getString("$PREF_CACHED_KEY$keySuffix", null)
            val keyMatches = cachedKey == cacheKey
            // The style hash only varies the file name. The stored-key check is what decides
            // whether the cache is reused.
            val styleHash = style.hashCode().toString()
            
            val mapFile = cacheFile(context, keySuffix, "map_only", styleHash, version = 2)
            val labelsFile = cacheFile(context, keySuffix, "labels", styleHash, version = 2)
            
            val cachedMap = if (keyMatches) loadCachedBitmap(mapFile) else null
            val cachedLabels = if (keyMatches) loadCachedBitmap(labelsFile) else null
            
            // Always fetch layer (radar data changes), but reuse cached map/labels while site and style are unchanged
            val needMap = cachedMap == null
            val needLabels = cachedLabels == null
            val needAnyFetch = needMap || needLabels

            // Uses three threads when a map or labels fetch is needed, so the three downloads
            // overlap. The pool is created per call and shut down in finally.
            val httpExecutor = Executors.newFixedThreadPool(if (needAnyFetch) 3 else 1)
            try {
                // If either cached image is missing, both are fetched again along with the layer.
                if (needAnyFetch) {
                    // Fetch map, layer and labels in parallel
                    val futures = httpExecutor.invokeAll(
                        listOf(
                            Callable { fetchBitmapWithRetry(urls.mapOnly) },
                            Callable { fetchBitmapWithRetry(urls.layer) },
                            Callable { fetchBitmapWithRetry(urls.labels) }
                        )
                    )
                    val mapResult = futures[0].get()
                    val layerResult = futures[1].get()
                    val labelsResult = futures[2].get()
                    val mapBitmap = mapResult.bitmap
                    val layerBitmap = layerResult.bitmap
                    val labelsBitmap = labelsResult.bitmap
                    // All three images must arrive; one missing image fails the whole update.
                    if (mapBitmap == null || layerBitmap == null || labelsBitmap == null) {
                        return null
                    }
                    val processStart = SystemClock.elapsedRealtime()
                    val processedLayer = processLayerBitmap(
                        layerBitmap,
                        layerResult.rangeMin,
                        layerResult.rangeMax,
                        palStops
                    ) ?: return null
                    Log.d(
                        "WxWiseRadarWidget",
                        "Processed layer alpha in ${SystemClock.elapsedRealtime() - processStart}ms"
                    )
                    
                    // Store map/labels in cache
                    storeCachedBitmap(mapFile, mapBitmap)
                    storeCachedBitmap(labelsFile, labelsBitmap)
                    // Files are written before the key. A failed write leaves no file, so
                    // loadCachedBitmap returns null next time and forces a refetch.
                    prefs.edit().putString("$PREF_CACHED_KEY$keySuffix", cacheKey).apply()
                    
                    val composed = composeBitmaps(mapBitmap, processedLayer, labelsBitmap)
                        ?: return null
                    // Scan time and bbox come only from the layer response.
                    return CompositeResult(composed, layerResult.scanDatetime, layerResult.bbox)
                }

                // Fetch only layer; map and labels come from the cache
                val layerResult = fetchBitmapWithRetry(urls.layer)
                val layerBitmap = layerResult.bitmap ?: return null
                val processStart = SystemClock.elapsedRealtime()
                val processedLayer = processLayerBitmap(
                    layerBitmap,
                    layerResult.rangeMin,
                    layerResult.rangeMax,
                    palStops
                ) ?: return null
                Log.d(
                    "WxWiseRadarWidget",
                    "Processed layer alpha in ${SystemClock.elapsedRealtime() - processStart}ms"
                )

                // Use cached map/labels from storage
                val map = cachedMap ?: return null
                val labels = cachedLabels ?: return null
                
                val composed = composeBitmaps(map, processedLayer, labels) ?: return null
                return CompositeResult(composed, layerResult.scanDatetime, layerResult.bbox)
            } catch (e: Exception) {
                // Exceptions from the futures or from drawing are logged and end in null, like any
                // other failure.
                Log.d("WxWiseRadarWidget", "Failed to build composite bitmap", e)
            } finally {
                httpExecutor.shutdown()
            }
            return null
        }

        /**
         * For example, suffix _plus2, name labels, hash 123 and version 2 give
         * wxwise_labels_plus2_123_v2.png in the app cache directory, which the system may clear. A
         * blank suffix becomes _shared.
         */
        private fun cacheFile(
            context: Context,
            keySuffix: String,
            name: String,
            styleHash: String,
            version: Int = 1
        ): File {
            val safeSuffix = if (keySuffix.isBlank()) "_shared" else keySuffix
            return File(
                context.cacheDir,
                "wxwise_${name}${safeSuffix}_${styleHash}_v${version}.png"
            )
        }

        private fun loadCachedBitmap(file: File): Bitmap? {
            if (!file.exists()) {
                return null
            }
            // decodeFile returns null for a corrupt file, which callers treat as a cache miss.
            return BitmapFactory.decodeFile(file.absolutePath)
        }

        private fun storeCachedBitmap(file: File, bitmap: Bitmap) {
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                FileOutputStream(file).use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
            } catch (e: Exception) {
                // Ignore cache write failures.
            }
        }

        /**
         * Stacks the map, radar layer and labels in that order, scaling each into the map's size.
         * A zero-sized map or a failed premultiply gives null.
         */
        private fun composeBitmaps(mapOnly: Bitmap, layer: Bitmap, labels: Bitmap): Bitmap? {
            if (mapOnly.width == 0 || mapOnly.height == 0) {
                return null
            }

            // Canvas will not draw non-premultiplied bitmaps, and decodeBitmap decodes everything
            // unpremultiplied.
            val bottom = ensurePremultiplied(mapOnly) ?: return null
            val middle = ensurePremultiplied(layer) ?: return null
            val top = ensurePremultiplied(labels) ?: return null

            val width = bottom.width
            val height = bottom.height
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val destRect = Rect(0, 0, width, height)

            canvas.drawBitmap(bottom, null, destRect, null)
            canvas.drawBitmap(middle, null, destRect, null)
            canvas.drawBitmap(top, null, destRect, null)
            return result
        }

        private fun ensurePremultiplied(bitmap: Bitmap): Bitmap? {
            if (bitmap.isPremultiplied) {
                return bitmap
            }
            return try {
                // The flag alone does not convert pixel data, so the unpremultiplied pixels are
                // read first and written back once the bitmap is flagged, which premultiplies them.
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                // A mutable bitmap is flagged and refilled in place. An immutable one is copied to
                // mutable ARGB_8888 first, and a failed copy gives null.
                if (bitmap.isMutable) {
                    bitmap.setPremultiplied(true)
                    bitmap
                } else {
                    bitmap.copy(Bitmap.Config.ARGB_8888, true)?.also { it.setPremultiplied(true) }
                }?.also { it.setPixels(pixels, 0, it.width, 0, 0, it.width, it.height) }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Converts the rgba-encoded data layer into display colors. Each pixel's red and green
         * bytes form a 16-bit value, which is scaled into the header range and looked up in the
         * palette.
         */
        private fun processLayerBitmap(
            layer: Bitmap,
            rangeMin: Double?,
            rangeMax: Double?,
            palStops: List<PalParser.PalStop>
        ): Bitmap? {
            if (layer.width == 0 || layer.height == 0) {
                return null
            }

            // Without range headers, values map onto 0..1.
            val safeRangeMin = rangeMin ?: 0.0
            val safeRangeMax = rangeMax ?: 1.0
            // Pixels are rewritten in place only when the bitmap is already mutable ARGB_8888.
            // Otherwise a copy is made, and a failed copy gives null.
            val mutable = if (layer.config == Bitmap.Config.ARGB_8888 && layer.isMutable) {
                layer
            } else {
                layer.copy(Bitmap.Config.ARGB_8888, true)
            } ?: return null

            // Debug: Log the range headers if available
            Log.d("WxWiseRadarWidget", "Layer range headers: min=$rangeMin, max=$rangeMax")

            val palette = createColorPalette(palStops)
            val pixels = IntArray(mutable.width * mutable.height)
            mutable.getPixels(pixels, 0, mutable.width, 0, 0, mutable.width, mutable.height)
            for (i in pixels.indices) {
                val pixel = pixels[i]
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                // Red holds the low byte and green the high byte of the encoded value
                val encoded = r + g * 256
                // Codes 1..65535 span the range. For example, with a range of -30..80, r=0 and
                // g=128 give encoded 32768, so t = 32767/65534 = 0.5 and the value is 25.
                val t = (encoded - 1).toDouble() / 65534.0
                val value = t * (safeRangeMax - safeRangeMin) + safeRangeMin
                val mappedColor = palette.getColor(value)
                // The mask covers only red and green, so encoded value 0 becomes transparent
                // whatever the palette says. A mapped color with zero alpha is cleared too.
                val hasRgb = (pixels[i] and 0xFFFF00) != 0
                val hasAlpha = (mappedColor ushr 24) != 0
                pixels[i] = if (hasRgb && hasAlpha) mappedColor else 0
            }
            mutable.setPixels(pixels, 0, mutable.width, 0, 0, mutable.width, mutable.height)
            mutable.setPremultiplied(true)
            return mutable
        }

        /**
         * A bounds-only pass reads the size without allocating pixels. The real decode then
         * subsamples by a power of two toward 512×512. inPremultiplied false keeps the layer's red
         * and green bytes exact, since premultiplying would scale them by alpha. Empty or
         * undecodable bytes give null.
         */
        private fun decodeBitmap(bytes: ByteArray): Bitmap? {
            if (bytes.isEmpty()) {
                return null
            }
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val targetWidth = DEFAULT_WIDTH.toIntOrNull() ?: 512
            val targetHeight = DEFAULT_HEIGHT.toIntOrNull() ?: 512
            val inSampleSize = calculateInSampleSize(bounds, targetWidth, targetHeight)
            val decoding = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
                this.inSampleSize = inSampleSize
                inPremultiplied = false
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decoding)
        }

        /**
         * Expects minLon,minLat,maxLon,maxLat. A wrong count, a non-number, or a box of zero width
         * or height gives null, so addLocationMarker never divides by zero.
         */
        private fun parseBboxHeader(raw: String?): Bbox? {
            if (raw.isNullOrBlank()) {
                return null
            }
            val parts = raw.split(",")
            if (parts.size != 4) {
                return null
            }
            val minLon = parts[0].toDoubleOrNull() ?: return null
            val minLat = parts[1].toDoubleOrNull() ?: return null
            val maxLon = parts[2].toDoubleOrNull() ?: return null
            val maxLat = parts[3].toDoubleOrNull() ?: return null
            if (minLon == maxLon || minLat == maxLat) {
                return null
            }
            return Bbox(minLon, minLat, maxLon, maxLat)
        }

        private fun parseRangeHeader(raw: String?): Double? {
            if (raw.isNullOrBlank()) {
                return null
            }
            // Blank, missing or non-numeric headers give null, and processLayerBitmap then uses 0
            // or 1.
            return raw.trim().toDoubleOrNull()
        }

        /**
         * Reads the header as UTC in yyyy-MM-dd HH:mm:ss and shows it as MM-dd HH:mm in the
         * device's time zone and locale. Text that does not parse is shown unchanged.
         */
        private fun formatScanDatetime(raw: String?): String {
            if (raw.isNullOrBlank()) {
                return "--"
            }
            val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return try {
                val parsed = parser.parse(raw)
                if (parsed == null) {
                    raw
                } else {
                    formatter.format(parsed)
                }
            } catch (e: Exception) {
                raw
            }
        }

        /**
         * Missing or unparsable times are not stale. 20 * 60 * 1000 is 1200000 ms, so a scan 21
         * minutes old is stale and one 19 minutes old is not. A scan time in the future gives a
         * negative age and is not stale.
         */
        private fun isStaleTimestamp(raw: String?): Boolean {
            if (raw.isNullOrBlank()) {
                return false
            }
            val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return try {
                val parsed = parser.parse(raw) ?: return false
                val ageMs = System.currentTimeMillis() - parsed.time
                ageMs > 20 * 60 * 1000
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Turns the stops into a lookup table whose step is the gap between the first two stops,
         * with a gap of zero or less replaced by 1. The first and last stops are used as min and
         * max, so the stops are taken as ascending. No stops give an empty table, and one stop
         * maps every value to its color.
         */
        private fun createColorPalette(stops: List<PalParser.PalStop>): ColorPalette {
            if (stops.isEmpty()) {
                return ColorPalette(0.0, 0.0, 1.0, IntArray(0))
            }
            if (stops.size == 1) {
                val stop = stops.first()
                return ColorPalette(
                    stop.value,
                    stop.value,
                    1.0,
                    intArrayOf(argb(stop.a, stop.r, stop.g, stop.b))
                )
            }

            val minValue = stops.first().value
            val maxValue = stops.last().value
            val step = (stops[1].value - stops[0].value).takeIf { it > 0.0 } ?: 1.0
            val colors = IntArray(stops.size) { index ->
                val stop = stops[index]
                argb(stop.a, stop.r, stop.g, stop.b)
            }
            return ColorPalette(minValue, maxValue, step, colors)
        }

        /**
         * Clamps each channel and premultiplies it by alpha with rounding. For example, a=128 and
         * r=255 give (255*128+127)/255 = 128.
         */
        private fun argb(a: Int, r: Int, g: Int, b: Int): Int {
            val alpha = a.coerceIn(0, 255)
            val red = (r.coerceIn(0, 255) * alpha + 127) / 255
            val green = (g.coerceIn(0, 255) * alpha + 127) / 255
            val blue = (b.coerceIn(0, 255) * alpha + 127) / 255
            return (alpha shl 24) or (red shl 16) or (green shl 8) or blue
        }

        /**
         * Returns null when neither location permission is granted, on any error, or when the
         * provider has no cached fix. Tasks.await blocks and throws on the main thread, so this is
         * called only from the executor.
         */
        private fun getLastKnownLocation(context: Context): Location? {
            val fineGranted = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val coarseGranted = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!fineGranted && !coarseGranted) {
                return null
            }
            return try {
                val client = LocationServices.getFusedLocationProviderClient(context)
                Tasks.await(client.lastLocation)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Projects longitude and latitude linearly into the bbox, flipping y because image rows
         * grow downward. For example, a bbox of -84..-80 and 40..42 with a location at -82, 41.5
         * gives x 0.5 and yImage 0.25, which is (256, 128) on a 512 image.
         */
        private fun addLocationMarker(
            bitmap: Bitmap,
            location: Location?,
            bbox: Bbox?,
            showLocation: Boolean
        ): Bitmap {
            if (!showLocation || location == null || bbox == null) {
                return bitmap
            }
            if (bitmap.width == 0 || bitmap.height == 0) {
                return bitmap
            }
            val lon = location.longitude
            val lat = location.latitude
            val xNormalized = (lon - bbox.minLon) / (bbox.maxLon - bbox.minLon)
            val yNormalized = (lat - bbox.minLat) / (bbox.maxLat - bbox.minLat)
            val yImage = 1.0 - yNormalized
            if (xNormalized.isNaN() || yImage.isNaN()) {
                return bitmap
            }

            // Points outside the box are clamped onto the image edge rather than dropped.
            val x = (xNormalized * bitmap.width).toFloat().coerceIn(0f, bitmap.width.toFloat())
            val y = (yImage * bitmap.height).toFloat().coerceIn(0f, bitmap.height.toFloat())
            val minDimension = bitmap.width.coerceAtMost(bitmap.height)
            // The radius is 1.5% of the shorter side with a floor of 4 px, which is 7.68 on a 512
            // image.
            val markerRadius = (minDimension * 0.015f).coerceAtLeast(4f)

            // The marker is drawn on a copy, so the passed bitmap stays unmarked.
            val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(output)
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFF3B30.toInt()
                style = Paint.Style.FILL
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                style = Paint.Style.STROKE
                strokeWidth = markerRadius * 0.35f
            }
            canvas.drawCircle(x, y, markerRadius, fillPaint)
            canvas.drawCircle(x, y, markerRadius, strokePaint)
            return output
        }

        /**
         * Doubles the factor while both halved sides still reach the target. For example,
         * 2048×2048 with a target of 512 gives 2, then 4, and stops because 1024/4 = 256 is under
         * 512, decoding at 512×512.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize.coerceAtLeast(1)
        }

        /**
         * Returns RAW for every product.
         */
        private fun groupIdForProduct(product: String): String {
            return DEFAULT_GROUP_ID
        }
    }

    /**
     * Holds the three request URLs built by buildImageUrls.
     */
    private data class ImageUrls(
        val mapOnly: String,
        val layer: String,
        val labels: String
    )

    /**
     * status is the HTTP code, or -1 when the request threw or every retry failed. location is the
     * raw Location header of a 202 reply.
     */
    private data class FetchResult(
        val status: Int,
        val bitmap: Bitmap?,
        val location: String?,
        val scanDatetime: String?,
        val bbox: Bbox?,
        val rangeMin: Double?,
        val rangeMax: Double?
    )

    /**
     * Holds longitude and latitude bounds parsed from X-Map-Bbox, with both spans nonzero.
     */
    private data class Bbox(
        val minLon: Double,
        val minLat: Double,
        val maxLon: Double,
        val maxLat: Double
    )

    /**
     * Holds the final stacked image, with the layer's scan time and bbox.
     */
    private data class CompositeResult(
        val bitmap: Bitmap,
        val scanDatetime: String?,
        val bbox: Bbox?
    )

    private data class ColorPalette(
        val minValue: Double,
        val maxValue: Double,
        val step: Double,
        val colors: IntArray
    ) {
        /**
         * Clamps the value into the table range and floors its step index. For example, with stops
         * at 0, 5 and 10 and a step of 5, a value of 7 gives index 1, 12 clamps to 10 and gives 2,
         * and -3 gives 0.
         */
        fun getColor(value: Double): Int {
            if (colors.isEmpty()) {
                return Color.TRANSPARENT
            }
            val clamped = value.coerceIn(minValue, maxValue)
            val index = ((clamped - minValue) / step).toInt()
            val safeIndex = index.coerceIn(0, colors.size - 1)
            return colors[safeIndex]
        }
    }

    /**
     * Ranks order the tiers, so a higher stored level unlocks every lower tier: PRO at rank 2
     * passes a PLUS widget's check.
     */
    enum class SubscriptionLevel(val rank: Int) {
        FREE(0),
        PLUS(1),
        PRO(2)
    }

    /**
     * this::class.java is the concrete subclass, so alarms and refresh broadcasts come back to the
     * same provider.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateAllWidgets(
            context,
            appWidgetManager,
            appWidgetIds,
            this::class.java,
            settingsActivityClass,
            requiredLevel
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Only the alarms are cancelled; stored preferences and cached files stay in place.
        for (appWidgetId in appWidgetIds) {
            cancelNextUpdate(context, appWidgetId, this::class.java)
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Cancels alarms for any ids still listed for this provider when its last instance goes
        // away.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, this::class.java))
        for (appWidgetId in appWidgetIds) {
            cancelNextUpdate(context, appWidgetId, this::class.java)
        }
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and onDisabled,
        // so only the two custom actions are handled here.
        super.onReceive(context, intent)
        val action = intent.action
        if (action == ACTION_AUTO_UPDATE || action == ACTION_MANUAL_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val manualRefresh = action == ACTION_MANUAL_REFRESH
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The press time is stored before the update so the debounce applies at once.
                if (manualRefresh) {
                    markManualRefresh(context, intArrayOf(appWidgetId), requiredLevel)
                }
                updateAllWidgets(
                    context,
                    appWidgetManager,
                    intArrayOf(appWidgetId),
                    this::class.java,
                    settingsActivityClass,
                    requiredLevel
                )
            } else {
                // An intent without a widget id refreshes every instance of this provider.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, this::class.java))
                if (manualRefresh) {
                    markManualRefresh(context, appWidgetIds, requiredLevel)
                }
                updateAllWidgets(
                    context,
                    appWidgetManager,
                    appWidgetIds,
                    this::class.java,
                    settingsActivityClass,
                    requiredLevel
                )
            }
        }
    }

}
