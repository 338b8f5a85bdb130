/*
 * Sends error messages to Logcat and the optional listener; an id in the ignored list silences
 * both.
 */
package app.recording.core.util

import android.util.Log
import com.smartlook.sdk.smartlook.LogListener

object Logger {
  private var ignoredIds: List<Int> = emptyList()
  private var logListener: LogListener? = null

  fun e(id: Int, tag: String, message: String) {
    if (id in ignoredIds)
      return

    Log.e(tag, message)
    logListener?.log(id, tag, message)
  }

  fun setIgnoredIds(ids: List<Int>) {
    ignoredIds = ids
  }

  fun setLogListener(listener: LogListener?) {
    logListener = listener
  }
}
