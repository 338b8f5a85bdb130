/*
 * One optional fps value for the whole process, null until setFpsOption sets it.
 */
package app.recording.core.analytics.video.settings

// Keeps the fps option for the video renderer, which is not part of this project.
object VideoSettings {
  var fpsOption: Int? = null
    private set

  fun setFpsOption(option: Int?) {
    fpsOption = option
  }
}
