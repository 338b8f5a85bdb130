/*
 * On first start only, wraps the default uncaught-exception handler. Each crash's stack trace is
 * kept in lastCrashReport and logged, then the crash passes to the earlier handler, if any.
 * TrackingHandler.trackJson attaches that report on request.
 */
package app.recording.core.handler

import app.recording.core.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

class CrashTrackingHandler {
  private val started = AtomicBoolean()

  @Volatile
  var lastCrashReport: String? = null
    private set

  fun start() {
    if (!started.compareAndSet(false, true))
      return

    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      lastCrashReport = throwable.stackTraceToString()
      Logger.e(0, "CrashTracking", "Uncaught exception on ${thread.name}: $throwable")
      previous?.uncaughtException(thread, throwable)
    }
  }
}
