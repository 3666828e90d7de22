package com.welbedex.weatherwise

import java.io.File
import java.net.Socket

/**
 * Starts the radar server stand-in (stubs/radar-api) once for the test JVM, unless one is already
 * listening. The hosts file and trust store from make-certs.sh point the app's URLs at it.
 */
object RadarServer {
    fun ensureStarted() {
        if (listening()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(
            java, "stubs/radar-api/RadarApiServer.java", "stubs/radar-api/stations.txt", "target/net/server.p12"
        ).redirectErrorStream(true).redirectOutput(File("target/radar-api.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(150) {
            if (listening()) return
            check(server.isAlive) { "radar server stand-in exited; see target/radar-api.log" }
            Thread.sleep(200)
        }
        error("radar server stand-in did not start")
    }

    private fun listening() = runCatching { Socket("localhost", 443).close() }.isSuccess
}

/**
 * Builds activities with a display of their own, as a device does (the compass reads the display
 * rotation). Only for that: Robolectric hands such an activity's context to the receivers of its
 * broadcasts, which would then see an AppWidgetManager of their own.
 */
fun <T> withActivityContexts(build: () -> T): T {
    System.setProperty("robolectric.createActivityContexts", "true")
    try {
        return build()
    } finally {
        System.clearProperty("robolectric.createActivityContexts")
    }
}
