/*
 * Encodes and decodes the key-value maps sent over the watch connectivity paths as Java-serialized
 * HashMaps, and converts their loosely typed values into Kotlin types and exercise and challenge
 * items. decode reads one object through an ObjectInputStream that resolves only classes matching
 * a prefix allowlist. It returns an empty map on any failure instead of throwing. The as* helpers
 * accept a number or a numeric string alike, and the parse functions build on them, falling back
 * to zero or empty strings for missing fields.
 */
package com.pelvavia.pelvavia

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

object WatchCodec {
    const val MESSAGE_PATH = "watch_connectivity"
    const val DATA_PATH = "/watch_connectivity"
    const val PAUSE_CLOCK_PATH = "/pelvavia/pause_clock"

    val MESSAGE_PATHS = listOf(DATA_PATH, MESSAGE_PATH)

    private val ALLOWED_CLASS_PREFIXES =
        listOf("java.lang.", "java.util.", "java.math.", "kotlin.collections.")

    fun isConnectivityPath(path: String): Boolean {
        // trimStart removes every leading slash, so "watch_connectivity", "/watch_connectivity"
        // and "//watch_connectivity" all match, while "/watch_connectivity/x" does not.
        val normalized = path.trimStart('/')
        return normalized == MESSAGE_PATH.trimStart('/')
    }

    fun decode(bytes: ByteArray?): Map<String, Any?> {
        if (bytes == null || bytes.isEmpty()) return emptyMap()
        // Any exception, including InvalidClassException from the allowlist check or a truncated
        // stream, ends up here and becomes an empty map.
        return runCatching {
            object : ObjectInputStream(ByteArrayInputStream(bytes)) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (!isAllowedClass(desc.name)) {
                        throw InvalidClassException(desc.name, "Unsupported class")
                    }
                    return super.resolveClass(desc)
                }
            }.use { input ->
                val value = input.readObject()
                if (value is Map<*, *>) {
                    // Keys are stringified, so a null key becomes "null". If two keys stringify
                    // alike, such as Int 1 and "1", associate keeps the later entry.
                    value.entries.associate { (k, v) -> k.toString() to v }
                } else {
                    emptyMap()
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun isAllowedClass(name: String): Boolean {
        if (name.startsWith("[")) {
            val element = name.trimStart('[')
            if (element.length == 1) return true
            if (!element.startsWith("L") || !element.endsWith(";")) return false
            return isAllowedClass(element.substring(1, element.length - 1))
        }
        return ALLOWED_CLASS_PREFIXES.any { name.startsWith(it) }
    }

    fun encode(map: Map<String, Any?>): ByteArray {
        val out = ByteArrayOutputStream()
        ObjectOutputStream(out).use { stream ->
            stream.writeObject(HashMap<String, Any?>(map))
        }
        return out.toByteArray()
    }

    fun asBool(value: Any?): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", true) || value == "1"
            else -> false
        }

    /** Reads the paused state, preferring the integer paused_flag over the boolean paused. */
    fun asPaused(map: Map<String, Any?>): Boolean? {
        if (map.containsKey("paused_flag")) {
            // A present paused_flag overrides paused, even when its value is null or unparsable,
            // which reads as not paused; null is returned only when neither key exists.
            return (asInt(map["paused_flag"]) ?: 0) != 0
        }
        if (map.containsKey("paused")) {
            return asBool(map["paused"])
        }
        return null
    }

    fun asInt(value: Any?): Int? =
        when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

    fun asDouble(value: Any?): Double? =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }

    fun asLong(value: Any?): Long? =
        when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }

    fun parseExercises(raw: Any?): List<WearExerciseItem> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { entry ->
            val item = entry as? Map<*, *> ?: return@mapNotNull null
            val instructions = item["instructions"]?.toString().orEmpty()
            // A non-empty instruction_steps list wins. The free-text instructions are split only
            // when that list is missing or contains nothing but blanks.
            val instructionSteps =
                parseStringList(item["instruction_steps"])
                    .ifEmpty { splitInstructionSteps(instructions) }
            WearExerciseItem(
                index = asInt(item["index"]) ?: 0,
                name = item["name"]?.toString().orEmpty(),
                setsDone = asInt(item["sets_done"]) ?: 0,
                setsTotal = asInt(item["sets_total"]) ?: 0,
                imageUrl = item["image_url"]?.toString().orEmpty(),
                setsDetail = item["sets_detail"]?.toString().orEmpty(),
                measure = item["measure"]?.toString().orEmpty(),
                instructions = instructions,
                instructionSteps = instructionSteps,
                primaryMuscles = item["primary_muscles"]?.toString().orEmpty(),
                secondaryMuscles = item["secondary_muscles"]?.toString().orEmpty(),
                equipment = item["equipment"]?.toString().orEmpty(),
            )
        }
    }

    fun parseChallenges(raw: Any?): List<WearChallengeItem> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { entry ->
            val item = entry as? Map<*, *> ?: return@mapNotNull null
            WearChallengeItem(
                name = item["name"]?.toString().orEmpty(),
                currentReps = asInt(item["current_reps"]) ?: 0,
                targetReps = asInt(item["target_reps"]) ?: 0,
                progress = (asDouble(item["progress"]) ?: 0.0).coerceIn(0.0, 1.0),
            )
        }
    }

    private fun parseStringList(raw: Any?): List<String> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { it?.toString()?.trim()?.takeIf { s -> s.isNotEmpty() } }
    }

    private fun splitInstructionSteps(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        // Splits on LF or CRLF, strips a leading counter such as "1." or "2)" with its surrounding
        // whitespace, and drops empty lines, so "1. Lie down\r\n\r\n2) Relax" becomes ["Lie down",
        // "Relax"].
        return raw.split(Regex("\\r?\\n")).map { it.replace(Regex("^\\s*\\d+[.)]\\s*"), "").trim() }
            .filter { it.isNotEmpty() }
    }
}
