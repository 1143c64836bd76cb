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
    val statusText: String
        get() = when (status) {
            "pending" -> ""
            "approved" -> ""
            "rejected" -> ""
            else -> status.ifBlank { "" }
        }
}
