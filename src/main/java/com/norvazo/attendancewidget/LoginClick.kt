/*
 * Click handler that starts a login on the given scope, passing the state holders themselves, so
 * the form values are read when the coroutine runs rather than when the click fires.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

import com.norvazo.attendancewidget.data.AttendanceRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoginClick(
  private val scope: CoroutineScope,
  private val repository: AttendanceRepository,
  private val busy: MutableState<Boolean>,
  private val localMessage: MutableState<String>,
  private val baseUrl: MutableState<String>,
  private val username: MutableState<String>,
  private val password: MutableState<String>,
  private val refreshMinutes: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Returns at once; the launched Job is not kept, and progress shows only through busy and
    // localMessage.
    scope.launch {
      LoginCoroutine(
        repository = repository,
        busy = busy,
        localMessage = localMessage,
        baseUrl = baseUrl,
        username = username,
        password = password,
        refreshMinutes = refreshMinutes,
      ).login()
    }
  }
}
