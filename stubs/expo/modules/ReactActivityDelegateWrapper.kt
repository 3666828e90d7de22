// Stand-in for Expo's ReactActivityDelegateWrapper (no JS engine): it runs the wrapped React
// delegate, then creates the Expo modules that the app's expo-module.config.json names, and
// plays the JS side of them: AsyncFunction calls by name, event listeners, OnStopObserving when
// the last listener goes, OnDestroy when the activity is destroyed.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  val expoModules = mutableMapOf<String, ModuleDefinitionData>()
  private val listeners = mutableMapOf<String, MutableList<(String, Bundle?) -> Unit>>()

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")
      .use { JSONObject(it.reader().readText()) }
    val classNames = config.getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classNames.length()) {
      val module = Class.forName(classNames.getString(i)).getDeclaredConstructor().newInstance() as Module
      var moduleName = ""
      module.appContext = AppContext(delegate.reactApplicationContext, activity) { event, body ->
        listeners[moduleName]?.toList()?.forEach { it(event, body) }
      }
      val definition = module.definition()
      moduleName = definition.name
      expoModules[definition.name] = definition
      definition.onCreate?.invoke()
    }
  }

  override fun onDestroy() {
    expoModules.values.forEach { it.onDestroy?.invoke() }
    delegate.onDestroy()
  }

  override fun callNativeMethod(moduleName: String, methodName: String, vararg args: Any?): Any? =
    delegate.callNativeMethod(moduleName, methodName, *args)

  /** What the JS side's await requireNativeModule(moduleName).functionName(...args) does. */
  fun callAsyncFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
    val definition = expoModules[moduleName]
      ?: throw IllegalArgumentException("Expo module $moduleName is not registered")
    val function = definition.asyncFunctions[functionName]
      ?: throw IllegalArgumentException("$moduleName has no AsyncFunction $functionName")
    return function(args.toList())
  }

  fun addListener(moduleName: String, listener: (String, Bundle?) -> Unit) {
    listeners.getOrPut(moduleName) { mutableListOf() }.add(listener)
  }

  fun removeAllListeners(moduleName: String) {
    if (listeners.remove(moduleName) != null) {
      expoModules[moduleName]?.onStopObserving?.invoke()
    }
  }
}
