/*
 * Dispatches incoming watch traffic. Messages are matched by path against the version request,
 * update notice, OTA query and OTA commit paths before falling through to the connectivity check
 * handled by PhoneBridge. Data changes and peer connections go straight to PhoneBridge.
 */
package com.pelvavia.pelvavia

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.WearableListenerService

/**
 * Routes Wear OS messages and data events from the watch to the phone-side handlers.
 */
class WatchCompanionListenerService : WearableListenerService() {

    override fun onPeerConnected(node: Node) {
        runCatching { PhoneBridge.get(this).start() }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // Every message branch runs inside runCatching, so an exception from any handler is
        // dropped and the callback returns normally. Paths that match no branch are ignored.
        runCatching {
            when {
                messageEvent.path == REQUEST_VERSION_PATH -> {
                    WatchVersionPublisher.publish(this, messageEvent.sourceNodeId)
                }
                messageEvent.path == UPDATE_AVAILABLE_PATH -> {
                    // The payload is read as UTF-8 and trimmed, and an empty version string
                    // produces no notification.
                    val targetVersion =
                        messageEvent.data.decodeToString().trim()
                    if (targetVersion.isNotEmpty()) {
                        WatchUpdateNotifier.showUpdateAvailable(this, targetVersion)
                    }
                }
                messageEvent.path == WatchOtaReporter.QUERY_PATH -> {
                    val offset = WatchApkStore.offsetFor(this, messageEvent.data.decodeToString())
                    WatchOtaReporter.replyQuery(this, messageEvent.sourceNodeId, offset)
                }
                messageEvent.path == WatchOtaReporter.COMMIT_PATH -> {
                    // Install failures are reported with status "failed" and the exception
                    // message, or "install failed" when the exception has none.
                    runCatching { WatchApkInstallService.installExisting(this) }
                        .onFailure { error ->
                            WatchOtaReporter.send(
                                this,
                                "failed",
                                error.message ?: "install failed",
                            )
                        }
                }
                WatchCodec.isConnectivityPath(messageEvent.path) -> {
                    PhoneBridge.get(this).onMessageReceived(messageEvent)
                }
            }
        }
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        PhoneBridge.get(this).onDataChanged(dataEvents)
    }

    companion object {
        const val REQUEST_VERSION_PATH = "/pelvavia/request_watch_version"
        const val UPDATE_AVAILABLE_PATH = "/pelvavia/update_available"
    }
}
