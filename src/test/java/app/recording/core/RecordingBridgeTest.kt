/*
 * Checks RecordingBridge end to end under Robolectric. It drives the bridge as a host would and
 * reads what lands in SessionStorage, the ServiceLocator handlers and the EventLogger lines that
 * ShadowLog captures. The bridge and all that state are process-wide objects shared by every test.
 * For that reason setUp forces a fresh setup2 and clears session events and pending lines before
 * each one. Expected texts rely on JSON keeping insertion order.
 */
package app.recording.core

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.recording.core.analytics.video.events.TrackingModeEvent
import app.recording.core.analytics.video.highlight.HighlightRenderer
import app.recording.core.analytics.video.settings.VideoSettings
import app.recording.core.di.BetaState
import app.recording.core.di.ServiceLocator
import app.recording.core.model.BetaConfig
import app.recording.core.model.SessionConfig
import app.recording.core.util.ActivityProvider
import app.recording.core.util.SessionStorage
import com.smartlook.sdk.smartlook.LogListener
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RecordingBridgeTest {
  private val bridge = RecordingBridge
  /**
   * The same SessionHandler the bridge uses, since ServiceLocator.instance is shared.
   */
  private val session = ServiceLocator.instance.sessionHandler()
  private val controller = Robolectric.buildActivity(Activity::class.java).setup()
  /**
   * A concurrent list, since Logger may call the listener from the ANR watchdog thread.
   */
  private val errors = CopyOnWriteArrayList<String>()

  @Before
  fun setUp() {
    bridge.setIgnoredIds(emptyList())
    bridge.setLogListener(object : LogListener {
      override fun log(id: Int, tag: String, message: String) {
        errors.add(message)
      }
    })
    // Clears the set-up flag so the setup2 below runs instead of being ignored, as the second
    // setup is in emptyKeyAndSecondSetupChangeNothing.
    bridge.setSetUp(false)
    bridge.setup2("beta_a_beta_b", controller.get(), false, 30, "native", null)
    // Global property g, which the tests expect in every named event and every property read.
    bridge.setProperty("g", "1")
    // sessionChangeRules sets a SessionConfig, which alters the session rules, so it is reset
    // here.
    SessionStorage.sessionConfig = null
    session.events.clear()
    // Writes out events left by setup or an earlier test, then forgets their log lines.
    bridge.flushEvents()
    ShadowLog.clear()
  }

  // The tracked events that flush wrote, without the trackers' own and without tag and user.
  private fun flushed(): List<String> {
    // Flushing first makes queued events visible. ANR and connection events come from watcher
    // threads at any time, and the tag and user may linger from an earlier test.
    bridge.flushEvents()
    return ShadowLog.getLogsForTag("EventLogger").map { JSONObject(it.msg) }
      .filterNot { it.has("anr") || it.has("connected") }
      .map { it.apply { remove("sessionTag"); remove("userIdentifier") }.toString() }
  }

  @Test
  fun setupStoresSettingsStartsTrackersAndAttachesScreen() {
    // The key's leading beta_ is expected to be removed once, giving beta 1, with recording not
    // started but paused after setup2.
    assertEquals(
      listOf("a_beta_b", BetaConfig(1), "1.0.0", false, true, 30, "native"),
      with(SessionStorage) {
        listOf(apiKey, BetaState.instance, sdkVersion, recordingStarted, recordingPaused, VideoSettings.fpsOption, renderingMode)
      }
    )
    // Both watcher threads must be alive under these names.
    assertTrue(Thread.getAllStackTraces().keys.map { it.name }.containsAll(listOf("AnrWatchdog", "ConnectionWatcher")))

    val screen = ServiceLocator.instance.screenLifecycleHandler()
    // Ending on a pause leaves the screen flag cleared.
    controller.pause().resume().pause()
    assertFalse(screen.recordingFlag().get())
    bridge.setSetUp(false)
    // A key without the beta_ prefix is expected to give beta 0, and this setup is expected to
    // start recording and set the flag again.
    bridge.setupWithoutActivity("k2", false, null, "no_rendering", null)
    assertEquals(listOf("k2", BetaConfig(0), true, true),
      listOf(SessionStorage.apiKey, BetaState.instance, SessionStorage.recordingStarted, screen.recordingFlag().get()))
    // The activity's resume made it the newest in ActivityProvider, and destroying it removes it.
    assertEquals(controller.get(), ActivityProvider.currentActivity())
    controller.destroy()
    assertFalse(ActivityProvider.currentActivity() == controller.get())
  }

  @Test
  fun emptyKeyAndSecondSetupChangeNothing() {
    bridge.setSetUp(false)
    bridge.setup2("", controller.get(), true, 1, "no_rendering", null)
    assertFalse(bridge.getSetUp())
    assertTrue(errors.contains("Smartlook api key cannot be empty!"))
    // Once the bridge is set up, another setup call is expected to change neither the key nor the
    // rendering mode.
    bridge.setSetUp(true)
    bridge.setupWithoutActivity("other", false, 1, "no_rendering", null)
    assertEquals("a_beta_b", SessionStorage.apiKey)
    assertEquals("native", SessionStorage.renderingMode)
    assertTrue(SessionStorage.recordingStarted)
  }

  @Test
  fun startAndStopRecording() {
    bridge.startRecording()
    assertTrue(bridge.isRecordingActive())
    // Pausing the activity alone makes the bridge report inactive while recording stays started.
    controller.pause()
    assertFalse(bridge.isRecordingActive())
    controller.resume()
    assertTrue(bridge.isRecordingActive())
    bridge.stopRecording()
    assertFalse(bridge.isRecordingActive())
  }

  @Test
  fun pauseWithoutRenderingAndResume() {
    bridge.pauseWithoutRendering()
    assertEquals("no_rendering", SessionStorage.renderingMode)
    bridge.resumeRecording()
    bridge.resumeRecording()
    assertEquals("native", SessionStorage.renderingMode)
    // Of the three calls, two are expected to add a session event.
    assertEquals(2, session.events.size)
  }

  @Test
  fun setPausedState() {
    // setUp leaves recordingPaused true, so this shows false being stored.
    bridge.setPausedState(false)
    assertFalse(SessionStorage.recordingPaused)
  }

  @Test
  fun trackingEventsAreWrittenInOrderOnFlush() {
    // trackJson events take no global properties, unlike named events, so g never appears here.
    bridge.trackJson(JSONObject().put("a", 1), false)
    bridge.logBundleEvent(Bundle().apply { putBundle("b", Bundle().apply { putInt("n", 2) }) }, false)
    bridge.trackKeyValue("c", "3", false)
    bridge.setBooleanValue("{\"d\":true}", false)
    // Text that isn't JSON is expected to be dropped without an event or an error check here.
    bridge.setBooleanValue("not json", false)
    assertEquals(listOf("{\"a\":1}", "{\"b\":{\"n\":2}}", "{\"c\":\"3\"}", "{\"d\":true}"), flushed())
    // The first flush emptied the queue, so a second one writes nothing new.
    ShadowLog.clear()
    assertEquals(listOf<String>(), flushed())
  }

  @Test
  fun crashReportIsAddedWhenAsked() {
    // Calls the installed crash handler directly; it stores the stack trace and then passes the
    // crash to whatever handler came before.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    bridge.trackJson(JSONObject(), true)
    bridge.trackJson(JSONObject(), false)
    val events = flushed()
    assertTrue(JSONObject(events[0]).getString("crashReport").contains("IllegalStateException: boom"))
    // Without the flag, the copy gets no crashReport key.
    assertEquals("{}", events[1])
  }

  @Test
  fun eventPropertiesAreSetReadAndRemoved() {
    bridge.trackEventProperties("e", "b", Bundle().apply { putInt("n", 1) })
    bridge.setJsonProperty("e", "j", "{\"x\":2}")
    bridge.setJsonProperty("e", "bad", "not json")
    bridge.setObjectProperty("e", "o", JSONObject().put("y", 3))
    bridge.setNestedProperty("e", "n", "k", "v")
    // Key order follows first insertion: g from setUp, then b, j, o and n; the bad JSON adds
    // nothing.
    val stored = "\"g\":\"1\",\"b\":{\"n\":1},\"j\":{\"x\":2},\"o\":{\"y\":3},\"n\":{\"k\":\"v\"}"
    // over swaps g's string "1" for the number 2; in stored, only g's value is the quoted "1".
    val over = "{${stored.replace("\"1\"", "2")}}"
    // An extra g overrides the global one in place, getPropertyValue gives the string "2", and bad
    // JSON makes the whole read null.
    assertEquals(
      listOf(over, over, over, "{${stored.replace("\"1\"", "\"2\"")}}", null, "{$stored}"),
      with(bridge) {
        listOf(getJsonProperty("e", "{\"g\":2}"), getObjectPropertyValue("e", JSONObject().put("g", 2)),
          getPropertyFromBundle("e", Bundle().apply { putInt("g", 2) }), getPropertyValue("e", "g", "2"),
          getJsonProperty("e", "not json"), getPropertyString("e"))
      }
    )
    // Only the bundle's keys b and j matter; its values are ignored.
    bridge.removeProperty("e", Bundle().apply { putInt("b", 0); putInt("j", 0) })
    assertEquals("{\"g\":\"1\",\"o\":{\"y\":3},\"n\":{\"k\":\"v\"}}", bridge.getPropertyString("e"))
    // Dropping the name's own properties leaves just the global g.
    bridge.removeProperty("e")
    assertEquals("{\"g\":\"1\"}", bridge.getPropertyString("e"))
  }

  @Test
  fun namedEventsAreRecordedAndSent() {
    bridge.setEventProperty("ev", "k", "v")
    bridge.setEventObject("ev", JSONObject().put("o", 1))
    bridge.setEventJson("ev", "{\"j\":2}")
    bridge.setEventJson("ev", "not json")
    bridge.setEventBundle("ev", Bundle().apply { putString("b", "3") })
    bridge.sendEventJson("sent", "{\"s\":4}")
    // sendEventJson flushes, so the four ev events (the bad JSON adds none) and the sent one are
    // already written.
    assertEquals(5, ShadowLog.getLogsForTag("EventLogger").count { it.msg.contains("\"name\"") })
    bridge.sendObjectEvent("sent", JSONObject().put("s", 5))
    bridge.setTypedProperty("typed", "t", "6")
    val props = listOf("\"k\":\"v\"", "\"o\":1", "\"j\":2", "\"b\":\"3\"", "\"s\":4", "\"s\":5", "\"t\":\"6\"")
    val names = listOf("ev", "ev", "ev", "ev", "sent", "sent", "typed")
    val expected = names.zip(props) { name, prop -> "{\"name\":\"$name\",\"properties\":{\"g\":\"1\",$prop}}" }
    // ShadowLog still holds those five lines, so flushed returns all seven in order.
    assertEquals(expected, flushed())
  }

  @Test
  fun sensitiveViewsAndClasses() {
    val (a, b) = List(2) { View(controller.get()) }
    bridge.registerViews(listOf(a, b))
    bridge.unregisterViews(listOf(a))
    // Hiding both and then showing b leaves a hidden and b shown, each view in one set.
    bridge.hideViews(listOf(a, b))
    bridge.showViews(listOf(b))
    // Long::class.java is the primitive long class, the same object as in the assertion.
    bridge.addClasses(listOf(String::class.java, Long::class.java))
    bridge.unregisterClasses(listOf(String::class.java))
    bridge.setViewState("id", "type", "state")
    assertEquals(
      listOf(setOf(b), setOf(a), setOf(b), setOf(Long::class.java), "type" to "state"),
      with(session) { listOf(sensitiveViews, hiddenViews, shownViews, sensitiveClasses, viewStates["id"]) }
    )
  }

  @Test
  fun renderingMethodRules() {
    // Pairs of rendering mode and option, applied in order, each starting from the mode the
    // previous pair left.
    val cases = listOf("wireframe" to null, "wireframe" to "blueprint", "no_rendering" to null,
      "native" to "blueprint", "native" to null, null to null, "bogus" to null)
    val modes = cases.map { (mode, option) -> bridge.setRenderingMethod2(mode, option); SessionStorage.renderingMode }
    // Rejected pairs keep the current mode; here only no_rendering alone and native alone change
    // it.
    assertEquals(listOf("native", "native", "no_rendering", "no_rendering", "native", "native", "native"), modes)
    // Two session events, as many as the mode changes at the third and fifth pairs.
    assertEquals(2, session.events.size)
    val messages = listOf("Wireframe rendering mode only", "Invalid combination", "invalid rendering method")
    // Each count matches its message as a substring anywhere in the logged error text.
    assertEquals(listOf(2, 1, 2), messages.map { m -> errors.count { it.contains(m) } })
  }

  @Test
  fun eventTrackingModes() {
    val valid = listOf("ignore_user_interaction", "full_tracking", "no_tracking")
    val stored = (valid + "bogus").map { bridge.setEventTrackingMode(it); SessionStorage.eventTrackingMode }
    // An invalid mode is expected to keep the last valid one and to add no event.
    assertEquals(valid + "no_tracking", stored)
    assertEquals(valid.map { TrackingModeEvent(it) }, session.events)
    assertTrue(errors.contains("Invalid event tracking mode: bogus!"))
  }

  @Test
  fun sessionsStoreIdAndJson() {
    bridge.beginSession("s1", JSONObject().put("x", 1))
    assertEquals("s1" to "{\"x\":1}", SessionStorage.sessionId to SessionStorage.sessionJson)
    bridge.setSessionProperty("s2", "{\"y\":2}")
    // Invalid JSON is expected to change neither the id nor the JSON.
    bridge.setSessionProperty("s3", "not json")
    assertEquals("s2" to "{\"y\":2}", SessionStorage.sessionId to SessionStorage.sessionJson)
    bridge.trackEvent("s4", Bundle().apply { putInt("z", 3) })
    assertEquals("s4" to "{\"z\":3}", SessionStorage.sessionId to SessionStorage.sessionJson)
    bridge.endSession("s5")
    // An empty id is expected to be ignored, so s5 stays.
    bridge.endSession("")
    assertEquals("s5" to null, SessionStorage.sessionId to SessionStorage.sessionJson)
  }

  @Test
  fun sessionChangeRules() {
    // Gives true when beginSession reset sessionChanged, which the lambda sets to true first.
    val cleared = { id: String, json: JSONObject? ->
      SessionStorage.sessionChanged = true
      bridge.beginSession(id, json)
      !SessionStorage.sessionChanged
    }
    bridge.startRecording()
    bridge.beginSession("s", JSONObject())
    // While recording, a call with the same id and JSON text as the last one keeps the flag; any
    // change clears it.
    assertEquals(
      listOf(false, true, false, true, true),
      listOf(cleared("s", JSONObject()), cleared("s", null), cleared("s", null), cleared("s", JSONObject()), cleared("t", null))
    )
    // With recording stopped, even a repeat of the last call clears the flag.
    bridge.stopRecording()
    assertTrue(cleared("t", null))
    // After setting an api SessionConfig and tracking one event, repeats keep the flag again
    // though recording is stopped.
    SessionStorage.sessionConfig = SessionConfig(true)
    bridge.trackKeyValue("k", "v", false)
    assertEquals(listOf(false, true), listOf(cleared("t", null), cleared("u", null)))
    // The k event is expected in exactly one written line, though this test calls no flush itself.
    assertEquals(1, ShadowLog.getLogsForTag("EventLogger").count { it.msg.contains("\"k\"") })
  }

  @Test
  fun sessionTagAndUserIdentifierAreAddedToEvents() {
    bridge.setSessionTag("tag")
    bridge.setUserIdentifier("user")
    bridge.trackKeyValue("k", "v", false)
    bridge.flushEvents()
    val event = ShadowLog.getLogsForTag("EventLogger").map { it.msg }.single { it.contains("\"k\"") }
    // Tag and user come after the event's own keys, because they are added as the event is queued.
    assertEquals("{\"k\":\"v\",\"sessionTag\":\"tag\",\"userIdentifier\":\"user\"}", event)
  }

  @Test
  fun setHighlightColor() {
    bridge.setHighlightColor(Color.RED)
    assertEquals(Color.RED, HighlightRenderer.color)
  }

  @Test
  fun guardedCallsBeforeSetupAndLogging() {
    bridge.setSetUp(false)
    // With the flag cleared, both calls are expected to log setup failed and to change nothing.
    bridge.setProperty("late", "x")
    assertNull(bridge.getPropertyString("e"))
    assertEquals(2, errors.count { it.contains("setup failed") })
    // Ignoring id 0 is expected to keep this flush's setup failure out of both Logcat and the
    // listener.
    bridge.setIgnoredIds(listOf(0))
    bridge.flushEvents()
    bridge.setIgnoredIds(listOf(1))
    // With id 1 ignored and no listener, this failure reaches Logcat only.
    bridge.clearLogListener()
    bridge.flushEvents()
    assertEquals(2, errors.count { it.contains("setup failed") })
    // Three Logcat lines under the Smartlook tag: the two earlier failures and the last one.
    assertEquals(3, ShadowLog.getLogsForTag("Smartlook").size)
    bridge.setSetUp(true)
    // late gives only g, so the property set while not set up was never stored.
    assertEquals("{\"g\":\"1\"}", bridge.getPropertyString("late"))
  }
}
