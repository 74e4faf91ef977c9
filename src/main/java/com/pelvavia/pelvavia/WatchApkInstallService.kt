package com.pelvavia.pelvavia

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Принимает APK обновления с телефона по каналу Data Layer в [WatchApkStore]; установку затем
 * запускает apk_commit через [installExisting].
 */
class WatchApkInstallService : WearableListenerService() {

    override fun onChannelOpened(channel: ChannelClient.Channel) {
        val prefix = WatchOtaReporter.INSTALL_PATH + "/"
        if (!channel.path.startsWith(prefix)) return
        // Application context, so the transfer never holds the service after it is unbound.
        val app = applicationContext
        scope.launch {
            runCatching { receive(app, channel, channel.path.removePrefix(prefix)) }
                .onFailure { error ->
                    Log.e(TAG, "APK receive failed", error)
                    WatchOtaReporter.send(app, "failed", error.message ?: "receive failed")
                }
        }
    }

    companion object {
        private const val TAG = "WatchApkInstallService"

        /**
         * SupervisorJob keeps one failed transfer from cancelling later ones; IO runs the blocking
         * stream copy.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * [spec] is "sha|total|offset": the apk_query's "sha|total", then the offset the phone
         * resumes from. A resume offset that differs from the stored length fails in prepare.
         */
        private suspend fun receive(context: Context, channel: ChannelClient.Channel, spec: String) {
            val (sha, total, offset) = spec.split('|')
            val apk = WatchApkStore.prepare(context, sha, total.toLong(), offset.toLong())
            val input = Wearable.getChannelClient(context).getInputStream(channel).await()
            input.use { stream ->
                // Append mode: a resumed transfer continues after the bytes already stored.
                FileOutputStream(apk, true).use { output -> stream.copyTo(output) }
            }
            Log.i(TAG, "APK received ${apk.length()} of $total bytes")
        }

        fun installExisting(context: Context) {
            ApkInstaller.install(context, WatchApkStore.apkFile(context))
        }
    }
}
