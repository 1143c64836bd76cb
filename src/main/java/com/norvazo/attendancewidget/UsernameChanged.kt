/*
 * Text-field callback that copies each edit into the shared username state unchanged.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

class UsernameChanged(
  private val username: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    username.value = value
  }
}
