/*
 * Ties recording to the screen. attach registers for the app's activity callbacks and sets
 * recordingFlag; from then on, resume sets the flag and pause clears it. Resumed and destroyed
 * activities are passed on to ActivityProvider. detach unregisters and clears the flag. attach
 * calls detach first, so a second attach never registers twice and drops any earlier application.
 */
package app.recording.core.handler

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.recording.core.util.ActivityProvider
import java.util.concurrent.atomic.AtomicBoolean

class ScreenLifecycleHandler : Application.ActivityLifecycleCallbacks {
  private val recordingFlag = AtomicBoolean()
  private var application: Application? = null

  /**
   * Returns the live flag object, so holders see every later change.
   */
  fun recordingFlag() = recordingFlag

  fun attach(activity: Activity) {
    detach()
    // The label is needed because inside apply, this is the Application; the Application is what
    // gets stored.
    application = activity.application.apply { registerActivityLifecycleCallbacks(this@ScreenLifecycleHandler) }
    recordingFlag.set(true)
  }

  fun detach() {
    application?.unregisterActivityLifecycleCallbacks(this)
    application = null
    recordingFlag.set(false)
  }

  override fun onActivityResumed(activity: Activity) {
    ActivityProvider.resumed(activity)
    recordingFlag.set(true)
  }

  override fun onActivityPaused(activity: Activity) {
    recordingFlag.set(false)
  }

  override fun onActivityDestroyed(activity: Activity) {
    ActivityProvider.destroyed(activity)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
  }

  override fun onActivityStarted(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }
}
