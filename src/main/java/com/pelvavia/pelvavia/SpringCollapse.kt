/*
 * Springs the collapse offset back to 0 with the same spring CollapsePanel uses when the threshold
 * is not passed.
 */
package com.pelvavia.pelvavia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun springCollapse(collapseOffset: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.5 lets the offset overshoot 0 briefly before settling.
    collapseOffset.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
