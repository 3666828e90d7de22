// Stand-in for Expo's exception catalogue: only the exception that the app's modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("The React context has been lost.")
}
