/*
 * Returns a lambda that draws items[index] as a ChallengeProgressCard; an index outside the list
 * throws.
 */
package com.pelvavia.pelvavia

import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope

internal fun ChallengesIdleItemContent(items: List<WearChallengeItem>): @Composable ScalingLazyListItemScope.(Int) -> Unit = { index ->
    ChallengeProgressCard(items[index])
}
