/*
 * Robolectric UI tests that run MainActivity on a round 227dp watch screen while playing the
 * phone's side through StandInPhone. Each test follows the same loop: it sends a phone state with
 * phone() or workout(), waits until the Compose tree shows the matching text or tag, clicks it,
 * and reads back the message the watch sent with sent(), which picks messages by their "type".
 * phone() sends nothing until the watch has asked for state. Heart-rate readings come from
 * StandInHealthServices.emit(), which only reaches the app once its exercise has started. shot()
 * writes screenshots under target/screens.
 */
package com.pelvavia.pelvavia

import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.os.Vibrator
import android.view.Surface
import android.view.WindowManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.swipeUp
import androidx.core.app.NotificationCompat
import androidx.health.services.client.StandInHealthServices
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.wearable.StandInPhone
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowVibrator

/**
 * NATIVE graphics draws real pixels, which is what lets shot() save images of the screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchUiTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = withPhone(compose)

    /**
     * The watch's request_state must come first, so each state lands after the watch has asked for
     * it. Delivery goes through StandInPhone on the UI thread, to every message listener.
     */
    private fun phone(vararg pairs: Pair<String, Any?>) {
        eventually { phoneSent("request_state").isNotEmpty() }
        compose.runOnUiThread {
            StandInPhone.sendMessage(WatchCodec.MESSAGE_PATH, WatchCodec.encode(mapOf(*pairs)))
        }
    }

    /**
     * The base state is an active workout on set 1 of 3 of "Присед". The caller's pairs are spread
     * last, and mapOf keeps the last value of a repeated key, so workout("set_number" to 2) sends
     * set 2.
     */
    private fun workout(vararg pairs: Pair<String, Any?>) = phone(
        "type" to "workout_state", "sent_at_ms" to System.currentTimeMillis(), "active" to true,
        "exercise" to "Присед", "set_number" to 1, "sets_total" to 3, *pairs,
    )

    /**
     * The first exercise carries steps, muscles and equipment, and the second only a sets detail.
     * An empty steps list makes the watch show its no-instruction text.
     */
    private fun exercises(steps: List<String>) = "exercises" to listOf(
        mapOf("index" to 0, "name" to "Присед", "sets_done" to 1, "sets_total" to 3, "instruction_steps" to steps,
            "primary_muscles" to "Квадрицепс", "equipment" to "Штанга"),
        mapOf("index" to 1, "name" to "Выпады", "sets_total" to 3, "sets_detail" to "12 × 20 кг"),
    )

    /**
     * waitUntil throws after 5000 ms, which fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(5000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitUntil(5000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /**
     * Clicks the topmost node with that text or tag; one only in a list is scrolled into view first
     * (a list composes only what it shows).
     */
    private fun click(text: String? = null, tag: String? = null) {
        // Text wins when both are given; with neither, tag!! throws.
        val matcher = if (text != null) hasText(text) else hasTestTag(tag!!)
        val count = { m: SemanticsMatcher -> compose.onAllNodes(m).fetchSemanticsNodes().size }
        // This is true when every match sits inside a scrollable, and also when nothing matches
        // yet (0 == 0). In both cases the last scrollable scrolls until the node is composed.
        if (count(matcher) == count(matcher and hasAnyAncestor(hasScrollAction()))) {
            compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(matcher)
        }
        compose.onAllNodes(matcher).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * The count is 1-based. sent("adjust_set", 2) waits for two adjust_set messages and returns
     * the second.
     */
    private fun sent(type: String, count: Int = 1): Map<String, Any?> {
        eventually { phoneSent(type).size >= count }
        return phoneSent(type)[count - 1]
    }

    /** Saves the screen as target/screens/<name>.png. */
    private fun shot(name: String) {
        compose.waitForIdle()
        // Drawing the activity's views needs the main thread.
        compose.runOnUiThread { saveScreen(compose.activity, File("target/screens/$name.png")) }
    }

    @Test
    fun startLocksTheScreenPublishesTheVersionAndAsksThePhoneForState() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, compose.activity.requestedOrientation)
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Both the published version item and the state request must appear before the test
        // passes.
        eventually { StandInPhone.dataItem(WatchVersionPublisher.DATA_PATH) != null && phoneSent("request_state").isNotEmpty() }
    }

    @Test
    fun contentStaysUprightWhenTheDisplayRotates() {
        val before = compose.onNodeWithText("Открыть на телефоне").fetchSemanticsNode().boundsInRoot.center
        // The screen is square, so a quarter turn keeps the label inside the root and its
        // coordinates can be compared swapped.
        compose.runOnUiThread { shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90) }
        compose.waitForIdle()
        val after = compose.onNodeWithText("Открыть на телефоне").fetchSemanticsNode().boundsInRoot.center
        // Turned back a quarter about the centre: what sat below it now sits right of it.
        assertEquals(before.y, after.x, 1f)
        assertEquals(before.x, after.y, 1f)
    }

    @Test
    fun idleShowsChallengesAndOpensThePhoneApp() {
        phone(
            "type" to "challenges",
            "challenges" to listOf(mapOf("name" to "100 приседаний", "current_reps" to 40, "target_reps" to 100, "progress" to 0.4)),
        )
        waitFor(hasText("Челленджи"))
        compose.onNodeWithText("40/100").assertExists()
        shot("idle")
        compose.onAllNodes(hasText("Открыть на телефоне")).onFirst().performClick()
        waitFor(hasText("Смотрите телефон"))
        // The button sends a message on PhoneLauncher's open path; only the path is checked.
        assertTrue(StandInPhone.sentMessages.any { it.path == PhoneLauncher.OPEN_MESSAGE_PATH })
    }

    @Test
    fun setEntryAdjustsAndCompletesTheSet() {
        workout(
            "exercise_index" to 2, "set_index" to 1, "reps" to 10, "weight_kg" to 40.0, "duration_sec" to 30,
            "show_reps" to true, "show_weight" to true, "show_duration" to true, "show_distance" to true,
        )
        waitFor(hasText("10 раз"))
        shot("set_entry")
        click(tag = "reps+")
        // Starting from 10 reps, one tap sends 11.
        assertEquals(11, sent("adjust_set")["reps"])
        click(tag = "weight-")
        // Weight steps down by 2.5: 40.0 becomes 37.5.
        assertEquals(37.5, sent("adjust_set", 2)["weight_kg"])
        click(tag = "duration+")
        // Duration steps up by 5: 30 becomes 35.
        assertEquals(35, sent("adjust_set", 3)["duration_sec"])
        click(text = "›")
        assertEquals("next", sent("navigate")["direction"])
        click(text = "✓")
        val complete = sent("complete_set")
        // The completed set carries the indices from the state (2, 1) and the adjusted values (11,
        // 37.5, 35), not the phone's originals.
        assertEquals(listOf(2, 1, 11, 37.5, 35), listOf("exercise_index", "set_index", "reps", "weight_kg", "duration_sec").map { complete[it] })
        waitFor(hasText("Готово"))
    }

    @Test
    fun restTimerShortensExtendsAndSkips() {
        workout("resting" to true, "rest_seconds" to 60, "rest_total" to 90)
        waitFor(hasText("Отдых"))
        shot("rest")
        click(text = "-15")
        // Both buttons send the step, 15 seconds, rather than the new rest length.
        assertEquals(15, sent("shorten_rest")["seconds"])
        click(text = "+15")
        assertEquals(15, sent("extend_rest")["seconds"])
        click(text = "✓")
        sent("skip_rest")
    }

    @Test
    fun setWorkTimerStartsSkipsAndFinishes() {
        workout("show_duration" to true, "duration_sec" to 45)
        waitFor(hasTestTag("start_set_work"))
        click(tag = "start_set_work")
        assertEquals(45, sent("start_set_work")["duration_sec"])
        // The × and ✓ controls only appear once the phone answers with an active set-work state.
        workout("set_work_active" to true, "set_work_seconds" to 45, "set_work_total" to 45)
        waitFor(hasText("×"))
        shot("set_work")
        click(text = "×")
        sent("skip_set_work")
        click(text = "✓")
        sent("finish_set_work")
        // A countdown that reaches 0 finishes the set by itself.
        workout("set_work_active" to true, "set_work_seconds" to 1, "set_work_ends_at_ms" to System.currentTimeMillis() + 1_200)
        // The countdown ends 1.2 s after sending. Its automatic finish is the second
        // finish_set_work, after the one from the ✓ click.
        compose.waitUntil(5000) { phoneSent("finish_set_work").size == 2 }
    }

    @Test
    fun restBuzzesAtSevenAndThreeSecondsLeft() {
        workout()
        waitFor(hasText("Присед"))
        val vibrator = shadowOf(compose.activity.getSystemService(Vibrator::class.java))
        // Clears the vibrations already recorded, so only the rest's buzzes count.
        ShadowVibrator.reset()
        workout("resting" to true, "rest_seconds" to 5, "rest_ends_at_ms" to System.currentTimeMillis() + 5_500)
        // The first 160 ms buzz must come within 2 s. The reset after it lets the next wait see
        // only a later buzz.
        compose.waitUntil(2000) { vibrator.milliseconds == 160L }
        ShadowVibrator.reset()
        compose.waitUntil(5000) { vibrator.milliseconds == 160L }
    }

    @Test
    fun hubSwitchesAndSkipsExercises() {
        // With empty steps, the "› к подходу" button closes the instructions panel so the exercise
        // name can be clicked.
        workout(exercises(emptyList()), "exercises_count" to 2)
        waitFor(hasText("› к подходу"))
        click(text = "› к подходу")
        waitGone(hasTestTag("instructions"))
        // Clicking the current exercise's name opens the hub that lists both exercises.
        click(text = "Присед")
        waitFor(hasText("Выпады"))
        shot("hub")
        click(text = "Выпады")
        // Picking the second entry navigates to its index, 1.
        assertEquals(1, sent("navigate")["exercise_index"])
        waitFor(hasText("Присед"))
        click(text = "Присед")
        click(text = "Пропустить упражнение")
        sent("skip_exercise")
    }

    @Test
    fun menuPausesFinishesAndDiscards() {
        workout()
        click(text = "Меню")
        waitFor(hasText("Завершить тренировку"))
        shot("menu")
        // This click precedes the pause and finish steps below, and discard_workout must still be
        // sent.
        click(tag = "discard")
        sent("discard_workout")
        click(text = "‖  Тренировка")
        sent("pause_workout")
        waitFor(hasText("Тренировка на паузе"))
        shot("paused")
        click(text = "Продолжить")
        sent("resume_workout")
        waitGone(hasText("Тренировка на паузе"))
        click(text = "Завершить тренировку")
        sent("finish_workout")
        waitFor(hasText("Тренировка завершена"))
    }

    @Test
    fun pausedOverlayResumesTheWorkout() {
        workout()
        // Pause arrives as its own message type, separate from workout_state.
        phone("type" to "pause_state", "sent_at_ms" to System.currentTimeMillis(), "paused" to true)
        waitFor(hasText("Тренировка на паузе"))
        click(text = "Продолжить")
        sent("resume_workout")
        waitGone(hasText("Тренировка на паузе"))
    }

    @Test
    fun lastSetOfferFinishesOrWaits() {
        workout("offer_finish" to true)
        waitFor(hasText("Последний подход"))
        shot("offer_finish")
        click(text = "Позже")
        sent("dismiss_offer_finish")
        waitGone(hasText("Последний подход"))
        workout("offer_finish" to true)
        waitFor(hasText("Последний подход"))
        click(text = "Завершить")
        sent("finish_workout")
    }

    @Test
    fun finishedSummaryNotifiesAndCloses() {
        workout()
        phone("type" to "workout_finished", "session" to "Ноги", "elapsed_sec" to 1865, "calories_kcal" to 240)
        // 1865 s is 31 min 5 s, shown as 31:05.
        waitFor(hasText("31:05"))
        compose.onNodeWithText("240 ккал").assertExists()
        shot("finished")
        val manager = compose.activity.getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Тренировка завершена", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Ноги · 31:05 · 240 ккал", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        val vibrator = shadowOf(compose.activity.getSystemService(Vibrator::class.java))
        // An Android pattern alternates off and on times from a 0 delay: buzzes of 180, 180 and
        // 220 ms with 120 ms gaps.
        assertArrayEquals(longArrayOf(0, 180, 120, 180, 120, 220), vibrator.pattern)
        click(text = "ОК")
        waitFor(hasText("Телефон рядом"))
    }

    @Test
    fun highHeartRateRaisesAnAlert() {
        // Without these permissions the health tracker would not start, and the wait below would
        // time out.
        shadowOf(compose.activity.application).grantPermissions(*WorkoutHealthTracker.requiredPermissions())
        workout("hr_alert_bpm" to 150)
        waitFor(hasText("Присед"))
        // emit() drops readings until an exercise has started, so the test waits for the start
        // before emitting.
        compose.waitUntil(5000) { StandInHealthServices.started }
        ShadowVibrator.reset()
        StandInHealthServices.emit(heartRateBpm = 165.0)
        waitFor(hasText("Высокий пульс"))
        assertEquals(160L, shadowOf(compose.activity.getSystemService(Vibrator::class.java)).milliseconds)
        shot("hr_alert")
        click(text = "ОК")
        waitGone(hasText("Высокий пульс"))
    }

    @Test
    fun instructionsPanelSwipesAwayAndReturnsForTheNextExercise() {
        workout(exercises(listOf("Встаньте прямо", "Присядьте")))
        waitFor(hasText("1. Встаньте прямо"))
        shot("instructions")
        // Swiping the panel up dismisses it for the current exercise.
        compose.onNodeWithTag("instructions").performTouchInput { swipeUp() }
        waitGone(hasTestTag("instructions"))
        // Moving to exercise index 1 brings the panel back, now with the no-instruction text
        // because its steps are empty.
        workout(exercises(emptyList()), "exercise_index" to 1, "exercise" to "Выпады")
        waitFor(hasText("Нет инструкции к упражнению"))
    }
}
