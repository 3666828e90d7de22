// Stand-in for React Native's ReactActivityDelegate, ReactApplication, ReactNativeHost and
// ReactPackage (no JS engine): onCreate starts the component by name, creating the native modules
// of the application's packages, and the JS side calls their @ReactMethod methods by name.
package com.facebook.react

import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  private val mainComponentName: String?
) {
  var reactApplicationContext: ReactApplicationContext? = null
    private set
  var startedComponentName: String? = null
    private set
  val nativeModules = mutableMapOf<String, NativeModule>()

  open fun onCreate(savedInstanceState: Bundle?) {
    val application = activity.application
    val context = ReactApplicationContext(application)
    val packages = (application as? ReactApplication)?.reactNativeHost?.getPackages().orEmpty()
    for (reactPackage in packages) {
      for (module in reactPackage.createNativeModules(context)) {
        nativeModules[module.getName()] = module
      }
    }
    reactApplicationContext = context
    startedComponentName = mainComponentName
  }

  open fun onDestroy() {
  }

  /** What the JS side's NativeModules.<moduleName>.<methodName>(...args) does. */
  open fun callNativeMethod(moduleName: String, methodName: String, vararg args: Any?): Any? {
    val module = nativeModules[moduleName]
      ?: throw IllegalArgumentException("Native module $moduleName is not registered")
    val method = module.javaClass.methods.firstOrNull {
      it.name == methodName && it.parameterCount == args.size && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: throw IllegalArgumentException("$moduleName has no @ReactMethod $methodName")
    return method.invoke(module, *args)
  }
}
