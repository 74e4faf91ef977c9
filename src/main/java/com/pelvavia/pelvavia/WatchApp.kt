package com.pelvavia.pelvavia

import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.CompactChip
import androidx.wear.compose.material.Text

/** The accent for the current item and for links on the black watch background. */
internal val TealOnDark = Color(0xFF4FD1C5)

/** The clock text of [WearCopy.duration], which is the same in every locale: 125 gives "2:05". */
internal fun formatClock(sec: Int): String = WearCopy("").duration(sec)

/**
 * Keeps its content upright on the watch: the content is turned back by the display's rotation
 * (-90° per quarter turn), which the display listener re-reads on every display change.
 */
@Composable
fun LockedToWatchBody(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val displayRotation = remember { mutableIntStateOf(view.display?.rotation ?: Surface.ROTATION_0) }
    DisposableEffect(context) {
        val dm = context.getSystemService(DisplayManager::class.java)
        // A display context reads the rotation of the display the view is on.
        val listener = LockedToWatchDisplayListener(
            view.display?.let { context.createDisplayContext(it) } ?: context,
            displayRotation,
        )
        dm?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        LockedToWatchDisposable(dm, listener)
    }
    Box(Modifier.fillMaxSize().rotate(-90f * displayRotation.intValue)) { content() }
}

/**
 * The whole watch UI: the finished summary, the idle screen, or the active workout's screen, with
 * the paused, last-set and high heart-rate overlays over an active workout.
 */
@Composable
fun WorkoutWatchApp(
    state: WearWorkoutUiState,
    healthUi: WearHealthMetrics,
    screen: WatchScreen,
    restSeconds: Int,
    setWorkSeconds: Int,
    setWorkDurationSec: Int,
    setWorkRunning: Boolean,
    elapsedSec: Int,
    onNavigate: (WatchScreen) -> Unit,
    onCompleteSet: (Int?, Double?, Int?) -> Unit,
    onExtendRest: () -> Unit,
    onShortenRest: () -> Unit,
    onSkipRest: () -> Unit,
    onAddReps: (Int) -> Unit,
    onAddWeight: (Double?) -> Unit,
    onAddDuration: (Int) -> Unit,
    onStartSetWork: (Int) -> Unit,
    onSkipSetWork: () -> Unit,
    onFinishSetWork: () -> Unit,
    onPhoneNavigate: (String) -> Unit,
    onSwitchExercise: (Int) -> Unit,
    onSkipExercise: () -> Unit,
    onTogglePause: () -> Unit,
    onResumeWorkout: () -> Unit,
    onContinueSession: () -> Unit,
    onFinishWorkout: () -> Unit,
    onDiscardWorkout: () -> Unit,
    onDismissFinished: () -> Unit,
    onVibrateOnce: () -> Unit,
    onRequestHealthPermissions: () -> Unit,
) {
    val copy = WearCopy(state.locale)
    // The exercise whose instructions were swiped away; keyed on active, so a new workout shows
    // them again from its first exercise.
    var instructionsClosedFor by remember(state.active) { mutableIntStateOf(-1) }
    val hrHigh = state.active && healthUi.heartRateBpm > state.hrAlertBpm
    var hrAlertDismissed by remember { mutableStateOf(false) }
    LaunchedEffect(hrHigh) {
        // Buzzes when the alert appears; dropping back under the limit re-arms it.
        if (hrHigh) onVibrateOnce() else hrAlertDismissed = false
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            state.finishedVisible -> FinishedScreen(state, copy, onDismissFinished)
            !state.active -> IdleScreen(state, copy)
            screen == WatchScreen.Hub -> HubScreen(state, copy, onNavigate, onSwitchExercise, onSkipExercise)
            screen == WatchScreen.Menu ->
                MenuScreen(state, copy, onNavigate, onTogglePause, onSkipExercise, onFinishWorkout, onDiscardWorkout)
            state.resting -> RestView(copy, restSeconds, state.restTotal, onShortenRest, onSkipRest, onExtendRest)
            // A set-work timer that runs, or that the phone shows before it starts.
            setWorkRunning || state.setWorkTotal > 0 ->
                SetWorkView(copy, setWorkSeconds, setWorkDurationSec, onSkipSetWork, onFinishSetWork)
            else -> {
                SetView(
                    state, healthUi, copy, elapsedSec, onNavigate, onCompleteSet, onAddReps, onAddWeight,
                    onAddDuration, onStartSetWork, onPhoneNavigate, onRequestHealthPermissions,
                )
                val item = state.exercises.firstOrNull { it.index == state.exerciseIndex }
                if (item != null && instructionsClosedFor != item.index) {
                    key(item.index) {
                        InstructionsPanel(item, copy, onCollapse = { instructionsClosedFor = item.index })
                    }
                }
            }
        }
        if (state.active && !state.finishedVisible) {
            when {
                state.paused -> Overlay(copy.workoutPaused, null) {
                    ActionChip(copy.continueWorkout, onResumeWorkout)
                }
                state.offerFinish -> Overlay(copy.finishLastSetTitle, copy.finishLastSetBody) {
                    ActionChip(copy.finishShort, onFinishWorkout)
                    ActionChip(copy.later, onContinueSession, secondary = true)
                }
                hrHigh && !hrAlertDismissed -> Overlay(copy.highHrTitle, copy.highHrBody) {
                    ActionChip(copy.ok, { hrAlertDismissed = true })
                }
            }
        }
    }
}

/** A full-screen notice over the active screen; it takes every touch so nothing below reacts. */
@Composable
private fun Overlay(title: String, body: String?, actions: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}.padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (body != null) Text(body, fontSize = 13.sp, textAlign = TextAlign.Center, color = Color.LightGray)
        actions()
    }
}

/** A text action sized for the round screen; secondary ones are drawn dark. */
@Composable
internal fun ActionChip(text: String, onClick: () -> Unit, secondary: Boolean = false, enabled: Boolean = true) {
    CompactChip(
        onClick = onClick,
        label = { Text(text, fontSize = 13.sp, textAlign = TextAlign.Center) },
        modifier = Modifier.padding(top = 6.dp),
        colors = if (secondary) ChipDefaults.secondaryChipColors() else ChipDefaults.primaryChipColors(),
        enabled = enabled,
    )
}
