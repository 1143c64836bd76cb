/*
 * One display-ready day of an admin shift view, with labels, a today flag and name strings per
 * shift.
 */
package com.norvazo.attendancewidget.data

data class AdminShiftDayRow(
    val date: String,
    val dateLabel: String,
    val weekdayLabel: String,
    val isToday: Boolean,
    val dayNames: String,
    val nightNames: String,
    val restNames: String,
    val otherLabel: String,
    val otherNames: String
)
