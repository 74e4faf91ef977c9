/*
 * Keeps one watch-side link to the phone over the Wearable Data Layer and folds everything the
 * phone sends into a single StateFlow of WearWorkoutUiState for the UI. start registers the object
 * as message and data listener, then runs a handshake that repeats request_state until a workout
 * is active or the phone replies. Incoming messages, data changes and cached data items all go
 * through applyPayload, which drops stale or post-finish clock updates by sent_at_ms and then maps
 * fields by payload type. User actions launch coroutines that often update the state first and
 * then call send, which holds a mutex and tries every connected node. Health samples become
 * per-exercise and per-set calorie and distance deltas, published at a throttled rate.
 */
package com.pelvavia.pelvavia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Wear-side bridge that talks to the phone over Wearable Data Layer.
 *
 * Connects to the PelvaVia phone app; exposes [state] and sends outbound commands.
 */
class PhoneBridge private constructor(context: Context) :
    MessageClient.OnMessageReceivedListener,
    DataClient.OnDataChangedListener {
    /**
     * Total-distance reading taken when the tracked exercise began; the exercise distance is the
     * current total minus this, floored at zero.
     */
    private var exerciseStartDistanceM: Double = 0.0
    /**
     * Total-calorie reading taken when the tracked exercise began; the exercise calories are the
     * current total minus this, floored at zero.
     */
    private var exerciseStartKcal: Int = 0

    /**
     * This field is volatile so writes from the payload path are visible to other threads.
     */
    @Volatile
    private var finishedAtMs: Long = 0L
    /**
     * Coroutine started by start; start cancels the previous one first, so at most one handshake
     * loop is running.
     */
    private var handshakeJob: Job? = null
    /**
     * Highest sent_at_ms accepted for workout_state, pause_state or untyped payloads; older ones
     * of those types are dropped. It is reset to 0 on workout_finished, so the next workout is not
     * compared against the old clock.
     */
    private var lastClockSentAtMs: Long = 0L
    /**
     * Time of the last health_metrics publish; 0 means nothing was published yet, so the next
     * sample carrying any metric bypasses the throttle.
     */
    private var lastHealthPublishMs: Long = 0L

    /**
     * Node id list last written to the log, so refreshConnection logs only when the set of
     * connected nodes changes.
     */
    @Volatile
    private var lastLoggedNodeIds: String? = null
    /**
     * Last positive heart rate published; while it is 0 the first positive reading is sent at once
     * instead of waiting for the interval.
     */
    private var lastPublishedHr: Int = 0
    /**
     * Highest calorie total published; outgoing totals are never lowered below it and any rise is
     * sent at once.
     */
    private var lastPublishedKcal: Int = 0
    /**
     * Deadline until which a set completed locally stays marked completed even when workout_state
     * arrives without the completed flag; 0 means no hold.
     */
    private var pendingCompleteUntilMs: Long = 0L
    /**
     * Exercise index of the pending completion; -1 until the first complete_set is delivered.
     */
    private var pendingCompleteExercise: Int = -1
    /**
     * Set index of the pending completion; both indexes must match the incoming workout_state for
     * the hold to apply.
     */
    private var pendingCompleteSet: Int = -1

    /**
     * The phone answered at least once. Cleared each handshake; lets the
     * handshake loop stop sending `request_state` early.
     */
    @Volatile
    private var phoneAnswered: Boolean = false
    // 세트 구간 거리 델타 기준점 — 세트별 거리 = totalDist - setStartDistanceM 로 계산
    private var setStartDistanceM: Double = 0.0

    /**
     * The application context is kept, so this process-wide singleton holds no Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the other launched sends;
     * Dispatchers.IO runs the Task awaits.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val messageClient: MessageClient = Wearable.getMessageClient(appContext)
    private val dataClient: DataClient = Wearable.getDataClient(appContext)
    private val nodeClient: NodeClient = Wearable.getNodeClient(appContext)
    /**
     * True only after both listeners were added; stop clears it with compareAndSet so removal
     * happens once.
     */
    private val listening = AtomicBoolean(false)
    /**
     * Serialises ensureListeners, so two overlapping start calls cannot register the listeners
     * twice.
     */
    private val listenerLock = Mutex()
    /**
     * Guards the health-tracking fields; resetHealthTracking takes it because callers may be
     * on other threads.
     */
    private val healthLock = Any()
    /**
     * Initial state shows the searching status until refreshConnection sets the connected flag and
     * status from the node list.
     */
    private val _state = MutableStateFlow(WearWorkoutUiState(status = "Ищу телефон…"))
    val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()
    /**
     * Exercise / set currently tracked for per-exercise health totals; -1 when none.
     * -1 means no exercise is tracked yet, so the first sample resets the baselines without
     * sending a summary.
     */
    private var trackedExerciseIndex: Int = -1
    /**
     * Set index under which setStartDistanceM was taken; a change with the same exercise only
     * moves the set baseline.
     */
    private var trackedSetIndex: Int = -1
    /** Calories and distance accumulated per exercise index. */
    private val exerciseCalories: MutableMap<Int, Int> = LinkedHashMap()
    /**
     * Distance per exercise index, refreshed on every sample while that exercise is tracked and
     * cleared by resetHealthTracking.
     */
    private val exerciseDistanceM: MutableMap<Int, Double> = LinkedHashMap()
    /**
     * Held for the whole of send, so the connection refresh and message sends of different
     * commands never interleave.
     */
    private val outboundMutex = Mutex()

    /**
     * Must run before the bridge receives anything; calling it again restarts the handshake and
     * keeps listeners already registered.
     */
    fun start() {
        // Cancelling the older job first avoids two handshake loops sending request_state
        // together.
        handshakeJob?.cancel()
        handshakeJob = scope.launch {
            try {
                ensureListeners()
                handshake()
            } catch (error: Throwable) {
                // Cancellation from a later start or from stop is normal and is not logged.
                if (error is CancellationException) return@launch
                Log.e(
                    TAG,
                    "start sync failed",
                    error,
                )
            }
        }
    }

    /**
     * Only the handshake and listeners stop; sends already launched in scope keep running.
     */
    fun stop() {
        handshakeJob?.cancel()
        handshakeJob = null
        // compareAndSet makes repeated stop calls remove the listeners only once.
        if (listening.compareAndSet(true, false)) {
            runCatching { messageClient.removeListener(this) }
            runCatching { dataClient.removeListener(this) }
        }
    }

    /**
     * Returns at once when already listening; the whole check and registration run under
     * listenerLock.
     */
    private suspend fun ensureListeners() {
        listenerLock.withLock {
            // Checked inside the lock, so a waiting caller sees the registration made by the one
            // before it.
            if (listening.get()) return
            var lastError: Throwable? = null
            // Retry registration with a growing back-off; a failed attempt drops any half-added listener.
            repeat(LISTENER_REGISTER_ATTEMPTS) { attempt ->
                val result = runCatching {
                    // Both listeners must be added in one attempt; if the data listener fails, the
                    // message listener is removed again below.
                    messageClient.addListener(this@PhoneBridge).await()
                    dataClient.addListener(this@PhoneBridge).await()
                    true
                }
                val error = result.exceptionOrNull()
                if (error != null) {
                    lastError = error
                    runCatching { messageClient.removeListener(this@PhoneBridge) }
                    runCatching { dataClient.removeListener(this@PhoneBridge) }
                }
                // getOrDefault(false) is true only when both additions succeeded.
                if (result.getOrDefault(false)) {
                    listening.set(true)
                    Log.i(TAG, "Data Layer listeners ready")
                    return
                }
                // Back-off grows linearly: 250 ms after the first failure, 2000 ms after the
                // eighth, 9000 ms in total when all eight attempts fail.
                delay(LISTENER_BACKOFF_MS * (attempt + 1))
            }
            // When every attempt failed only an error is logged; listening stays false, so the
            // next start tries again.
            Log.e(
                TAG,
                "add listeners failed",
                lastError,
            )
        }
    }

    /**
     * Refreshes the node list, then repeats request_state until the phone replies or a workout
     * becomes active, falling back to cached data items.
     */
    private suspend fun handshake() {
        refreshConnection()
        // Cleared here so a reply from an earlier session cannot end this loop before any request
        // is sent.
        phoneAnswered = false
        // Tracks the last delivery result, so the log shows only changes between delivered and not
        // delivered.
        var lastDeliveryLogged: Boolean? = null

        // Ramp: 6 quick probes 500 ms apart, then slower probes 1.5 s apart.
        // We exit as soon as we see either an active workout or a phone reply.
        val maxAttempts = 16
        // Worst case is 6 × 500 ms plus 10 × 1500 ms, about 18 s of probing before the cached
        // fallback.
        for (attempt in 0 until maxAttempts) {
            if (_state.value.active || phoneAnswered) return
            // send refreshes the connection itself, so the status stays current during the loop.
            val delivered = send(mapOf("type" to "request_state"))
            if (delivered != lastDeliveryLogged) {
                Log.i(TAG, "handshake #$attempt request_state delivered=$delivered")
                lastDeliveryLogged = delivered
            }
            delay(if (attempt < 6) 500L else 1500L)
        }

        // Cached items are read only when the live handshake got no answer and no workout is
        // active.
        if (_state.value.active || phoneAnswered) return
        pullLatestContext()
    }

    /**
     * A failed node query counts as no nodes, which sets connected to false and shows the
     * no-connection status.
     */
    private suspend fun refreshConnection() {
        val nodes = runCatching { nodeClient.connectedNodes.await() }.getOrElse { emptyList() }
        val ids = nodes.joinToString(",") { it.id }
        if (ids != lastLoggedNodeIds) {
            lastLoggedNodeIds = ids
            Log.i(TAG, "connected nodes=${nodes.size} ids=[$ids]")
        }
        _state.update { prev ->
            prev.copy(
                connected = nodes.isNotEmpty(),
                status = when {
                    // During an active workout the status is left unchanged, so a pause or rest
                    // label is not replaced by the generic nearby text.
                    nodes.isNotEmpty() && prev.active -> prev.status
                    nodes.isNotEmpty() -> "Телефон рядом"
                    else -> "Нет связи с телефоном"
                },
            )
        }
    }

    /**
     * Read snapshots the phone may have left behind (e.g. updated while the
     * watch screen was off) and apply those that are not stale.
     */
    private suspend fun pullLatestContext(allowStaleActive: Boolean = false) {
        // If the data items cannot be read, nothing is applied and the handshake simply ends.
        val buffer = runCatching { dataClient.dataItems.await() }.getOrNull() ?: return
        // use closes the buffer when the loop ends or throws.
        buffer.use { items ->
            for (item in items) {
                val path = item.uri.path
                // Only workout and pause-clock snapshots are replayed; other cached items are
                // ignored.
                if (path == WatchCodec.DATA_PATH || path == WatchCodec.PAUSE_CLOCK_PATH) {
                    val decoded = WatchCodec.decode(item.data)
                    if (shouldSkipCachedWorkout(decoded, allowStaleActive)) continue
                    applyPayload(decoded)
                }
            }
        }
    }

    /**
     * Returns true only for a cached snapshot that claims or implies an active workout and has no
     * usable timestamp or one more than 30 s away from the watch clock. Example: sent_at_ms 45 s
     * ago gives ageMs 45000, outside ±30000, so it is skipped; the negative side allows a phone
     * clock running ahead.
     */
    private fun shouldSkipCachedWorkout(
        payload: Map<String, @JvmSuppressWildcards Any?>,
        allowStaleActive: Boolean,
    ): Boolean {
        if (allowStaleActive) return false
        // A missing type becomes an empty string, which is not in the exempt list and goes through
        // the age check.
        val type = (payload["type"] ?: "").toString()
        when (type) {
            "ping",
            "pong",
            "workout_finished",
            "challenges",
            -> return false
        }
        // A snapshot explicitly marked inactive is always applied, whatever its age, so an ended
        // workout still shows as ended.
        if (payload.containsKey("active") && !WatchCodec.asBool(payload["active"])) return false
        val sentAt = WatchCodec.asLong(payload["sent_at_ms"]) ?: 0L
        val ageMs = System.currentTimeMillis() - sentAt
        // A zero or missing timestamp counts as stale, since its age cannot be known.
        if (sentAt <= 0L || ageMs !in -30_000L..30_000L) {
            Log.i(TAG, "skip stale Data Layer $type ageMs=$ageMs")
            return true
        }
        return false
    }

    /**
     * Handles version requests and update notices before the connectivity filter; all exceptions
     * are logged and none leave the callback.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        runCatching {
            if (messageEvent.path == WatchCompanionListenerService.REQUEST_VERSION_PATH) {
                WatchVersionPublisher.publish(appContext, messageEvent.sourceNodeId)
                // runCatching is inline, so this return leaves onMessageReceived itself.
                return
            }
            if (messageEvent.path == WatchCompanionListenerService.UPDATE_AVAILABLE_PATH) {
                // The notice text is read as UTF-8 and trimmed; a blank notice shows nothing.
                val payload = messageEvent.data.decodeToString().trim()
                if (payload.isNotEmpty()) {
                    WatchUpdateNotifier.showUpdateAvailable(appContext, payload)
                }
                return
            }
            // Messages on paths that are not connectivity paths are ignored.
            if (!WatchCodec.isConnectivityPath(messageEvent.path)) return
            val payload = WatchCodec.decode(messageEvent.data)
            applyPayload(payload)
        }.onFailure { e -> Log.e(TAG, "onMessageReceived failed", e) }
    }

    /**
     * Live data changes are applied without the staleness check used for cached items, since they
     * arrive as they happen.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        runCatching {
            dataEvents.use { events ->
                for (event in events) {
                    // Deletions and other event types are skipped; only changed items carry a
                    // payload.
                    if (event.type != DataEvent.TYPE_CHANGED) continue
                    val path = event.dataItem.uri.path
                    if (path != WatchCodec.DATA_PATH && path != WatchCodec.PAUSE_CLOCK_PATH) continue
                    val payload = WatchCodec.decode(event.dataItem.data)
                    applyPayload(payload)
                }
            }
        }.onFailure { e -> Log.e(TAG, "onDataChanged failed", e) }
    }

    /**
     * An empty decoded map is ignored, and any exception while applying is logged so one bad
     * payload cannot break the listener.
     */
    private fun applyPayload(payload: Map<String, @JvmSuppressWildcards Any?>) {
        if (payload.isEmpty()) return
        runCatching { applyPayloadInner(payload) }
            .onFailure { e -> Log.e(TAG, "applyPayload failed", e) }
    }

    /**
     * Order matters: the stale-clock check, then the post-finish check, then the watermark update,
     * then phoneAnswered, then the per-type mapping.
     */
    private fun applyPayloadInner(map: Map<String, Any?>) {
        // A missing type becomes an empty string and is handled like workout_state.
        val type = map["type"]?.toString().orEmpty()
        val sentAt = WatchCodec.asLong(map["sent_at_ms"]) ?: 0L
        if (type == "workout_state" || type == "pause_state" || type.isEmpty()) {
            // A payload without a timestamp passes. Example: with last 1000, sentAt 900 is
            // dropped, while sentAt 0 or 1200 is kept.
            if (sentAt > 0L && sentAt < lastClockSentAtMs) {
                Log.i(TAG, "drop stale $type sentAt=$sentAt last=$lastClockSentAtMs")
                return
            }
        }
        // While the finished screen is shown, ignore active updates sent before the workout finished.
        if (type == "workout_state" || type == "pause_state" || type == "rest_timer" || type.isEmpty()) {
            // Payloads with no timestamp are also dropped while the finished screen shows, since
            // they cannot be shown to be newer than the finish.
            if (_state.value.finishedVisible && WatchCodec.asBool(map["active"]) &&
                (sentAt <= 0L || sentAt < finishedAtMs)
            ) {
                Log.i(TAG, "drop post-finish $type sentAt=$sentAt finishedAt=$finishedAtMs")
                return
            }
        }
        if (type == "workout_state" || type == "pause_state" || type.isEmpty()) {
            // Raised only after both filters passed, so a dropped payload never moves the
            // watermark.
            if (sentAt > lastClockSentAtMs) lastClockSentAtMs = sentAt
        }
        // Any of these types counts as a reply and ends the handshake loop; challenges and
        // workout_finished also set it in their own branches.
        if (type == "ping" || type == "workout_state" || type == "pause_state" ||
            type == "rest_timer" || type == "workout_finished" || type.isEmpty()
        ) {
            phoneAnswered = true
        }
        // Logs each accepted payload with its pause fields, elapsed time and timestamp.
        Log.i(
            TAG,
            "payload type=$type paused=${map["paused"]} flag=${map["paused_flag"]} elapsed=${map["elapsed_sec"]} sentAt=$sentAt",
        )
        // Types not listed below change nothing beyond the flags set above.
        when (type) {
            "ping" -> scope.launch { send(mapOf("type" to "pong")) }
            "challenges" -> {
                // A challenges payload counts as a reply too, so the handshake loop can stop.
                phoneAnswered = true
                // Parsed before checking the key, so a missing key gives whatever parseChallenges
                // returns for null.
                val challenges = WatchCodec.parseChallenges(map["challenges"])
                // An empty list replaces the current one only when the key is present, so a
                // payload with an explicit empty list clears the challenges.
                if (challenges.isNotEmpty() || map.containsKey("challenges")) {
                    _state.update { it.copy(challenges = challenges) }
                }
            }
            "workout_finished" -> {
                // A finish message also counts as a reply for the handshake loop.
                phoneAnswered = true
                val session = map["session"]?.toString().orEmpty()
                val elapsed = WatchCodec.asInt(map["elapsed_sec"]) ?: 0
                val calories = WatchCodec.asInt(map["calories_kcal"]) ?: 0
                // Local finish time; later active updates stamped before it are dropped by the
                // post-finish check.
                finishedAtMs = System.currentTimeMillis()
                _state.update {
                    // A fresh state replaces the workout fields; only connected and locale are
                    // carried over.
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
                // Clears health baselines, so samples from the next workout start from zero
                // deltas.
                resetHealthTracking()
                // Reset so the next workout's first clock update is not dropped as older than this
                // one.
                lastClockSentAtMs = 0L
            }
            "rest_timer" -> {
                // A missing or zero seconds value ends the rest locally.
                val seconds = WatchCodec.asInt(map["seconds"]) ?: 0
                // rest_total is used only when positive, otherwise the remaining seconds stand in
                // as the total.
                val restTotalFinal = WatchCodec.asInt(map["rest_total"])?.takeIf { it > 0 } ?: seconds
                // A null result means the payload carries no pause information and the current
                // pause state is kept.
                val pausedFromMap = WatchCodec.asPaused(map)
                _state.update { cur ->
                    val paused = pausedFromMap ?: cur.paused
                    // Prefers the phone's absolute end time; without it the end is counted from
                    // now. Example: seconds 90 and no rest_ends_at_ms gives now + 90000. Paused or
                    // zero gives 0.
                    val restEndsMs = if (seconds > 0 && !paused) {
                        WatchCodec.asLong(map["rest_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + seconds * 1000L)
                    } else {
                        0L
                    }
                    // restTotal is never below restSeconds, and fields missing from the payload
                    // keep their current values.
                    cur.copy(
                        connected = true,
                        active = true,
                        exercise = map["exercise"]?.toString() ?: cur.exercise,
                        setNumber = WatchCodec.asInt(map["set_number"]) ?: cur.setNumber,
                        setsTotal = WatchCodec.asInt(map["sets_total"]) ?: cur.setsTotal,
                        reps = if (map.containsKey("reps")) WatchCodec.asInt(map["reps"]) else cur.reps,
                        weightKg = if (map.containsKey("weight_kg")) WatchCodec.asDouble(map["weight_kg"]) else cur.weightKg,
                        resting = seconds > 0,
                        restSeconds = seconds,
                        restTotal = restTotalFinal.coerceAtLeast(seconds),
                        restEndsAtMs = restEndsMs,
                        paused = paused,
                        showReps = map["show_reps"]?.let { WatchCodec.asBool(it) } ?: cur.showReps,
                        showWeight = map["show_weight"]?.let { WatchCodec.asBool(it) } ?: cur.showWeight,
                        showDuration = map["show_duration"]?.let { WatchCodec.asBool(it) } ?: cur.showDuration,
                        durationSec = WatchCodec.asInt(map["duration_sec"]) ?: cur.durationSec,
                        status = when {
                            // Pause outranks rest, and rest outranks the set label.
                            paused -> "Пауза"
                            seconds > 0 -> "Отдых"
                            else -> "Подход"
                        },
                    )
                }
            }
            "pause_state" -> {
                // When no pause information is found, the plain paused key decides.
                val pausedFromMap = WatchCodec.asPaused(map)
                val paused = pausedFromMap ?: WatchCodec.asBool(map["paused"])
                // May be null; the elapsed fallback below depends on that.
                val elapsed = WatchCodec.asInt(map["elapsed_sec"])
                _state.update {
                    // active changes only when the payload has the key.
                    it.copy(
                        connected = true,
                        active = if (map.containsKey("active")) WatchCodec.asBool(map["active"]) else it.active,
                        paused = paused,
                        elapsedSec = elapsed ?: if (paused) it.displayElapsedSec() else it.elapsedSec,
                        elapsedSyncedAtMs = elapsedAnchorMs(sentAt, true, paused),
                        status = if (paused) "Пауза" else it.status,
                    )
                }
            }
            "workout_state", "" -> {
                // Handles the full workout snapshot; untyped payloads also arrive here.
                val resting = WatchCodec.asBool(map["resting"])
                val restSeconds = WatchCodec.asInt(map["rest_seconds"]) ?: 0
                val restTotalFromMap = WatchCodec.asInt(map["rest_total"])
                // Total rest is rest_total when positive, else the remaining seconds while
                // resting, else 0.
                val restTotalFinal = restTotalFromMap?.takeIf { it > 0 } ?: if (resting) restSeconds else 0
                val pausedFromMap = WatchCodec.asPaused(map)
                val exercises = WatchCodec.parseExercises(map["exercises"])
                _state.update { current ->
                    val paused = when {
                        // Explicit pause from the phone always wins.
                        pausedFromMap == true -> true
                        // A timestamped resume is trusted.
                        pausedFromMap == false && sentAt > 0L -> false
                        // An untimestamped resume cannot override a pause set on the watch.
                        pausedFromMap == false && current.paused -> true
                        else -> pausedFromMap ?: current.paused
                    }
                    // Same end-time rule as rest_timer: the phone's absolute time if positive,
                    // else now plus the seconds, and 0 when paused or not resting.
                    val restEndsMs = if (resting && restSeconds > 0 && !paused) {
                        WatchCodec.asLong(map["rest_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + restSeconds * 1000L)
                    } else {
                        0L
                    }
                    // Set work is a countdown for timed sets, carried beside the rest countdown.
                    val setWorkSeconds = WatchCodec.asInt(map["set_work_seconds"]) ?: 0
                    val setWorkTotalFromMap = WatchCodec.asInt(map["set_work_total"]) ?: 0
                    // Visible if the phone marks it active or any seconds remain.
                    val setWorkVisible = WatchCodec.asBool(map["set_work_active"]) ||
                        setWorkSeconds > 0
                    // The end time is computed only for a running, unpaused countdown with seconds
                    // left.
                    val setWorkEndsMs = if (setWorkVisible && setWorkSeconds > 0 && !paused) {
                        WatchCodec.asLong(map["set_work_ends_at_ms"])?.takeIf { it > 0L }
                            ?: (System.currentTimeMillis() + setWorkSeconds * 1000L)
                    } else {
                        0L
                    }
                    // The total is at least the remaining seconds, and 0 when the countdown is
                    // hidden.
                    val setWorkTotal = if (setWorkVisible) {
                        setWorkTotalFromMap.coerceAtLeast(setWorkSeconds)
                    } else {
                        0
                    }
                    // active changes only when the payload has the key; many fields below are
                    // zeroed when it is false.
                    val active = if (map.containsKey("active")) WatchCodec.asBool(map["active"]) else current.active
                    // Missing indexes keep the current ones, which the pending-completion match
                    // also uses.
                    val exerciseIndex = WatchCodec.asInt(map["exercise_index"]) ?: current.exerciseIndex
                    val setIndex = WatchCodec.asInt(map["set_index"]) ?: current.setIndex
                    // A missing completed flag counts as not completed.
                    val completedFromMap = map["completed"]?.let { WatchCodec.asBool(it) } ?: false
                    // One clock reading is used for the hold check below.
                    val now = System.currentTimeMillis()
                    // Keep a set marked as completed until the phone confirms it or moves on.
                    val holdPendingComplete =
                        now < pendingCompleteUntilMs &&
                            exerciseIndex == pendingCompleteExercise &&
                            setIndex == pendingCompleteSet &&
                            !completedFromMap &&
                            !(resting && restSeconds > 0)
                    // Example: completeSet delivered at t=0 holds until t=5000; a workout_state at
                    // t=2000 for the same set without the flag still shows completed, while one at
                    // t=6000 does not.
                    val completed = completedFromMap || holdPendingComplete
                    // The hold ends once the phone confirms, a rest starts, or the indexes move
                    // away from the pending set.
                    if (completedFromMap ||
                        (resting && restSeconds > 0) ||
                        exerciseIndex != pendingCompleteExercise ||
                        setIndex != pendingCompleteSet
                    ) {
                        pendingCompleteUntilMs = 0L
                    }
                    // Reps and weight come straight from the payload without falling back to
                    // current values, unlike most other fields.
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
                        resting = active && resting && restSeconds > 0,
                        restSeconds = if (active) restSeconds else 0,
                        restTotal = if (!active || !resting) {
                            // No total while inactive or not resting.
                            0
                        } else {
                            // During a rest the total never shrinks. Example: current total 90,
                            // rest_total 60, rest_seconds 45 gives 90.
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
                        elapsedSyncedAtMs = elapsedAnchorMs(sentAt, active, paused),
                        exercises = if (!active) {
                            // An inactive workout drops the exercise list.
                            emptyList()
                        } else if (exercises.isNotEmpty()) {
                            // A non-empty list from the phone replaces the current one.
                            exercises
                        } else {
                            // An empty or missing list keeps the one already shown.
                            current.exercises
                        },
                        exercisesCount = if (!active) {
                            0
                        } else {
                            // The count comes from exercises_count, else the parsed list size when
                            // positive, else the current value.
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
                            // Keeps the current offer when the key is missing; an inactive workout
                            // never offers finishing.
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
                            // Status checks run in order: inactive, paused, running set work,
                            // resting, completed, otherwise a plain set.
                            !active -> "Телефон рядом"
                            paused -> "Пауза"
                            setWorkVisible && setWorkSeconds > 0 -> "Подход"
                            resting && restSeconds > 0 -> "Отдых"
                            // Uses only the payload flag, so a locally held completion shows the
                            // plain set label here.
                            WatchCodec.asBool(map["completed"]) -> "Подход выполнен"
                            else -> "Подход"
                        },
                        finishedVisible = current.finishedVisible && !active,
                    )
                }
                // Runs for every inactive snapshot, so health baselines restart whenever no
                // workout is active.
                if (!_state.value.active) resetHealthTracking()
            }
        }
    }

    // Sends workout commands (state requests, set completion, rest changes, rep and weight
    // adjustments) to the phone and updates the local workout state to match.
    fun requestState() {
        // Asks the phone for a full state; the reply arrives through the listeners.
        scope.launch { send(mapOf("type" to "request_state")) }
    }

    /** Skips an active rest, finishes running set work, or completes the current set. */
    fun completeSet(reps: Int? = null, weightKg: Double? = null, durationSec: Int? = null) {
        // The state is read once, and every decision below uses that snapshot even if state
        // changes during send.
        scope.launch {
            val current = _state.value
            // The same action skips a rest first, ends running set work second, and completes the
            // set only when neither applies.
            val payload: MutableMap<String, Any> = when {
                current.resting -> {
                    send(mapOf("type" to "skip_rest"))
                    return@launch
                }
                current.isSetWorkActive() -> {
                    send(mapOf("type" to "finish_set_work"))
                    return@launch
                }
                // An already completed set sends nothing.
                current.completed -> return@launch
                else -> mutableMapOf(
                    "type" to "complete_set",
                    "exercise_index" to current.exerciseIndex,
                    "set_index" to current.setIndex,
                )
            }
            // Optional values are added only when given, so the phone's values are kept otherwise.
            reps?.let { payload["reps"] = it }
            weightKg?.let { payload["weight_kg"] = it }
            durationSec?.let { payload["duration_sec"] = it }
            // The pending fields and completed change only when send reports success; a
            // failed send leaves state untouched.
            if (send(payload)) {
                // Indexes come from the snapshot, so the hold matches the set that was actually
                // completed.
                pendingCompleteExercise = current.exerciseIndex
                pendingCompleteSet = current.setIndex
                // The hold lasts COMPLETE_SUCCESS_SUPPRESS_MS, 5 s, after delivery.
                pendingCompleteUntilMs =
                    System.currentTimeMillis() + COMPLETE_SUCCESS_SUPPRESS_MS
                _state.update {
                    it.copy(
                        completed = true,
                    )
                }
            }
        }
    }

    /**
     * Updates the local countdown first and then sends. Example: end at now+20000 and seconds 15
     * gives end now+35000, with restSeconds and restTotal each raised by 15.
     */
    fun extendRest(seconds: Int = 15) {
        scope.launch {
            _state.update { current ->
                if (!current.resting) {
                    current
                } else {
                    val now = System.currentTimeMillis()
                    val base =
                        if (current.restEndsAtMs > now) {
                            current.restEndsAtMs
                        } else {
                            // When the stored end has passed or is 0, the end is rebuilt from the
                            // remaining seconds.
                            now + current.restSeconds * 1000L
                        }
                    current.copy(
                        restSeconds = current.restSeconds + seconds,
                        restTotal = current.restTotal + seconds,
                        restEndsAtMs = base + seconds * 1000L,
                    )
                }
            }
            // The command is sent even when the local state was not resting.
            send(mapOf("type" to "extend_rest", "seconds" to seconds))
        }
    }

    /**
     * Unlike extendRest, nothing is sent outside a rest, and a shortening that would end the rest
     * becomes skip_rest.
     */
    fun shortenRest(seconds: Int = 15) {
        scope.launch {
            val current = _state.value
            if (!current.resting) return@launch
            // Example: 10 s left and seconds 15 sends skip_rest instead.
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
            // Example: end at now+40000 and seconds 15 gives now+25000 and nextSeconds 25; integer
            // division drops the fraction.
            val adjustedEnd = base - seconds * 1000L
            val nextSeconds = ((adjustedEnd - now) / 1000L).toInt().coerceAtLeast(0)
            // A result under one second also becomes skip_rest.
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
        // Sends only a delta and changes nothing locally; the phone's next state carries the new
        // reps.
        scope.launch { send(mapOf("type" to "adjust_set", "delta_reps" to delta)) }
    }

    fun adjustWeight(delta: Double) {
        // Like adjustReps, only a weight delta is sent and the displayed weight waits for the
        // phone.
        scope.launch { send(mapOf("type" to "adjust_set", "delta_weight" to delta)) }
    }

    // ---------------------------------------------------------------------------
    // Set adjustments
    // ---------------------------------------------------------------------------

    fun setReps(reps: Int) {
        // Indexes are read before the local update, so the message names the set shown when the
        // user changed it.
        scope.launch {
            val s = _state.value
            // The new reps show at once, whatever the send result.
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
            // The local weight, including null, is set before sending.
            _state.update { it.copy(weightKg = kg) }

            val payload = mutableMapOf<String, Any>(
                "type" to "adjust_set",
                "exercise_index" to s.exerciseIndex,
                "set_index" to s.setIndex
            )
            // The payload map holds non-null values, so clearing is sent as a flag instead of a
            // null weight.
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
            // Clamped to 0 through 86400 seconds, one day.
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
            // At least 1 second; the local countdown starts only when the phone's workout_state
            // reports it.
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

    fun skipSetWork() {
        scope.launch {
            // Send-only; any change to set work comes back in the phone's next workout_state.
            send(
                mapOf(
                    "type" to "skip_set_work",
                )
            )
        }
    }

    fun finishSetWork() {
        scope.launch {
            // Send-only, the same command completeSet sends while set work is running.
            send(
                mapOf(
                    "type" to "finish_set_work",
                )
            )
        }
    }

    fun extendSetWork(seconds: Int = 15) {
        scope.launch {
            // Send-only; unlike extendRest, the local countdown is not adjusted first.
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
            // Send-only; unlike shortenRest, a short remainder is not turned into a skip here.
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
        // The direction string is passed through as given.
        scope.launch {
            send(
                mapOf(
                    "type" to "navigate",
                    "direction" to direction
                )
            )
        }
    }

    fun skipExercise() {
        scope.launch {
            // Send-only; the new exercise arrives with the phone's next state.
            send(mapOf("type" to "skip_exercise"))
        }
    }

    fun selectExercise(exerciseIndex: Int, setIndex: Int = 0) {
        // Uses the navigate type with explicit indexes instead of a direction.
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
        // A zero anchor marks the timer as stopped, the same meaning elapsedAnchorMs gives for a
        // pause.
        scope.launch {
            // Freeze the displayed elapsed time before telling the phone.
            _state.update {
                it.copy(
                    paused = true,
                    elapsedSec = it.displayElapsedSec(),
                    elapsedSyncedAtMs = 0L,
                    status = "Пауза",
                )
            }
            // Sent after the local freeze, so the display stops even when delivery fails.
            send(mapOf("type" to "pause_workout"))
        }
    }

    fun resumeWorkout() {
        // elapsedSec keeps the frozen value and the anchor restarts at now.
        scope.launch {
            // Start a new running segment from now.
            _state.update {
                it.copy(
                    paused = false,
                    elapsedSyncedAtMs = System.currentTimeMillis(),
                )
            }
            send(mapOf("type" to "resume_workout"))
        }
    }

    fun dismissOfferFinish() {
        scope.launch {
            // The offer is hidden locally before the phone is told.
            _state.update { it.copy(offerFinish = false) }
            send(mapOf("type" to "dismiss_offer_finish"))
        }
    }

    fun finishWorkout(caloriesKcal: Int = 0) {
        // The local state switches to finished after the send returns, whether or not it was
        // delivered.
        scope.launch {
            // Snapshot taken before sending, so the summary reflects the workout as it ended.
            val snapshot = _state.value
            send(mapOf("type" to "finish_workout"))
            // A fresh state replaces the workout; connected comes from the current state and the
            // rest from the snapshot.
            _state.update { current ->
                WearWorkoutUiState(
                    connected = current.connected,
                    active = false,
                    session = snapshot.session,
                    locale = snapshot.locale,
                    status = "Тренировка завершена",
                    finishedVisible = true,
                    finishedElapsedSec = snapshot.displayElapsedSec(),
                    finishedCalories = caloriesKcal.coerceAtLeast(0),
                )
            }
            // Health baselines are cleared, so a late sample cannot add to the finished workout.
            resetHealthTracking()
        }
    }

    fun dismissFinished() {
        // Runs synchronously and sends nothing; the status follows the last known connected flag.
        _state.update {
            it.copy(
                status = if (it.connected) "Телефон рядом" else "Нет связи с телефоном",
                finishedVisible = false,
                finishedElapsedSec = 0,
                finishedCalories = 0,
            )
        }
    }

    fun discardWorkout() {
        // The discard command is sent in the background while health tracking resets at once on
        // the caller's thread.
        scope.launch {
            send(mapOf("type" to "discard_workout"))
        }
        resetHealthTracking()
    }

    /**
     * The -1 indexes make the next sample set fresh baselines without sending a summary of an
     * earlier exercise.
     */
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

    // Tracks the current exercise and set, works out calorie and distance deltas, and
    // decides when a health update should be published.
    fun onHealthSample(
        heartRateBpm: Int,
        totalKcal: Int,
        distanceTotalM: Double,
        forceSend: Boolean = false,
    ) {
        // The state is read once outside the lock; inactive workouts ignore samples.
        val s = _state.value
        if (!s.active) return

        synchronized(healthLock) {
            // On an exercise change the finished exercise's totals are stored and sent before the
            // baselines move.
            if (trackedExerciseIndex != s.exerciseIndex) {
                val previousIndex = trackedExerciseIndex
                val previousKcal = if (previousIndex >= 0) {
                    // Uses the stored total, or the live delta if none was stored. Example: start
                    // 100 kcal and total 130 gives 30.
                    exerciseCalories[previousIndex] ?: (totalKcal - exerciseStartKcal).coerceAtLeast(0)
                } else {
                    0
                }
                val previousDistanceM = if (previousIndex >= 0) {
                    exerciseDistanceM[previousIndex] ?: (distanceTotalM - exerciseStartDistanceM).coerceAtLeast(0.0)
                } else {
                    0.0
                }
                // Only a real previous exercise is reported; after a reset the first sample only
                // sets baselines.
                if (previousIndex >= 0) {
                    exerciseCalories[previousIndex] = previousKcal
                    exerciseDistanceM[previousIndex] = previousDistanceM
                    // 운동이 바뀌었음 → 이전 운동의 최종 집계를 전송
                    scope.launch {
                        // This summary uses the exercise distance as its set distance and the raw
                        // calorie total.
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
                // All baselines restart from the current totals, so the new exercise begins at
                // zero.
                trackedExerciseIndex = s.exerciseIndex
                trackedSetIndex = s.setIndex
                exerciseStartKcal = totalKcal
                exerciseStartDistanceM = distanceTotalM
                setStartDistanceM = distanceTotalM
            } else if (trackedSetIndex != s.setIndex) {
                // 세트가 바뀌었는데 운동은 그대로 → 세트 구간 거리 기준점만 재설정
                trackedSetIndex = s.setIndex
                // Only the set baseline moves; exercise totals keep counting.
                setStartDistanceM = distanceTotalM
            }
            // Example: exercise start 1200 m, set start 1500 m, total 1650 m gives 450 m for the
            // exercise and 150 m for the set.
            val exerciseKcal = (totalKcal - exerciseStartKcal).coerceAtLeast(0)
            val exerciseDistanceComputedM = (distanceTotalM - exerciseStartDistanceM).coerceAtLeast(0.0)
            // 세트 구간 거리: 세트 시작 거리 기준 델타
            val setDistanceComputedM = (distanceTotalM - setStartDistanceM).coerceAtLeast(0.0)
            // Stored on every sample, even when the publish below is skipped.
            exerciseCalories[s.exerciseIndex] = exerciseKcal
            exerciseDistanceM[s.exerciseIndex] = exerciseDistanceComputedM

            val now = System.currentTimeMillis()
            // The interval comes from state, clamped to 5 through 60 seconds.
            val intervalMs = s.hrSampleIntervalSec.coerceIn(5, 60) * 1000L
            val hasMetric =
                heartRateBpm > 0 ||
                    totalKcal > 0 ||
                    distanceTotalM > 0.0
            // A sample with no heart rate, calories or distance publishes nothing, though the
            // stored totals were already updated.
            if (!hasMetric) return
            // The published total never goes down. Example: last 120 and a sensor reading of 110
            // sends 120.
            val effectiveKcal = totalKcal.coerceAtLeast(lastPublishedKcal)
            // Skips only when not forced, something was published before, the interval has not
            // passed, and there is no first heart rate, first calories or calorie rise. Example:
            // 10 s interval, last publish 4 s ago, only the heart rate changed: skipped.
            if (
                !forceSend &&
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
            // Updated before the async send, so the throttle counts from the decision even if
            // delivery fails.
            lastHealthPublishMs = now
            if (heartRateBpm > 0) lastPublishedHr = heartRateBpm
            if (effectiveKcal > 0) lastPublishedKcal = effectiveKcal

            // Values captured under the lock are sent from a coroutine, so the lock is not held
            // during network calls.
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

    // The outbound message path: sends an encoded payload to the paired phone's nodes and
    // reports the connection state back to the UI.
    private suspend fun send(payload: Map<String, Any?>): Boolean {
        // The lock is held across every network await, so commands go out one at a time.
        outboundMutex.withLock {
            // Updates the connected flag and status before sending; the node list is then queried
            // once more for the send.
            refreshConnection()
            val nodes = runCatching {
                nodeClient.connectedNodes.await()
            }.getOrDefault(emptyList())
            // No nodes means the send fails at once and the no-connection status is shown.
            if (nodes.isEmpty()) {
                markDisconnected()
                return false
            }
            // An encoding failure returns false and leaves the connection status alone.
            val bytes = runCatching { WatchCodec.encode(payload) }.getOrElse { return false }
            var ok = false
            // Every node gets the payload; per node, paths are tried until one succeeds.
            for (node in nodes) {
                // Paths are tried in MESSAGE_PATHS order, stopping at the first one that succeeds
                // for this node.
                for (path in WatchCodec.MESSAGE_PATHS) {
                    val sent = runCatching {
                        messageClient.sendMessage(node.id, path, bytes).await()
                    }.onFailure { err ->
                        Log.w(TAG, "sendMessage failed node=${node.id} path=$path", err)
                    }.isSuccess
                    if (sent) {
                        ok = true
                        break
                    }
                }
            }
            // A send counts as delivered if any node accepted it on any path.
            if (!ok) markDisconnected()
            return ok
        }
    }

    /**
     * Only the status text changes; the connected flag is set by refreshConnection.
     */
    private fun markDisconnected() {
        _state.update {
            it.copy(
                status = "Нет связи с телефоном",
            )
        }
    }

    /** Якорь таймера по System.currentTimeMillis; 0 = «не работает». */
    private fun elapsedAnchorMs(sentAtMs: Long, active: Boolean, paused: Boolean): Long {
        // Stopped timers get 0.
        if (!active || paused) return 0L
        val now = System.currentTimeMillis()
        // Without a timestamp the anchor is now.
        if (sentAtMs <= 0L) return now
        // Transit age is capped at 2 s. Example: sent 500 ms ago gives now-500; sent 10 s ago
        // gives now-2000; a future timestamp gives now.
        val age = (now - sentAtMs).coerceIn(0L, 2_000L)
        return now - age
    }

    companion object {
        /**
         * Log tag for all messages from the bridge.
         */
        private const val TAG = "PelvaViaPhoneBridge"
        /**
         * Listener registration is tried at most this many times per ensureListeners call.
         */
        private const val LISTENER_REGISTER_ATTEMPTS = 8
        private const val LISTENER_BACKOFF_MS = 250L

        /**
         * How long a delivered complete_set stays shown as completed without phone confirmation.
         */
        private const val COMPLETE_SUCCESS_SUPPRESS_MS = 5_000L

        /**
         * Volatile, so the unlocked first read in get sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: PhoneBridge? = null

        /**
         * Double-checked locking; only the first caller's context is used and later contexts are
         * ignored.
         */
        fun get(context: Context): PhoneBridge =
            instance ?: synchronized(this) {
                instance ?: PhoneBridge(context.applicationContext).also { instance = it }
            }

        /**
         * Null until get has run once; it never creates the bridge.
         */
        fun getOrNull(): PhoneBridge? = instance
    }
}
