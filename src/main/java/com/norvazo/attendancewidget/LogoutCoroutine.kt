/*
 * Logs out, then shows a confirmation; it sets no busy flag and catches nothing, so a throw skips
 * the message.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

class LogoutCoroutine(
  private val repository: AttendanceRepository,
  private val localMessage: MutableState<String>,
) {
  suspend fun logout() {
    repository.logout()
    localMessage.value = "已退出登录"
  }
}
