/*
 * Selects which sensor source feeds headings and which event handler runs.
 */
package com.welbedex.weatherwise.compass

internal enum class SensorMode {
  ROTATION_VECTOR,
  ACCELEROMETER_MAGNETIC,
}
