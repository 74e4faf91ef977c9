package com.pelvavia.pelvavia

/** The latest health readings of the running exercise; zero until a reading arrives. */
data class WearHealthMetrics(
    val heartRateBpm: Int = 0,
    val caloriesKcal: Int = 0,
    val distanceMeters: Double = 0.0,
)
