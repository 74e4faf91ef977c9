/*
 * Turns a per-exercise key function into a key lambda that looks items up by index.
 */
package com.pelvavia.pelvavia

internal fun HubItemKey(items: List<WearExerciseItem>, key: (WearExerciseItem) -> Any): (Int) -> Any = { index -> key(items[index]) }
