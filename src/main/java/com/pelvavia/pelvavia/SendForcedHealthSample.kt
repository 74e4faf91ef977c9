package com.pelvavia.pelvavia

import androidx.compose.runtime.State

/**
 * Forced health sample: forwards the current metrics while the session is active,
 * even when no reading is available yet.
 */
internal fun sendForcedHealthSample(
    bridge: PhoneBridge,
    state: State<WearWorkoutUiState>,
    metrics: State<WearHealthMetrics>
) {
    if (!state.value.active) return
    // The trailing true marks the sample as forced, so all-zero metrics are sent too.
    bridge.onHealthSample(
        metrics.value.heartRateBpm,
        metrics.value.caloriesKcal,
        metrics.value.distanceMeters,
        true
    )
}
