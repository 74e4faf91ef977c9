package com.pelvavia.pelvavia

import androidx.compose.runtime.State

/**
 * Forward the current health metrics to the phone as a regular (non-forced) sample
 * while the session is active.
 */
internal fun sendHealthSample(
    bridge: PhoneBridge,
    state: State<WearWorkoutUiState>,
    metrics: State<WearHealthMetrics>
) {
    // Nothing is sent outside a session, even when readings exist.
    if (!state.value.active) return
    // Forward only once there is at least one reading.
    if (metrics.value.heartRateBpm <= 0 && metrics.value.caloriesKcal <= 0 && metrics.value.distanceMeters <= 0) return
    // The three-argument call sends a regular, non-forced sample.
    bridge.onHealthSample(
        metrics.value.heartRateBpm,
        metrics.value.caloriesKcal,
        metrics.value.distanceMeters
    )
}
