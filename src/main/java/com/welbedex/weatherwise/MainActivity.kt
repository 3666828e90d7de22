package com.welbedex.weatherwise

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Registers the Expo splash-screen manager before super.onCreate so the splash screen is
   * attached to this activity from the start.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means the superclass never restores saved view or
    // fragment state, so the activity always starts fresh.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          false,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              fabricEnabled
          ){})

  /****
   * On API level 30 and below, pressing back on the root activity moves the task to the
   * background instead of finishing it, so the app is not closed and restarted each time the
   * back key is pressed.
   ****/
  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the root of its task, and in
      // that case the default back handling still runs.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them
        super.invokeDefaultOnBackPressed();
      }
      // Returning here skips the default handling below, which would otherwise also run after the
      // task is moved to the background.
      return;
    }

    super.invokeDefaultOnBackPressed();
  }
}
