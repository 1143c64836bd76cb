/*
 * Describes one request awaiting approval, either time off or overtime.
 */
package com.norvazo.attendancewidget.data

data class PendingItem(
    val id: Int,
    val kind: String,
    val userName: String,
    val date: String,
    val hours: Double,
    val reason: String,
    val createdAt: String,
) {
    /**
     * Only the exact kind "time_off" gets the time-off label, and every other kind shows as
     * overtime.
     */
    val kindText: String
        get() = if (kind == "time_off") "调休" else "加班"
}
