package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Drives the visible REST countdown: refreshes [restTick] every 200ms while
 * resting and not paused.
 */
internal suspend fun CoroutineScope.pollRestState(
    state: State<WearWorkoutUiState>,
    restTick: MutableLongState,
) {
    // The condition is re-read each tick, so the loop ends once rest ends, pause starts, or the
    // scope is cancelled.
    while (isActive && state.value.resting && !state.value.paused) {
        restTick.longValue = System.currentTimeMillis()
        delay(200)
    }
}
