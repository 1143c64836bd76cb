/*
 * Holds one attendance request as listed to the user, and statusText turns its raw status code
 * into a display label.
 */
package com.norvazo.attendancewidget.data

data class AttendanceRecord(
    val id: Int,
    val userName: String,
    val date: String,
    val hours: Double,
    val reason: String,
    val createdAt: String,
    val status: String = "",
    val adminComment: String = "",
    val userId: Int = 0,
) {
    /**
     * Codes other than the three known ones pass through unchanged, and a whitespace-only status
     * becomes an empty string.
     */
    val statusText: String
        get() = when (status) {
            "pending" -> "待审批"
            "approved" -> "已通过"
            "rejected" -> "已驳回"
            else -> status.ifBlank { "" }
        }
}
