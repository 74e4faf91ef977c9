// Stand-in for the watch's Health Services (a device service, not served by any registry): the
// exercise configuration of androidx.health:health-services-client.
package androidx.health.services.client.data

/** What an exercise tracks: its type, data types and whether GPS is on. */
class ExerciseConfig(
    val exerciseType: ExerciseType,
    val dataTypes: Set<DataType<*, *>>,
    val isGpsEnabled: Boolean,
) {
    class Builder(private val exerciseType: ExerciseType) {
        private var dataTypes: Set<DataType<*, *>> = emptySet()
        private var isGpsEnabled = false

        fun setDataTypes(dataTypes: Set<DataType<*, *>>): Builder = apply { this.dataTypes = dataTypes.toSet() }

        fun setIsGpsEnabled(isGpsEnabled: Boolean): Builder = apply { this.isGpsEnabled = isGpsEnabled }

        fun build(): ExerciseConfig = ExerciseConfig(exerciseType, dataTypes, isGpsEnabled)
    }

    companion object {
        @JvmStatic
        fun builder(exerciseType: ExerciseType): Builder = Builder(exerciseType)
    }
}

/** The kind of exercise the user does. */
class ExerciseType(val name: String) {
    override fun toString(): String = name

    companion object {
        /** A general workout. */
        @JvmField
        val WORKOUT = ExerciseType("WORKOUT")
    }
}
