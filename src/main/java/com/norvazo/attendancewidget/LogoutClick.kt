/*
 * Click handler that starts a logout in the given coroutine scope and returns immediately; the
 * outcome shows only through the shared message state.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutClick(
  private val scope: CoroutineScope,
  private val repository: AttendanceRepository,
  private val localMessage: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      LogoutCoroutine(
        repository = repository,
        localMessage = localMessage,
      ).logout()
    }
  }
}
