/*
 * Forces one repository refresh while holding busy raised, then reports success or the error text.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

class RefreshCoroutine(
  private val repository: AttendanceRepository,
  private val busy: MutableState<Boolean>,
  private val localMessage: MutableState<String>,
) {
  suspend fun refresh() {
    busy.value = true
    localMessage.value = ""
    try {
      repository.refreshNow()
      localMessage.value = "刷新成功"
    } catch (error: Exception) {
      // The exception's message is shown; the fixed failure text appears only when that message is
      // null.
      localMessage.value = error.message ?: "刷新失败"
    } finally {
      busy.value = false
    }
  }
}
