/*
 * Summarises one month of totals and pending counts, and every field defaults to an empty or zero
 * value.
 */
package com.norvazo.attendancewidget.data

data class MonthlyStats(
    val monthLabel: String = "",
    val userCount: Int = 0,
    val overtimeHours: Double = 0.0,
    val timeOffHours: Double = 0.0,
    val pendingOvertimeCount: Int = 0,
    val pendingTimeOffCount: Int = 0,
) {
    /**
     * For example, 2 pending overtime and 3 pending time-off requests give 5.
     */
    val pendingTotal: Int
        get() = pendingOvertimeCount + pendingTimeOffCount
}
