/*
 * Identifies one user by numeric id, display name and role string.
 */
package com.norvazo.attendancewidget.data

data class AttendanceUser(
    val id: Int,
    val name: String,
    val role: String,
)
