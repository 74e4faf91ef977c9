/*
 * Draws the watch screens that sit around the set itself: the finished summary, the idle screen
 * with its open-on-phone buttons and challenge cards, the exercise hub and the workout menu. Each
 * screen reads the shared WearWorkoutUiState and takes its texts from a WearCopy. It reports taps
 * only through the callbacks it is given, so the caller that holds the WatchScreen decides every
 * move between Hub, Menu and SetEntry. The idle screen keeps a status text and a busy flag for
 * each of its buttons in remembered state and hands those same state objects to the open calls it
 * launches. canSkipExercise decides whether the menu offers the skip entry.
 */
package com.pelvavia.pelvavia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch

/** Skipping needs an active workout with another exercise to move on to. */
internal fun canSkipExercise(state: WearWorkoutUiState): Boolean = state.active && state.exercisesCount > 1

/** The summary of the workout that just finished; OK closes it. */
@Composable
internal fun FinishedScreen(state: WearWorkoutUiState, copy: WearCopy, onDismissFinished: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(copy.workoutFinishedTitle, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A blank session name falls back to the generic workout word, so the line under the title
        // is never empty.
        Text(state.session.ifBlank { copy.workout }, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2)
        Text(formatClock(state.finishedElapsedSec), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = TealOnDark)
        // The calorie total kept when the workout finished, formatted through the locale's kcal
        // text.
        Text(copy.kcal(state.finishedCalories), fontSize = 14.sp)
        ActionChip(copy.ok, onDismissFinished)
    }
}

/**
 * No active workout: the connection status, the hint and a button to open the phone app, and the
 * challenges the phone sent with their own button.
 */
@Composable
internal fun IdleScreen(state: WearWorkoutUiState, copy: WearCopy) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The phone button and the challenge button each get their own status and busy pair, so a
    // pending open on one leaves the other enabled. The pairs are remembered, so they survive
    // recomposition but start again empty and idle when the idle screen leaves composition.
    val phoneStatus = remember { mutableStateOf("") }
    val phoneBusy = remember { mutableStateOf(false) }
    val challengeStatus = remember { mutableStateOf("") }
    val challengeBusy = remember { mutableStateOf(false) }
    val challenges = state.challenges
    ScalingLazyColumn(Modifier.fillMaxSize()) {
        item { Text(state.status, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
        item { Text(copy.openPhoneHint, fontSize = 12.sp, textAlign = TextAlign.Center, color = Color.LightGray) }
        item {
            // OpenOnPhone marks the pair busy before this lambda runs, and the launched call
            // receives the same state objects so it can write its outcome under the button.
            OpenOnPhone(copy, phoneStatus, phoneBusy) {
                scope.launch { openConnectPhoneApp(context, copy, phoneStatus, phoneBusy) }
            }
        }
        // The challenges title, the cards and the second open button appear only when the phone
        // has sent at least one challenge.
        if (challenges.isNotEmpty()) {
            item { Text(copy.challengesTitle, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = TealOnDark) }
            // One lazy item per challenge, with the challenge name given as the key selector and
            // each card's content supplied by the item-content object built from the same list.
            items(
                challenges.size,
                key = ChallengesIdleItemKey(challenges) { it.name },
                itemContent = ChallengesIdleItemContent(challenges),
            )
            item {
                OpenOnPhone(copy, challengeStatus, challengeBusy) {
                    scope.launch { openChallengeApp(context, copy, challengeStatus, challengeBusy) }
                }
            }
        }
    }
}

/** The open-on-phone button, disabled while busy, with the outcome under it. */
@Composable
private fun OpenOnPhone(copy: WearCopy, status: MutableState<String>, busy: MutableState<Boolean>, open: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Setting busy before open() disables the chip on the next recomposition, so a quick
        // second tap cannot start another open while the first is still pending.
        ActionChip(copy.openOnPhone, { busy.value = true; open() }, enabled = !busy.value)
        // An empty status means no outcome yet, so nothing is drawn under the chip.
        if (status.value.isNotEmpty()) Text(status.value, fontSize = 12.sp, color = TealOnDark)
    }
}

/** A challenge: name, reps done of the target, and a bar filled by its progress. */
@Composable
internal fun ChallengeProgressCard(item: WearChallengeItem) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF202124))
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(item.name, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The raw counts, for example 12/50, with no formatting or capping.
        Text("${item.currentReps}/${item.targetReps}", fontSize = 12.sp, color = TealOnDark)
        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.DarkGray)) {
            // The inner bar takes the progress as a fraction of the track's width: a progress of
            // 0.4 fills 40 percent of it.
            Box(Modifier.fillMaxWidth(item.progress.toFloat()).fillMaxHeight().background(TealOnDark))
        }
    }
}

/** The workout's exercises; the header chip leads back to the current set. */
@Composable
internal fun HubScreen(
    state: WearWorkoutUiState,
    copy: WearCopy,
    onNavigate: (WatchScreen) -> Unit,
    onSwitchExercise: (Int) -> Unit,
    onSkipExercise: () -> Unit,
) {
    val items = state.exercises
    // One lambda serves both the header chip and the per-exercise content, so every way back to
    // the set navigates the same way.
    val openSet = { onNavigate(WatchScreen.SetEntry) }
    val content = HubExerciseItemContent(items, state, copy, openSet, onSwitchExercise, onSkipExercise)
    ScalingLazyColumn(Modifier.fillMaxSize()) {
        item {
            // The header shows "‹" followed by the current set label and leads back to the set
            // entry screen.
            ActionChip(
                "‹ " + copy.setLabel(state.setNumber, state.setsTotal),
                openSet,
                secondary = true,
            )
        }
        // Items are keyed by exercise index, and each row is drawn by the content object's Content
        // with that row's position.
        items(items.size, key = HubItemKey(items) { it.index }) { index -> with(content) { Content(index) } }
        item { ActionChip(copy.menu, { onNavigate(WatchScreen.Menu) }, secondary = true) }
    }
}

/** One exercise of the hub: the current one in teal, finished ones dimmed. */
@Composable
internal fun ExercisePill(
    name: String,
    imageUrl: String,
    setsDone: Int,
    setsTotal: Int,
    setsDetail: String,
    copy: WearCopy,
    isCurrent: Boolean,
    isDone: Boolean,
    action: () -> Unit,
) {
    // The watch app loads no images, so imageUrl is not drawn.
    Chip(
        onClick = action,
        label = { Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp) },
        secondaryLabel = {
            Text(
                listOf(copy.setsProgress(setsDone, setsTotal), setsDetail).filter { it.isNotBlank() }.joinToString(" · "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 11.sp,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        colors = when {
            // isCurrent is checked before isDone, so the current exercise stays teal even when all
            // its sets are done.
            isCurrent -> ChipDefaults.primaryChipColors(
                backgroundColor = TealOnDark,
                contentColor = Color.Black,
                secondaryContentColor = Color.Black,
            )
            isDone -> ChipDefaults.secondaryChipColors(contentColor = Color.Gray, secondaryContentColor = Color.Gray)
            else -> ChipDefaults.secondaryChipColors()
        },
    )
}

/** Pause or resume, skip the exercise, finish, discard (the bin), and back to the set. */
@Composable
internal fun MenuScreen(
    state: WearWorkoutUiState,
    copy: WearCopy,
    onNavigate: (WatchScreen) -> Unit,
    onTogglePause: () -> Unit,
    onSkipExercise: () -> Unit,
    onFinishWorkout: () -> Unit,
    onDiscardWorkout: () -> Unit,
) {
    ScalingLazyColumn(Modifier.fillMaxSize()) {
        item { Text(copy.menu, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        // One entry toggles pause: while paused it reads as continue, otherwise it shows the pause
        // glyph followed by the workout word.
        item { MenuChip(if (state.paused) copy.continueWorkout else "‖  " + copy.workout, onTogglePause) }
        // The skip entry exists only when canSkipExercise holds: the workout is active and it has
        // more than one exercise.
        if (canSkipExercise(state)) {
            item {
                // After the skip the menu hands over to the set entry screen, so the next
                // exercise's set is shown rather than the menu again.
                MenuChip(copy.skipExercise) {
                    onSkipExercise()
                    onNavigate(WatchScreen.SetEntry)
                }
            }
        }
        item { MenuChip(copy.finishWorkout, onFinishWorkout) }
        // The discard entry uses the workout word with a bin icon in a light red tint, and is
        // tagged "discard" so tests can find it.
        item {
            Chip(
                onClick = onDiscardWorkout,
                label = { Text(copy.workout, fontSize = 13.sp) },
                icon = { Icon(Icons.Filled.Delete, null) },
                modifier = Modifier.fillMaxWidth().testTag("discard"),
                colors = ChipDefaults.secondaryChipColors(contentColor = Color(0xFFFF8A80), iconColor = Color(0xFFFF8A80)),
            )
        }
        item { ActionChip("‹", { onNavigate(WatchScreen.SetEntry) }, secondary = true) }
    }
}

/**
 * A full-width secondary chip with up to two label lines, used for the plain menu entries.
 */
@Composable
private fun MenuChip(text: String, onClick: () -> Unit) {
    Chip(
        onClick = onClick,
        label = { Text(text, fontSize = 13.sp, maxLines = 2) },
        modifier = Modifier.fillMaxWidth(),
        colors = ChipDefaults.secondaryChipColors(),
    )
}
