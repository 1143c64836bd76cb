/*
 * Cleans interval input down to at most four digits, e.g. "1a2b345" becomes "1234".
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

class RefreshMinutesChanged(
  private val refreshMinutes: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    refreshMinutes.value = value.filter { it.isDigit() }.take(4)
  }
}
