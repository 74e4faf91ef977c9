// Stand-in for the watch's Health Services (a device service, not served by any registry): the
// update, lap summary and availability types that ExerciseUpdateCallback receives.
package androidx.health.services.client.data

/** One update of the current exercise; [latestMetrics] holds the readings since the last one. */
class ExerciseUpdate(val latestMetrics: DataPointContainer)

/** The summary of a marked lap (its data is not carried here). */
class ExerciseLapSummary

/** Whether a data type can currently be read. */
interface Availability
