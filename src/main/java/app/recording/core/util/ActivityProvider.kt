/*
 * Keeps live activities in resume order. resumed moves an activity to the end, so currentActivity
 * is the newest resumed one not yet destroyed, or null.
 */
package app.recording.core.util

import android.app.Activity

object ActivityProvider {
  private val activities = LinkedHashSet<Activity>()

  fun resumed(activity: Activity) {
    activities.remove(activity)
    activities.add(activity)
  }

  fun destroyed(activity: Activity) {
    activities.remove(activity)
  }

  fun currentActivity(): Activity? = activities.lastOrNull()
}
