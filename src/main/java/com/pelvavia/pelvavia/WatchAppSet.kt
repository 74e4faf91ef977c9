/*
 * Draws the screens of the active set: the rest and set-work countdowns, the set entry screen with
 * its adjusters, and the instructions panel shown over that screen. The two countdowns share
 * TimerRing and differ only in their title, their total and their buttons. Reps, weight and
 * duration are never held here: each adjuster works out the next value from the current state and
 * passes it to a callback, so the shown value changes only once the caller's state changes.
 * InstructionsPanel connects to the list's nested scrolling. Upward drag the list cannot use moves
 * the panel's offset, a downward drag brings a lifted panel back first, and on release the fling
 * handling either springs the panel back or hands it to collapsePanel.
 */
package com.pelvavia.pelvavia

import android.content.pm.PackageManager
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.CompactButton
import androidx.wear.compose.material.Text
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Steps of the weight and duration adjusters. */
private const val WEIGHT_STEP_KG = 2.5
/**
 * With 5 s steps a 30 s duration goes to 25 or 35; with 2.5 kg steps 10.0 kg goes to 7.5 or 12.5.
 */
private const val DURATION_STEP_SEC = 5

/** The rest countdown: −15 shortens, ✓ skips, +15 extends. */
@Composable
internal fun RestView(
    copy: WearCopy,
    restSeconds: Int,
    restTotal: Int,
    onShortenRest: () -> Unit,
    onSkipRest: () -> Unit,
    onExtendRest: () -> Unit,
) {
    // The ring runs against restTotal, so extending or shortening the rest changes how full it is
    // for the same remaining seconds.
    TimerRing(copy.restShort, restSeconds, restTotal) {
        CompactButton(onClick = onShortenRest, colors = ButtonDefaults.secondaryButtonColors(), content = minusFifteenLabel)
        Button(onClick = onSkipRest, colors = checkColors(), content = checkLabel)
        CompactButton(onClick = onExtendRest, colors = ButtonDefaults.secondaryButtonColors(), content = plusFifteenLabel)
    }
}

/** The set-work countdown: × skips the timed set, ✓ finishes it now. */
@Composable
internal fun SetWorkView(
    copy: WearCopy,
    setWorkSeconds: Int,
    setWorkDurationSec: Int,
    onSkipSetWork: () -> Unit,
    onFinishSetWork: () -> Unit,
) {
    // The ring here runs against the set's own duration instead of a rest total.
    TimerRing(copy.setWorkShort, setWorkSeconds, setWorkDurationSec) {
        Button(onClick = onSkipSetWork, colors = ButtonDefaults.secondaryButtonColors(), content = closeLabel)
        Button(onClick = onFinishSetWork, colors = checkColors(), content = checkLabel)
    }
}

/** A dark teal under the white ✓, so the mark stays readable. */
@Composable
private fun checkColors() = ButtonDefaults.primaryButtonColors(backgroundColor = Color(0xFF00796B))

/** A countdown inside a ring that empties as the seconds run out of total. */
@Composable
private fun TimerRing(title: String, seconds: Int, total: Int, buttons: @Composable RowScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The ring's fill is the remaining share, for example 45 of 60 s gives 0.75. A total of 0
        // shows an empty ring instead of dividing by zero.
        CircularProgressIndicator(
            progress = if (total > 0) seconds.toFloat() / total else 0f,
            modifier = Modifier.fillMaxSize().padding(3.dp),
            indicatorColor = TealOnDark,
            strokeWidth = 6.dp,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, fontSize = 14.sp, color = Color.LightGray)
            // The large clock shows the remaining seconds in minutes and seconds form.
            Text(formatClock(seconds), fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = buttons,
            )
        }
    }
}

/**
 * The current set: exercise (a tap opens the hub), set number and elapsed clock, the adjusters the
 * phone asks for, previous / start / complete / next, health readings and the menu.
 */
@Composable
internal fun SetView(
    state: WearWorkoutUiState,
    healthUi: WearHealthMetrics,
    copy: WearCopy,
    elapsedSec: Int,
    onNavigate: (WatchScreen) -> Unit,
    onCompleteSet: (Int?, Double?, Int?) -> Unit,
    onAddReps: (Int) -> Unit,
    onAddWeight: (Double?) -> Unit,
    onAddDuration: (Int) -> Unit,
    onStartSetWork: (Int) -> Unit,
    onPhoneNavigate: (String) -> Unit,
    onRequestHealthPermissions: () -> Unit,
) {
    val context = LocalContext.current
    // The permission check runs again on every recomposition. If even one required permission is
    // missing, the hint chip further down appears.
    val permissionMissing = WorkoutHealthTracker.requiredPermissions().any { perm ->
        ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
    }
    // These zero defaults exist only for the adjusters' arithmetic; the weight text and the
    // complete button still read the nullable state values.
    val reps = state.reps ?: 0
    val weight = state.weightKg ?: 0.0
    ScalingLazyColumn(Modifier.fillMaxSize()) {
        item {
            // Tapping the exercise name opens the hub.
            Text(
                state.exercise,
                Modifier.clickable { onNavigate(WatchScreen.Hub) }.padding(4.dp),
                color = TealOnDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
        item {
            Text(
                "${copy.setLabel(state.setNumber, state.setsTotal)} · ${formatClock(elapsedSec)}",
                fontSize = 13.sp,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // "prev" and "next" are sent to the phone as plain strings; this screen does not
                // move between sets by itself.
                CompactButton(onClick = { onPhoneNavigate("prev") }, colors = ButtonDefaults.secondaryButtonColors()) {
                    Text("‹", fontSize = 20.sp)
                }
                // A timed set starts its countdown with the play arrow.
                if (state.showDuration || state.durationSec > 0) {
                    // The countdown is started with the current durationSec, which can be 0 when
                    // the phone asks for a duration but none has been set yet.
                    Button(
                        onClick = { onStartSetWork(state.durationSec) },
                        Modifier.testTag("start_set_work"),
                        colors = ButtonDefaults.secondaryButtonColors(),
                        content = playArrowLabel,
                    )
                }
                // Reps and weight go out as they are, nulls included; a duration goes out only
                // when it is positive. The button is disabled once the set is completed.
                Button(
                    onClick = { onCompleteSet(state.reps, state.weightKg, state.durationSec.takeIf { it > 0 }) },
                    enabled = !state.completed,
                    colors = checkColors(),
                    content = checkLabel,
                )
                CompactButton(onClick = { onPhoneNavigate("next") }, colors = ButtonDefaults.secondaryButtonColors()) {
                    Text("›", fontSize = 20.sp)
                }
            }
        }
        if (state.completed) {
            item { Text(copy.done, color = TealOnDark, fontSize = 13.sp) }
        }
        if (state.showReps) {
            // The minus step stops at zero, so 0 reps stays 0; plus adds one with no upper bound.
            item { Adjuster("reps", copy.reps(reps), { onAddReps((reps - 1).coerceAtLeast(0)) }, { onAddReps(reps + 1) }) }
        }
        if (state.showWeight) {
            item {
                // A null weight shows "–". Its minus step works from 0.0, so it sends null, and
                // its plus step sends 2.5. From 2.5 the minus step gives 0.0, which is sent as
                // null.
                Adjuster(
                    "weight",
                    state.weightKg?.let { copy.weight(it) } ?: "–",
                    // Going down to zero clears the weight.
                    { onAddWeight((weight - WEIGHT_STEP_KG).takeIf { it > 0.0 }) },
                    { onAddWeight(weight + WEIGHT_STEP_KG) },
                )
            }
        }
        // The duration label and its adjuster appear only when the phone asks for a duration; the
        // minus step floors at 0, so 3 s goes to 0.
        if (state.showDuration) {
            item { Text(copy.duration, fontSize = 11.sp, color = Color.LightGray) }
            item {
                Adjuster(
                    "duration",
                    copy.duration(state.durationSec),
                    { onAddDuration((state.durationSec - DURATION_STEP_SEC).coerceAtLeast(0)) },
                    { onAddDuration(state.durationSec + DURATION_STEP_SEC) },
                )
            }
        }
        item {
            // A heart rate of 0 or below shows "--". The distance part is null unless the state
            // asks for it, and listOfNotNull drops it then.
            val parts = listOfNotNull(
                "♥ " + (healthUi.heartRateBpm.takeIf { it > 0 }?.toString() ?: "--"),
                copy.kcal(healthUi.caloriesKcal),
                if (state.showDistance) copy.distanceMeters(healthUi.distanceMeters) else null,
            )
            Text(parts.joinToString("  ·  "), fontSize = 12.sp, color = Color.LightGray)
        }
        if (permissionMissing) {
            item {
                Chip(
                    onClick = onRequestHealthPermissions,
                    label = { Text(copy.hrPermissionHint, fontSize = 12.sp, maxLines = 2) },
                    colors = ChipDefaults.secondaryChipColors(),
                )
            }
        }
        // The menu chip closes the list, so the menu is always reachable by scrolling to the end.
        item { ActionChip(copy.menu, { onNavigate(WatchScreen.Menu) }, secondary = true) }
    }
}

/** − value +; tags "<name>-" and "<name>+" name the buttons. */
@Composable
private fun Adjuster(name: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The "$name-" and "$name+" tags put the adjuster's name on each button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CompactButton(onClick = onMinus, Modifier.testTag("$name-"), colors = ButtonDefaults.secondaryButtonColors()) {
            Text("−", fontSize = 18.sp)
        }
        // The fixed 84 dp width keeps the two buttons in place as the value text gets longer or
        // shorter.
        Text(value, Modifier.width(84.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        CompactButton(onClick = onPlus, Modifier.testTag("$name+"), colors = ButtonDefaults.secondaryButtonColors()) {
            Text("+", fontSize = 18.sp)
        }
    }
}

/**
 * The exercise's instructions over its set. The list scrolls first; a swipe up past its end lifts
 * the panel, and on release [collapsePanel] either slides it away (then [onCollapse]) or springs it
 * back. A tap on "› к подходу" collapses it at once.
 */
@Composable
internal fun InstructionsPanel(item: WearExerciseItem, copy: WearCopy, onCollapse: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The offset is 0 while the panel rests and negative while it is lifted, in pixels.
    val offset = remember { Animatable(0f) }
    // The panel height comes from onSizeChanged further down and sets the collapse threshold on
    // release.
    val panelHeightPx = remember { mutableFloatStateOf(0f) }
    // The connection below is remembered once, so it reads onCollapse through this updated state
    // and always calls the latest lambda.
    val collapse = rememberUpdatedState(onCollapse)
    val connection = remember {
        object : NestedScrollConnection {
            // Undispatched, so the offset has moved before the next delta arrives.
            private fun moveTo(next: Float) {
                scope.launch(start = CoroutineStart.UNDISPATCHED) { snapCollapseOffset(offset, next) }
            }

            // A drag down first brings a lifted panel back before the list scrolls.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // The panel takes a drag only while it is lifted and the drag goes down, capped at
                // 0. For example, at −50 a drag of +80 moves it to 0 and uses 50, and the other 30
                // is left for the list.
                if (offset.value >= 0f || available.y <= 0f) return Offset.Zero
                val next = (offset.value + available.y).coerceAtMost(0f)
                val used = next - offset.value
                moveTo(next)
                return Offset(0f, used)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Upward drag that the list could not use, from user input only, moves the panel
                // by the full amount and is all consumed, so the list does not overscroll.
                if (available.y >= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
                moveTo(offset.value + available.y)
                return Offset(0f, available.y)
            }

            // On release a lifted panel goes away past a quarter of its height, or a fling down
            // puts it back.
            override suspend fun onPreFling(available: Velocity): Velocity {
                // A panel at rest leaves the fling to the list untouched.
                if (offset.value >= 0f) return Velocity.Zero
                if (available.y > 0f) {
                    springCollapse(offset)
                } else {
                    // The threshold is a quarter of the height above rest: a 400 px panel uses
                    // −100.
                    collapsePanel(offset, -panelHeightPx.floatValue / 4f, collapse.value, panelHeightPx)
                }
                // The whole velocity is reported as used, so the list does not also fling while
                // the panel settles.
                return available
            }
        }
    }
    // onSizeChanged sits before offset, so the measured height is the panel's own and not the
    // shifted one. The background is applied after the offset, so the black fill moves with the
    // panel.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { panelHeightPx.floatValue = it.height.toFloat() }
            .offset { IntOffset(0, offset.value.roundToInt()) }
            .background(Color.Black)
            .nestedScroll(connection)
            .testTag("instructions"),
    ) {
        ScalingLazyColumn(Modifier.fillMaxSize()) {
            item { Text(copy.instructionsTitle, color = TealOnDark, fontSize = 12.sp) }
            item { Text(item.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
            // With no steps a notice is shown; otherwise the steps are numbered from 1, so step
            // index 0 reads "1. ...".
            if (item.instructionSteps.isEmpty()) {
                item { Text(copy.noInstructions, fontSize = 13.sp, textAlign = TextAlign.Center) }
            }
            items(item.instructionSteps.size) { i ->
                Text("${i + 1}. ${item.instructionSteps[i]}", Modifier.fillMaxWidth().padding(horizontal = 16.dp), fontSize = 13.sp)
            }
            // The muscle and equipment rows are listed only for values that are not blank.
            listOf(
                copy.primaryMusclesLabel to item.primaryMuscles,
                copy.secondaryMusclesLabel to item.secondaryMuscles,
                copy.equipmentLabel to item.equipment,
            ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label, fontSize = 11.sp, color = Color.LightGray)
                        Text(value, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            item {
                // The chip calls the collapsePanel overload without a threshold from a new
                // coroutine.
                ActionChip(copy.swipeToSet, { scope.launch { collapsePanel(offset, collapse.value, panelHeightPx) } })
            }
        }
    }
}
