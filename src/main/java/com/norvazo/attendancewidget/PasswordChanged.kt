/*
 * Text-field callback that copies each edit into the shared password state unchanged.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

class PasswordChanged(
  private val password: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    password.value = value
  }
}
