/*
 * Holds session state for the whole process in plain fields that callers set directly; only apiKey
 * and eventTrackingMode go through setters. sessionActive mirrors recordingStarted.
 * generateSessionId returns a new random UUID without storing it in sessionId.
 */
package app.recording.core.util

import app.recording.core.model.RenderingConfig
import app.recording.core.model.SessionConfig
import java.util.UUID

object SessionStorage {
  var sdkVersion: String? = null
  var recordingStarted = false
  var recordingPaused = false
  var renderingConfig: RenderingConfig? = null
  var sessionConfig: SessionConfig? = null
  var renderingMode: String? = null
  var sessionId: String? = null
  var sessionJson: String? = null
  var sessionChanged = false

  var apiKey: String? = null
    private set
  var eventTrackingMode: String? = null
    private set

  val sessionActive: Boolean
    get() = recordingStarted

  fun setApiKey(key: String) {
    apiKey = key
  }

  fun setPausedState(value: Boolean) {
    recordingPaused = value
  }

  fun storeEventTrackingMode(mode: String) {
    eventTrackingMode = mode
  }

  fun generateSessionId() = UUID.randomUUID().toString()
}
