// Stand-in for the watch's Health Services (a device service, not served by any registry): it keeps
// the app's exercise (started, ended, laps, data types, GPS) and hands the update callback the
// readings a test or run gives through emit(); it makes up no readings of its own.
package androidx.health.services.client

import androidx.health.services.client.data.CumulativeDataPoint
import androidx.health.services.client.data.DataPoint
import androidx.health.services.client.data.DataPointContainer
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseUpdate
import androidx.health.services.client.data.SampleDataPoint
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The device side of Health Services: the exercise's state and the feed of readings. */
object StandInHealthServices {
    private val lock = Any()
    private var config: ExerciseConfig? = null
    private var endedFlag = false
    private var lapCount = 0
    private var callback: ExerciseUpdateCallback? = null

    /** True once an exercise was started (since the last reset), even if it has ended since. */
    val started: Boolean get() = synchronized(lock) { config != null }

    /** True when the last started exercise has ended. */
    val ended: Boolean get() = synchronized(lock) { endedFlag }

    /** Laps marked in the last started exercise. */
    val laps: Int get() = synchronized(lock) { lapCount }

    /** Data types the last started exercise tracks. */
    val dataTypes: Set<DataType<*, *>> get() = synchronized(lock) { config?.dataTypes.orEmpty() }

    val gpsEnabled: Boolean get() = synchronized(lock) { config?.isGpsEnabled == true }

    /**
     * Hands a reading to the update callback while an exercise runs. Like the device, it passes on
     * only the data types the exercise asked for; a null reading is left out of the update.
     */
    fun emit(heartRateBpm: Double? = null, caloriesKcal: Double? = null, distanceMeters: Double? = null) {
        val (types, target) = synchronized(lock) {
            if (config == null || endedFlag) return
            (config?.dataTypes.orEmpty()) to callback
        }
        val points = buildList<DataPoint<*>> {
            if (heartRateBpm != null) add(SampleDataPoint(DataType.HEART_RATE_BPM, heartRateBpm))
            if (caloriesKcal != null) add(CumulativeDataPoint(DataType.CALORIES_TOTAL, caloriesKcal))
            if (distanceMeters != null) add(CumulativeDataPoint(DataType.DISTANCE_TOTAL, distanceMeters))
        }.filter { it.dataType in types }
        target?.onExerciseUpdateReceived(ExerciseUpdate(DataPointContainer(points)))
    }

    /** Forgets the exercise and the callback. */
    fun reset() {
        synchronized(lock) {
            config = null
            endedFlag = false
            lapCount = 0
            callback = null
        }
    }

    internal val exerciseClient: ExerciseClient = object : ExerciseClient {
        // A new start replaces the exercise that was running, as the device does for one app.
        override fun startExerciseAsync(configuration: ExerciseConfig): ListenableFuture<Void?> {
            synchronized(lock) {
                config = configuration
                endedFlag = false
                lapCount = 0
            }
            return Futures.immediateVoidFuture()
        }

        override fun markLapAsync(): ListenableFuture<Void?> = synchronized(lock) {
            if (config == null || endedFlag) return noExercise()
            lapCount++
            Futures.immediateVoidFuture()
        }

        override fun endExerciseAsync(): ListenableFuture<Void?> = synchronized(lock) {
            if (config == null || endedFlag) return noExercise()
            endedFlag = true
            Futures.immediateVoidFuture()
        }

        override fun setUpdateCallback(callback: ExerciseUpdateCallback) {
            synchronized(lock) { this@StandInHealthServices.callback = callback }
        }
    }

    private fun noExercise(): ListenableFuture<Void?> =
        Futures.immediateFailedFuture(IllegalStateException("No active exercise"))
}
