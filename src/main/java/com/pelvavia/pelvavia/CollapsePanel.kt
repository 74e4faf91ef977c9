/*
 * Drives the panel's vertical collapse offset. The threshold overload springs the offset back to 0
 * when it sits above the threshold. Otherwise, both overloads slide the offset above the top edge,
 * call onCollapse, and then snap it back to 0.
 */
package com.pelvavia.pelvavia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

suspend fun collapsePanel(collapseOffset: Animatable<Float, AnimationVector1D>, threshold: Float, onCollapse: () -> Unit, panelHeightPx: MutableFloatState) {
    // Exit offsets are negative, so a value above the threshold means the drag has not gone far
    // enough up, and the bouncy spring returns it to rest without collapsing.
    if (collapseOffset.value > threshold) {
        collapseOffset.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 1500f))
        return
    }

    // A panel height of 180 px gives -240, and 300 px gives -300.
    val exitOffset = -panelHeightPx.floatValue.coerceAtLeast(240f)
    collapseOffset.animateTo(
        targetValue = exitOffset,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
    )
    onCollapse()
    // The reset comes after onCollapse, so the offset starts from 0 on the next use.
    collapseOffset.snapTo(0f)
}

/**
 * Уезжаем за верхний край на высоту панели (не меньше 240 px),
 * затем вызываем onCollapse и возвращаем смещение в 0.
 */
internal suspend fun collapsePanel(
    collapseOffset: Animatable<Float, AnimationVector1D>,
    onCollapse: () -> Unit,
    panelHeightPx: MutableFloatState,
) {
    val offscreen = -panelHeightPx.floatValue.coerceAtLeast(240f)
    // This is the same exit as the threshold overload, but over 260 ms instead of 220 and with no
    // spring-back branch.
    collapseOffset.animateTo(offscreen, tween(260, easing = FastOutSlowInEasing))
    onCollapse()
    collapseOffset.snapTo(0f)
}
