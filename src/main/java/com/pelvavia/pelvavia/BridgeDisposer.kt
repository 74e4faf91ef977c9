package com.pelvavia.pelvavia

import androidx.compose.runtime.DisposableEffectResult

/** Disposer that stops the phone bridge and the health tracker, ignoring failures. */
internal class BridgeDisposer(
    private val bridge: PhoneBridge,
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        // Each stop is wrapped separately, so a bridge failure still lets the health tracker stop.
        runCatching { bridge.stop() }
        runCatching { activity.health.stop() }
    }
}
