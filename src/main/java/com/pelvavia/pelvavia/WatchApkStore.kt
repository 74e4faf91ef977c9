package com.pelvavia.pelvavia

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Кеш частично принятого APK обновления: `pelvavia-update.apk` в cacheDir,
 * рядом `.meta` с sha и общим размером. Продолжение приёма возможно, только
 * если sha совпадает.
 */
object WatchApkStore {
    const val APK_NAME = "pelvavia-update.apk"
    private const val META_NAME = "pelvavia-update.meta"

    /** %cacheDir%/pelvavia-update.apk */
    fun apkFile(context: Context): File = File(context.cacheDir, APK_NAME)

    /**
     * Смещение для продолжения приёма по запросу «sha|total»: размер уже
     * принятого файла (не больше total), если sha совпадает с сохранённым.
     * Иначе — 0.
     */
    @Throws(IOException::class)
    fun offsetFor(context: Context, query: String): Long {
        val parts = query.split('|')
        val sha = parts.getOrElse(0) { "" }
        // "abc|1000" gives sha "abc" and total 1000. A missing or non-numeric total means starting
        // from 0.
        val total = parts.getOrElse(1) { "" }.toLongOrNull() ?: return 0L
        if (sha.isEmpty() || total <= 0L) return 0L
        val meta = metaFile(context)
        if (!meta.isFile) return 0L
        // Only the sha line of the meta is compared; the stored total is not checked.
        val storedSha = meta.readText().lineSequence().firstOrNull().orEmpty()
        if (storedSha != sha) return 0L
        val apk = apkFile(context)
        if (!apk.isFile) return 0L
        // If 1200 bytes are cached and total is 1000, the result is 1000.
        return apk.length().coerceIn(0L, total)
    }

    /**
     * Подготовить приём: при offset>0 файл должен быть ровно размера offset,
     * иначе исключение. При offset<=0 файл удаляется и приём идёт с нуля.
     * Записывает `.meta` с sha и общим размером.
     */
    fun prepare(context: Context, shaHex: String, total: Long, offset: Long): File {
        val apk = apkFile(context)
        if (offset <= 0L) {
            if (apk.exists()) apk.delete()
        } else if (!apk.isFile || apk.length() != offset) {
            // The caller's offset must equal the current file length exactly. On a mismatch the
            // old meta is left as it was.
            throw IllegalStateException("resume mismatch have=${apk.length()} want=$offset")
        }
        metaFile(context).writeText("$shaHex\n$total\n")
        return apk
    }

    /** Удаляет APK и `.meta`. */
    fun clear(context: Context) {
        apkFile(context).delete()
        metaFile(context).delete()
    }

    private fun metaFile(context: Context): File = File(context.cacheDir, META_NAME)
}
