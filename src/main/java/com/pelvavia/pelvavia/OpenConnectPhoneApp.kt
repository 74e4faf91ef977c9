/*
 * Uses the same launch-and-report flow as openChallengeApp, but writes the outcome into
 * buttonStatus instead of status.
 */
package com.pelvavia.pelvavia

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openConnectPhoneApp(
    context: Context,
    copy: WearCopy,
    buttonStatus: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val openedPhone = PhoneLauncher.openAppOrDownload(context)
        // A true result shows lookAtPhone, and false shows downloadPage.
        buttonStatus.value = if (openedPhone) copy.lookAtPhone else copy.downloadPage
    } catch (_: Exception) {
        buttonStatus.value = copy.openFailed
    } finally {
        // Clears busy after success or an exception alike.
        busy.value = false
    }
}
