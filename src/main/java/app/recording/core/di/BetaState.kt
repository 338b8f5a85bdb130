/*
 * One replaceable BetaConfig for the whole process, starting at beta 0, which SdkSetup.reset
 * restores.
 */
package app.recording.core.di

import app.recording.core.model.BetaConfig

object BetaState {
  var instance = BetaConfig(0)
}
