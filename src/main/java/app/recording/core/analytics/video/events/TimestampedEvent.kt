/*
 * Event value with an id and a time, by default the current epoch milliseconds.
 */
package app.recording.core.analytics.video.events

data class TimestampedEvent(val id: String, val time: Long = System.currentTimeMillis())
