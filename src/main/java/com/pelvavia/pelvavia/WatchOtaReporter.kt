/*
 * Reports APK install progress to the phone over the Wearable Data Layer. send broadcasts a status
 * on INSTALL_PATH to every connected node, and replyQuery answers one node on QUERY_REPLY_PATH
 * with an offset. Both methods encode a map with WatchCodec on the caller's thread, then return at
 * once and deliver from a shared IO coroutine scope. Callers get no result, and failures only
 * reach the log.
 */
package com.pelvavia.pelvavia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Отправляет статус установки OTA на телефон по MessageClient.
 */
object WatchOtaReporter {
    private const val TAG = "WatchOtaReporter"

    const val INSTALL_PATH = "/pelvavia/apk_install"
    const val QUERY_PATH = "/pelvavia/apk_query"
    const val QUERY_REPLY_PATH = "/pelvavia/apk_query_reply"
    const val COMMIT_PATH = "/pelvavia/apk_commit"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later sends still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun send(context: Context, status: String, detail: String = "") {
        // The application context is captured so the background coroutine does not hold the
        // caller's shorter-lived context.
        val app = context.applicationContext
        val payload = WatchCodec.encode(
            mapOf(
                "type" to "apk_install",
                "status" to status,
                "detail" to detail,
            ),
        )
        scope.launch {
            // If the node lookup fails, the list is empty and the status is dropped without an
            // error.
            val nodes = runCatching { Wearable.getNodeClient(app).connectedNodes.await() }
                .getOrDefault(emptyList())
            val messageClient = Wearable.getMessageClient(app)
            // Each node is tried on its own, so one failed send does not stop the rest.
            nodes.forEach { node ->
                runCatching {
                    messageClient.sendMessage(node.id, INSTALL_PATH, payload).await()
                }.onFailure { Log.w(TAG, "install status $status failed for ${node.id}", it) }
            }
        }
    }

    fun replyQuery(context: Context, nodeId: String, offset: Long) {
        val app = context.applicationContext
        val payload = WatchCodec.encode(
            mapOf("type" to "apk_query_reply", "offset" to offset),
        )
        scope.launch {
            runCatching {
                Wearable.getMessageClient(app).sendMessage(nodeId, QUERY_REPLY_PATH, payload).await()
            }.onFailure { Log.w(TAG, "apk_query reply failed", it) }
        }
    }
}
