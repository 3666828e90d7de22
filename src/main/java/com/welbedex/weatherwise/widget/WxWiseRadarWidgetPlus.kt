package com.welbedex.weatherwise.widget

/**
 * Plus tier radar widget provider
 */
class WxWiseRadarWidgetPlus : WxWiseRadarWidgetBase(
    subscriptionLevel = WxWiseRadarWidgetBase.SubscriptionLevel.PLUS,
    settingsActivityClass = WxWiseRadarWidgetSettingsPlus::class.java
)
