package com.pelvavia.pelvavia

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Turns watch actions into typed maps passed to send and exposes the watch UI state.
 */
class PhoneBridge :
    MessageClient.OnMessageReceivedListener,
    DataClient.OnDataChangedListener {

    /**
     * SupervisorJob keeps one failed send from cancelling the other launched commands; sends run
     * on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(WearWorkoutUiState())
    val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()

    // ---------------------------------------------------------------------------
    // Set adjustments
    // ---------------------------------------------------------------------------

    fun setReps(reps: Int) {
        scope.launch {
            // Indices come from the state when the coroutine runs, not when setReps was called.
            val s = _state.value
            // Local state changes before the message is sent, whatever send then does.
            _state.update { it.copy(reps = reps) }
            send(
                mapOf(
                    "type" to "adjust_set",
                    "reps" to reps,
                    "exercise_index" to s.exerciseIndex,
                    "set_index" to s.setIndex
                )
            )
        }
    }

    fun setWeight(kg: Double?) {
        scope.launch {
            val s = _state.value
            _state.update { it.copy(weightKg = kg) }

            val payload = mutableMapOf<String, Any>(
                "type" to "adjust_set",
                "exercise_index" to s.exerciseIndex,
                "set_index" to s.setIndex
            )
            // A Map<String, Any> cannot hold null, so clearing is sent as a clear_weight flag
            // instead of omitting weight_kg.
            if (kg == null) {
                // Explicitly indicate that the weight is cleared
                payload["clear_weight"] = true
            } else {
                payload["weight_kg"] = kg
            }

            send(payload)
        }
    }

    fun setDuration(seconds: Int) {
        scope.launch {
            val s = _state.value
            // Clamped to 0..86400 seconds (24 h); e.g. -5 becomes 0 and 90000 becomes 86400.
            val coerced = seconds.coerceIn(0, 24 * 3600)
            _state.update { it.copy(durationSec = coerced) }
            send(
                mapOf(
                    "type" to "adjust_set",
                    "duration_sec" to coerced,
                    "exercise_index" to s.exerciseIndex,
                    "set_index" to s.setIndex
                )
            )
        }
    }

    fun startSetWork(seconds: Int) {
        scope.launch {
            val s = _state.value
            // At least one second is sent; 0 or a negative value becomes 1.
            val coerced = seconds.coerceAtLeast(1)
            send(
                mapOf(
                    "type" to "start_set_work",
                    "duration_sec" to coerced,
                    "exercise_index" to s.exerciseIndex,
                    "set_index" to s.setIndex
                )
            )
        }
    }

    /**
     * Carries no exercise or set index.
     */
    fun skipSetWork() {
        scope.launch {
            send(
                mapOf(
                    "type" to "skip_set_work",
                )
            )
        }
    }

    fun finishSetWork() {
        scope.launch {
            send(
                mapOf(
                    "type" to "finish_set_work",
                )
            )
        }
    }

    /**
     * Defaults to 15 seconds; the value is sent unclamped.
     */
    fun extendSetWork(seconds: Int = 15) {
        scope.launch {
            send(
                mapOf(
                    "type" to "extend_set_work",
                    "seconds" to seconds,
                )
            )
        }
    }

    fun shortenSetWork(seconds: Int = 15) {
        scope.launch {
            send(
                mapOf(
                    "type" to "shorten_set_work",
                    "seconds" to seconds,
                )
            )
        }
    }

    // ---------------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------------

    fun navigate(direction: String) {
        scope.launch {
            send(
                mapOf(
                    "type" to "navigate",
                    "direction" to direction
                )
            )
        }
    }

}
