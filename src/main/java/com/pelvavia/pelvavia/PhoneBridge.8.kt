package com.pelvavia.pelvavia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

// This excerpt shows the outbound message path of PhoneBridge: it sends an encoded
// payload to the paired phone's nodes and reports the connection state back to the UI.
// Members used here but declared elsewhere in the class:
//   private constructor(context: Context)
//   private suspend fun refreshConnection()
class PhoneBridge private constructor(context: Context) :
    MessageClient.OnMessageReceivedListener,
    DataClient.OnDataChangedListener {

    private val _state = MutableStateFlow(WearWorkoutUiState())

    private val messageClient = Wearable.getMessageClient(context)
    private val nodeClient = Wearable.getNodeClient(context)

    private val outboundMutex = Mutex()

    private suspend fun send(payload: Map<String, Any?>): Boolean {
        // Sends are serialized so that refresh, node lookup and delivery never interleave between
        // callers.
        outboundMutex.withLock {
            refreshConnection()
            // A failed node lookup counts as no nodes and marks the bridge disconnected.
            val nodes = runCatching {
                nodeClient.connectedNodes.await()
            }.getOrDefault(emptyList())
            if (nodes.isEmpty()) {
                markDisconnected()
                return false
            }
            // An encoding failure returns false but leaves the connection label as it is.
            val bytes = runCatching { WatchCodec.encode(payload) }.getOrElse { return false }
            var ok = false
            // Every node gets the payload; per node, paths are tried until one succeeds.
            for (node in nodes) {
                for (path in WatchCodec.MESSAGE_PATHS) {
                    val sent = runCatching {
                        messageClient.sendMessage(node.id, path, bytes).await()
                    }.onFailure { err ->
                        Log.w("PelvaViaPhoneBridge", "sendMessage failed node=${node.id} path=$path", err)
                    }.isSuccess
                    if (sent) {
                        ok = true
                        break
                    }
                }
            }
            // One accepting node is enough for success. Disconnected is reported only when every
            // node and path fails.
            if (!ok) markDisconnected()
            return ok
        }
    }

    private fun markDisconnected() {
        _state.update {
            it.copy(
                lastSyncLabel = "Нет связи с телефоном",
            )
        }
    }

    /** Якорь таймера по System.currentTimeMillis; 0 = «не работает». */
    private fun elapsedAnchorMs(sentAtMs: Long, active: Boolean, paused: Boolean): Long {
        if (!active || paused) return 0L
        val now = System.currentTimeMillis()
        if (sentAtMs <= 0L) return now
        // Age is clamped to 0..2000 ms. A payload sent 5000 ms ago gives an anchor of now - 2000,
        // and a sentAtMs ahead of this clock gives now.
        val age = (now - sentAtMs).coerceIn(0L, 2_000L)
        return now - age
    }

    companion object {
        @Volatile
        private var instance: PhoneBridge? = null

        fun get(context: Context): PhoneBridge =
            instance ?: synchronized(this) {
                // Only the application context is kept, so no Activity is held by the singleton.
                instance ?: PhoneBridge(context.applicationContext).also { instance = it }
            }

        /**
         * Null until get() has run once.
         */
        fun getOrNull(): PhoneBridge? = instance
    }
}
