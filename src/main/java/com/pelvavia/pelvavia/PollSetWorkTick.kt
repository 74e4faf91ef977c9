package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Drive the set-work countdown: refreshes [setWorkTick] every 200ms while it runs and isn't paused. */
internal suspend fun CoroutineScope.pollSetWorkTick(
    state: State<WearWorkoutUiState>,
    setWorkTick: MutableLongState,
) {
    // A setWorkEndsAtMs of zero or below means no countdown, so the loop stops.
    while (isActive && state.value.setWorkEndsAtMs > 0L && !state.value.paused) {
        setWorkTick.longValue = System.currentTimeMillis()
        delay(200)
    }
}
