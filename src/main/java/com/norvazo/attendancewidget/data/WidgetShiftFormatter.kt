/*
 * Turns raw shift records into display-ready rows for a widget. groupAdminShiftsByDay buckets
 * shifts by their date string and sorts the buckets. It then splits each day's names into day,
 * night, rest and other groups, each joined with "·". Every type passes through normalizeShiftType
 * first, so "早班" is counted with "白班". formatMemberShiftBadge and formatWeekdayShort reuse the
 * same normalization and weekday mapping for single values, and callers can pass `today` to fix
 * the reference date instead of using todayInChina().
 */
package com.norvazo.attendancewidget.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object WidgetShiftFormatter {
    private val isoDateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun normalizeShiftType(raw: String): String {
        val trimmed = raw.trim()
        // Only an exact match after trimming is remapped; every other value is returned trimmed
        // but otherwise unchanged.
        return if (trimmed == "早班") "白班" else trimmed
    }

    fun groupAdminShiftsByDay(
        shifts: List<ShiftItem>,
        today: LocalDate = todayInChina(),
    ): List<AdminShiftDayRow> {
        // An empty input returns at once with no rows.
        if (shifts.isEmpty()) return emptyList()

        return shifts
            .groupBy { it.date }
            .toSortedMap()
            .map { (rawDate, items) ->
                val date = runCatching { LocalDate.parse(rawDate, isoDateFormatter) }.getOrNull()
                val isToday = date == today
                // Month and day are not zero-padded, so month 3 day 7 gives "3/7".
                val dateLabel = date?.let { "${it.monthValue}/${it.dayOfMonth}" } ?: rawDate
                val weekdayLabel = when {
                    isToday -> "今"
                    date != null -> shortWeekday(date.dayOfWeek)
                    else -> ""
                }

                // Linked sets drop a repeated name within one group while keeping first-seen
                // order.
                val dayNames = linkedSetOf<String>()
                val nightNames = linkedSetOf<String>()
                val restNames = linkedSetOf<String>()
                val otherNames = linkedSetOf<String>()
                var otherLabel: String? = null

                // A blank user name becomes "未名", so it still appears in its group.
                items.forEach { shift ->
                    val name = shift.userName.ifBlank { "未名" }.trim()
                    when (val type = normalizeShiftType(shift.shiftType)) {
                        "白班" -> dayNames += name
                        "晚班" -> nightNames += name
                        "休息" -> restNames += name
                        else -> {
                            // The badge label comes from the first character of the first
                            // non-blank unknown type; later unknown types still appear in the
                            // names.
                            if (type.isNotBlank() && otherLabel == null) {
                                otherLabel = type.take(1)
                            }
                            // For example, name A with type "加班" is listed as "A(加班)", and a blank
                            // type lists A alone.
                            otherNames += if (type.isBlank()) name else "$name($type)"
                        }
                    }
                }

                // If no unknown type was seen, the other group's badge falls back to "班".
                AdminShiftDayRow(
                    date = rawDate,
                    dateLabel = dateLabel,
                    weekdayLabel = weekdayLabel,
                    isToday = isToday,
                    dayNames = dayNames.joinToString("·"),
                    nightNames = nightNames.joinToString("·"),
                    restNames = restNames.joinToString("·"),
                    otherLabel = otherLabel ?: "班",
                    otherNames = otherNames.joinToString("·"),
                )
            }
    }

    fun formatMemberShiftBadge(shiftType: String): String {
        val type = normalizeShiftType(shiftType)
        // A blank type shows as "-".
        return if (type.isBlank()) "-" else type
    }

    fun formatWeekdayShort(rawDate: String, today: LocalDate = todayInChina()): String {
        // An unparseable date yields an empty label, and today yields "今" rather than its weekday.
        val date = runCatching { LocalDate.parse(rawDate, isoDateFormatter) }.getOrNull() ?: return ""
        return if (date == today) "今" else shortWeekday(date.dayOfWeek)
    }

    private fun shortWeekday(dayOfWeek: DayOfWeek): String = when (dayOfWeek) {
        DayOfWeek.MONDAY -> "一"
        DayOfWeek.TUESDAY -> "二"
        DayOfWeek.WEDNESDAY -> "三"
        DayOfWeek.THURSDAY -> "四"
        DayOfWeek.FRIDAY -> "五"
        DayOfWeek.SATURDAY -> "六"
        DayOfWeek.SUNDAY -> "日"
    }
}
