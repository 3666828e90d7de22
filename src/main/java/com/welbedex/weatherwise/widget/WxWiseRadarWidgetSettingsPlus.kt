package com.welbedex.weatherwise.widget

/**
 * Plus tier radar widget settings screen
 */
class WxWiseRadarWidgetSettingsPlus : WxWiseRadarWidgetSettingsBase() {
    override fun getRequiredLevel() = SubscriptionLevel.PLUS
}
