/*
 * Moves the collapse offset straight to next with no animation.
 */
package com.pelvavia.pelvavia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapCollapseOffset(collapseOffset: Animatable<Float, AnimationVector1D>, next: Float): Unit = collapseOffset.snapTo(next)
