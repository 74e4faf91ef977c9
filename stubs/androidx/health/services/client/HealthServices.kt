// Stand-in for the watch's Health Services (a device service, not served by any registry): the
// entry point of androidx.health:health-services-client, handing out StandInHealthServices' client.
package androidx.health.services.client

import android.content.Context

/** Entry point for the Health Services clients. */
object HealthServices {
    @JvmStatic
    fun getClient(context: Context): HealthServicesClient = object : HealthServicesClient {
        override val exerciseClient: ExerciseClient = StandInHealthServices.exerciseClient
    }
}

/** Gives access to the Health Services clients of the device. */
interface HealthServicesClient {
    val exerciseClient: ExerciseClient
}
