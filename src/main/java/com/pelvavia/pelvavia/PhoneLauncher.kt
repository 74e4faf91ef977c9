package com.pelvavia.pelvavia

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.wearable.Wearable
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Открывает приложение на телефоне: шлёт open-сообщение подключённым узлам.
 * Если подключённых узлов нет — открывает на телефоне страницу загрузки.
 */
object PhoneLauncher {
    const val PACKAGE_ID = "com.pelvavia.pelvavia"
    const val OPEN_URI = "pelvavia://open"
    const val DOWNLOAD_URI = "https://apps.example/download"
    const val OPEN_MESSAGE_PATH = "/pelvavia/open"

    /**
     * Возвращает true, если open-сообщение доставлено хотя бы одному узлу.
     * Если узлов нет — открывает страницу загрузки и возвращает false; если
     * ни одному узлу доставить не удалось — пробует открыть приложение через
     * [RemoteActivityHelper].
     */
    suspend fun openAppOrDownload(context: Context): Boolean {
        val appContext = context.applicationContext
        val nodes = try {
            // Any failure but cancellation counts as no nodes, so the download page opens instead.
            Wearable.getNodeClient(appContext).connectedNodes.await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        if (nodes.isEmpty()) {
            // Not caught here: a failure to open the download page propagates to the caller.
            RemoteActivityHelper(appContext).startRemoteActivity(downloadIntent()).await()
            return false
        }

        val client = Wearable.getMessageClient(appContext)
        val payload = WatchCodec.encode(mapOf("type" to "open"))
        var sent = false
        // Every node gets the message, and one success is enough. Per-node failures are ignored.
        for (node in nodes) {
            try {
                client.sendMessage(node.id, OPEN_MESSAGE_PATH, payload).await()
                sent = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
        if (!sent) {
            try {
                // Fallback failures are swallowed; the result stays false either way.
                RemoteActivityHelper(appContext).startRemoteActivity(openAppIntent()).await()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
        return sent
    }

    private fun openAppIntent(): Intent =
        Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.parse(OPEN_URI))
            .setPackage(PACKAGE_ID)

    private fun downloadIntent(): Intent =
        Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.parse(DOWNLOAD_URI))

    private suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
        addListener({
            try {
                // get() does not block, because the listener runs only after the future completes.
                cont.resume(get())
            } catch (error: Exception) {
                cont.resumeWithException(error)
            }
        }, { runnable -> runnable.run() })
        // Cancelling the coroutine cancels the future too.
        cont.invokeOnCancellation { cancel(true) }
    }
}
