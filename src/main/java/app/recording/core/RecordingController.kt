/*
 * Provides one facade over a recording SDK: a one-time setup stores the recording flags, fps
 * option, rendering mode and API key in SessionStorage, starts the crash, ANR and connection
 * handlers, and attaches the screen lifecycle handler to an activity. Most tracking and property
 * calls first pass isSdkReady and then forward to a tracking handler. View and class registration
 * goes straight to a session handler without that check. Rendering mode changes write
 * SessionStorage.renderingMode and add a timestamped session event. The setUp flag links these
 * parts, so setup2 has to succeed before any of the guarded calls have an effect.
 */
package app.recording.core

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.annotation.ColorInt
import app.recording.core.analytics.video.events.TimestampedEvent
import app.recording.core.analytics.video.events.TrackingModeEvent
import app.recording.core.analytics.video.highlight.HighlightRenderer
import app.recording.core.analytics.video.settings.VideoSettings
import app.recording.core.di.BetaState
import app.recording.core.di.ServiceLocator
import app.recording.core.model.BetaConfig
import app.recording.core.util.ActivityProvider
import app.recording.core.util.Environment
import app.recording.core.util.JsonUtils
import app.recording.core.util.Logger
import app.recording.core.util.SdkSetup
import app.recording.core.util.SessionStorage
import com.smartlook.sdk.smartlook.LogListener
import com.smartlook.sdk.smartlook.RenderingMode
import com.smartlook.sdk.smartlook.RenderingModeOption
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import org.json.JSONObject

abstract class RecordingController {
  companion object {
    @JvmStatic
    fun noop() {
    }
  }

  /**
   * Each handler is fetched from ServiceLocator on first use, so ServiceLocator.instance has to be
   * usable before the first call that touches it, which is setup2 for these three.
   */
  private val crashTrackingHandler by lazy { ServiceLocator.instance.crashTrackingHandler() }
  private val anrTrackingHandler by lazy { ServiceLocator.instance.anrTrackingHandler() }
  private val connectionTrackingHandler by lazy { ServiceLocator.instance.connectionTrackingHandler() }

  private val screenLifecycleHandler by lazy { ServiceLocator.instance.screenLifecycleHandler() }
  private val tracker by lazy { ServiceLocator.instance.trackingHandler() }
  private val sessionHandler by lazy { ServiceLocator.instance.sessionHandler() }

  /**
   * Becomes true only on the last line of setup2, or through setSetUp. It gates setup2 re-entry,
   * isSdkReady and isRecordingActive.
   */
  private var setUp = false
  /**
   * A local flag written by setPaused and setPausedValue and read by getPaused and isPaused. It is
   * separate from SessionStorage.setPausedState.
   */
  private var paused = false
  /**
   * Holds the mode saved by pauseWithoutRendering. setStoredSessionId, getStoredSessionId and
   * hasStoredSessionId read and write this same field.
   */
  private var storedRenderingMode: String? = null

  fun getSetUp() = setUp
  fun setSetUp(value: Boolean) {
    setUp = value
  }

  fun getPaused() = paused
  fun setPaused(value: Boolean) {
    paused = value
  }

  fun setPausedValue(value: Boolean) {
    paused = value
  }

  /**
   * Returns early when setup has already run or the key is empty, so a second call is ignored and
   * an empty key leaves setUp false. The API key is stored only after every handler has started.
   */
  open fun setup2(
    key: String,
    activity: Activity?,
    startSessionOnSetup: Boolean,
    fpsOption: Int?,
    @RenderingMode renderingMode: String?,
    @RenderingModeOption renderingModeOption: String?,
  ) {
    if (setUp || !isApiKeyValid(key))
      return

    SdkSetup.reset()

    SessionStorage.sdkVersion = Environment.sdkVersion()

    // isHybridPlatform always returns true here, so SessionStorage.recordingPaused ends up true
    // whatever startSessionOnSetup is.
    applyRecordingFlags(startSessionOnSetup, isHybridPlatform())

    VideoSettings.setFpsOption(fpsOption)

    // This runs before setUp becomes true. A null renderingMode ends in the invalid-method branch,
    // which logs an error and keeps the stored mode.
    setRenderingMethod2(renderingMode, renderingModeOption)

    crashTrackingHandler.start()
    anrTrackingHandler.start()

    connectionTrackingHandler.start()

    // A null activity falls back to the provider's current activity. If that is null too, the
    // lifecycle handler is detached instead of attached.
    val targetActivity = activity ?: ActivityProvider.currentActivity()

    if (targetActivity != null) {
      screenLifecycleHandler.attach(targetActivity)
    } else {
      screenLifecycleHandler.detach()
    }

    applyApiKey(key)

    setUp = true
  }

  /**
   * For example, startSessionOnSetup=false with hybrid true stores started=false and paused=true.
   * Only false with false would leave paused false.
   */
  private fun applyRecordingFlags(startSessionOnSetup: Boolean, isHybridPlatform: Boolean) {
    SessionStorage.recordingStarted = startSessionOnSetup
    SessionStorage.recordingPaused = isHybridPlatform || startSessionOnSetup
  }

  // The platform of this build is fixed to "unity".
  private fun isHybridPlatform(): Boolean {
    // The second comparison is "unity" == "unity", so the expression is always true.
    return "unity" == "unreal" || "unity" == "unity" ||
      "unity" == "unityLite" || "unity" == "cocos" ||
      "unity" == "flutter"
  }

  private fun applyApiKey(key: String) {
    // "beta_abc" sets BetaState to BetaConfig(1) and stores "abc". removePrefix strips the prefix
    // only at the start, so "xbeta_abc" is stored unchanged.
    if (key.startsWith("beta_")) {
      BetaState.instance = BetaConfig(1)
      SessionStorage.setApiKey(key.removePrefix("beta_"))
    } else {
      SessionStorage.setApiKey(key)
    }
  }

  fun startRecording() {
    Smartlook.startRecording()
  }

  fun stopRecording() {
    Smartlook.stopRecording()
  }

  /**
   * Example: with mode "native", pausing stores "native" and switches to "no_rendering". A second
   * pause before resuming overwrites the stored value with "no_rendering".
   */
  fun pauseWithoutRendering() {
    // The current rendering mode is kept until resumeRecording hands it back to recordRenderingChange.
    storedRenderingMode = SessionStorage.renderingMode

    recordRenderingChange("no_rendering")
  }

  /**
   * When nothing is stored, no rendering event is recorded and the field just stays null.
   */
  fun resumeRecording() {
    storedRenderingMode?.let {
      recordRenderingChange(it)
    }

    storedRenderingMode = null
  }

  /**
   * Like the other guarded calls, this one drops the request when setup has not completed, and
   * isSdkReady logs an error on every such call.
   */
  fun logBundleEvent(bundle: Bundle, includeCrashReport: Boolean) {
    if (!isSdkReady())
      return

    tracker.trackJson(JsonUtils.toJson(bundle), includeCrashReport)
  }

  fun setProperty(name: String, value: String) {
    if (!isSdkReady())
      return

    tracker.setProperty(name, value)
  }

  fun trackEventProperties(eventName: String, propertyName: String, bundle: Bundle?) {
    if (!isSdkReady())
      return

    tracker.setPropertyWithBundle(eventName, propertyName, bundle)
  }

  /**
   * A malformed jsonString makes the JSONObject constructor throw. That exception, or any
   * exception from the tracker, is swallowed and nothing is recorded.
   */
  fun setJsonProperty(eventName: String, propertyName: String, jsonString: String) {
    if (!isSdkReady())
      return

    try {
      tracker.setPropertyWithJson(eventName, propertyName, JSONObject(jsonString))
    } catch (ignored: Exception) {
    }
  }

  fun setObjectProperty(eventName: String, propertyName: String, jsonObject: JSONObject) {
    if (!isSdkReady())
      return

    tracker.setPropertyWithJson(eventName, propertyName, jsonObject)
  }

  /**
   * Passes propertyName as the first argument and fullEventName as the second, with a one-entry
   * object built from jsonKey and jsonValue.
   */
  fun setNestedProperty(propertyName: String, fullEventName: String, jsonKey: String, jsonValue: String) {
    if (!isSdkReady())
      return

    tracker.setPropertyWithJson(propertyName, fullEventName, JSONObject().apply { put(jsonKey, jsonValue) })
  }

  fun trackKeyValue(key: String, value: String, includeCrashReport: Boolean) {
    if (!isSdkReady())
      return

    tracker.trackJson(JSONObject().apply { put(key, value) }, includeCrashReport)
  }

  /**
   * Parses the whole string as a JSON object and tracks it. A parse failure is swallowed.
   */
  fun setBooleanValue(jsonString: String, includeCrashReport: Boolean) {
    if (!isSdkReady())
      return

    try {
      tracker.trackJson(JSONObject(jsonString), includeCrashReport)
    } catch (ignored: Exception) {
    }
  }

  /**
   * Returns null when setup has not completed, when objectString is not valid JSON, or when the
   * tracker throws.
   */
  fun getJsonProperty(eventName: String, objectString: String): String? {
    if (!isSdkReady())
      return null

    return try {
      tracker.getObjectPropertyValue(eventName, JSONObject(objectString))
    } catch (ignored: Exception) {
      null
    }
  }

  fun getPropertyValue(propertyName: String, typeName: String, typeValue: String): String? {
    if (!isSdkReady())
      return null

    return tracker.getObjectPropertyValue(propertyName, JSONObject().apply { put(typeName, typeValue) })
  }

  fun getObjectPropertyValue(fullEventName: String, jsonObject: JSONObject): String? {
    if (!isSdkReady())
      return null

    return tracker.getObjectPropertyValue(fullEventName, jsonObject)
  }

  fun getPropertyString(fullEventName: String): String? {
    if (!isSdkReady())
      return null

    return tracker.getPropertyString(fullEventName)
  }

  /**
   * Has no readiness check of its own, because setEventObject performs it.
   */
  fun setEventProperty(fullEventName: String, jsonKey: String, jsonValue: String) {
    setEventObject(fullEventName, JSONObject().apply { put(jsonKey, jsonValue) })
  }

  fun getPropertyFromBundle(fullEventName: String, bundle: Bundle?): String? {
    if (!isSdkReady())
      return null

    return tracker.getPropertyFromBundle(fullEventName, bundle)
  }

  fun removeProperty(fullEventName: String) {
    if (!isSdkReady())
      return

    tracker.removeProperty(fullEventName)
  }

  fun removeProperty(key: String, bundle: Bundle?) {
    if (!isSdkReady())
      return

    tracker.removeProperty(key, bundle)
  }

  /**
   * The view and class methods skip isSdkReady, so they reach the session handler even before
   * setup.
   */
  fun registerView(view: View) {
    sessionHandler.registerView(view)
  }

  fun registerViews(views: List<View>) {
    views.forEach {
      registerView(it)
    }
  }

  fun unregisterView(view: View) {
    sessionHandler.unregisterView(view)
  }

  fun unregisterViews(views: List<View>) {
    views.forEach {
      unregisterView(it)
    }
  }

  fun registerClass(clazz: Class<*>) {
    sessionHandler.registerClass(clazz)
  }

  fun unregisterClass(clazz: Class<*>) {
    sessionHandler.unregisterClass(clazz)
  }

  fun unregisterClasses(classes: List<Class<*>>) {
    classes.forEach {
      unregisterClass(it)
    }
  }

  fun showView(view: View) {
    sessionHandler.showView(view)
  }

  fun showViews(views: List<View>) {
    views.forEach {
      showView(it)
    }
  }

  fun hideView(view: View) {
    sessionHandler.hideView(view)
  }

  fun hideViews(views: List<View>) {
    views.forEach {
      hideView(it)
    }
  }

  /**
   * Forwards the ids unchanged. The ViewType and ViewState annotations restrict the accepted
   * strings only at compile time.
   */
  fun setViewState(viewId: String, @ViewType viewType: String, @ViewState viewState: String) {
    sessionHandler.updateViewState(viewId, viewType, viewState)
  }

  fun addClasses(classes: List<Class<*>>) {
    classes.forEach {
      registerClass(it)
    }
  }

  /**
   * Writes SessionStorage's paused state, not the local paused field.
   */
  fun setPausedState(value: Boolean) {
    if (!isSdkReady())
      return

    SessionStorage.setPausedState(value)
  }

  fun setRenderingMethod2(@RenderingMode renderingMode: String?, @RenderingModeOption renderingModeOption: String?) {
    // The platform of this build is fixed to "unity".
    if (renderingMode == "wireframe" && "unity" != "nativeapp" && "unity" != "react" && "unity" != "reactLite") {
      Logger.e(0, "Smartlook", "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
      return
    }

    // Applies only to "wireframe" and only when a rendering config exists and forbids switching. A
    // null config passes.
    if (SessionStorage.renderingConfig?.canSwitchRenderingMode == false && renderingMode == "wireframe") {
      Logger.e(0, "Smartlook", "setRenderingMethod(): Only POWER users can change rendering mode!")
      return
    }

    // Example: ("native", null) resolves to "native", ("native", "blueprint") logs and resolves to
    // null, and ("foo", null) falls to the else branch.
    val resolvedRenderingMode = when (renderingMode) {
      "native", "no_rendering" -> {
        if (renderingModeOption == null) {
          renderingMode
        } else {
          Logger.e(0, "Smartlook", "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
          null
        }
      }
      "wireframe" -> {
        when (renderingModeOption) {
          null -> "wireframe"
          "wireframe" -> "wireframe"
          "blueprint" -> "blueprint"
          "icon_blueprint" -> "icon_blueprint"
          else -> {
            Logger.e(0, "Smartlook", "setRenderingMethod(): You have entered invalid rendering method!")
            null
          }
        }
      }
      else -> {
        Logger.e(0, "Smartlook", "setRenderingMethod(): You have entered invalid rendering method!")
        null
      }
    }

    // A rejected combination logs only, and keeps the stored mode.
    resolvedRenderingMode?.let { recordRenderingChange(it) }
  }

  fun setEventBundle(fullEventName: String, bundle: Bundle?) {
    if (!isSdkReady())
      return

    tracker.recordEventBundle(fullEventName, bundle)
  }

  fun setEventObject(fullEventName: String, jsonObject: JSONObject) {
    if (!isSdkReady())
      return

    tracker.recordEventObject(fullEventName, jsonObject)
  }

  fun setEventJson(fullEventName: String, jsonString: String) {
    if (!isSdkReady())
      return

    try {
      tracker.recordEventObject(fullEventName, JSONObject(jsonString))
    } catch (ignored: Exception) {
    }
  }

  fun sendEventJson(key: String, jsonString: String) {
    if (!isSdkReady())
      return

    try {
      tracker.sendObjectEvent(key, JSONObject(jsonString))
    } catch (ignored: Exception) {
    }
  }

  fun sendObjectEvent(key: String, jsonObject: JSONObject) {
    if (!isSdkReady())
      return

    tracker.sendObjectEvent(key, jsonObject)
  }

  /**
   * Only the three listed modes are stored and announced with a TrackingModeEvent. Any other value
   * is logged and changes nothing.
   */
  fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {
    if (eventTrackingMode == "ignore_user_interaction" ||
      eventTrackingMode == "full_tracking" ||
      eventTrackingMode == "no_tracking"
    ) {
      SessionStorage.storeEventTrackingMode(eventTrackingMode)

      sessionHandler.addEvent(TrackingModeEvent(eventTrackingMode))
    } else {
      Logger.e(0, "Smartlook", "Invalid event tracking mode: $eventTrackingMode!")
    }
  }

  /**
   * A null jsonString starts the session with null JSON. A parse failure skips beginSession
   * entirely.
   */
  fun setSessionProperty(sessionId: String, jsonString: String?) {
    if (!isSdkReady())
      return

    try {
      beginSession(sessionId, jsonString?.let { JSONObject(it) })
    } catch (ignored: Exception) {
    }
  }

  /**
   * Compares against the stored id and JSON before overwriting them. It has no readiness check at
   * entry, so storage is updated even before setup.
   */
  fun beginSession(sessionId: String, jsonObject: JSONObject?) {
    val isNewSession = isSessionChanged(
      sessionId,
      jsonObject,
      SessionStorage.sessionId,
      SessionStorage.sessionJson
    )

    SessionStorage.sessionId = sessionId
    SessionStorage.sessionJson = jsonObject?.toString()

    // With a non-empty id, completed setup and an API session config, it flushes the event logger
    // and returns, which skips the sessionActive check below.
    if (sessionId.isNotEmpty() && isSdkReady()) {
      if (SessionStorage.sessionConfig?.api == true) {
        if (isNewSession) {
          SessionStorage.sessionChanged = false
        }

        ServiceLocator.eventLogger().flush()
        return
      }
    }

    // Example: stored "a" and an inactive session with the same id and JSON still resets
    // sessionChanged, because sessionActive is false.
    if (isNewSession || !SessionStorage.sessionActive) {
      SessionStorage.sessionChanged = false
    }
  }

  /**
   * An empty id is ignored. A null JSON counts as a change when JSON was stored for the session
   * before.
   */
  fun endSession(sessionId: String) {
    if (sessionId.isNotEmpty()) {
      beginSession(sessionId, null)
    }
  }

  fun setSessionTag(sessionTag: String) {
    if (!isSdkReady())
      return

    tracker.setSessionTag(sessionTag)
  }

  /**
   * Sends a one-entry object keyed by typeName under the given name.
   */
  fun setTypedProperty(name: String, typeName: String, typeValue: String) {
    if (!isSdkReady())
      return

    tracker.sendObjectEvent(name, JSONObject().apply { put(typeName, typeValue) })
  }

  /**
   * Requires setup, a set recording flag from the lifecycle handler and an active session handler,
   * all at once.
   */
  fun isRecordingActive(): Boolean {
    return setUp && screenLifecycleHandler.recordingFlag().get() && sessionHandler.isActive()
  }

  fun setUserIdentifier(identifier: String) {
    if (!isSdkReady())
      return

    tracker.setUserIdentifier(identifier)
  }

  fun isApiKeyValid(key: String): Boolean {
    // The key is a non-null String, so only "" fails this check. A whitespace-only key passes.
    if (TextUtils.isEmpty(key)) {
      Logger.e(0, "Smartlook", "Smartlook api key cannot be empty!")
      return false
    }

    return true
  }

  /**
   * Every change, including a restore after a pause, adds an event carrying a freshly generated
   * session id.
   */
  private fun recordRenderingChange(renderingMode: String?) {
    SessionStorage.renderingMode = renderingMode

    sessionHandler.addEvent(TimestampedEvent(SessionStorage.generateSessionId()))
  }

  /**
   * Passes a null activity so that setup2 uses the provider's current activity. startRecording
   * runs even when setup2 returned early.
   */
  open fun setupWithoutActivity(
    key: String,
    startSessionOnSetup: Boolean,
    fpsOption: Int?,
    @RenderingMode renderingMode: String?,
    @RenderingModeOption renderingModeOption: String?,
  ) {
    setup2(key, null, startSessionOnSetup, fpsOption, renderingMode, renderingModeOption)
    startRecording()
  }

  fun isPaused() = paused

  fun flushEvents() {
    if (!isSdkReady())
      return

    tracker.flush()
  }

  fun setHighlightColor(@ColorInt color: Int) {
    HighlightRenderer.setColor(color)
  }

  fun setIgnoredIds(ids: List<Int>) {
    Logger.setIgnoredIds(ids)
  }

  fun setLogListener(listener: LogListener) {
    Logger.setLogListener(listener)
  }

  fun clearLogListener() {
    Logger.setLogListener(null)
  }

  /**
   * Logs an error on every call made before setup, so each guarded method logs once per dropped
   * call.
   */
  fun isSdkReady(): Boolean {
    if (!setUp) {
      Logger.e(0, "Smartlook", "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ")
    }

    return setUp
  }

  /**
   * Uses eventName as the session id and converts the bundle to JSON, so session state is updated
   * rather than the tracker being called.
   */
  fun trackEvent(eventName: String, bundle: Bundle?) {
    beginSession(eventName, JsonUtils.toJson(bundle))
  }

  fun trackJson(jsonObject: JSONObject, includeCrashReport: Boolean) {
    if (!isSdkReady())
      return

    tracker.trackJson(jsonObject, includeCrashReport)
  }

  /**
   * Replaces whatever rendering mode resumeRecording would restore.
   */
  fun setStoredSessionId(sessionId: String?) {
    storedRenderingMode = sessionId
  }

  fun getStoredSessionId(): String? {
    return storedRenderingMode
  }

  fun hasStoredSessionId(): Boolean {
    return storedRenderingMode != null
  }

  /**
   * Example: stored "a" with JSON {"x":1}. A new "a" with null returns true through the last
   * clause, while "a" with a JSON object whose string form matches returns false.
   */
  private fun isSessionChanged(sessionId: String, jsonObject: JSONObject?, storedSessionId: String?, storedJsonString: String?): Boolean {
    return (storedSessionId == null || storedSessionId != sessionId) ||
      (jsonObject != null && (storedJsonString == null || storedJsonString != jsonObject.toString())) ||
      (jsonObject == null && storedJsonString != null)
  }

  fun placeholderInt(int: Int) {
  }
}
