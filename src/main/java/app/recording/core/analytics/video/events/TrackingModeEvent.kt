/*
 * Event value naming an event tracking mode; tests match these by equality.
 */
package app.recording.core.analytics.video.events

data class TrackingModeEvent(val mode: String)
