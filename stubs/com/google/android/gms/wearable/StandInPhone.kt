// Stand-in for the Wearable Data Layer and the paired phone: Google Play services' Wearable
// service cannot run here, so this object keeps the link in memory and plays the phone's side,
// driven by the tests and the start command.
package com.google.android.gms.wearable

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object StandInPhone {
    const val NODE_ID = "phone-node"

    /** The watch's own node, the authority of the data items it puts. */
    private const val LOCAL_NODE_ID = "watch-node"

    class SentMessage(val nodeId: String, val path: String, val data: ByteArray)

    private val nodes = CopyOnWriteArrayList<Node>()
    private val sent = CopyOnWriteArrayList<SentMessage>()
    // Keyed by item uri; guarded by itself.
    private val items = LinkedHashMap<Uri, DataItem>()
    private val requestIds = AtomicInteger()
    internal val messageListeners = CopyOnWriteArraySet<MessageClient.OnMessageReceivedListener>()
    internal val dataListeners = CopyOnWriteArraySet<DataClient.OnDataChangedListener>()

    /** A connected phone node appears. */
    fun connect(nodeId: String = NODE_ID) {
        if (nodes.none { it.id == nodeId }) nodes += PhoneNode(nodeId)
    }

    /** No connected nodes remain. */
    fun disconnect() {
        nodes.clear()
    }

    /** Snapshot of the messages the watch sent, on any path. */
    val sentMessages: List<SentMessage>
        get() = sent.toList()

    /** Builds a message from the phone without delivering it (for a service the test calls). */
    fun message(path: String, data: ByteArray, fromNodeId: String = NODE_ID): MessageEvent =
        PhoneMessage(path, data, fromNodeId, requestIds.incrementAndGet())

    /** Delivers a message from the phone to every MessageClient listener. */
    fun sendMessage(path: String, data: ByteArray, fromNodeId: String = NODE_ID) {
        val event = message(path, data, fromNodeId)
        messageListeners.forEach { it.onMessageReceived(event) }
    }

    /** Stores a data item of the phone and delivers the change; returns a buffer of that change. */
    fun putDataItem(path: String, data: ByteArray): DataEventBuffer =
        DataEventBuffer(listOf(Changed(put(NODE_ID, path, data))))

    /** The last item put at [path], by the watch or the phone. */
    fun dataItem(path: String): DataItem? =
        synchronized(items) { items.values.lastOrNull { it.uri.path == path } }

    /** A channel from the phone whose input stream yields [bytes]. */
    fun openChannel(path: String, bytes: ByteArray, fromNodeId: String = NODE_ID): ChannelClient.Channel =
        PhoneChannel(fromNodeId, path, bytes)

    /** Disconnects and forgets messages, items and listeners. */
    fun reset() {
        disconnect()
        sent.clear()
        synchronized(items) { items.clear() }
        messageListeners.clear()
        dataListeners.clear()
    }

    // The watch's side, called by the clients.

    internal val connectedNodes: List<Node>
        get() = nodes.toList()

    internal fun receive(nodeId: String, path: String, data: ByteArray): Task<Int> {
        if (nodes.none { it.id == nodeId }) {
            return Tasks.forException(IllegalStateException("node $nodeId is not connected"))
        }
        sent += SentMessage(nodeId, path, data)
        return Tasks.forResult(requestIds.incrementAndGet())
    }

    internal fun putFromWatch(path: String, data: ByteArray): DataItem = put(LOCAL_NODE_ID, path, data)

    internal fun snapshot(): List<DataItem> = synchronized(items) { items.values.toList() }

    internal fun inputStream(channel: ChannelClient.Channel): Task<InputStream> =
        if (channel is PhoneChannel) {
            Tasks.forResult(ByteArrayInputStream(channel.bytes))
        } else {
            Tasks.forException(IllegalArgumentException("unknown channel ${channel.path}"))
        }

    /** Stores the item (replacing one at the same uri) and tells every DataClient listener. */
    private fun put(nodeId: String, path: String, data: ByteArray): DataItem {
        val uri = Uri.Builder().scheme("wear").authority(nodeId).path(path).build()
        val item = StoredItem(uri, data)
        synchronized(items) {
            items.remove(uri)
            items[uri] = item
        }
        dataListeners.forEach { it.onDataChanged(DataEventBuffer(listOf(Changed(item)))) }
        return item
    }

    private class PhoneNode(override val id: String) : Node

    private class PhoneMessage(
        override val path: String,
        override val data: ByteArray,
        override val sourceNodeId: String,
        override val requestId: Int,
    ) : MessageEvent

    private class StoredItem(override val uri: Uri, override val data: ByteArray?) : DataItem

    private class Changed(override val dataItem: DataItem) : DataEvent {
        override val type: Int = DataEvent.TYPE_CHANGED
    }

    private class PhoneChannel(
        override val nodeId: String,
        override val path: String,
        val bytes: ByteArray,
    ) : ChannelClient.Channel
}
