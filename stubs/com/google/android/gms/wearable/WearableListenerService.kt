// Stand-in for the Wearable Data Layer and the paired phone (Google Play services' Wearable
// service cannot run here): the host's binding is played by the test or run, which builds the
// service and calls its callbacks.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(messageEvent: MessageEvent) {}

    open fun onDataChanged(dataEvents: DataEventBuffer) {}

    open fun onPeerConnected(node: Node) {}

    open fun onChannelOpened(channel: ChannelClient.Channel) {}
}
