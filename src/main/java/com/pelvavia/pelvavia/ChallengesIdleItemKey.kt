/*
 * Turns a per-challenge key function into a key lambda that looks items up by index.
 */
package com.pelvavia.pelvavia

internal fun ChallengesIdleItemKey(items: List<WearChallengeItem>, key: (WearChallengeItem) -> Any): (Int) -> Any = { index -> key(items[index]) }
