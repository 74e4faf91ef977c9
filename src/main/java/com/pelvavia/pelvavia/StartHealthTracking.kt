package com.pelvavia.pelvavia

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Start health tracking for an active session. Waits until the activity is RESUMED
 * plus a short settle, then starts the tracker or requests its permissions. When the
 * session is no longer active, the tracker is stopped and the Hub screen is shown.
 */
internal suspend fun startHealthTracking(
    scope: CoroutineScope,
    activity: MainActivity,
    state: State<WearWorkoutUiState>,
    screen: MutableState<WatchScreen>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    // The workout is no longer active: stop tracking instead of starting it.
    if (!state.value.active) {
        try {
            // Stop failures are swallowed so that the Hub screen is still shown.
            activity.health.stop()
        } catch (_: Throwable) {
        }
        screen.value = WatchScreen.Hub
        return
    }
    while (scope.isActive && !activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            )) {
        // Polls every 50 ms and stops early if the scope is cancelled.
        delay(50)
    }
    delay(250)
    // Activity or cancellation may have changed during the waits, so both are checked again.
    if (!scope.isActive || !state.value.active) return
    // Start only with the body-sensors grant; otherwise request the permissions.
    try {
        if (activity.health.hasBodySensorsPermission()) {
            activity.health.start(state.value.showDistance)
        } else {
            launcher.launch(WorkoutHealthTracker.requiredPermissions())
        }
    } catch (_: Throwable) {
    }
}
