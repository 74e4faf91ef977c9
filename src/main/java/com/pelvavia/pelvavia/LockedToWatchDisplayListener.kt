/*
 * Keeps a Compose int state in step with the rotation of the context's display, writing it on
 * every display change notice.
 */
package com.pelvavia.pelvavia

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Surface
import androidx.compose.runtime.MutableIntState

internal class LockedToWatchDisplayListener(
    private val context: Context,
    private val displayRotation: MutableIntState,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        // displayId is not checked, so a change on any display rereads this context's display; a
        // null display writes ROTATION_0.
        displayRotation.intValue = context.display?.rotation ?: Surface.ROTATION_0
    }

    override fun onDisplayRemoved(displayId: Int) {}
}
