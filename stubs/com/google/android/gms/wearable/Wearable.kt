// Stand-in for the Wearable Data Layer and the paired phone (Google Play services' Wearable
// service cannot run here): the clients hand everything to StandInPhone, in memory.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.InputStream

object Wearable {
    @JvmStatic
    fun getMessageClient(context: Context): MessageClient = MessageClient()

    @JvmStatic
    fun getDataClient(context: Context): DataClient = DataClient()

    @JvmStatic
    fun getNodeClient(context: Context): NodeClient = NodeClient()

    @JvmStatic
    fun getChannelClient(context: Context): ChannelClient = ChannelClient()
}

class MessageClient internal constructor() {
    fun interface OnMessageReceivedListener {
        fun onMessageReceived(messageEvent: MessageEvent)
    }

    fun addListener(listener: OnMessageReceivedListener): Task<Void?> {
        StandInPhone.messageListeners += listener
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> =
        Tasks.forResult(StandInPhone.messageListeners.remove(listener))

    /** Fails when no connected node has [nodeId]. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> =
        StandInPhone.receive(nodeId, path, data)
}

class DataClient internal constructor() {
    fun interface OnDataChangedListener {
        fun onDataChanged(dataEvents: DataEventBuffer)
    }

    fun addListener(listener: OnDataChangedListener): Task<Void?> {
        StandInPhone.dataListeners += listener
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnDataChangedListener): Task<Boolean> =
        Tasks.forResult(StandInPhone.dataListeners.remove(listener))

    /** Every item the watch and the phone put. */
    val dataItems: Task<DataItemBuffer>
        get() = Tasks.forResult(DataItemBuffer(StandInPhone.snapshot()))

    fun putDataItem(request: PutDataRequest): Task<DataItem> =
        Tasks.forResult(StandInPhone.putFromWatch(request.path, request.data))
}

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(StandInPhone.connectedNodes)

    /**
     * The phone's Wear OS companion app, which RemoteActivityHelper hands its remote intents to;
     * empty for a node that is not connected, as RemoteActivityHelper expects.
     */
    fun getCompanionPackageForNode(nodeId: String): Task<String> =
        Tasks.forResult(if (StandInPhone.connectedNodes.any { it.id == nodeId }) WEAR_OS_APP else "")

    private companion object {
        const val WEAR_OS_APP = "com.google.android.wearable.app"
    }
}

class ChannelClient internal constructor() {
    interface Channel {
        val nodeId: String
        val path: String
    }

    fun getInputStream(channel: Channel): Task<InputStream> = StandInPhone.inputStream(channel)
}
