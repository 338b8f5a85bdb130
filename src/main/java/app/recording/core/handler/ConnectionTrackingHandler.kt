/*
 * Polls on a daemon thread every 2000 ms whether any network interface is up and not loopback. It
 * queues a connected event only when that answer changes. connected starts null, so the first poll
 * always queues one. An exception while listing interfaces, or a null list, counts as not
 * connected.
 */
package app.recording.core.handler

import app.recording.core.di.ServiceLocator
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

class ConnectionTrackingHandler {
  private val started = AtomicBoolean()

  fun start() {
    if (!started.compareAndSet(false, true))
      return

    thread(isDaemon = true, name = "ConnectionWatcher") {
      var connected: Boolean? = null
      while (true) {
        val now = isConnected()
        if (now != connected) {
          connected = now
          ServiceLocator.eventLogger().add(JSONObject().put("connected", now))
        }
        Thread.sleep(POLL_MS)
      }
    }
  }

  private fun isConnected() = runCatching {
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.any { it.isUp && !it.isLoopback } == true
  }.getOrDefault(false)

  private companion object {
    const val POLL_MS = 2000L
  }
}
