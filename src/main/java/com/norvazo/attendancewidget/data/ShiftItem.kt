/*
 * Holds one shift entry as carried in the cached dashboard JSON.
 */
package com.norvazo.attendancewidget.data

data class ShiftItem(
    val id: Int,
    val date: String,
    val shiftType: String,
    val note: String,
    val userName: String,
)
