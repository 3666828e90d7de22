package com.welbedex.weatherwise.widget

/**
 * Pro tier radar widget settings screen
 */
class WxWiseRadarWidgetSettingsPro : WxWiseRadarWidgetSettingsBase() {
    override fun getRequiredLevel() = SubscriptionLevel.PRO
}
