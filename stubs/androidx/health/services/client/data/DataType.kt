// Stand-in for the watch's Health Services (a device service, not served by any registry): the data
// types and data points of androidx.health:health-services-client that the app reads.
package androidx.health.services.client.data

/** A kind of health data; [T] is its value type, [D] the data point that carries it. */
abstract class DataType<T : Any, D : DataPoint<T>>(val name: String) {
    override fun toString(): String = name

    companion object {
        /** Heart rate samples in beats per minute. */
        @JvmField
        val HEART_RATE_BPM: DeltaDataType<Double, SampleDataPoint<Double>> = DeltaDataType("HeartRate")

        /** Calories burned since the exercise started, in kcal. */
        @JvmField
        val CALORIES_TOTAL: AggregateDataType<Double, CumulativeDataPoint<Double>> = AggregateDataType("Calories")

        /** Distance covered since the exercise started, in meters. */
        @JvmField
        val DISTANCE_TOTAL: AggregateDataType<Double, CumulativeDataPoint<Double>> = AggregateDataType("Distance")
    }
}

/** A data type read as single points in time. */
class DeltaDataType<T : Any, D : DataPoint<T>>(name: String) : DataType<T, D>(name)

/** A data type read as a running aggregate over the exercise. */
class AggregateDataType<T : Number, D : DataPoint<T>>(name: String) : DataType<T, D>(name)

abstract class DataPoint<T : Any>(val dataType: DataType<T, out DataPoint<T>>)

/** One reading at a point in time. */
class SampleDataPoint<T : Any>(dataType: DeltaDataType<T, SampleDataPoint<T>>, val value: T) :
    DataPoint<T>(dataType)

/** A running total since the exercise started. */
class CumulativeDataPoint<T : Number>(dataType: AggregateDataType<T, CumulativeDataPoint<T>>, val total: T) :
    DataPoint<T>(dataType)

/** The data points of one update, read by data type. */
class DataPointContainer(private val dataPointList: List<DataPoint<*>>) {
    /** Every point of a delta type in this update, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any, D : DataPoint<T>> getData(type: DeltaDataType<T, D>): List<D> =
        dataPointList.filter { it.dataType == type } as List<D>

    /** The latest aggregate of the type in this update, or null when the update has none. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Number, D : DataPoint<T>> getData(type: AggregateDataType<T, D>): D? =
        dataPointList.lastOrNull { it.dataType == type } as D?
}
