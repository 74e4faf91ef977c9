/*
 * Chooses the tap action: tapping the current exercise opens its set, and tapping any other
 * exercise selects it.
 */
package com.pelvavia.pelvavia

internal fun HubExerciseClick(
    item: WearExerciseItem,
    state: WearWorkoutUiState,
    onOpenSet: () -> Unit,
    onSelectExercise: (Int) -> Unit,
): () -> Unit = {
    if (item.index == state.exerciseIndex) onOpenSet() else onSelectExercise(item.index)
}
