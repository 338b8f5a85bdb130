package app.recording.core

// The one class that a host calls.
object RecordingBridge : RecordingController()
