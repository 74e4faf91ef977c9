/*
 * Installs an APK through a PackageInstaller session: the file's bytes are streamed into a new
 * full-install session, which is then committed with a broadcast PendingIntent aimed at
 * WatchInstallReceiver. The method returns once the commit is handed off, and the install result
 * reaches that receiver later. A failure while writing or committing abandons the session and
 * rethrows.
 */
package com.pelvavia.pelvavia

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

object ApkInstaller {
    private const val TAG = "PelvaViaApkInstaller"

    fun install(context: Context, apk: File) {
        // Fails with IllegalArgumentException for a missing, non-regular or zero-byte file, before
        // any session exists.
        require(apk.isFile && apk.length() > 0L) { "APK missing or empty: ${apk.absolutePath}" }

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            if (Build.VERSION.SDK_INT >= 34) setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE)
        }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            apk.inputStream().use { input ->
                session.openWrite("pelvavia_update", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // Forces the copied bytes to storage before the stream closes and the session
                    // is committed.
                    session.fsync(output)
                }
            }
            val callback = Intent(context, WatchInstallReceiver::class.java).apply {
                action = WatchInstallReceiver.ACTION_INSTALL_COMPLETE
            }
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct, and FLAG_MUTABLE lets the installer add its status extras to the
            // broadcast.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pending.intentSender)
            session.close()
            Log.i(TAG, "PackageInstaller session $sessionId committed (${apk.length()} bytes)")
        } catch (e: Exception) {
            // Drop the half-written session before passing the failure on
            runCatching { session.abandon() }
            throw e
        }
    }
}
