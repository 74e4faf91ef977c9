/*
 * Sets both rest flags to false so restWarnings can vibrate again on the next rest.
 */
package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableState

/** Reset the rest warning flags. */
internal fun clearRestFlags(
    restTenWarned: MutableState<Boolean>,
    restDoneVibrated: MutableState<Boolean>,
) {
    restTenWarned.value = false
    restDoneVibrated.value = false
}
