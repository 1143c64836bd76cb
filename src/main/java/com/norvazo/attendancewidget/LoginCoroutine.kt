/*
 * Runs one login call against the repository and mirrors its progress into shared Compose state:
 * busy stays raised for the whole call and the message is cleared, then set to a result.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

class LoginCoroutine(
  private val repository: AttendanceRepository,
  private val busy: MutableState<Boolean>,
  private val localMessage: MutableState<String>,
  private val baseUrl: MutableState<String>,
  private val username: MutableState<String>,
  private val password: MutableState<String>,
  private val refreshMinutes: MutableState<String>,
) {
  suspend fun login() {
    busy.value = true
    localMessage.value = ""
    try {
      // A blank or non-numeric interval becomes 15 minutes, e.g. "" gives 15 and "30" gives 30.
      val minutes = refreshMinutes.value.toIntOrNull() ?: 15
      repository.loginAndRefresh(
        baseUrl.value,
        username.value,
        password.value,
        minutes,
      )
      // The password is cleared only after success; on failure it stays in the field.
      password.value = ""
      localMessage.value = "登录并刷新成功"
    } catch (error: Exception) {
      // The exception's own message is shown; the fixed fallback appears only when that message is
      // null.
      localMessage.value = error.message ?: "登录失败"
    } finally {
      // Runs on every exit path, so busy is never left raised after this call.
      busy.value = false
    }
  }
}
