/*
 * Renders one row of a Wear scaling list for a workout hub: an exercise pill for items[index],
 * plus a skip link for the current unfinished exercise. The class holds the list, the workout
 * state, the text and the callbacks, so Content only needs the row index. The pill's tap action
 * comes from HubExerciseClick, while the skip link calls onSkipExercise directly.
 */
package com.pelvavia.pelvavia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Text

internal class HubExerciseItemContent(
    private val items: List<WearExerciseItem>,
    private val state: WearWorkoutUiState,
    private val copy: WearCopy,
    private val onOpenSet: () -> Unit,
    private val onSelectExercise: (Int) -> Unit,
    private val onSkipExercise: () -> Unit,
) {
    @Composable
    fun ScalingLazyListItemScope.Content(index: Int) {
        // index must be a valid position in items; the list position and item.index are separate
        // values.
        val item = items[index]
        // The current exercise is matched by the item's own index field, not by its list position.
        val isCurrent = item.index == state.exerciseIndex
        // An item with zero total sets is never done; 3 of 3 sets is done, 2 of 3 is not.
        val isDone = item.setsTotal > 0 && item.setsDone >= item.setsTotal
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ExercisePill(
                name = item.name,
                imageUrl = item.imageUrl,
                setsDone = item.setsDone,
                setsTotal = item.setsTotal,
                setsDetail = item.setsDetail,
                copy = copy,
                isCurrent = isCurrent,
                isDone = isDone,
                action = remember(item, state, onOpenSet, onSelectExercise) {
                    // Tapping the current exercise opens its set, any other one switches to it
                    HubExerciseClick(item, state, onOpenSet, onSelectExercise)
                },
            )

            // The skip link appears only when all three conditions hold, with a 4 dp gap below the
            // pill.
            if (isCurrent && !isDone && canSkipExercise(state)) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = copy.skipExercise,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onSkipExercise)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = TealOnDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
