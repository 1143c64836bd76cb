/*
 * Pairs the token returned by a login with the signed-in user.
 */
package com.norvazo.attendancewidget.data

data class LoginResult(
    val token: String,
    val user: AttendanceUser,
)
