/*
 * An effect result that unregisters the rotation listener on disposal; with a null DisplayManager,
 * dispose does nothing.
 */
package com.pelvavia.pelvavia

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

internal class LockedToWatchDisposable(
    private val dm: DisplayManager?,
    private val listener: LockedToWatchDisplayListener,
) : DisposableEffectResult {
    override fun dispose() {
        dm?.unregisterDisplayListener(listener)
    }
}
