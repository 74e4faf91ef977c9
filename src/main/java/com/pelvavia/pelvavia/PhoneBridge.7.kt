package com.pelvavia.pelvavia

import android.content.Context
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PhoneBridge private constructor(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val messageClient: MessageClient,
    private val capabilityClient: CapabilityClient,
    private val dataClient: DataClient,
    private val _state: MutableStateFlow<WearWorkoutUiState>,
) : MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {

    /**
     * -1 means no exercise is tracked yet, so the first sample resets the baselines without
     * sending a summary.
     */
    private var trackedExerciseIndex: Int = -1
    private var trackedSetIndex: Int = -1
    private var exerciseStartKcal: Int = 0
    private var exerciseStartDistanceM: Double = 0.0
    // 세트 구간 거리 델타 기준점 — 세트별 거리 = totalDist - setStartDistanceM 로 계산
    private var setStartDistanceM: Double = 0.0
    private val exerciseCalories = mutableMapOf<Int, Int>()
    private val exerciseDistanceM = mutableMapOf<Int, Double>()
    private val healthLock = Any()
    private var lastHealthPublishMs: Long = 0L
    private var lastPublishedHr: Int = 0
    private var lastPublishedKcal: Int = 0

    // Tracks the current exercise and set, works out calorie and distance deltas, and
    // decides when a health update should be published.
    fun onHealthSample(
        heartRateBpm: Int,
        totalKcal: Int,
        distanceTotalM: Double,
        force: Boolean,
    ) {
        // Snapshot taken once so every field below comes from the same state.
        val s = _state.value
        if (!s.active) return

        synchronized(healthLock) {
            if (trackedExerciseIndex != s.exerciseIndex) {
                val previousIndex = trackedExerciseIndex
                val previousKcal = if (previousIndex >= 0) {
                    // The map normally holds the last computed value, since it is written on every
                    // sample; the delta from the exercise start is used only if nothing was
                    // stored.
                    exerciseCalories[previousIndex] ?: (totalKcal - exerciseStartKcal).coerceAtLeast(0)
                } else {
                    0
                }
                val previousDistanceM = if (previousIndex >= 0) {
                    exerciseDistanceM[previousIndex] ?: (distanceTotalM - exerciseStartDistanceM).coerceAtLeast(0.0)
                } else {
                    0.0
                }
                if (previousIndex >= 0) {
                    exerciseCalories[previousIndex] = previousKcal
                    exerciseDistanceM[previousIndex] = previousDistanceM
                    // 운동이 바뀌었음 → 이전 운동의 최종 집계를 전송
                    scope.launch {
                        send(
                            mapOf(
                                "type" to "health_metrics",
                                "exercise_index" to previousIndex,
                                "heart_rate_bpm" to heartRateBpm,
                                "calories_total_kcal" to totalKcal,
                                "exercise_calories_kcal" to previousKcal,
                                "distance_total_m" to distanceTotalM,
                                "exercise_distance_m" to previousDistanceM,
                                "set_distance_m" to previousDistanceM,
                                "sampled_at_ms" to System.currentTimeMillis(),
                            ),
                        )
                    }
                }
                // Rebase every start point to the current totals so the new exercise begins
                // counting at zero.
                trackedExerciseIndex = s.exerciseIndex
                trackedSetIndex = s.setIndex
                exerciseStartKcal = totalKcal
                exerciseStartDistanceM = distanceTotalM
                setStartDistanceM = distanceTotalM
            } else if (trackedSetIndex != s.setIndex) {
                // 세트가 바뀌었는데 운동은 그대로 → 세트 구간 거리 기준점만 재설정
                trackedSetIndex = s.setIndex
                setStartDistanceM = distanceTotalM
            }
            // Clamped at zero so a total that falls below its start point never yields a negative
            // delta.
            val exerciseKcal = (totalKcal - exerciseStartKcal).coerceAtLeast(0)
            val exerciseDistanceComputedM = (distanceTotalM - exerciseStartDistanceM).coerceAtLeast(0.0)
            // 세트 구간 거리: 세트 시작 거리 기준 델타
            val setDistanceComputedM = (distanceTotalM - setStartDistanceM).coerceAtLeast(0.0)
            exerciseCalories[s.exerciseIndex] = exerciseKcal
            exerciseDistanceM[s.exerciseIndex] = exerciseDistanceComputedM

            val now = System.currentTimeMillis()
            // Seconds clamped to 5..60, e.g. 2 gives 5000 ms and 90 gives 60000 ms.
            val intervalMs = s.hrSampleIntervalSec.coerceIn(5, 60) * 1000L
            val hasMetric =
                heartRateBpm > 0 ||
                    totalKcal > 0 ||
                    distanceTotalM > 0.0
            // All-zero samples publish nothing, but the tracking and per-exercise maps above are
            // already updated.
            if (!hasMetric) return
            // Keeps the sent calorie total from going down, e.g. last published 120 and sample 115
            // gives 120.
            val effectiveKcal = totalKcal.coerceAtLeast(lastPublishedKcal)
            // Throttle unless forced. Within the interval a sample is still published when it
            // brings the first heart rate, the first calories or a calorie increase; the first
            // publish always passes because lastHealthPublishMs starts at 0.
            if (
                !force &&
                lastHealthPublishMs > 0L &&
                now - lastHealthPublishMs < intervalMs &&
                !(
                    (heartRateBpm > 0 && lastPublishedHr <= 0) ||
                    (effectiveKcal > 0 && lastPublishedKcal <= 0) ||
                    (effectiveKcal > lastPublishedKcal)
                )
            ) {
                return
            }
            lastHealthPublishMs = now
            // A zero reading leaves the last published heart rate in place.
            if (heartRateBpm > 0) lastPublishedHr = heartRateBpm
            if (effectiveKcal > 0) lastPublishedKcal = effectiveKcal

            scope.launch {
                send(
                    mapOf(
                        "type" to "health_metrics",
                        "exercise_index" to s.exerciseIndex,
                        "set_index" to s.setIndex,
                        "heart_rate_bpm" to heartRateBpm,
                        "calories_total_kcal" to effectiveKcal,
                        "exercise_calories_kcal" to exerciseKcal,
                        "distance_total_m" to distanceTotalM,
                        "exercise_distance_m" to exerciseDistanceComputedM,
                        "set_distance_m" to setDistanceComputedM,
                        "sampled_at_ms" to now,
                    ),
                )
            }
        }
    }
}
