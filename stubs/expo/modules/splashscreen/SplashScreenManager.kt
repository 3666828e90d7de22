// Stand-in for Expo's splash-screen manager: no splash screen is drawn; it records the activity
// that registered it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
