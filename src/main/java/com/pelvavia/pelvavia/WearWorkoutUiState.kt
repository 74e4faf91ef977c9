/*
 * Holds an immutable snapshot of workout progress plus display flags, with helpers that turn
 * synced counters into live values at a given wall-clock time. Each display method takes nowMs,
 * defaulting to the system clock, so a caller can pass one instant and get matching values for a
 * single frame. While paused, or when no sync or end timestamp is set, the stored seconds are
 * returned; otherwise values are computed from epoch-millisecond timestamps.
 */
package com.pelvavia.pelvavia

data class WearWorkoutUiState(
    val connected: Boolean = false,
    val active: Boolean = false,
    val session: String = "",
    val weekday: String = "",
    val locale: String = "ru",
    val exercise: String = "",
    val exerciseIndex: Int = 0,
    val setIndex: Int = 0,
    val setNumber: Int = 0,
    val setsTotal: Int = 0,
    val reps: Int? = null,
    val weightKg: Double? = null,
    val resting: Boolean = false,
    val restSeconds: Int = 0,
    val restTotal: Int = 0,
    val restEndsAtMs: Long = 0,
    val setWorkSeconds: Int = 0,
    val setWorkTotal: Int = 0,
    val setWorkEndsAtMs: Long = 0,
    val paused: Boolean = false,
    val showReps: Boolean = false,
    val showWeight: Boolean = false,
    val showDuration: Boolean = false,
    val showDistance: Boolean = false,
    val measure: String = "",
    val durationSec: Int = 0,
    val completed: Boolean = false,
    val elapsedSec: Int = 0,
    /** Epoch ms when [elapsedSec] was captured. */
    val elapsedSyncedAtMs: Long = 0L,
    val exercises: List<WearExerciseItem> = emptyList(),
    val exercisesCount: Int = 0,
    val hrSampleIntervalSec: Int = 10,
    val hrAlertBpm: Int = 170,
    val offerFinish: Boolean = false,
    val status: String = "Ожидание телефона…",
    val finishedVisible: Boolean = false,
    val finishedElapsedSec: Int = 0,
    val finishedCalories: Int = 0,
    val challenges: List<WearChallengeItem> = emptyList(),
) {
    fun displayElapsedSec(nowMs: Long = System.currentTimeMillis()): Int {
        if (elapsedSyncedAtMs <= 0L || !active || paused) return elapsedSec
        // Counts whole seconds since the sync, truncated: elapsedSec 60 synced at 10_000 ms with
        // now 12_500 gives 60 + 2 = 62. A clock reading earlier than the sync time adds nothing.
        val delta = ((nowMs - elapsedSyncedAtMs) / 1000L).toInt().coerceAtLeast(0)
        return elapsedSec + delta
    }

    fun displayRestSeconds(nowMs: Long = System.currentTimeMillis()): Int {
        if (!resting || paused) return restSeconds.coerceAtLeast(0)
        val endsAt = restEndsAtMs
        if (endsAt <= 0L) return restSeconds.coerceAtLeast(0)
        // Counts down to the end timestamp: ending at 30_000 with now 25_400 gives 4 because
        // division truncates, and any time past the end gives 0.
        return ((endsAt - nowMs) / 1000L).toInt().coerceAtLeast(0)
    }

    fun displaySetWorkSeconds(nowMs: Long = System.currentTimeMillis()): Int {
        // An end timestamp of zero or less means no running countdown, so the stored seconds are
        // shown.
        if (setWorkEndsAtMs <= 0L) return setWorkSeconds.coerceAtLeast(0)
        if (paused) return setWorkSeconds.coerceAtLeast(0)
        return ((setWorkEndsAtMs - nowMs) / 1000L).toInt().coerceAtLeast(0)
    }

    /**
     * True when a set countdown exists and still shows seconds left; while paused, that is the
     * stored seconds.
     */
    fun isSetWorkActive(nowMs: Long = System.currentTimeMillis()): Boolean =
        (setWorkEndsAtMs > 0L || setWorkSeconds > 0) &&
            (displaySetWorkSeconds(nowMs) > 0 || paused && setWorkSeconds > 0)
}
