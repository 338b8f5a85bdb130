/*
 * Shared queue. Both methods lock the instance, since watcher threads add while callers add or
 * flush, and flush empties the queue after writing at info level.
 */
package app.recording.core.handler

import android.util.Log
import org.json.JSONObject

// Keeps events in order until flush writes each, oldest first, as one JSON line.
class EventLogger {
  private val events = mutableListOf<JSONObject>()

  @Synchronized
  fun add(event: JSONObject) {
    events.add(event)
  }

  @Synchronized
  fun flush() {
    events.forEach { Log.i("EventLogger", it.toString()) }
    events.clear()
  }
}
