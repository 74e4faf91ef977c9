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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

/**
 * Wear-side bridge that talks to the phone over Wearable Data Layer.
 */
class PhoneBridge private constructor(private val appContext: Context) :
    MessageClient.OnMessageReceivedListener,
    DataClient.OnDataChangedListener {

    private val nodeClient: NodeClient = Wearable.getNodeClient(appContext)
    private val messageClient: MessageClient = Wearable.getMessageClient(appContext)
    private val dataClient: DataClient = Wearable.getDataClient(appContext)

    private val updateScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
    )

    private val _state = MutableStateFlow(WearWorkoutUiState(status = "Ищу телефон…"))
    val state: StateFlow<WearWorkoutUiState> = _state.asStateFlow()

    @Volatile
    private var lastLoggedNodeIds: String? = null

    /**
     * The phone answered at least once. Cleared each handshake; lets the
     * handshake loop stop sending `request_state` early.
     */
    @Volatile
    private var phoneAnswered: Boolean = false

    private suspend fun handshake() {
        refreshConnection()
        phoneAnswered = false
        var lastDeliveryLogged: Boolean? = null

        // Ramp: 6 quick probes 500 ms apart, then slower probes 1.5 s apart.
        // We exit as soon as we see either an active workout or a phone reply.
        val maxAttempts = 16
        for (attempt in 0 until maxAttempts) {
            if (_state.value.active || phoneAnswered) return
            val delivered = send(mapOf("type" to "request_state"))
            if (delivered != lastDeliveryLogged) {
                Log.i(TAG, "handshake #$attempt request_state delivered=$delivered")
                lastDeliveryLogged = delivered
            }
            val delay = if (attempt < 6) 500L else 1500L
            kotlinx.coroutines.delay(delay)
        }

        if (_state.value.active || phoneAnswered) return
        pullLatestContext()
    }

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
        val buffer = runCatching { dataClient.dataItems.await() }.getOrNull() ?: return
        buffer.use { items ->
            for (item in items) {
                val path = item.uri.path
                if (path == "/watch_connectivity" || path == "/pelvavia/pause_clock") {
                    val decoded = WatchCodec.decode(item.data)
                    if (shouldSkipCachedWorkout(decoded, allowStaleActive)) continue
                    applyPayload(decoded)
                }
            }
        }
    }

    private fun shouldSkipCachedWorkout(
        payload: Map<String, @JvmSuppressWildcards Any?>,
        allowStaleActive: Boolean,
    ): Boolean {
        if (allowStaleActive) return false
        val type = (payload["type"] ?: "").toString()
        when (type) {
            "ping",
            "pong",
            "workout_finished",
            "challenges",
            -> return false
        }
        if (payload.containsKey("active") && !WatchCodec.asBool(payload["active"])) return false
        val sentAt = WatchCodec.asLong(payload["sent_at_ms"]) ?: 0L
        val ageMs = System.currentTimeMillis() - sentAt
        if (sentAt <= 0L || ageMs !in -30_000L..30_000L) {
            Log.i(TAG, "skip stale Data Layer $type ageMs=$ageMs")
            return true
        }
        return false
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        runCatching {
            if (messageEvent.path == "/pelvavia/request_watch_version") {
                WatchVersionPublisher.publish(appContext, messageEvent.sourceNodeId)
                return
            }
            if (messageEvent.path == "/pelvavia/update_available") {
                val payload = messageEvent.data.decodeToString().trim()
                if (payload.isNotEmpty()) {
                    WatchUpdateNotifier.showUpdateAvailable(appContext, payload)
                }
                return
            }
            if (!WatchCodec.isConnectivityPath(messageEvent.path)) return
            val payload = WatchCodec.decode(messageEvent.data)
            applyPayload(payload)
        }.onFailure { e -> Log.e(TAG, "onMessageReceived failed", e) }
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        runCatching {
            dataEvents.use { events ->
                for (event in events) {
                    if (event.type != DataEvent.TYPE_CHANGED) continue
                    val path = event.dataItem.uri.path
                    if (path != "/watch_connectivity" && path != "/pelvavia/pause_clock") continue
                    val payload = WatchCodec.decode(event.dataItem.data)
                    applyPayload(payload)
                }
            }
        }.onFailure { e -> Log.e(TAG, "onDataChanged failed", e) }
    }

    private fun applyPayload(payload: Map<String, @JvmSuppressWildcards Any?>) {
        if (payload.isEmpty()) return
        runCatching { applyPayloadInner(payload) }
            .onFailure { e -> Log.e(TAG, "applyPayload failed", e) }
    }

    companion object {
        private const val TAG = "PelvaViaPhoneBridge"

        @Volatile
        private var instance: PhoneBridge? = null

        fun get(context: Context): PhoneBridge {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: PhoneBridge(context.applicationContext).also { created ->
                    instance = created
                }
            }
        }

        fun getOrNull(): PhoneBridge? = instance
    }
}
