package com.pelvavia.pelvavia

import androidx.compose.runtime.State

/** Tell the health tracker the current exercise index while the session is active. */
internal fun notifyExerciseChanged(activity: MainActivity, state: State<WearWorkoutUiState>) {
    // Outside a session, exercise index changes are not passed on.
    if (!state.value.active) return
    activity.health.onExerciseChanged(state.value.exerciseIndex)
}
