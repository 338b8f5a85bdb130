/*
 * Puts BetaState back to beta 0.
 */
package app.recording.core.util

import app.recording.core.di.BetaState
import app.recording.core.model.BetaConfig

object SdkSetup {
  fun reset() {
    BetaState.instance = BetaConfig(0)
  }
}
