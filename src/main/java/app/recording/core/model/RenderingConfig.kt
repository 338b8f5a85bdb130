/*
 * Holds whether the rendering mode may be switched; SessionStorage keeps one.
 */
package app.recording.core.model

data class RenderingConfig(val canSwitchRenderingMode: Boolean)
