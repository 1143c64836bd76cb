/*
 * Click handler that launches an immediate refresh on the given scope; busy and the status message
 * change inside RefreshCoroutine, so they update only once that coroutine starts running.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RefreshClick(
  private val scope: CoroutineScope,
  private val repository: AttendanceRepository,
  private val busy: MutableState<Boolean>,
  private val localMessage: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      RefreshCoroutine(
        repository = repository,
        busy = busy,
        localMessage = localMessage,
      ).refresh()
    }
  }
}
