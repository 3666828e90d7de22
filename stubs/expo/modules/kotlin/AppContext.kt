// Stand-in for Expo's AppContext: what a module sees of the app (the React context and the
// current activity), and the way its events reach the JS side.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  internal val emit: (eventName: String, body: Bundle?) -> Unit
)
