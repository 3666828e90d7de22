package com.welbedex.weatherwise.widget

/**
 * Free tier radar widget provider
 */
class WxWiseRadarWidgetFree : WxWiseRadarWidgetBase(
    subscriptionLevel = WxWiseRadarWidgetBase.SubscriptionLevel.FREE,
    settingsActivityClass = WxWiseRadarWidgetSettingsFree::class.java
)
