/*
 * Holds one exercise's display data as plain values. Every field has a default, so an instance can
 * be built from partial data, with any unset text left empty.
 */
package com.pelvavia.pelvavia

data class WearExerciseItem(
    val index: Int = 0,
    val name: String = "",
    val setsDone: Int = 0,
    val setsTotal: Int = 0,
    val imageUrl: String = "",
    val setsDetail: String = "",
    val measure: String = "",
    val instructions: String = "",
    val instructionSteps: List<String> = emptyList(),
    val primaryMuscles: String = "",
    val secondaryMuscles: String = "",
    val equipment: String = ""
)
