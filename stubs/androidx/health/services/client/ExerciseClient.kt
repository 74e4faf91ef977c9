// Stand-in for the watch's Health Services (a device service, not served by any registry): the
// ExerciseClient and ExerciseUpdateCallback of androidx.health:health-services-client, with the
// members the app calls.
package androidx.health.services.client

import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseUpdate
import com.google.common.util.concurrent.ListenableFuture

/** Starts, laps and ends the app's exercise and delivers its updates to one callback. */
interface ExerciseClient {
    fun startExerciseAsync(configuration: ExerciseConfig): ListenableFuture<Void?>

    fun markLapAsync(): ListenableFuture<Void?>

    fun endExerciseAsync(): ListenableFuture<Void?>

    /** Replaces any callback set before; it receives the updates of the current exercise. */
    fun setUpdateCallback(callback: ExerciseUpdateCallback)
}

/** Receives the updates of the current exercise. */
interface ExerciseUpdateCallback {
    fun onExerciseUpdateReceived(update: ExerciseUpdate)
}
