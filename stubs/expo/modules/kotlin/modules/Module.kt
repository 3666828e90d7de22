// Stand-in for Expo's module API (expo-modules-core): a Module describes itself with the
// ModuleDefinition DSL, and the host (ReactActivityDelegateWrapper) runs what it declares.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) {
    appContext.emit(name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onStopObserving: (() -> Unit)?,
  val asyncFunctions: Map<String, (List<Any?>) -> Any?>
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder(private val module: Module) {
  private var name: String = module.javaClass.simpleName
  private val events = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onStopObserving: (() -> Unit)? = null
  private val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg events: String) {
    this.events += events
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  /**
   * In this stub a stored body runs on the caller's thread as soon as it is called. Expo instead
   * dispatches AsyncFunction bodies off the JS thread and answers through a promise.
   */
  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    asyncFunctions[name] = { args -> body(args.getOrNull(0) as P0) }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, onStopObserving, asyncFunctions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
