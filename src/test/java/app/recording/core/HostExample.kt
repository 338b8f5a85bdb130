/*
 * Runs one host session under Robolectric and prints what the core kept. It routes logged errors
 * to standard output and builds a resumed Activity. It then sets up with the key and mode from
 * system properties, starts recording, sets a global property, tracks a score, records a
 * level_done event, sets a tracking mode and flushes. The printed events are the flushed
 * EventLogger lines that ShadowLog captured, watcher events included.
 */
package app.recording.core

import android.app.Activity
import app.recording.core.di.BetaState
import app.recording.core.util.SessionStorage
import com.smartlook.sdk.smartlook.LogListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// Plays the host game's part, not a test: mvn -B test -Dtest=HostExample -Dkey=beta_k1 [-Dmode=native -Dscore=10]
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    RecordingBridge.setLogListener(object : LogListener {
      override fun log(id: Int, tag: String, message: String) = println("error: $message")
    })
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // With no -Dkey the key is empty, and the tests expect setup to be refused with an error.
    RecordingBridge.setup2(System.getProperty("key", ""), activity, false, null, System.getProperty("mode", "native"), null)
    RecordingBridge.startRecording()
    RecordingBridge.setProperty("player", System.getProperty("player", "p1"))
    RecordingBridge.trackKeyValue("score", System.getProperty("score", "100"), false)
    RecordingBridge.setEventProperty("level_done", "level", System.getProperty("level", "1"))
    RecordingBridge.setEventTrackingMode("full_tracking")
    RecordingBridge.flushEvents()
    println("api key: ${SessionStorage.apiKey}, beta: ${BetaState.instance}")
    println("rendering mode: ${SessionStorage.renderingMode}")
    println("recording active: ${RecordingBridge.isRecordingActive()}")
    // ShadowLog keeps the Log.i lines that EventLogger.flush wrote, in order.
    ShadowLog.getLogsForTag("EventLogger").forEach { println("event: ${it.msg}") }
  }
}
