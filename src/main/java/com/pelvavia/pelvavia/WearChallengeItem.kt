/*
 * Holds one challenge's name, current and target reps, and progress, defaulting to empty or zero.
 */
package com.pelvavia.pelvavia

data class WearChallengeItem(
    val name: String = "",
    val currentReps: Int = 0,
    val targetReps: Int = 0,
    val progress: Double = 0.0
)
