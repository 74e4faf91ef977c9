package com.pelvavia.pelvavia

import android.util.Log
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhoneBridge(
    private val scope: CoroutineScope,
) : MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {

    private val _state = MutableStateFlow(WearWorkoutUiState())
    val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()
    private var lastClockSentAtMs = 0L
    /**
     * These fields are volatile so writes from the payload path are visible to other threads.
     */
    @Volatile
    private var phoneAnswered = false
    @Volatile
    private var finishedAtMs = 0L
    /**
     * During this window, the set at these indices shows as completed even if a payload omits the
     * flag.
     */
    private var pendingCompleteUntilMs = 0L
    private var pendingCompleteExercise = 0
    private var pendingCompleteSet = 0

    /**
     * Merges one phone payload into the UI state, dropping stale or post-finish updates first. The
     * drop checks must run before lastClockSentAtMs is advanced.
     */
    private fun applyPayloadInner(map: Map<String, Any?>) {
        val type = map["type"]?.toString().orEmpty()
        val sentAt = WatchCodec.asLong(map["sent_at_ms"]) ?: 0L
        if (type == "workout_state" || type == "pause_state" || type.isEmpty()) {
            // A payload with no timestamp (sentAt 0) is never treated as stale, and one with a
            // timestamp equal to the last seen one still passes. Only workout_state, pause_state
            // and untyped payloads are checked against lastClockSentAtMs.
            if (sentAt > 0L && sentAt < lastClockSentAtMs) {
                Log.i("PelvaViaPhoneBridge", "drop stale $type sentAt=$sentAt last=$lastClockSentAtMs")
                return
            }
        }
        // While the finished screen is shown, ignore active updates sent before the workout finished.
        if (type == "workout_state" || type == "pause_state" || type == "rest_timer" || type.isEmpty()) {
            // This runs only while the finished screen is up and the payload claims the workout is
            // active. An untimestamped payload is dropped here, because it cannot be shown to
            // postdate the finish.
            if (_state.value.finishedVisible && WatchCodec.asBool(map["active"]) &&
                (sentAt <= 0L || sentAt < finishedAtMs)
            ) {
                Log.i("PelvaViaPhoneBridge", "drop post-finish $type sentAt=$sentAt finishedAt=$finishedAtMs")
                return
            }
        }
        if (type == "workout_state" || type == "pause_state" || type.isEmpty()) {
            // Only these clock-bearing types advance the high-water mark. A rest_timer is never
            // checked as stale and never moves it.
            if (sentAt > lastClockSentAtMs) lastClockSentAtMs = sentAt
        }
        if (type == "ping" || type == "workout_state" || type == "pause_state" ||
            type == "rest_timer" || type == "workout_finished" || type.isEmpty()
        ) {
            phoneAnswered = true
        }
        Log.i(
            "PelvaViaPhoneBridge",
            "payload type=$type paused=${map["paused"]} flag=${map["paused_flag"]} elapsed=${map["elapsed_sec"]} sentAt=$sentAt",
        )
        when (type) {
            "ping" -> scope.launch { send(mapOf("type" to "pong")) }
            "challenges" -> {
                phoneAnswered = true
                val challenges = WatchCodec.parseChallenges(map["challenges"])
                // A present but empty challenges list clears the stored ones. An absent key with
                // nothing parsed leaves them unchanged.
                if (challenges.isNotEmpty() || map.containsKey("challenges")) {
                    _state.update { it.copy(challenges = challenges) }
                }
            }
            "workout_finished" -> {
                phoneAnswered = true
                val session = map["session"]?.toString().orEmpty()
                val elapsed = WatchCodec.asInt(map["elapsed_sec"]) ?: 0
                val calories = WatchCodec.asInt(map["calories_kcal"]) ?: 0
                finishedAtMs = System.currentTimeMillis()
                _state.update {
                    // The state is built fresh rather than copied, so every workout field resets
                    // and only connected and locale carry over. A zero or missing elapsed falls
                    // back to the elapsed time currently displayed.
                    WearWorkoutUiState(
                        connected = it.connected,
                        active = false,
                        session = session,
                        locale = it.locale,
                        status = "Тренировка завершена",
                        finishedVisible = true,
                        finishedElapsedSec = elapsed.takeIf { v -> v > 0 } ?: it.displayElapsedSec(),
                        finishedCalories = calories.takeIf { v -> v > 0 } ?: it.finishedCalories,
                    )
                }
                resetHealthTracking()
                // Reset so the next workout's first states are not dropped as older than this
                // finished one.
                lastClockSentAtMs = 0L
            }
            "rest_timer" -> {
                val seconds = WatchCodec.asInt(map["seconds"]) ?: 0
                // A missing or non-positive rest_total falls back to seconds. restTotal is raised
                // to at least seconds, so seconds=90 with rest_total=60 gives 90.
                val restTotalFinal = WatchCodec.asInt(map["rest_total"])?.takeIf { it > 0 } ?: seconds
                val pausedFromMap = WatchCodec.asPaused(map)
                _state.update { cur ->
                    val paused = pausedFromMap ?: cur.paused
                    // An end time is set only while counting down. The phone's rest_ends_at_ms is
                    // preferred, otherwise the end is now plus seconds, so 45 s gives now + 45000
                    // ms.
                    val restEndsMs = if (seconds > 0 && !paused) {
                        WatchCodec.asLong(map["rest_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + seconds * 1000L)
                    } else {
                        0L
                    }
                    cur.copy(
                        connected = true,
                        active = true,
                        exercise = map["exercise"]?.toString() ?: cur.exercise,
                        setNumber = WatchCodec.asInt(map["set_number"]) ?: cur.setNumber,
                        setsTotal = WatchCodec.asInt(map["sets_total"]) ?: cur.setsTotal,
                        reps = if (map.containsKey("reps")) WatchCodec.asInt(map["reps"]) else cur.reps,
                        weightKg = if (map.containsKey("weight_kg")) WatchCodec.asDouble(map["weight_kg"]) else cur.weightKg,
                        restVisible = seconds > 0,
                        restSeconds = seconds,
                        restTotal = restTotalFinal.coerceAtLeast(seconds),
                        restEndsAtMs = restEndsMs,
                        paused = paused,
                        showReps = map["show_reps"]?.let { WatchCodec.asBool(it) } ?: cur.showReps,
                        showWeight = map["show_weight"]?.let { WatchCodec.asBool(it) } ?: cur.showWeight,
                        showDuration = map["show_duration"]?.let { WatchCodec.asBool(it) } ?: cur.showDuration,
                        durationSec = WatchCodec.asInt(map["duration_sec"]) ?: cur.durationSec,
                        status = when {
                            paused -> "Пауза"
                            seconds > 0 -> "Отдых"
                            else -> "Подход"
                        },
                    )
                }
            }
            "pause_state" -> {
                val pausedFromMap = WatchCodec.asPaused(map)
                // When asPaused finds nothing, the plain "paused" key decides.
                val paused = pausedFromMap ?: WatchCodec.asBool(map["paused"])
                val elapsed = WatchCodec.asInt(map["elapsed_sec"])
                _state.update {
                    it.copy(
                        connected = true,
                        active = if (map.containsKey("active")) WatchCodec.asBool(map["active"]) else it.active,
                        paused = paused,
                        elapsedSec = elapsed ?: if (paused) it.displayElapsedSec() else it.elapsedSec,
                        elapsedAnchorMs = elapsedAnchorMs(sentAt, true, paused),
                        status = if (paused) "Пауза" else it.status,
                    )
                }
            }
            "workout_state", "" -> {
                val resting = WatchCodec.asBool(map["resting"])
                val restSeconds = WatchCodec.asInt(map["rest_seconds"]) ?: 0
                val restTotalFromMap = WatchCodec.asInt(map["rest_total"])
                val restTotalFinal = restTotalFromMap?.takeIf { it > 0 } ?: if (resting) restSeconds else 0
                val pausedFromMap = WatchCodec.asPaused(map)
                val exercises = WatchCodec.parseExercises(map["exercises"])
                _state.update { current ->
                    val paused = when {
                        pausedFromMap == true -> true
                        pausedFromMap == false && sentAt > 0L -> false
                        pausedFromMap == false && current.paused -> true
                        else -> pausedFromMap ?: current.paused
                    }
                    val restEndsMs = if (resting && restSeconds > 0 && !paused) {
                        WatchCodec.asLong(map["rest_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + restSeconds * 1000L)
                    } else {
                        0L
                    }
                    val setWorkSeconds = WatchCodec.asInt(map["set_work_seconds"]) ?: 0
                    val setWorkTotalFromMap = WatchCodec.asInt(map["set_work_total"]) ?: 0
                    // The work timer counts as visible when flagged active or when any seconds
                    // remain.
                    val setWorkVisible = WatchCodec.asBool(map["set_work_active"]) ||
                        setWorkSeconds > 0
                    val setWorkEndsMs = if (setWorkVisible && setWorkSeconds > 0 && !paused) {
                        WatchCodec.asLong(map["set_work_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + setWorkSeconds * 1000L)
                    } else {
                        0L
                    }
                    val setWorkTotal = if (setWorkVisible) {
                        // The total is kept at least as large as the remaining seconds, so
                        // progress never exceeds 100%.
                        setWorkTotalFromMap.coerceAtLeast(setWorkSeconds)
                    } else {
                        0
                    }
                    val active = if (map.containsKey("active")) WatchCodec.asBool(map["active"]) else current.active
                    val exerciseIndex = WatchCodec.asInt(map["exercise_index"]) ?: current.exerciseIndex
                    val setIndex = WatchCodec.asInt(map["set_index"]) ?: current.setIndex
                    val completedFromMap = map["completed"]?.let { WatchCodec.asBool(it) } ?: false
                    val now = System.currentTimeMillis()
                    // Keep a set marked as completed until the phone confirms it or moves on.
                    val holdPendingComplete =
                        now < pendingCompleteUntilMs &&
                            exerciseIndex == pendingCompleteExercise &&
                            setIndex == pendingCompleteSet &&
                            !completedFromMap &&
                            !(resting && restSeconds > 0)
                    val completed = completedFromMap || holdPendingComplete
                    // The hold ends once the phone confirms completion, a rest starts, or the
                    // exercise or set index changes.
                    if (completedFromMap ||
                        (resting && restSeconds > 0) ||
                        exerciseIndex != pendingCompleteExercise ||
                        setIndex != pendingCompleteSet
                    ) {
                        pendingCompleteUntilMs = 0L
                    }
                    current.copy(
                        connected = true,
                        active = active,
                        session = map["session"]?.toString() ?: current.session,
                        weekday = map["weekday"]?.toString() ?: current.weekday,
                        locale = map["locale"]?.toString()?.takeIf { it.isNotBlank() } ?: current.locale,
                        exercise = map["exercise"]?.toString() ?: current.exercise,
                        exerciseIndex = exerciseIndex,
                        setIndex = setIndex,
                        setNumber = WatchCodec.asInt(map["set_number"]) ?: current.setNumber,
                        setsTotal = WatchCodec.asInt(map["sets_total"]) ?: current.setsTotal,
                        reps = WatchCodec.asInt(map["reps"]),
                        weightKg = WatchCodec.asDouble(map["weight_kg"]),
                        restVisible = active && resting && restSeconds > 0,
                        restSeconds = if (active) restSeconds else 0,
                        restTotal = if (!active || !resting) {
                            0
                        } else {
                            // restTotal never shrinks during a rest, so the progress ring keeps
                            // its scale. For example, current 90 and incoming 60 keeps 90. It
                            // drops to 0 once rest ends.
                            restTotalFinal.coerceAtLeast(restSeconds).coerceAtLeast(current.restTotal)
                        },
                        restEndsAtMs = if (active) restEndsMs else 0L,
                        setWorkSeconds = if (active && setWorkVisible) setWorkSeconds else 0,
                        setWorkTotal = if (active) setWorkTotal else 0,
                        setWorkEndsAtMs = if (active) setWorkEndsMs else 0L,
                        paused = paused,
                        durationSec = WatchCodec.asInt(map["duration_sec"]) ?: current.durationSec,
                        completed = completed,
                        elapsedSec = WatchCodec.asInt(map["elapsed_sec"]) ?: current.elapsedSec,
                        elapsedAnchorMs = elapsedAnchorMs(sentAt, active, paused),
                        exercises = if (!active) {
                            emptyList()
                        } else if (exercises.isNotEmpty()) {
                            exercises
                        } else {
                            current.exercises
                        },
                        exercisesCount = if (!active) {
                            0
                        } else {
                            WatchCodec.asInt(map["exercises_count"])
                                ?: exercises.size.takeIf { it > 0 }
                                ?: current.exercisesCount
                        },
                        hrSampleIntervalSec = WatchCodec.asInt(map["hr_sample_interval_sec"])
                            ?.coerceIn(5, 60)
                            ?: current.hrSampleIntervalSec,
                        hrAlertBpm = WatchCodec.asInt(map["hr_alert_bpm"])
                            ?.coerceIn(120, 200)
                            ?: current.hrAlertBpm,
                        offerFinish = if (active) {
                            map["offer_finish"]?.let { WatchCodec.asBool(it) } ?: current.offerFinish
                        } else {
                            false
                        },
                        showReps = map["show_reps"]?.let { WatchCodec.asBool(it) } ?: current.showReps,
                        showWeight = map["show_weight"]?.let { WatchCodec.asBool(it) } ?: current.showWeight,
                        showDuration = map["show_duration"]?.let { WatchCodec.asBool(it) } ?: current.showDuration,
                        showDistance = map["show_distance"]?.let { WatchCodec.asBool(it) } ?: current.showDistance,
                        measure = map["measure"]?.toString() ?: current.measure,
                        status = when {
                            !active -> "Телефон рядом"
                            paused -> "Пауза"
                            setWorkVisible && setWorkSeconds > 0 -> "Подход"
                            resting && restSeconds > 0 -> "Отдых"
                            // This reads the raw payload flag, so a set held as completed locally
                            // still shows "Подход" here.
                            WatchCodec.asBool(map["completed"]) -> "Подход выполнен"
                            else -> "Подход"
                        },
                        finishedVisible = current.finishedVisible && !active,
                    )
                }
                // This reads the state after update, so it resets only when the merged result is
                // inactive.
                if (!_state.value.active) resetHealthTracking()
            }
        }
    }
}
