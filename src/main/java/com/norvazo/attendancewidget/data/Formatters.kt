/*
 * Formats hours, dates and epoch times as short widget strings, reading today and clock times in
 * the Asia/Shanghai zone, not the device's.
 */
package com.norvazo.attendancewidget.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

private val chinaZone: ZoneId = ZoneId.of("Asia/Shanghai")

private val isoDateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

fun todayInChina(): LocalDate = LocalDate.now(chinaZone)

fun formatHours(value: Double): String {
    val rounded = round(value * 10.0) / 10.0
    // Rounds to one decimal, then drops a zero fraction: 2.04 becomes 2.0 and prints "2"; 1.5
    // prints "1.5".
    return if (abs(rounded - rounded.toInt()) < 0.001) {
        rounded.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", rounded)
    }
}

fun formatMonthLabel(date: LocalDate = todayInChina()): String {
    return "${date.year}年${date.monthValue}月"
}

fun formatShortDate(rawDate: String): String {
    return try {
        val date = LocalDate.parse(rawDate, isoDateFormatter)
        "${date.monthValue}/${date.dayOfMonth}"
    } catch (_: Throwable) {
        // Unparseable input comes back unchanged instead of throwing.
        rawDate
    }
}

fun formatWidgetTime(millis: Long?): String {
    // Null, zero and negative times give an empty string.
    if (millis == null || millis <= 0L) return ""
    val time = Instant.ofEpochMilli(millis).atZone(chinaZone).toLocalTime()
    return String.format("%02d:%02d", time.hour, time.minute)
}
