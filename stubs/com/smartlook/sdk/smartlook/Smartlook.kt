// Stand-in for the SDK's public facade, which can't be had: it only switches recording on and off.
package com.smartlook.sdk.smartlook

import app.recording.core.util.SessionStorage

object Smartlook {
  @JvmStatic
  fun startRecording() {
    // This stub only sets the stored flag, whereas Smartlook's own method starts capturing a
    // recording.
    SessionStorage.recordingStarted = true
  }

  @JvmStatic
  fun stopRecording() {
    SessionStorage.recordingStarted = false
  }
}
