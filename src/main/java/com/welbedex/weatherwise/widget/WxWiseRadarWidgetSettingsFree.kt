package com.welbedex.weatherwise.widget

/**
 * Free tier radar widget settings screen
 */
class WxWiseRadarWidgetSettingsFree : WxWiseRadarWidgetSettingsBase() {
    override fun getRequiredLevel() = SubscriptionLevel.FREE
}
