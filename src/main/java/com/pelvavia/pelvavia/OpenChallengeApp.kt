/*
 * Asks PhoneLauncher to open the app on the phone or a download page, then writes the matching
 * copy text into status.
 */
package com.pelvavia.pelvavia

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openChallengeApp(
    context: Context,
    copy: WearCopy,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val openedPhone = PhoneLauncher.openAppOrDownload(context)
        // A true result shows lookAtPhone, and false shows downloadPage.
        status.value = if (openedPhone) copy.lookAtPhone else copy.downloadPage
    } catch (_: Exception) {
        status.value = copy.openFailed
    } finally {
        // Runs after both outcomes, so busy is cleared even when the launch throws.
        busy.value = false
    }
}
