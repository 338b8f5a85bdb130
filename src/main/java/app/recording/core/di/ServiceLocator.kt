/*
 * Gives one shared set of tracking handlers. The private constructor leaves instance as the only
 * ServiceLocator, so every caller gets the same crash, ANR, connection, screen, tracking and
 * session handler objects. The EventLogger lives in the companion and is reached through
 * ServiceLocator.eventLogger(). That way the watcher threads, the crash and tracking code and
 * flush all use one queue without going through instance.
 */
package app.recording.core.di

import app.recording.core.handler.AnrTrackingHandler
import app.recording.core.handler.ConnectionTrackingHandler
import app.recording.core.handler.CrashTrackingHandler
import app.recording.core.handler.EventLogger
import app.recording.core.handler.ScreenLifecycleHandler
import app.recording.core.handler.SessionHandler
import app.recording.core.handler.TrackingHandler

class ServiceLocator private constructor() {
  private val crashTrackingHandler = CrashTrackingHandler()
  private val anrTrackingHandler = AnrTrackingHandler()
  private val connectionTrackingHandler = ConnectionTrackingHandler()
  private val screenLifecycleHandler = ScreenLifecycleHandler()
  private val trackingHandler = TrackingHandler()
  private val sessionHandler = SessionHandler()

  fun crashTrackingHandler() = crashTrackingHandler
  fun anrTrackingHandler() = anrTrackingHandler
  fun connectionTrackingHandler() = connectionTrackingHandler
  fun screenLifecycleHandler() = screenLifecycleHandler
  fun trackingHandler() = trackingHandler
  fun sessionHandler() = sessionHandler

  companion object {
    private val eventLogger = EventLogger()
    val instance = ServiceLocator()

    fun eventLogger() = eventLogger
  }
}
