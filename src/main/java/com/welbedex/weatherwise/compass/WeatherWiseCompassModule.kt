package com.welbedex.weatherwise.compass

private const val HEADING_EVENT_NAME = "headingChanged"

/**
 * 200 ms gives five heading updates per second.
 */
private const val DEFAULT_UPDATE_INTERVAL_MS = 200

private const val MIN_UPDATE_INTERVAL_MS = 16
