/*
 * Tests PhoneBridge on its own, with no activity. setUp resets everything, connects StandInPhone,
 * starts the bridge and waits for its request_state handshake, so each test begins with a
 * listening bridge. Tests feed in encoded maps as the phone would, on the message path, the data
 * path or as a data item. They then read bridge.state or the maps the bridge sent back through
 * phoneSent. Incoming payloads are expected to update state during the call. Anything sent to the
 * phone is awaited with eventually, because sending happens on other threads.
 */
package com.pelvavia.pelvavia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.wearable.StandInPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhoneBridgeTest {
    private lateinit var bridge: PhoneBridge

    @Before
    fun setUp() {
        resetWorld()
        StandInPhone.connect()
        // resetWorld has just cleared the singleton, so get returns a new bridge for this test.
        bridge = PhoneBridge.get(ApplicationProvider.getApplicationContext<Context>())
        bridge.start()
        // The handshake goes out once the listeners are registered.
        eventually { phoneSent("request_state").isNotEmpty() }
    }

    /** The phone sends a payload on the message path without the leading '/'. */
    private fun phone(vararg pairs: Pair<String, Any?>) =
        StandInPhone.sendMessage(WatchCodec.MESSAGE_PATH, WatchCodec.encode(mapOf(*pairs)))

    /**
     * Each helper state is active and stamped with the current time, so later calls are not
     * dropped as older.
     */
    private fun workout(vararg pairs: Pair<String, Any?>) =
        phone("type" to "workout_state", "sent_at_ms" to System.currentTimeMillis(), "active" to true, *pairs)

    /**
     * Read on each use, so it always gives the bridge's latest state.
     */
    private val state get() = bridge.state.value

    @Test
    fun workoutStateBecomesTheStateTheUiReads() {
        val now = System.currentTimeMillis()
        val exercise = mapOf(
            "index" to 0,
            "name" to "Присед",
            "instructions" to "1. Встаньте прямо\n2) Присядьте",
        )
        // Sent on DATA_PATH rather than the message path; the bridge is expected to handle both
        // the same way.
        StandInPhone.sendMessage(
            WatchCodec.DATA_PATH,
            WatchCodec.encode(
                mapOf(
                    "type" to "workout_state",
                    "sent_at_ms" to now,
                    "active" to true,
                    "resting" to true,
                    "rest_seconds" to 60,
                    "rest_total" to 90,
                    "rest_ends_at_ms" to now + 60_000,
                    "set_work_seconds" to 30,
                    "set_work_ends_at_ms" to now + 30_000,
                    "elapsed_sec" to 120,
                    "exercises" to listOf(exercise),
                ),
            ),
        )
        assertTrue(state.active && state.resting)
        assertEquals(now + 60_000, state.restEndsAtMs)
        assertEquals(90, state.restTotal)
        assertEquals(now + 30_000, state.setWorkEndsAtMs)
        assertEquals(120, state.elapsedSec)
        // elapsedSyncedAtMs records when the state arrived, so it is at or after now.
        assertTrue(state.elapsedSyncedAtMs >= now)
        // The step numbering, "1." on one line and "2)" on the next, is stripped, and each line
        // becomes one step.
        assertEquals(listOf("Встаньте прямо", "Присядьте"), state.exercises.single().instructionSteps)
    }

    @Test
    fun completeSetReachesThePhoneAndIsHeldCompleted() {
        // completeSet takes exercise 2 and set 1 from this current state.
        workout("exercise_index" to 2, "set_index" to 1)
        bridge.completeSet(reps = 10, weightKg = 20.0)
        eventually { state.completed }
        val sent = phoneSent("complete_set").single()
        assertEquals(2, sent["exercise_index"])
        assertEquals(1, sent["set_index"])
        assertEquals(10, sent["reps"])
        assertEquals(20.0, sent["weight_kg"])
        // The phone's next state without the flag keeps the set completed; moving on ends the hold.
        workout("exercise_index" to 2, "set_index" to 1)
        assertTrue(state.completed)
        workout("exercise_index" to 2, "set_index" to 2)
        assertFalse(state.completed)
    }

    @Test
    fun healthSamplesReachThePhoneThrottledWithExerciseTotals() {
        // With a 60 s interval, only the first sample, calorie rises and forced samples get
        // through in this quick sequence.
        workout("exercise_index" to 0, "hr_sample_interval_sec" to 60)
        bridge.onHealthSample(100, 10, 0.0)
        bridge.onHealthSample(120, 10, 0.0) // nothing new within the interval: throttled
        bridge.onHealthSample(100, 25, 0.0) // a calorie rise passes
        // forceSend passes the throttle even though calories did not change.
        bridge.onHealthSample(130, 25, 0.0, forceSend = true)
        eventually { phoneSent("health_metrics").size >= 3 }
        val first = phoneSent("health_metrics")
        assertEquals(3, first.size)
        assertFalse(first.any { it["heart_rate_bpm"] == 120 })
        assertTrue(first.any { it["heart_rate_bpm"] == 130 })
        // exercise_calories_kcal is the total minus the first total seen in this exercise: 25 − 10
        // = 15.
        assertTrue(first.any { it["calories_total_kcal"] == 25 && it["exercise_calories_kcal"] == 15 })
        // A new exercise first reports the previous one's total, then counts from zero.
        workout("exercise_index" to 1, "hr_sample_interval_sec" to 60)
        // This first sample of exercise 1, at 40 kcal, becomes its baseline, so its own count is
        // 0.
        bridge.onHealthSample(100, 40, 0.0)
        eventually { phoneSent("health_metrics").size >= 5 }
        val next = phoneSent("health_metrics").drop(3)
        // Exactly two new maps are expected: the closing report for exercise 0 and this sample.
        assertEquals(2, next.size)
        assertTrue(next.any { it["exercise_index"] == 0 && it["exercise_calories_kcal"] == 15 && "set_index" !in it })
        assertTrue(next.any { it["exercise_index"] == 1 && it["exercise_calories_kcal"] == 0 })
    }

    @Test
    fun staleAndPostFinishStatesAreDroppedAndFinishShowsTheSummary() {
        val t = System.currentTimeMillis()
        phone("type" to "workout_state", "sent_at_ms" to t, "active" to true, "exercise" to "A")
        // This state is stamped one second before A's, so it is dropped and the exercise stays A.
        phone("type" to "workout_state", "sent_at_ms" to t - 1000, "active" to true, "exercise" to "B")
        assertEquals("A", state.exercise)

        // A finish message ends the workout and keeps its summary visible.
        phone("type" to "workout_finished", "session" to "Ноги", "elapsed_sec" to 1800, "calories_kcal" to 250)
        assertTrue(state.finishedVisible)
        assertFalse(state.active)
        assertEquals("Ноги", state.session)
        assertEquals(1800, state.finishedElapsedSec)
        assertEquals(250, state.finishedCalories)

        // An active state sent before the finish is dropped; a later one starts the next workout.
        phone("type" to "workout_state", "sent_at_ms" to t, "active" to true, "exercise" to "A")
        assertTrue(state.finishedVisible)
        phone("type" to "workout_state", "sent_at_ms" to System.currentTimeMillis() + 1000, "active" to true, "exercise" to "C")
        assertFalse(state.finishedVisible)
        assertEquals("C", state.exercise)
    }

    @Test
    fun pingIsAnsweredAndChallengesAreClearedByAnEmptyList() {
        // The pong is awaited because sending runs off the main thread.
        phone("type" to "ping")
        eventually { phoneSent("pong").isNotEmpty() }

        val challenge = mapOf("name" to "100 приседаний", "current_reps" to 40, "target_reps" to 100, "progress" to 0.4)
        phone("type" to "challenges", "challenges" to listOf(challenge))
        // The progress value 0.4 is kept as the phone sent it.
        assertEquals(listOf(WearChallengeItem("100 приседаний", 40, 100, 0.4)), state.challenges)
        phone("type" to "challenges") // no list: the stored ones stay
        assertEquals(1, state.challenges.size)
        // A data item carries the empty list.
        StandInPhone.putDataItem(
            WatchCodec.DATA_PATH,
            WatchCodec.encode(mapOf("type" to "challenges", "challenges" to emptyList<Any>())),
        )
        // An explicit empty list, here delivered as a data item, clears the stored challenges.
        assertTrue(state.challenges.isEmpty())
    }

    @Test
    fun pauseFreezesTheElapsedClockAndResumeRestartsIt() {
        workout("elapsed_sec" to 100)
        bridge.pauseWorkout()
        eventually { phoneSent("pause_workout").isNotEmpty() }
        val paused = state
        assertTrue(paused.paused)
        assertEquals("Пауза", paused.status)
        // A range, because a second or two may pass between the state and the pause.
        assertTrue(paused.elapsedSec in 100..102)
        // While paused, displayElapsedSec ignores the clock: a minute later it still shows the
        // frozen value.
        assertEquals(paused.elapsedSec, paused.displayElapsedSec(System.currentTimeMillis() + 60_000))

        bridge.resumeWorkout()
        eventually { phoneSent("resume_workout").isNotEmpty() }
        assertFalse(state.paused)
        // After resume the clock counts on from the frozen value: 5 s past the new sync time gives
        // the paused value + 5.
        assertEquals(paused.elapsedSec + 5, state.displayElapsedSec(state.elapsedSyncedAtMs + 5_000))
    }

    @Test
    fun sendWithNoPhoneShowsNoConnectionAndChangesNothing() {
        workout("exercise_index" to 0)
        // Disconnecting after the state arrived means the send fails. The status then shows no
        // connection, the set stays not completed and no complete_set is sent.
        StandInPhone.disconnect()
        bridge.completeSet()
        eventually { state.status == "Нет связи с телефоном" }
        assertFalse(state.completed)
        assertTrue(phoneSent("complete_set").isEmpty())
    }
}
