/*
 * Handles the status broadcast from a PackageInstaller session for the watch APK. On success it
 * clears the stored APK, notifies the user, reports "success" and republishes the version. A
 * pending user action launches the system confirmation screen. Every other status is shown and
 * reported as a failure.
 */
package com.pelvavia.pelvavia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class WatchInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such a broadcast takes the failure
        // branch.
        val status =
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )
        val message =
            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Watch APK installed successfully")
                WatchApkStore.clear(context.applicationContext)
                WatchUpdateNotifier.showInstallSuccess(context)
                WatchOtaReporter.send(context, "success")
                WatchVersionPublisher.publish(context.applicationContext)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmIntent = confirmIntent(intent)
                // Without the confirmation intent the install cannot be approved, so only a
                // failure notification is shown and nothing is sent through WatchOtaReporter.
                if (confirmIntent == null) {
                    Log.e(TAG, "PENDING_USER_ACTION without EXTRA_INTENT")
                    WatchUpdateNotifier.showInstallFailed(
                        context,
                        "Нет системного диалога установки",
                    )
                    return
                }
                // A receiver's context is not an activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirmIntent)
                    WatchUpdateNotifier.showInstalling(context)
                    WatchOtaReporter.send(context, "pending_user")
                    Log.i(TAG, "Started PackageInstaller confirmation UI")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start install confirmation", e)
                    WatchUpdateNotifier.showInstallFailed(
                        context,
                        e.message ?: "Не удалось открыть подтверждение",
                    )
                }
            }
            else -> {
                // For example, status 3 with no message shows "Ошибка установки (3)" and reports
                // "failed" with "status 3".
                Log.e(TAG, "Watch APK install failed: status=$status msg=$message")
                WatchUpdateNotifier.showInstallFailed(
                    context,
                    message ?: "Ошибка установки ($status)",
                )
                WatchOtaReporter.send(
                    context,
                    "failed",
                    message ?: "status $status",
                )
            }
        }
    }

    private fun confirmIntent(intent: Intent): Intent? {
        // API 33 and later use the typed getParcelableExtra overload, and older versions use the
        // deprecated untyped one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                Intent.EXTRA_INTENT,
                Intent::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    companion object {
        const val ACTION_INSTALL_COMPLETE =
            "com.pelvavia.pelvavia.WATCH_INSTALL_COMPLETE"
        private const val TAG = "WatchInstallReceiver"
    }
}
