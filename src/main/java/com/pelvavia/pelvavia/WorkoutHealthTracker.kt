package com.pelvavia.pelvavia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.health.services.client.ExerciseClient
import androidx.health.services.client.ExerciseUpdateCallback
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseType
import androidx.health.services.client.data.ExerciseUpdate
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks heart rate, total calories and (optionally) total distance of the workout through a
 * Health Services exercise, one lap per exercise of the workout.
 */
class WorkoutHealthTracker(context: Context) {
    private val appContext: Context = context.applicationContext
    private val exerciseClient: ExerciseClient = HealthServices.getClient(appContext).exerciseClient
    private val _metrics = MutableStateFlow(WearHealthMetrics())
    val metrics: StateFlow<WearHealthMetrics> = _metrics.asStateFlow()

    /**
     * The showDistance of the exercise this tracker started, null when none runs; laps and the end
     * only go to that exercise.
     */
    @Volatile
    private var runningShowDistance: Boolean? = null

    /** The exercise index the current lap belongs to; a workout starts at exercise 0. */
    @Volatile
    private var lapExerciseIndex = 0

    private val callback = object : ExerciseUpdateCallback {
        override fun onExerciseUpdateReceived(update: ExerciseUpdate) {
            val latest = update.latestMetrics
            // Heart rate arrives as samples, the newest last; the totals as one cumulative point
            // each. A type missing from this update keeps its last value.
            val heartRate = latest.getData(DataType.HEART_RATE_BPM).lastOrNull()?.value
            val calories = latest.getData(DataType.CALORIES_TOTAL)?.total
            val distance = latest.getData(DataType.DISTANCE_TOTAL)?.total
            _metrics.update { current ->
                current.copy(
                    heartRateBpm = heartRate?.roundToInt() ?: current.heartRateBpm,
                    caloriesKcal = calories?.roundToInt() ?: current.caloriesKcal,
                    distanceMeters = distance ?: current.distanceMeters,
                )
            }
        }
    }

    /**
     * Starts a new exercise; calling it again with another showDistance replaces the running one.
     * Distance is requested, with GPS, only when [showDistance].
     */
    fun start(showDistance: Boolean) {
        // A repeated start (an effect re-run, a permission result) keeps the running exercise, so
        // its totals are not reset mid-workout.
        if (runningShowDistance == showDistance) return
        val dataTypes = buildSet<DataType<*, *>> {
            add(DataType.HEART_RATE_BPM)
            add(DataType.CALORIES_TOTAL)
            if (showDistance) add(DataType.DISTANCE_TOTAL)
        }
        val config = ExerciseConfig.builder(ExerciseType.WORKOUT)
            .setDataTypes(dataTypes)
            .setIsGpsEnabled(showDistance)
            .build()
        // The new exercise's totals start from zero, so the last workout's values are dropped.
        _metrics.value = WearHealthMetrics()
        exerciseClient.setUpdateCallback(callback)
        // The returned futures are not awaited; a failed call only leaves the readings unchanged.
        exerciseClient.startExerciseAsync(config)
        runningShowDistance = showDistance
    }

    /** Ends the exercise started by [start]; does nothing when none runs. */
    fun stop() {
        if (runningShowDistance == null) return
        runningShowDistance = null
        lapExerciseIndex = 0
        runCatching { exerciseClient.endExerciseAsync() }
    }

    /** Marks a lap when the workout moves to another exercise, so each exercise gets its own lap. */
    fun onExerciseChanged(index: Int) {
        if (runningShowDistance == null || index == lapExerciseIndex) return
        lapExerciseIndex = index
        runCatching { exerciseClient.markLapAsync() }
    }

    fun hasBodySensorsPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.BODY_SENSORS) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /** Heart rate needs body sensors, calories activity recognition, distance fine location. */
        fun requiredPermissions(): Array<String> = arrayOf(
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }
}
