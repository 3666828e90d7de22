package com.welbedex.weatherwise.widget

/**
 * Pro tier radar widget provider
 */
class WxWiseRadarWidgetPro : WxWiseRadarWidgetBase(
    subscriptionLevel = WxWiseRadarWidgetBase.SubscriptionLevel.PRO,
    settingsActivityClass = WxWiseRadarWidgetSettingsPro::class.java
)
