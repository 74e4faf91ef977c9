package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Trigger alerts for the Set Work timer: a single vibration once the last 10 seconds
 * begin and a completion buzz at zero. Each alert fires once (guarded by
 * [tenWarned]/[doneVibrated]) and nothing fires while paused. The zero buzz also
 * finishes the set work on the bridge.
 */
internal fun setWorkAlerts(
    setWorkRunning: Boolean,
    setWorkLeft: Int,
    activity: MainActivity,
    bridge: PhoneBridge,
    state: State<WearWorkoutUiState>,
    tenWarned: MutableState<Boolean>,
    doneVibrated: MutableState<Boolean>
) {
    // A paused timer fires nothing, and its flags stay unset, so an alert skipped while paused can
    // still fire after resuming.
    if (!setWorkRunning || state.value.paused) return
    // Any value in 1..10 counts, so a tick that skips past 10 still warns once.
    if (setWorkLeft in 1..10 && !tenWarned.value) {
        tenWarned.value = true
        activity.vibrateOnce()
    }
    // The bridge finish is tied to the same one-shot flag, so it runs at most once until the flag
    // is cleared.
    if (setWorkLeft == 0 && !doneVibrated.value) {
        doneVibrated.value = true
        activity.vibrateDone()
        bridge.finishSetWork()
    }
}
