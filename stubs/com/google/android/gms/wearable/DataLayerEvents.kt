// Stand-in for the Wearable Data Layer and the paired phone (Google Play services' Wearable
// service cannot run here): the nodes, messages and data items the clients carry.
package com.google.android.gms.wearable

import android.net.Uri
import java.io.Closeable

interface Node {
    val id: String
}

interface MessageEvent {
    val path: String
    val data: ByteArray
    val sourceNodeId: String
    val requestId: Int
}

interface DataItem {
    /** `wear://<node id><path>` */
    val uri: Uri
    val data: ByteArray?
}

interface DataEvent {
    val type: Int
    val dataItem: DataItem

    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer internal constructor(private val events: List<DataEvent>) :
    Iterable<DataEvent>,
    Closeable {
    override fun iterator(): Iterator<DataEvent> = events.iterator()

    override fun close() {}
}

class DataItemBuffer internal constructor(private val items: List<DataItem>) :
    Iterable<DataItem>,
    Closeable {
    override fun iterator(): Iterator<DataItem> = items.iterator()

    override fun close() {}
}
