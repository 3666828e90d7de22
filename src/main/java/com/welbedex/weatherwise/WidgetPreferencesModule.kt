/*
 * Saves radar-widget settings sent from JavaScript into a private SharedPreferences file, then
 * sends an explicit broadcast with the auto-update action to WxWiseRadarWidgetFree. Each of the
 * three React methods writes one value and broadcasts after applying its edit; calls that return
 * early on a blank argument store and broadcast nothing.
 */
package com.welbedex.weatherwise

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.welbedex.weatherwise.widget.WxWiseRadarWidgetFree
import java.util.Locale

class WidgetPreferencesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val PREFS_NAME = "wxwise_radar_widget_prefs"
    private const val PREF_SUBSCRIPTION_LEVEL = "rc_subscription_level"
    private const val PREF_STYLE_KEY = "wxwise_map_style"
  }

  /**
   * JavaScript finds this native module under this name.
   */
  override fun getName(): String = "WidgetPreferences"

  @ReactMethod
  fun setSubscriptionLevel(level: String?) {
    val prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val edit = prefs.edit()
    // A null or blank level removes the stored key instead of writing an empty value.
    if (level.isNullOrBlank()) {
      edit.remove(PREF_SUBSCRIPTION_LEVEL)
    } else {
      edit.putString(PREF_SUBSCRIPTION_LEVEL, level)
    }
    edit.apply()
    val updateIntent = Intent(reactContext, WxWiseRadarWidgetFree::class.java).apply {
      action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
    }
    reactContext.sendBroadcast(updateIntent)
  }

  @ReactMethod
  fun setRadarColormapPal(product: String?, palText: String?) {
    // Without a product there is no key, so nothing is stored or broadcast; a blank palette, by
    // contrast, removes the key.
    if (product.isNullOrBlank()) return
    val prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val key = prefProductKey(product) + "_PAL"
    val edit = prefs.edit()
    if (palText.isNullOrBlank()) {
      edit.remove(key)
    } else {
      edit.putString(key, palText)
    }
    edit.apply()
    val updateIntent = Intent(reactContext, WxWiseRadarWidgetFree::class.java).apply {
      action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
    }
    reactContext.sendBroadcast(updateIntent)
  }

  @ReactMethod
  fun setMapStyle(styleKey: String?) {
    if (styleKey.isNullOrBlank()) return
    val prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putString(PREF_STYLE_KEY, styleKey).apply()
    val updateIntent = Intent(reactContext, WxWiseRadarWidgetFree::class.java).apply {
      action = "com.welbedex.weatherwise.widget.ACTION_AUTO_UPDATE"
    }
    reactContext.sendBroadcast(updateIntent)
  }

  /**
   * Uppercases with Locale.US and keeps at most three characters, so "reflectivity" becomes "REF"
   * and its palette key "REF_PAL"; "v" stays "V".
   */
  private fun prefProductKey(product: String): String {
    var key = product.uppercase(Locale.US)
    if (key.length > 3) key = key.substring(0, 3)
    return key
  }
}
