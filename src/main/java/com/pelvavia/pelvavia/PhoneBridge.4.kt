package com.pelvavia.pelvavia

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Sends workout commands (state requests, set completion, rest changes, rep and weight
// adjustments) to the phone and updates the local workout state to match.
class PhoneBridge(
    private val scope: CoroutineScope,
) : MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {

    companion object {
        /**
         * Length of the window recorded after a successful complete_set send: sent at t ms,
         * pendingCompleteUntilMs becomes t + 5000.
         */
        private const val COMPLETE_SUCCESS_SUPPRESS_MS = 5_000L
    }

    private val _state = MutableStateFlow(WearWorkoutUiState())
    val state: StateFlow<WearWorkoutUiState> = _state
    private var pendingCompleteUntilMs: Long = 0
    private var pendingCompleteExercise: Int = -1
    private var pendingCompleteSet: Int = -1

    fun requestState() {
        scope.launch { send(mapOf("type" to "request_state")) }
    }

    /** Skips an active rest, finishes running set work, or completes the current set. */
    fun completeSet(reps: Int? = null, weightKg: Double? = null, durationSec: Int? = null) {
        scope.launch {
            val current = _state.value
            // Order matters: an active rest is skipped first, then running set work is finished,
            // and only otherwise is the set completed; a completed workout sends nothing.
            val payload: MutableMap<String, Any> = when {
                current.resting -> {
                    send(mapOf("type" to "skip_rest"))
                    return@launch
                }
                current.isSetWorkActive() -> {
                    send(mapOf("type" to "finish_set_work"))
                    return@launch
                }
                current.completed -> return@launch
                else -> mutableMapOf(
                    "type" to "complete_set",
                    "exercise_index" to current.exerciseIndex,
                    "set_index" to current.setIndex,
                )
            }
            reps?.let { payload["reps"] = it }
            weightKg?.let { payload["weight_kg"] = it }
            durationSec?.let { payload["duration_sec"] = it }
            // The pending fields and completePending change only when send reports success; a
            // failed send leaves state untouched.
            if (send(payload)) {
                // Indexes come from the snapshot read at launch, matching the payload that was
                // sent.
                pendingCompleteExercise = current.exerciseIndex
                pendingCompleteSet = current.setIndex
                pendingCompleteUntilMs =
                    System.currentTimeMillis() + COMPLETE_SUCCESS_SUPPRESS_MS
                _state.update {
                    it.copy(
                        completePending = true,
                    )
                }
            }
        }
    }

    fun extendRest(seconds: Int = 15) {
        scope.launch {
            _state.update { current ->
                if (!current.resting) {
                    current
                } else {
                    val now = System.currentTimeMillis()
                    // A rest end still in the future is extended from; otherwise the end is
                    // rebuilt as now + restSeconds.
                    val base =
                        if (current.restEndsAtMs > now) {
                            current.restEndsAtMs
                        } else {
                            now + current.restSeconds * 1000L
                        }
                    current.copy(
                        restSeconds = current.restSeconds + seconds,
                        restTotal = current.restTotal + seconds,
                        restEndsAtMs = base + seconds * 1000L,
                    )
                }
            }
            // Local state is already changed here, whatever send returns.
            send(mapOf("type" to "extend_rest", "seconds" to seconds))
        }
    }

    fun shortenRest(seconds: Int = 15) {
        scope.launch {
            val current = _state.value
            if (!current.resting) return@launch
            // A step at least as long as the remaining rest skips the rest instead.
            if (current.restSeconds <= seconds) {
                send(mapOf("type" to "skip_rest"))
                return@launch
            }
            val now = System.currentTimeMillis()
            val base =
                if (current.restEndsAtMs > now) {
                    current.restEndsAtMs
                } else {
                    now + current.restSeconds * 1000L
                }
            val adjustedEnd = base - seconds * 1000L
            // Example: end at now + 20_500 and seconds 15 give adjustedEnd now + 5_500, so
            // nextSeconds is 5.
            val nextSeconds = ((adjustedEnd - now) / 1000L).toInt().coerceAtLeast(0)
            if (nextSeconds <= 0) {
                send(mapOf("type" to "skip_rest"))
                return@launch
            }
            _state.update {
                it.copy(
                    restSeconds = nextSeconds,
                    restTotal = (it.restTotal - seconds).coerceAtLeast(nextSeconds),
                    restEndsAtMs = adjustedEnd,
                )
            }
            send(mapOf("type" to "shorten_rest", "seconds" to seconds))
        }
    }

    fun adjustReps(delta: Int) {
        scope.launch { send(mapOf("type" to "adjust_set", "delta_reps" to delta)) }
    }

    fun adjustWeight(delta: Double) {
        scope.launch { send(mapOf("type" to "adjust_set", "delta_weight" to delta)) }
    }

}
