package com.pelvavia.pelvavia

import androidx.compose.runtime.State

/**
 * Show the "workout finished" notification and vibrate once the finish screen is
 * visible. The text is the session name (or a generic workout label), followed by the
 * elapsed time and calories when they are above zero.
 */
internal fun sendFinishNotification(
    activity: MainActivity,
    state: State<WearWorkoutUiState>
) {
    if (!state.value.finishedVisible) return
    val copy = WearCopy(state.value.locale)
    val text = buildString {
        // A blank session name falls back to the localized workout label.
        append(state.value.session.ifBlank { copy.workout })
        // Zero values are left out, so the text can be just the name.
        if (state.value.finishedElapsedSec > 0) {
            append(" \u00b7 ")
            append(formatClock(state.value.finishedElapsedSec))
        }
        if (state.value.finishedCalories > 0) {
            append(" \u00b7 ")
            append(copy.kcal(state.value.finishedCalories))
        }
    }
    WorkoutFinishNotifier.show(
        activity,
        copy.workoutFinishedTitle,
        text
    )
    // Nothing here stops repeats: each call while the finish screen is visible shows the
    // notification and vibrates again.
    activity.vibrateDone()
}
