/*
 * Holds the beta level that BetaState publishes; SdkSetup.reset makes it 0.
 */
package app.recording.core.model

data class BetaConfig(val beta: Int)
