/*
 * Vibrates once for the last ten seconds and once when rest ends, guarded by two flags that stay
 * true until clearRestFlags resets them.
 */
package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Vibrate once within the last 10s of rest and again when rest finishes. */
internal fun restWarnings(
    restLeft: Int,
    activity: MainActivity,
    state: State<WearWorkoutUiState>,
    restTenWarned: MutableState<Boolean>,
    restDoneVibrated: MutableState<Boolean>,
) {
    if (!state.value.resting || state.value.paused) {
        return
    }
    // For example, restLeft 7 vibrates once and then sets the flag, so 6 down to 1 vibrate
    // nothing.
    if (restLeft in 1..10 && !restTenWarned.value) {
        restTenWarned.value = true
        activity.vibrateOnce()
    }
    if (restLeft == 0 && !restDoneVibrated.value) {
        restDoneVibrated.value = true
        activity.vibrateDone()
    }
}
