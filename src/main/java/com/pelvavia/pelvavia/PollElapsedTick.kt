/*
 * Stores the current time in elapsedTick every 200ms while the workout is active and not paused.
 */
package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Local 200ms tick driver for the elapsed counter. */
internal suspend fun CoroutineScope.pollElapsedTick(
    elapsedTick: MutableLongState,
    state: State<WearWorkoutUiState>,
) {
    // Set before the loop check, so the tick updates once even when already paused or inactive.
    elapsedTick.longValue = System.currentTimeMillis()
    while (isActive && state.value.active && !state.value.paused) {
        delay(200)
        elapsedTick.longValue = System.currentTimeMillis()
    }
}
