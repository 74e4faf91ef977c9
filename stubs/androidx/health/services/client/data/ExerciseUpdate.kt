// Stand-in for the watch's Health Services (a device service, not served by any registry): the
// update that ExerciseUpdateCallback receives.
package androidx.health.services.client.data

/** One update of the current exercise; [latestMetrics] holds the readings since the last one. */
class ExerciseUpdate(val latestMetrics: DataPointContainer)
