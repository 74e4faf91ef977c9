/*
 * Reads the installed app's version name and code and publishes them on the Wear OS Data Layer as
 * an urgent data item. publish runs publishOnce on a shared IO scope and retries it up to four
 * times. publishOnce takes the version from localVersion and puts the data item. Only when a
 * requester node id is given does it also message the encoded version to that node and to every
 * connected node. An attempt fails only through the version lookup or the data item put, because
 * node listing and each send catch their own errors.
 */
package com.pelvavia.pelvavia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Publishes the installed app version, both on the DataLayer and as a direct
 * reply to a requesting node.
 */
object WatchVersionPublisher {
    const val DATA_PATH = "/pelvavia/watch_version"
    const val REPLY_PATH = "/pelvavia/watch_version_reply"

    private const val TAG = "WatchVersionPublisher"
    /**
     * SupervisorJob keeps one failed publish coroutine from cancelling the scope, so later publish
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun publish(context: Context, replyToNodeId: String? = null) {
        // The application context is kept because the coroutine may outlive the caller's context.
        val appContext = context.applicationContext
        scope.launch {
            var err: Throwable? = null
            // The first success returns from the whole launch. Otherwise it waits 400, 800, 1200
            // and then 1600 ms after attempts one to four, then logs the last error.
            repeat(4) { attempt ->
                runCatching { publishOnce(appContext, replyToNodeId) }
                    .onSuccess { return@launch }
                    .onFailure { err = it }
                delay(400L * (attempt + 1))
            }
            Log.e(TAG, "Failed to publish watch version", err)
        }
    }

    private suspend fun publishOnce(context: Context, replyToNodeId: String?) {
        val (versionName, versionCode) = localVersion(context)

        val request = PutDataMapRequest.create(DATA_PATH).apply {
            dataMap.putString("version_name", versionName)
            dataMap.putInt("version_code", versionCode)
            dataMap.putLong("published_at_ms", System.currentTimeMillis())
        }
        val urgent = request.asPutDataRequest().setUrgent()
        Wearable.getDataClient(context).putDataItem(urgent).await()

        // When a node asked for the version, also reply directly to it and to the connected nodes.
        val nodeClient = Wearable.getNodeClient(context)
        // If listing the nodes fails, that counts as no connected nodes.
        val connected = runCatching { nodeClient.connectedNodes.await() }.getOrDefault(emptyList())
        // The set sends only one message to the requester when its id is also among the connected
        // nodes.
        val targets = buildSet {
            replyToNodeId?.let { add(it) }
            if (replyToNodeId != null) {
                addAll(connected.map { it.id })
            }
        }
        if (targets.isNotEmpty()) {
            val payload = WatchCodec.encode(
                mapOf(
                    "type" to "watch_version",
                    "version_name" to versionName,
                    "version_code" to versionCode
                )
            )
            val messageClient = Wearable.getMessageClient(context)
            for (node in targets) {
                // A failed send to one node does not stop the others or make publishOnce retry.
                runCatching {
                    messageClient.sendMessage(node, REPLY_PATH, payload).await()
                }.onFailure {
                    Log.w(TAG, "version reply failed for $node", it)
                }
            }
        }

        Log.i(TAG, "Published watch version $versionName+$versionCode")
    }

    private fun localVersion(context: Context): Pair<String, Int> {
        val pm = context.packageManager
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, 0)
        }
        // A null or blank version name becomes "0.0.0".
        val name = packageInfo.versionName.orEmpty().ifBlank { "0.0.0" }
        // toInt keeps only the low 32 bits of the long version code.
        val code = packageInfo.longVersionCode.toInt()
        return name to code
    }
}
