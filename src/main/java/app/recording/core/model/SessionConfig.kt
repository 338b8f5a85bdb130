/*
 * Holds a session config's api flag; SessionStorage keeps one, null by default.
 */
package app.recording.core.model

data class SessionConfig(val api: Boolean)
