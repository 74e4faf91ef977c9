// Stand-in for the Wearable Data Layer and the paired phone (Google Play services' Wearable
// service cannot run here): a data map is stored as its values, a java-serialized HashMap.
package com.google.android.gms.wearable

import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest(): PutDataRequest = PutDataRequest(path, dataMap.toByteArray())

    companion object {
        @JvmStatic
        fun create(path: String): PutDataMapRequest = PutDataMapRequest(path)
    }
}

class DataMap internal constructor() {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putLong(key: String, value: Long) {
        values[key] = value
    }

    internal fun toByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { it.writeObject(HashMap(values)) }
        return out.toByteArray()
    }
}

class PutDataRequest internal constructor(internal val path: String, internal val data: ByteArray) {
    // Items are delivered at once here, so urgent changes nothing.
    fun setUrgent(): PutDataRequest = this
}
