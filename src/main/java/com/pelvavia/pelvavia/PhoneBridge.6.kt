package com.pelvavia.pelvavia

import android.content.Context
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Connects to the PelvaVia phone app; exposes [state] and sends outbound commands. */
class PhoneBridge(
    context: Context,
) : MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {

    private val appCtx = context.applicationContext
    /**
     * SupervisorJob keeps one failed command from cancelling the scope and later commands.
     * Dispatchers.Main.immediate runs the state updates on the main thread, starting at once when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(WearWorkoutUiState())
    private val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()

    private var lastHealthPublishMs = 0L
    private var lastPublishedHr = 0
    private var lastPublishedKcal = 0
    /**
     * Guards the health-tracking fields below; resetHealthTracking takes it because callers may be
     * on other threads.
     */
    private val healthLock = Any()

    /** Exercise / set currently tracked for per-exercise health totals; -1 when none. */
    private var trackedExerciseIndex = -1
    private var trackedSetIndex = -1
    private var exerciseStartKcal = 0
    private var exerciseStartDistanceM = 0.0
    private var setStartDistanceM = 0.0

    /** Calories and distance accumulated per exercise index. */
    private val exerciseCalories = mutableMapOf<Int, Int>()
    private val exerciseDistanceM = mutableMapOf<Int, Double>()

    /**
     * Built from the application context so the clients do not hold on to an Activity.
     */
    private val messageClient = Wearable.getMessageClient(appCtx)
    private val dataClient = Wearable.getDataClient(appCtx)

    fun skipExercise() {
        scope.launch {
            send(mapOf("type" to "skip_exercise"))
        }
    }

    /**
     * setIndex defaults to the first set.
     */
    fun selectExercise(exerciseIndex: Int, setIndex: Int = 0) {
        scope.launch {
            send(
                mapOf(
                    "type" to "navigate",
                    "exercise_index" to exerciseIndex,
                    "set_index" to setIndex,
                )
            )
        }
    }

    fun pauseWorkout() {
        scope.launch {
            // Freeze the displayed elapsed time before telling the phone.
            _state.update {
                it.copy(
                    workoutPaused = true,
                    pausedWorkoutElapsedSec = it.displayElapsedSec(),
                    workoutRunningAnchorMs = 0L,
                    statusText = "Пауза",
                )
            }
            send(mapOf("type" to "pause_workout"))
        }
    }

    fun resumeWorkout() {
        scope.launch {
            // Start a new running segment from now.
            _state.update {
                it.copy(
                    workoutPaused = false,
                    workoutRunningAnchorMs = System.currentTimeMillis(),
                )
            }
            send(mapOf("type" to "resume_workout"))
        }
    }

    fun dismissOfferFinish() {
        scope.launch {
            // Cleared locally first so the prompt disappears without waiting for the phone.
            _state.update { it.copy(pendingOfferFinish = false) }
            send(mapOf("type" to "dismiss_offer_finish"))
        }
    }

    fun finishWorkout(caloriesKcal: Int = 0) {
        scope.launch {
            // Snapshot taken before sending, so the summary reflects the workout as it ended.
            val snapshot = _state.value
            send(mapOf("type" to "finish_workout"))
            // A fresh state rather than copy() returns every other field to its default. connected
            // comes from the current value because it may change while send suspends.
            _state.update { current ->
                WearWorkoutUiState(
                    connected = current.connected,
                    workoutActive = false,
                    session = snapshot.session,
                    locale = snapshot.locale,
                    statusText = "Тренировка завершена",
                    workoutFinished = true,
                    finishedElapsedSec = snapshot.displayElapsedSec(),
                    finishedCaloriesKcal = caloriesKcal.coerceAtLeast(0),
                )
            }
            // Runs only after send returns and the summary state is set.
            resetHealthTracking()
        }
    }

    fun dismissFinished() {
        // Not launched, so it updates synchronously on the caller's thread; update() applies the
        // change atomically.
        _state.update {
            it.copy(
                statusText = if (it.connected) "Телефон рядом" else "Нет связи с телефоном",
                workoutFinished = false,
                finishedElapsedSec = 0,
                finishedCaloriesKcal = 0,
            )
        }
    }

    fun discardWorkout() {
        scope.launch {
            send(mapOf("type" to "discard_workout"))
        }
        // Runs immediately, before the launched discard message is sent.
        resetHealthTracking()
    }

    private fun resetHealthTracking() {
        synchronized(healthLock) {
            lastHealthPublishMs = 0L
            lastPublishedHr = 0
            lastPublishedKcal = 0
            trackedExerciseIndex = -1
            trackedSetIndex = -1
            exerciseStartKcal = 0
            exerciseStartDistanceM = 0.0
            setStartDistanceM = 0.0
            exerciseCalories.clear()
            exerciseDistanceM.clear()
        }
    }

}
