/*
 * One colour int for the whole process, 0 until setColor replaces it.
 */
package app.recording.core.analytics.video.highlight

// Keeps the highlight colour for the video renderer, which is not part of this project.
object HighlightRenderer {
  var color = 0
    private set

  fun setColor(value: Int) {
    color = value
  }
}
