package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Land an active session on the SetEntry screen when it starts and when its rest ends,
 * then remember the current active/resting flags for the next call.
 */
internal fun resetScreenOnResume(
    state: State<WearWorkoutUiState>,
    wasActive: MutableState<Boolean>,
    screen: MutableState<WatchScreen>,
    wasResting: MutableState<Boolean>
) {
    // Fires only on the inactive-to-active change, because wasActive is updated below.
    if (state.value.active && !wasActive.value) {
        screen.value = WatchScreen.SetEntry
    }
    // Rest just ended while the session is still active: go back to SetEntry.
    if (state.value.active && wasResting.value && !state.value.resting) {
        screen.value = WatchScreen.SetEntry
    }
    // Must come after both checks, which compare against the previous call's flags.
    wasActive.value = state.value.active
    wasResting.value = state.value.resting
}
