package com.pelvavia.pelvavia

import android.Manifest
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.health.services.client.StandInHealthServices
import androidx.health.services.client.data.DataType
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.wearable.StandInPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
class HealthTrackingTest {
    /**
     * Not a rule by itself: it is wrapped by withPhone's chain, so the reset and connect happen
     * before the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = withPhone(compose)

    /**
     * Grants every permission the tracker lists, location included, before any workout begins.
     */
    private fun grantPermissions() =
        shadowOf(compose.activity.application).grantPermissions(*WorkoutHealthTracker.requiredPermissions())

    /** The phone sends a workout_state with these fields, once the bridge listens. */
    private fun workout(vararg pairs: Pair<String, Any?>) {
        eventually { phoneSent("request_state").isNotEmpty() }
        // sent_at_ms is stamped with the current time so the state is not older than earlier ones
        // and is not dropped as stale.
        val map = mapOf("type" to "workout_state", "sent_at_ms" to System.currentTimeMillis(), *pairs)
        compose.runOnUiThread { StandInPhone.sendMessage(WatchCodec.DATA_PATH, WatchCodec.encode(map)) }
    }

    /** Waits while the compose clock runs, so the activity's effects see the new state. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5000, condition)

    /** Scrolls the set screen to a text that contains [text]. */
    private fun assertShown(text: String) {
        compose.waitForIdle()
        // performScrollToNode fails when no node contains the text, and that failure is the
        // assertion.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun phoneWorkoutRunsTheExerciseAndItsReadingsReachScreenAndPhone() {
        grantPermissions()
        // show_distance true should start the exercise with GPS on and DISTANCE_TOTAL requested.
        workout("active" to true, "session" to "Ноги", "exercise_index" to 0, "show_distance" to true)
        until { StandInHealthServices.started }
        assertTrue(StandInHealthServices.gpsEnabled)
        assertTrue(DataType.DISTANCE_TOTAL in StandInHealthServices.dataTypes)

        compose.runOnUiThread {
            // The tracker rounds the fractional readings with roundToInt: 131.4 becomes 131 and
            // 42.2 becomes 42. Distance stays a Double.
            StandInHealthServices.emit(heartRateBpm = 131.4, caloriesKcal = 42.2, distanceMeters = 350.0)
        }
        assertShown("♥ 131")
        assertShown(WearCopy("ru").kcal(42))
        assertShown(WearCopy("ru").distanceMeters(350.0))
        // The phone should get the same rounded values.
        until {
            phoneSent("health_metrics").any {
                it["heart_rate_bpm"] == 131 && it["calories_total_kcal"] == 42 && it["distance_total_m"] == 350.0
            }
        }

        // A reading without heart rate keeps the last one.
        compose.runOnUiThread { StandInHealthServices.emit(caloriesKcal = 50.0) }
        // This update carried no heart rate, so the tracker keeps 131 from the previous one.
        assertShown("♥ 131")
        assertShown(WearCopy("ru").kcal(50))

        // The exercise's first index opens no lap; moving to the next one marks one.
        assertEquals(0, StandInHealthServices.laps)
        // Moving from index 0 to index 1 makes onExerciseChanged mark exactly one lap.
        workout("active" to true, "session" to "Ноги", "exercise_index" to 1, "show_distance" to true)
        until { StandInHealthServices.laps == 1 }

        // An inactive state should stop the tracker, which ends the exercise.
        workout("active" to false)
        until { StandInHealthServices.ended }
    }

    @Test
    fun workoutWithoutDistanceLeavesGpsAndDistanceOut() {
        grantPermissions()
        workout("active" to true, "session" to "Ноги", "show_distance" to false)
        until { StandInHealthServices.started }
        assertFalse(StandInHealthServices.gpsEnabled)
        // Exactly heart rate and calories are expected, with no distance type.
        assertEquals(setOf(DataType.HEART_RATE_BPM, DataType.CALORIES_TOTAL), StandInHealthServices.dataTypes)
    }

    @Test
    fun withoutPermissionsTheAppAsksForThemAndStartsNothing() {
        // Permissions are not granted here, so the activity is expected to request them instead of
        // starting the exercise.
        workout("active" to true, "session" to "Ноги")
        until { shadowOf(compose.activity).lastRequestedPermission != null }
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        // Only these two permissions must be in the request; others may be asked for too.
        assertTrue(asked.containsAll(listOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)))
        assertFalse(StandInHealthServices.started)
        // The hint chip asks again.
        val first = shadowOf(compose.activity).lastRequestedPermission
        assertShown(WearCopy("ru").hrPermissionHint)
        compose.onNodeWithText(WearCopy("ru").hrPermissionHint).performClick()
        // Compared by identity: a new request object shows the chip asked again, even with the
        // same permission list.
        until { shadowOf(compose.activity).lastRequestedPermission !== first }
    }
}
