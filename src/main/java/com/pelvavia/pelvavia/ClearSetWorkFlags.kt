/*
 * Sets both set-work warning flags to false, the same way clearRestFlags resets the rest pair.
 */
package com.pelvavia.pelvavia

import androidx.compose.runtime.MutableState

/** Reset the set-work warning flags. */
internal fun clearSetWorkFlags(
    setWorkTenWarned: MutableState<Boolean>,
    setWorkDoneVibrated: MutableState<Boolean>,
) {
    setWorkTenWarned.value = false
    setWorkDoneVibrated.value = false
}
