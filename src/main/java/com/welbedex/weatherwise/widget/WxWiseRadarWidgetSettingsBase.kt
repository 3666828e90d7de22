/*
 * Configuration screen for the radar home-screen widgets, shared by the free, plus and pro tiers,
 * which each supply their required level. onCreate reads the widget id from the launching intent
 * and maps it to a slot. It fills the controls from that slot's preferences and starts a
 * background fetch of station ids. Site or product edits schedule a debounced check against the
 * verify endpoint, and apply stays disabled until a check returns something other than 404. Apply
 * writes tier- and slot-specific keys, broadcasts an auto-update to all three widget providers and
 * returns the widget id.
 */
package com.welbedex.weatherwise.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welbedex.weatherwise.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Subclasses choose the tier only through getRequiredLevel, which decides the slot count, the
 * preference key suffix, which controls are visible and the header text.
 */
abstract class WxWiseRadarWidgetSettingsBase : Activity() {

    /**
     * rank orders the tiers so a stored subscription can be compared with the level a widget
     * needs: FREE 0, PLUS 1, PRO 2.
     */
    protected enum class SubscriptionLevel(val rank: Int) {
        FREE(0),
        PLUS(1),
        PRO(2)
    }

    companion object {
        private const val BASE_URL = "https://radar-images.example"
        private const val PREFS_NAME = "wxwise_radar_widget_prefs"
        /**
         * Per-widget keys are this base name plus prefKeySuffix, for example site_plus2; the style
         * key is used with no suffix, so one style is shared by every slot and tier.
         */
        private const val PREF_SITE = "site"
        private const val PREF_PRODUCT = "product"
        private const val PREF_STYLE_KEY = "wxwise_map_style"
        private const val PREF_UPDATE_INTERVAL_SEC = "updateIntervalSec"
        private const val PREF_SHOW_LOCATION = "showLocation"
        /**
         * This key is suffixed with the app widget id rather than the tier, so it records which
         * slot each placed widget shows.
         */
        private const val PREF_WIDGET_SLOT = "widgetSlot"
        private const val PREF_SUBSCRIPTION_LEVEL = "rc_subscription_level"
        private const val DEFAULT_SITE = "KCLE"
        private const val DEFAULT_PRODUCT = "REF0"
        private const val DEFAULT_SUBSCRIPTION_LEVEL = "none"
        private const val DEFAULT_STYLE = "navigation"
        /**
         * Interval values are seconds kept as strings; 180 is the 3 minute choice.
         */
        private const val DEFAULT_UPDATE_INTERVAL_SEC = "180"
        private const val STATIONS_URL = "$BASE_URL/api/v1/stations"
        private const val VERIFY_STATION_PRODUCT_URL = "$BASE_URL/api/v1/verify-station-product"
    }

    private lateinit var siteInput: AutoCompleteTextView
    private lateinit var productSpinner: Spinner
    private lateinit var slotSpinner: Spinner
    private lateinit var slotLabel: TextView
    private lateinit var productError: TextView
    private lateinit var applyButton: Button
    private lateinit var productOptions: List<Option>
    /**
     * A single thread runs the station fetch and every verify request one after another in submit
     * order, so a verify can wait behind a slow station fetch for up to its two 8 second timeouts.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays empty until the station fetch succeeds; while it is empty, resolveSite accepts any
     * typed site.
     */
    private var stationIds: List<String> = emptyList()
    private var validationRunnable: Runnable? = null
    /**
     * Bumped by each scheduleValidation; a result is applied only if its token is still the
     * latest, so stale responses are dropped.
     */
    private var validationToken = 0
    /**
     * Set while loadSettingsForSlot fills the controls, so neither scheduling nor a pending run
     * starts a check midway through the load.
     */
    private var suppressValidation = false
    /**
     * Set when a check returns 404 and cleared only by leaving the site field or choosing a
     * product; while it is set, later non-404 results do not re-enable apply.
     */
    private var unsupportedLocked = false
    private var slotOptions: List<Option> = emptyList()
    /**
     * 1-based slot the controls currently show; loadSettingsForSlot reads its keys from this.
     */
    private var currentSlot = 1

    protected abstract fun getRequiredLevel(): SubscriptionLevel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wxwise_radar_widget_settings)

        // Without a valid id the activity ends before setting any result, so the host gets the
        // default cancel result.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        updateHeader(prefs)

        siteInput = findViewById(R.id.widget_site_input)
        productSpinner = findViewById(R.id.widget_product_spinner)
        slotSpinner = findViewById(R.id.widget_slot_spinner)
        slotLabel = findViewById(R.id.widget_slot_label)
        val styleSpinner = findViewById<Spinner>(R.id.widget_style_spinner)
        val intervalSpinner = findViewById<Spinner>(R.id.widget_interval_spinner)
        val showLocationSwitch = findViewById<Switch>(R.id.widget_location_switch)
        val productLabel = findViewById<TextView>(R.id.widget_product_label)
        val styleLabel = findViewById<TextView>(R.id.widget_style_label)
        val intervalLabel = findViewById<TextView>(R.id.widget_interval_label)
        val locationLabel = findViewById<TextView>(R.id.widget_location_label)
        val headerTitle = findViewById<TextView>(R.id.widget_header_title)
        val headerSubtitle = findViewById<TextView>(R.id.widget_header_subtitle)
        val content = findViewById<ScrollView>(R.id.widget_settings_scroll)
        applyButton = findViewById(R.id.widget_apply_button)
        productError = findViewById(R.id.widget_product_error)
        headerTitle.visibility = View.GONE
        headerSubtitle.visibility = View.GONE
        // Adds the status bar and action bar heights to the top padding so the scroll content
        // starts below them.
        content.setPadding(
            content.paddingLeft,
            content.paddingTop + resolveTopChromeHeight(),
            content.paddingRight,
            content.paddingBottom
        )

        productOptions = listOf(
            Option("Reflectivity", "REF0"),
            Option("Velocity", "VEL0"),
            Option("Correlation Co-efficient", "CC0"),
            Option("Precipitation Type", "PRT0")
        )

        val styleOptions = listOf(
            Option("Navigation", "navigation"),
            Option("Satellite", "satellite-v9"),
            Option("Dark", "dark-v11"),
            Option("Light", "light-v11"),
            Option("Day", "navigation-day-v1"),
            Option("Outdoors", "outdoors-v12")
        )

        val intervalOptions = listOf(
            Option("3 minutes", DEFAULT_UPDATE_INTERVAL_SEC),
            Option("5 minutes", "300"),
            Option("10 minutes", "600")
        )

        // Must run before loadSettingsForSlot, which reads the currentSlot this sets.
        setupSlotControls(prefs, appWidgetId, slotSpinner)
        loadSettingsForSlot(
            prefs = prefs,
            appWidgetId = appWidgetId,
            productSpinner = productSpinner,
            styleSpinner = styleSpinner,
            intervalSpinner = intervalSpinner,
            showLocationSwitch = showLocationSwitch
        )

        // Free widgets show only site and interval; paid tiers show slot, product, style and
        // location but not the interval, which they never save.
        if (getRequiredLevel() == SubscriptionLevel.FREE) {
            slotLabel.visibility = View.GONE
            slotSpinner.visibility = View.GONE
            productLabel.visibility = View.GONE
            productSpinner.visibility = View.GONE
            productError.visibility = View.GONE
            styleLabel.visibility = View.GONE
            styleSpinner.visibility = View.GONE
            locationLabel.visibility = View.GONE
            showLocationSwitch.visibility = View.GONE
        } else {
            intervalLabel.visibility = View.GONE
            intervalSpinner.visibility = View.GONE
        }

        // The widget has no way to ask for the permission itself, so the app is asked to.
        showLocationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !hasLocationPermission()) requestLocationPermissionFromApp()
        }

        // Suggestions appear after one typed character once the station adapter has been set.
        siteInput.threshold = 1
        loadStationIds(siteInput)

        findViewById<Button>(R.id.widget_cancel_button).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finishAndGoHome()
        }

        applyButton.setOnClickListener {
            val site = resolveSite(siteInput.text.toString())
            // Falls back to currentSlot if the spinner position has no matching option.
            val selectedSlot = slotOptions.getOrNull(slotSpinner.selectedItemPosition)?.value?.toIntOrNull() ?: currentSlot
            val widgetKey = prefKeySuffix(selectedSlot)
            // Remembers the slot for this widget id so reopening its settings selects the same
            // slot.
            prefs.edit().putInt("$PREF_WIDGET_SLOT$appWidgetId", selectedSlot).apply()
            // Free saves the interval and forces location off; product and style are left as
            // stored.
            if (getRequiredLevel() == SubscriptionLevel.FREE) {
                val updateIntervalSec = intervalOptions[intervalSpinner.selectedItemPosition].value
                prefs.edit()
                    .putString("$PREF_SITE$widgetKey", site)
                    .putString("$PREF_UPDATE_INTERVAL_SEC$widgetKey", updateIntervalSec)
                    .putBoolean("$PREF_SHOW_LOCATION$widgetKey", false)
                    .apply()
            } else {
                // Paid tiers save product, the shared style and the location flag, leaving any
                // stored interval untouched.
                val product = productOptions[productSpinner.selectedItemPosition].value
                val styleKey = styleOptions[styleSpinner.selectedItemPosition].value
                prefs.edit()
                    .putString("$PREF_SITE$widgetKey", site)
                    .putString("$PREF_PRODUCT$widgetKey", product)
                    .putString(PREF_STYLE_KEY, styleKey)
                    .putBoolean("$PREF_SHOW_LOCATION$widgetKey", showLocationSwitch.isChecked)
                    .apply()
            }

            // An auto-update broadcast goes to each of the three providers, not only the one for
            // this tier.
            val freeIntent = Intent(this, WxWiseRadarWidgetFree::class.java).apply {
                action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
            }
            sendBroadcast(freeIntent)

            val plusIntent = Intent(this, WxWiseRadarWidgetPlus::class.java).apply {
                action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
            }
            sendBroadcast(plusIntent)

            val proIntent = Intent(this, WxWiseRadarWidgetPro::class.java).apply {
                action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
            }
            sendBroadcast(proIntent)

            finishWithResult(appWidgetId)
        }

        // The check runs when the field loses focus rather than on each keystroke; clearing the
        // lock first lets a new site be judged on its own result.
        siteInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                unsupportedLocked = false
                scheduleValidation()
            }
        }

        productSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A new product clears the unsupported lock so its own check can re-enable apply.
                unsupportedLocked = false
                scheduleValidation()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // Replaces the check queued at the end of loadSettingsForSlot, since scheduling cancels
        // any pending runnable.
        scheduleValidation()
    }

    /**
     * RESULT_OK carrying the widget id tells the host that configuration finished and the widget
     * should be kept.
     */
    private fun finishWithResult(appWidgetId: Int) {
        val resultIntent = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finishAndGoHome()
    }

    private fun finishAndGoHome() {
        finish()
    }

    /**
     * Either part counts as 0 when it cannot be resolved; a 24 dp status bar and 56 dp action bar
     * at density 2 give 48 + 112 = 160 px.
     */
    private fun resolveTopChromeHeight(): Int {
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) else 0

        val typedValue = TypedValue()
        val actionBarHeight = if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        } else {
            0
        }

        return statusBarHeight + actionBarHeight
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * The view intent is limited to this package so only this app can take it. If starting it
     * throws, the app's launcher entry opens instead, and if there is none nothing happens.
     */
    private fun requestLocationPermissionFromApp() {
        val deepLink = Uri.parse("https://radar-web.example/d/locate-me")
        val intent = Intent(Intent.ACTION_VIEW, deepLink).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        try {
            startActivity(intent)
        } catch (_: Exception) {
            if (launchIntent != null) {
                startActivity(launchIntent)
            }
        }
    }

    /**
     * Selects the option whose value equals selectedValue. With no match the spinner keeps the
     * first item, so a stored interval of 240 shows 3 minutes.
     */
    private fun setupSpinner(spinner: Spinner, options: List<Option>, selectedValue: String) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options.map { it.label })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        val index = options.indexOfFirst { it.value == selectedValue }
        if (index >= 0) {
            spinner.setSelection(index)
        }
    }

    private fun setupSlotControls(
        prefs: android.content.SharedPreferences,
        appWidgetId: Int,
        slotSpinner: Spinner
    ) {
        val maxSlots = maxSlotsForLevel(getRequiredLevel())
        // Builds options Widget 1 to n with values 1 to n, so PRO gives four.
        slotOptions = (1..maxSlots).map { Option("Widget $it", it.toString()) }
        currentSlot = readWidgetSlot(prefs, appWidgetId, maxSlots)
        setupSpinner(slotSpinner, slotOptions, currentSlot.toString())

        slotSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The first callback after setup reports the already current slot and is ignored.
            // Picking another slot reloads every control from that slot's keys, so Widget 3 on PRO
            // reads site_pro3.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedSlot = slotOptions.getOrNull(position)?.value?.toIntOrNull() ?: 1
                if (selectedSlot != currentSlot) {
                    currentSlot = selectedSlot
                    val styleSpinner = findViewById<Spinner>(R.id.widget_style_spinner)
                    val intervalSpinner = findViewById<Spinner>(R.id.widget_interval_spinner)
                    val locationSwitch = findViewById<Switch>(R.id.widget_location_switch)
                    loadSettingsForSlot(
                        prefs = prefs,
                        appWidgetId = appWidgetId,
                        productSpinner = productSpinner,
                        styleSpinner = styleSpinner,
                        intervalSpinner = intervalSpinner,
                        showLocationSwitch = locationSwitch
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * Missing keys fall back to the defaults, so an unused slot opens as KCLE, REF0, navigation, 3
     * minutes and location off.
     */
    private fun loadSettingsForSlot(
        prefs: android.content.SharedPreferences,
        appWidgetId: Int,
        productSpinner: Spinner,
        styleSpinner: Spinner,
        intervalSpinner: Spinner,
        showLocationSwitch: Switch
    ) {
        val widgetKey = prefKeySuffix(currentSlot)
        val savedSite = prefs.getString("$PREF_SITE$widgetKey", DEFAULT_SITE) ?: DEFAULT_SITE
        val savedProduct = prefs.getString("$PREF_PRODUCT$widgetKey", DEFAULT_PRODUCT) ?: DEFAULT_PRODUCT
        val savedStyle = prefs.getString(PREF_STYLE_KEY, DEFAULT_STYLE) ?: DEFAULT_STYLE
        val savedInterval = prefs.getString("$PREF_UPDATE_INTERVAL_SEC$widgetKey", DEFAULT_UPDATE_INTERVAL_SEC) ?: DEFAULT_UPDATE_INTERVAL_SEC
        val savedShowLocation = prefs.getBoolean("$PREF_SHOW_LOCATION$widgetKey", false)

        // The fields are filled under suppression, and a single check is scheduled after it is
        // lifted.
        suppressValidation = true
        siteInput.setText(savedSite)
        setupSpinner(productSpinner, productOptions, savedProduct)
        val styleOptions = listOf(
            Option("Navigation", "navigation"),
            Option("Satellite", "satellite-v9"),
            Option("Dark", "dark-v11"),
            Option("Light", "light-v11"),
            Option("Day", "navigation-day-v1"),
            Option("Outdoors", "outdoors-v12")
        )
        val intervalOptions = listOf(
            Option("3 minutes", DEFAULT_UPDATE_INTERVAL_SEC),
            Option("5 minutes", "300"),
            Option("10 minutes", "600")
        )
        setupSpinner(styleSpinner, styleOptions, savedStyle)
        setupSpinner(intervalSpinner, intervalOptions, savedInterval)
        showLocationSwitch.isChecked = savedShowLocation
        suppressValidation = false
        scheduleValidation()
    }

    override fun onDestroy() {
        // A pending check would otherwise submit to the executor after it is shut down.
        validationRunnable?.let { mainHandler.removeCallbacks(it) }
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * The adapter is installed only when at least one id came back; otherwise the field works as
     * plain text entry.
     */
    private fun loadStationIds(siteInput: AutoCompleteTextView) {
        executor.execute {
            val ids = fetchStationIds()
            stationIds = ids
            if (ids.isNotEmpty()) {
                runOnUiThread {
                    val adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_dropdown_item_1line,
                        ids
                    )
                    siteInput.setAdapter(adapter)
                }
            }
        }
    }

    /**
     * Pairs a label shown in a spinner with the value stored in preferences or sent to the server.
     */
    private data class Option(val label: String, val value: String)

    /**
     * Treats the response as a JSON object whose keys are station ids; values are ignored, blank
     * keys are skipped and the result is sorted. Any failure, including an error status that makes
     * inputStream throw, yields an empty list.
     */
    private fun fetchStationIds(): List<String> {
        return try {
            Log.d("WxWiseRadarWidget", "Fetching station IDs from: $STATIONS_URL")
            val url = URL(STATIONS_URL)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                doInput = true
            }
            connection.connect()
            val stream = connection.inputStream
            val response = stream.bufferedReader().use { it.readText() }
            Log.d("WxWiseRadarWidget", "Station IDs response: $response")
            val json = JSONObject(response)
            val ids = mutableListOf<String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.isNotBlank()) ids.add(key)
            }
            Log.d("WxWiseRadarWidget", "Parsed ${ids.size} station IDs")
            ids.sorted()
        } catch (e: Exception) {
            Log.e("WxWiseRadarWidget", "Error fetching station IDs: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Used when saving: blank input becomes the default, other input is trimmed and upper-cased,
     * and once stations are known an unlisted id also becomes the default, so " kclx " gives KCLX
     * if listed and KCLE otherwise.
     */
    private fun resolveSite(input: String): String {
        val normalized = input.trim()
        if (normalized.isEmpty()) {
            return DEFAULT_SITE
        }
        val upper = normalized.uppercase(Locale.US)
        if (stationIds.isEmpty()) {
            return upper
        }
        return if (stationIds.contains(upper)) {
            upper
        } else {
            DEFAULT_SITE
        }
    }

    /**
     * Used for the check: the same trimming and default as resolveSite, but without the station
     * list test, so the verify endpoint judges unknown ids.
     */
    private fun normalizeSiteInput(input: String): String {
        val normalized = input.trim()
        if (normalized.isEmpty()) {
            return DEFAULT_SITE
        }
        return normalized.uppercase(Locale.US)
    }

    /**
     * Debounces changes: each call cancels the pending check and posts a new one 500 ms later with
     * a fresh token, so rapid changes yield one request.
     */
    private fun scheduleValidation() {
        if (suppressValidation) {
            return
        }
        validationRunnable?.let { mainHandler.removeCallbacks(it) }
        val token = ++validationToken
        val runnable = Runnable {
            runValidation(token)
        }
        validationRunnable = runnable
        mainHandler.postDelayed(runnable, 500)
    }

    /**
     * Apply is disabled while the request is out. The product comes from the product spinner even
     * for free widgets, where that spinner is hidden.
     */
    private fun runValidation(token: Int) {
        if (suppressValidation) {
            return
        }
        val site = normalizeSiteInput(siteInput.text.toString())
        val product = productOptions[productSpinner.selectedItemPosition].value
            .uppercase(Locale.US)
        applyButton.isEnabled = false
        executor.execute {
            val status = fetchStationProductStatus(site, product)
            runOnUiThread {
                // A check with token 3 that is still running when token 4 is scheduled is
                // discarded here.
                if (token != validationToken) {
                    return@runOnUiThread
                }
                // Only 404 marks the pair as unsupported; other codes, including -1 for a failed
                // request, re-enable apply unless a 404 lock is in place.
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    unsupportedLocked = true
                    showUnsupportedProduct()
                } else if (!unsupportedLocked) {
                    productError.visibility = View.GONE
                    applyButton.isEnabled = true
                }
            }
        }
    }

    private fun showUnsupportedProduct() {
        productError.visibility = View.VISIBLE
    }

    // Returns an HTTP-style status for the site/product pair, or -1 on failure.
    private fun fetchStationProductStatus(site: String, product: String): Int {
        var connection: HttpURLConnection? = null
        return try {
            val urlString = buildVerifyStationProductUrl(site, product)
            Log.d("WxWiseRadarWidget", "Verifying station product: $urlString")
            val url = URL(urlString)
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                doInput = true
            }
            connection.connect()
            val code = connection.responseCode
            Log.d("WxWiseRadarWidget", "Verify response code: $code")
            // A non-200 code is returned unchanged, and the finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("WxWiseRadarWidget", "Non-OK response code: $code")
                return code
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            Log.d("WxWiseRadarWidget", "Verify response body: $response")
            val json = JSONObject(response)
            // A 200 body whose ok flag is missing or false is reported as 404, so callers see a
            // single unsupported signal.
            val ok = json.optBoolean("ok", false)
            Log.d("WxWiseRadarWidget", "Parsed ok=$ok, returning ${if (ok) "HTTP_OK" else "HTTP_NOT_FOUND"}")
            if (ok) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_NOT_FOUND
        } catch (e: Exception) {
            Log.e("WxWiseRadarWidget", "Error verifying station product: ${e.message}", e)
            -1
        } finally {
            connection?.disconnect()
        }
    }

    private fun buildVerifyStationProductUrl(site: String, product: String): String {
        // Encodes each value for use in a query string, so a space becomes %20.
        val encodedSite = Uri.encode(site)
        val encodedProduct = Uri.encode(product)
        return "$VERIFY_STATION_PRODUCT_URL?site=$encodedSite&product=$encodedProduct"
    }

    private fun updateHeader(prefs: android.content.SharedPreferences) {
        val headerTitle = findViewById<TextView>(R.id.widget_header_title)
        val headerSubtitle = findViewById<TextView>(R.id.widget_header_subtitle)
        headerTitle.text = when (getRequiredLevel()) {
            SubscriptionLevel.FREE -> "Free Radar Widget Settings"
            SubscriptionLevel.PLUS -> "Plus Radar Widget Settings"
            SubscriptionLevel.PRO -> "Pro Radar Widget Settings"
        }
        // Unknown or missing stored levels rank as free.
        val currentLevel = subscriptionRank(prefs.getString(PREF_SUBSCRIPTION_LEVEL, DEFAULT_SUBSCRIPTION_LEVEL))
        // hasAccess only chooses the subtitle wording.
        val hasAccess = currentLevel >= getRequiredLevel().rank || getRequiredLevel() == SubscriptionLevel.FREE
        headerSubtitle.text = when (getRequiredLevel()) {
            SubscriptionLevel.FREE -> "Free widget"
            SubscriptionLevel.PLUS -> if (hasAccess) "Plus subscription active" else "Requires Plus subscription"
            SubscriptionLevel.PRO -> if (hasAccess) "Pro subscription active" else "Requires Pro subscription"
        }
    }

    /**
     * Trims and lower-cases before matching, so " Plus " ranks 1; null and any other text rank 0.
     */
    private fun subscriptionRank(raw: String?): Int = when (raw?.trim()?.lowercase(Locale.US)) {
        "pro" -> SubscriptionLevel.PRO.rank
        "plus" -> SubscriptionLevel.PLUS.rank
        "none" -> SubscriptionLevel.FREE.rank
        else -> SubscriptionLevel.FREE.rank
    }

    // Free widgets share one key set; paid tiers keep separate settings per slot.
    private fun prefKeySuffix(slot: Int): String = when (getRequiredLevel()) {
        SubscriptionLevel.FREE -> "_free"
        // PLUS slot 2 gives _plus2, so its site key is site_plus2.
        SubscriptionLevel.PLUS -> "_plus$slot"
        SubscriptionLevel.PRO -> "_pro$slot"
    }

    private fun readWidgetSlot(
        prefs: android.content.SharedPreferences,
        appWidgetId: Int,
        maxSlots: Int
    ): Int {
        // Single-slot tiers skip the stored value. Otherwise a stored slot outside the range is
        // clamped, so 7 on PRO becomes 4 and 0 becomes 1.
        if (maxSlots <= 1) return 1
        val stored = prefs.getInt("$PREF_WIDGET_SLOT$appWidgetId", 1)
        return stored.coerceIn(1, maxSlots)
    }

    /**
     * Also sets how many entries the slot spinner offers.
     */
    private fun maxSlotsForLevel(level: SubscriptionLevel): Int = when (level) {
        SubscriptionLevel.FREE -> 1
        SubscriptionLevel.PLUS -> 2
        SubscriptionLevel.PRO -> 4
    }

}
