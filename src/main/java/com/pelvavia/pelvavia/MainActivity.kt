/*
 * Hosts the watch workout screen in Compose, driven by two observed flows: the bridge's workout
 * state and the health tracker's metrics. Effects keyed on fields of that state start or stop the
 * tracker after a permission check, tick 250 ms clocks for rest, elapsed and set-work time, buzz
 * at countdown thresholds and forward health samples to the bridge. Every user action from
 * WorkoutWatchApp becomes a bridge call, so the bridge is the single place that changes workout
 * state. onCreate must assign health before composing, and onResume treats an assigned health as
 * proof that onCreate has run.
 */
package com.pelvavia.pelvavia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.wear.compose.material.MaterialTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, because the composition reads health.metrics at
     * once; onResume checks isInitialized before touching the bridge.
     */
    internal lateinit var health: WorkoutHealthTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        lockWearOrientation()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        health = WorkoutHealthTracker(this)
        // Any exception from publishing is swallowed so it cannot abort onCreate.
        runCatching { WatchVersionPublisher.publish(this) }
        val bridge = PhoneBridge.get(this)
        setContent {
            MaterialTheme {
                LockedToWatchBody {
                    // The State object itself is kept, not just its value, because
                    // notifyExerciseChanged and sendFinishNotification receive it instead of this
                    // composition's snapshot.
                    val uiState = bridge.state.collectAsState()
                    val state by uiState
                    val healthUi by health.metrics.collectAsState()
                    // Survives recomposition but not activity recreation, since remember is used
                    // rather than rememberSaveable.
                    var screen by remember { mutableStateOf(WatchScreen.SetEntry) }

                    val permissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions(),
                    ) {
                        // The result map is not read; a tracker start is tried whenever a workout
                        // is active, and the checks below decide whether settings must be opened.
                        if (state.active) {
                            runCatching { health.start(state.showDistance) }
                        }
                        // A permission that is denied without a rationale can only be granted in app settings.
                        val permanentlyDenied = WorkoutHealthTracker.requiredPermissions()
                            .any { perm ->
                                ContextCompat.checkSelfPermission(this, perm) !=
                                    PackageManager.PERMISSION_GRANTED &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(this, perm)
                            }
                        if (permanentlyDenied) {
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK and runCatching keep a missing settings
                                // screen from crashing the callback.
                                startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.parse("package:$packageName"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        }
                    }

                    // Keyed on Unit, so the bridge starts once per composition; BridgeDisposer stops
                    // the bridge and the tracker when it leaves.
                    DisposableEffect(Unit) {
                        runCatching { bridge.start() }
                        // The DisposableEffect lambda must end in a DisposableEffectResult, which
                        // BridgeDisposer supplies.
                        BridgeDisposer(bridge, this@MainActivity)
                    }

                    // Relaunches when showDistance flips mid-workout, so the tracker is started
                    // again with the new flag.
                    LaunchedEffect(state.active, state.showDistance) {
                        if (state.active) {
                            // A single missing permission sends the whole list to the launcher,
                            // whose callback then starts the tracker.
                            val granted = WorkoutHealthTracker.requiredPermissions().all { perm ->
                                ContextCompat.checkSelfPermission(this@MainActivity, perm) ==
                                    PackageManager.PERMISSION_GRANTED
                            }
                            if (granted) {
                                runCatching { health.start(state.showDistance) }
                            } else {
                                runCatching {
                                    permissionLauncher.launch(
                                        WorkoutHealthTracker.requiredPermissions(),
                                    )
                                }
                            }
                        } else {
                            // Also runs on the first composition when no workout is active.
                            runCatching { health.stop() }
                        }
                    }

                    // Buzzes when a workout becomes active and on each exercise change while
                    // active.
                    LaunchedEffect(state.active, state.exerciseIndex) {
                        if (!state.active) return@LaunchedEffect
                        vibrateOnce()
                    }
                    // Unlike the effect above, this runs whether or not a workout is active.
                    LaunchedEffect(state.exerciseIndex) { notifyExerciseChanged(this@MainActivity, uiState) }

                    var restClockMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
                    LaunchedEffect(state.resting, state.restEndsAtMs, state.paused) {
                        if (!state.resting) return@LaunchedEffect
                        // Reading state inside the loop re-reads the delegated State each pass, so
                        // the loop ends as soon as the bridge reports resting false.
                        while (state.resting) {
                            restClockMs = System.currentTimeMillis()
                            delay(250)
                        }
                    }
                    // When not resting, restClockMs keeps its last tick.
                    val restSeconds = state.displayRestSeconds(restClockMs)

                    var elapsedClockMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
                    LaunchedEffect(state.active, state.paused, state.elapsedSyncedAtMs) {
                        if (!state.active) return@LaunchedEffect
                        while (state.active) {
                            elapsedClockMs = System.currentTimeMillis()
                            delay(250)
                        }
                    }
                    val liveElapsedSec = state.displayElapsedSec(elapsedClockMs)

                    var restEndNotified by remember { mutableStateOf(false) }
                    var restThresholdNotified by remember { mutableStateOf(false) }
                    // Clearing both flags whenever the rest starts, ends or gets a new end time
                    // lets an extended or shortened rest buzz again.
                    LaunchedEffect(state.resting, state.restEndsAtMs) {
                        restEndNotified = false
                        restThresholdNotified = false
                    }
                    // Keyed on restSeconds, so it runs once per distinct seconds value, not on
                    // every 250 ms tick.
                    LaunchedEffect(restSeconds, state.resting, state.paused) {
                        if (!state.resting || state.paused || restSeconds <= 0) return@LaunchedEffect
                        // Example: counting 8, 7, …, 3 buzzes at 7 and at 3; if the value jumps
                        // straight to 3, the threshold buzz fires at 3 and the end buzz at 2,
                        // because of the else-if.
                        if (!restThresholdNotified && restSeconds <= 7) {
                            restThresholdNotified = true
                            vibrateOnce()
                        } else if (restSeconds <= 3 && !restEndNotified) {
                            restEndNotified = true
                            vibrateOnce()
                        }
                    }

                    var setWorkClockMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
                    LaunchedEffect(state.setWorkEndsAtMs, state.paused) {
                        if (state.setWorkEndsAtMs <= 0L) return@LaunchedEffect
                        // The loop checks activity against the clock stored by the previous tick,
                        // so it stops after the first tick at which isSetWorkActive reports false.
                        while (state.setWorkEndsAtMs > 0L && state.isSetWorkActive(setWorkClockMs)) {
                            setWorkClockMs = System.currentTimeMillis()
                            delay(250)
                        }
                    }
                    val setWorkSeconds = state.displaySetWorkSeconds(setWorkClockMs)
                    val setWorkRunning = state.isSetWorkActive(setWorkClockMs)
                    var setWorkEndNotified by remember { mutableStateOf(false) }
                    var setWorkThresholdNotified by remember { mutableStateOf(false) }
                    // A new end time re-arms both set-work buzzes.
                    LaunchedEffect(state.setWorkEndsAtMs) {
                        setWorkEndNotified = false
                        setWorkThresholdNotified = false
                    }
                    LaunchedEffect(setWorkSeconds, setWorkRunning, state.paused) {
                        // The end time, not setWorkRunning (already false at 0), tells a counting
                        // timer, so that it can reach 0.
                        if (state.setWorkEndsAtMs <= 0L || state.paused) return@LaunchedEffect
                        if (setWorkSeconds <= 0) {
                            // Reaching zero ends set work from the watch side; the effect does not
                            // rerun until one of its keys changes.
                            bridge.finishSetWork()
                            return@LaunchedEffect
                        }
                        // Uses the same 7 s and 3 s thresholds as the rest countdown.
                        if (!setWorkThresholdNotified && setWorkSeconds <= 7) {
                            setWorkThresholdNotified = true
                            vibrateOnce()
                        } else if (setWorkSeconds <= 3 && !setWorkEndNotified) {
                            setWorkEndNotified = true
                            vibrateOnce()
                        }
                    }

                    var finishVibePending by remember { mutableStateOf(false) }
                    var offerFinishHandled by remember { mutableStateOf(false) }
                    // offerFinish is not a key, so it is only sampled when active or resting
                    // changes.
                    LaunchedEffect(state.active, state.resting) {
                        when {
                            // Ending the workout always returns the screen to set entry.
                            !state.active -> screen = WatchScreen.SetEntry
                            // Clearing the flag during work lets the next rest that carries the
                            // finish offer buzz again.
                            state.active && !state.resting -> offerFinishHandled = false
                            // This branch is only reached while active and resting, since the
                            // first two branches failed.
                            state.offerFinish && !offerFinishHandled -> {
                                offerFinishHandled = true
                                finishVibePending = true
                            }
                        }
                    }
                    // A rest that starts with the finish offer buzzes once.
                    LaunchedEffect(finishVibePending) {
                        if (!finishVibePending) return@LaunchedEffect
                        // Clearing the flag first changes this effect's key, so the relaunch
                        // returns early and the buzz happens once.
                        finishVibePending = false
                        vibrateOnce()
                    }

                    // Sends an unforced sample whenever a metric, the position or the sampling
                    // interval changes; hrSampleIntervalSec is a key so a new interval retriggers
                    // it.
                    LaunchedEffect(
                        healthUi.heartRateBpm,
                        healthUi.caloriesKcal,
                        healthUi.distanceMeters,
                        state.active,
                        state.exerciseIndex,
                        state.setIndex,
                        state.hrSampleIntervalSec,
                    ) {
                        if (state.active) {
                            bridge.onHealthSample(
                                healthUi.heartRateBpm,
                                healthUi.caloriesKcal,
                                healthUi.distanceMeters,
                                forceSend = false,
                            )
                        }
                    }

                    // A set or exercise change also fires the effect above; this one forces a send
                    // so the boundary is always reported.
                    LaunchedEffect(
                        state.exerciseIndex,
                        state.setIndex,
                        state.active,
                    ) {
                        if (state.active) {
                            bridge.onHealthSample(
                                healthUi.heartRateBpm,
                                healthUi.caloriesKcal,
                                healthUi.distanceMeters,
                                forceSend = true,
                            )
                        }
                    }

                    // Example: a total of 30 after an extension to 45 remaining gives 45, so the
                    // remaining time never exceeds the duration.
                    val setWorkDuration = state.setWorkTotal.coerceAtLeast(setWorkSeconds)

                    // Reads state when tapped, so the current pause flag picks the call.
                    val togglePause: () -> Unit = {
                        if (state.paused) bridge.resumeWorkout()
                        else bridge.pauseWorkout()
                    }

                    WorkoutWatchApp(
                        state = state,
                        healthUi = healthUi,
                        screen = screen,
                        restSeconds = restSeconds,
                        setWorkSeconds = setWorkSeconds,
                        setWorkDurationSec = setWorkDuration,
                        setWorkRunning = setWorkRunning,
                        elapsedSec = liveElapsedSec,
                        onNavigate = { screen = it },
                        onCompleteSet = { reps, weight, duration ->
                            bridge.completeSet(reps, weight, duration)
                        },
                        onExtendRest = { bridge.extendRest() },
                        onShortenRest = { bridge.shortenRest() },
                        onSkipRest = { bridge.completeSet() },
                        onAddReps = { delta -> bridge.setReps(delta) },
                        onAddWeight = { delta -> bridge.setWeight(delta) },
                        onAddDuration = { delta -> bridge.setDuration(delta) },
                        onStartSetWork = { seconds -> bridge.startSetWork(seconds) },
                        onSkipSetWork = { bridge.skipSetWork() },
                        onFinishSetWork = { bridge.finishSetWork() },
                        onPhoneNavigate = { route -> bridge.navigate(route) },
                        onSwitchExercise = { index ->
                            bridge.selectExercise(index)
                            screen = WatchScreen.SetEntry
                        },
                        onSkipExercise = { bridge.skipExercise() },
                        onTogglePause = togglePause,
                        onResumeWorkout = { bridge.resumeWorkout() },
                        onContinueSession = { bridge.dismissOfferFinish() },
                        onFinishWorkout = {
                            bridge.onHealthSample(
                                healthUi.heartRateBpm,
                                healthUi.caloriesKcal,
                                healthUi.distanceMeters,
                                forceSend = true,
                            )
                            bridge.finishWorkout(healthUi.caloriesKcal)
                        },
                        onDiscardWorkout = { bridge.discardWorkout() },
                        onDismissFinished = { bridge.dismissFinished() },
                        onVibrateOnce = { vibrateOnce() },
                        onRequestHealthPermissions = {
                            runCatching { permissionLauncher.launch(WorkoutHealthTracker.requiredPermissions()) }
                        },
                    )

                    // Reruns when the finished view, session or final elapsed time changes,
                    // handing over the State so the current value is read.
                    LaunchedEffect(state.finishedVisible, state.session, state.finishedElapsedSec) {
                        sendFinishNotification(this@MainActivity, uiState)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the fixed orientation each time the activity returns to the foreground.
        lockWearOrientation()
        runCatching { WatchVersionPublisher.publish(this) }
        // health is only assigned in onCreate, so this skips restarting the bridge unless onCreate
        // has run.
        if (::health.isInitialized) {
            runCatching { PhoneBridge.get(this).start() }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change could reset orientation handling, so the lock is reapplied.
        lockWearOrientation()
    }

    private fun lockWearOrientation() {
        // NOSENSOR makes the screen ignore the orientation sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    internal fun vibrateOnce() {
        runCatching {
            // runCatching is inline, so this return leaves vibrateOnce silently when no Vibrator
            // service exists.
            val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java) ?: return
            // One 160 ms pulse at the device's default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(160, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    internal fun vibrateDone() {
        runCatching {
            val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java) ?: return
            vibrator.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 180, 120, 180, 120, 220), -1),
            )
        }
    }
}
