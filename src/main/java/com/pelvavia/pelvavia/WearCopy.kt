/*
 * Supplies user-facing strings in two languages, choosing Russian for any locale value except "en"
 * (case-insensitive) and English for "en". Fixed labels are computed properties, so each read
 * evaluates the language check again. The functions format counts, weights, distances, times and
 * calories into short labelled strings. Numbers go through String.format, which uses the JVM
 * default locale rather than the locale field, so decimal separators follow the device setting.
 */
package com.pelvavia.pelvavia

import kotlin.math.roundToInt

data class WearCopy(val locale: String) {
    // Every locale other than English gets the Russian texts.
    private val ru: Boolean get() = !locale.equals("en", ignoreCase = true)

    val menu: String get() = if (ru) "Меню" else "Menu"
    val duration: String get() = if (ru) "Длительность" else "Duration"
    val exercise: String get() = if (ru) "Упражнение" else "Exercise"
    val workout: String get() = if (ru) "Тренировка" else "Workout"
    val openPhoneHint: String get() =
        if (ru) "Откройте приложение на телефоне и начните тренировку" else "Open the phone app and start a workout"
    val openOnPhone: String get() = if (ru) "Открыть на телефоне" else "Open on phone"
    val lookAtPhone: String get() = if (ru) "Смотрите телефон" else "Check your phone"
    val downloadPage: String get() = if (ru) "Страница установки" else "Download page"
    val openFailed: String get() = if (ru) "Не удалось открыть" else "Could not open"

    val workoutFinishedTitle: String get() = if (ru) "Тренировка завершена" else "Workout finished"
    val workoutPaused: String get() = if (ru) "Тренировка на паузе" else "Workout paused"
    val continueWorkout: String get() = if (ru) "Продолжить" else "Continue"
    val ok: String get() = if (ru) "ОК" else "OK"
    val highHrTitle: String get() = if (ru) "Высокий пульс" else "Heart rate high"
    val highHrBody: String get() = if (ru) "Снизьте темп" else "Slow down"
    val done: String get() = if (ru) "Готово" else "Done"

    val restShort: String get() = if (ru) "Отдых" else "Rest"
    val setWorkShort: String get() = if (ru) "Подход" else "Set"

    val instructionsTitle: String get() = if (ru) "Инструкция" else "Instructions"
    val primaryMusclesLabel: String get() = if (ru) "Группа мышц" else "Muscle group"
    val secondaryMusclesLabel: String get() = if (ru) "Второстепенные мышцы" else "Secondary muscles"
    val equipmentLabel: String get() = if (ru) "Оборудование" else "Equipment"
    val noInstructions: String get() = if (ru) "Нет инструкции к упражнению" else "No instructions for this exercise"
    val swipeToSet: String get() = if (ru) "› к подходу" else "› to set"

    val skipExercise: String get() = if (ru) "Пропустить упражнение" else "Skip exercise"
    val finishWorkout: String get() = if (ru) "Завершить тренировку" else "Finish workout"
    val finishShort: String get() = if (ru) "Завершить" else "Finish"
    val finishLastSetTitle: String get() = if (ru) "Последний подход" else "Last set"
    val finishLastSetBody: String get() = if (ru) "Завершить тренировку?" else "Finish the workout?"
    val later: String get() = if (ru) "Позже" else "Later"

    /**
     * done and total are inserted as given, with no check that done is at most total; the Russian
     * text keeps the same noun form for every count.
     */
    fun setsProgress(done: Int, total: Int): String =
        if (ru) "$done/$total подход" else "$done/$total Sets"

    fun setLabel(number: Int, total: Int): String =
        if (ru) "Подход $number/$total" else "Set $number/$total"

    fun reps(n: Int): String = if (ru) "$n раз" else "$n reps"

    fun weight(kg: Double): String {
        // Whole values print without decimals and others with one decimal place, so 80.0 gives
        // "80" and 2.5 gives "2.5".
        val n = if (kg == kg.toLong().toDouble()) kg.toLong().toString() else String.format("%.1f", kg)
        return if (ru) "$n кг" else "$n kg"
    }

    fun distance(km: Double): String {
        val n = if (km == km.toLong().toDouble()) km.toLong().toString()
        else String.format("%.2f", km).trimEnd('0').trimEnd('.', ',')
        return if (ru) "$n км" else "$n km"
    }

    fun distanceMeters(meters: Double): String =
        if (meters < 1000) {
            val m = meters.roundToInt()
            if (ru) "$m м" else "${m}m"
        } else distance(meters / 1000.0)

    /**
     * Minutes are not rolled into hours and seconds are zero-padded, so 125 gives "2:05" and 3725
     * gives "62:05". Both languages get the same output.
     */
    fun duration(totalSec: Int): String {
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format("%d:%02d", m, s)
    }

    fun kcal(n: Int): String = if (ru) "$n ккал" else "$n kcal"

    val hrPermissionHint: String
        get() = if (ru) "Разрешите пульс и калории" else "Allow heart rate & calories"

    val challengesTitle: String
        get() = if (ru) "Челленджи" else "Challenges"

    /**
     * A new list is built on each read, with seven entries in both languages, ordered from Monday
     * through Sunday.
     */
    val weekdays: List<String>
        get() = if (ru) listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")
        else listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
}
