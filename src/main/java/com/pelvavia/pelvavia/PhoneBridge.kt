package com.pelvavia.pelvavia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class PhoneBridge private constructor(context: Context) :
    MessageClient.OnMessageReceivedListener,
    DataClient.OnDataChangedListener {
    private var exerciseStartDistanceM: Double = 0.0
    private var exerciseStartKcal: Int = 0

    @Volatile
    private var finishedAtMs: Long = 0L
    private var handshakeJob: Job? = null
    private var lastClockSentAtMs: Long = 0L
    private var lastHealthPublishMs: Long = 0L

    @Volatile
    private var lastLoggedNodeIds: String? = null
    private var lastPublishedHr: Int = 0
    private var lastPublishedKcal: Int = 0
    private var pendingCompleteUntilMs: Long = 0L

    @Volatile
    private var phoneAnswered: Boolean = false
    private var setStartDistanceM: Double = 0.0

    private val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; IO suits awaiting Data
     * Layer tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val messageClient: MessageClient = Wearable.getMessageClient(appContext)
    private val dataClient: DataClient = Wearable.getDataClient(appContext)
    private val nodeClient: NodeClient = Wearable.getNodeClient(appContext)
    private val listening = AtomicBoolean(false)
    private val listenerLock = Mutex()
    private val healthLock = Any()
    private val _state = MutableStateFlow(WearWorkoutUiState())
    val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()
    private var trackedExerciseIndex: Int = -1
    private var trackedSetIndex: Int = -1
    private val exerciseCalories: MutableMap<Int, Int> = LinkedHashMap()
    private val exerciseDistanceM: MutableMap<Int, Double> = LinkedHashMap()
    private val outboundMutex = Mutex()
    private var pendingCompleteExercise: Int = -1
    private var pendingCompleteSet: Int = -1

    fun start() {
        // A second start() replaces the running handshake instead of running two at once.
        handshakeJob?.cancel()
        handshakeJob = scope.launch {
            try {
                ensureListeners()
                handshake()
            } catch (error: Throwable) {
                // Coroutine cancellation on the JVM throws this same exception type, so cancelling
                // the handshake from start() or stop() is not logged as a failure.
                if (error is CancellationException) return@launch
                Log.e(
                    "PelvaViaPhoneBridge",
                    "start sync failed",
                    error,
                )
            }
        }
    }

    fun stop() {
        handshakeJob?.cancel()
        handshakeJob = null
        // Only the call that flips listening from true removes listeners, so repeated stop() calls
        // are no-ops.
        if (listening.compareAndSet(true, false)) {
            runCatching { messageClient.removeListener(this) }
            runCatching { dataClient.removeListener(this) }
        }
    }

    private suspend fun ensureListeners() {
        // The mutex plus the re-check of listening keeps two concurrent start() calls from
        // registering this listener twice.
        listenerLock.withLock {
            if (listening.get()) return
            var lastError: Throwable? = null
            // Retry registration with a growing back-off; a failed attempt drops any half-added listener.
            repeat(LISTENER_REGISTER_ATTEMPTS) { attempt ->
                val result = runCatching {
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
                // True only when both listeners were added; any failure leaves a failed result.
                if (result.getOrDefault(false)) {
                    listening.set(true)
                    Log.i("PelvaViaPhoneBridge", "Data Layer listeners ready")
                    return
                }
                // Back-off grows linearly: 250, 500, … 2000 ms, about 9 s over all 8 attempts. The
                // wait also runs after the last failure.
                delay(LISTENER_BACKOFF_MS * (attempt + 1))
            }
            // Registration is given up until the next start(); listening stays false, so that call
            // tries again.
            Log.e(
                "PelvaViaPhoneBridge",
                "add listeners failed",
                lastError,
            )
        }
    }

    companion object {
        private const val TAG = "PelvaViaPhoneBridge"
        private const val LISTENER_REGISTER_ATTEMPTS = 8
        private const val LISTENER_BACKOFF_MS = 250L

        @Volatile
        private var instance: PhoneBridge? = null

        /**
         * Double-checked creation; the application context keeps the singleton from holding an
         * Activity.
         */
        fun get(context: Context): PhoneBridge =
            instance ?: synchronized(this) {
                instance ?: PhoneBridge(context.applicationContext).also { instance = it }
            }

        fun getOrNull(): PhoneBridge? = instance
    }
}
