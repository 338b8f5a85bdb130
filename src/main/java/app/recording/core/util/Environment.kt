/*
 * Reads version from the classpath file recording-sdk.properties on every call; if that file is
 * absent, the !! throws.
 */
package app.recording.core.util

import java.util.Properties

object Environment {
  fun sdkVersion(): String = Properties().apply {
    Environment::class.java.getResourceAsStream("/recording-sdk.properties")!!.use { load(it) }
  }.getProperty("version")
}
