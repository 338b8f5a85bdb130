/*
 * Watches the main thread from a daemon thread. Each round posts a task that sets a flag on the
 * main looper, then sleeps 5000 ms. If the flag is still unset, it logs an error and queues an anr
 * event of 5000. The loop never ends, so only the first start may spawn it.
 */
package app.recording.core.handler

import android.os.Handler
import android.os.Looper
import app.recording.core.di.ServiceLocator
import app.recording.core.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class AnrTrackingHandler {
  private val started = AtomicBoolean()

  fun start() {
    if (!started.compareAndSet(false, true))
      return

    thread(isDaemon = true, name = "AnrWatchdog") {
      val mainHandler = Handler(Looper.getMainLooper())
      while (true) {
        // A fresh flag each round, so a task left from an earlier, late round sets only its own
        // flag and can't mark this round as answered.
        val tick = AtomicBoolean()
        mainHandler.post { tick.set(true) }
        Thread.sleep(TIMEOUT_MS)
        if (!tick.get()) {
          Logger.e(0, "AnrTracking", "ANR: the main thread was blocked for $TIMEOUT_MS ms")
          ServiceLocator.eventLogger().add(JSONObject().put("anr", TIMEOUT_MS))
        }
      }
    }
  }

  private companion object {
    const val TIMEOUT_MS = 5000L
  }
}
