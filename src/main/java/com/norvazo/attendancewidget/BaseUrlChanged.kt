/*
 * Text-field callback that stores each new base URL and also marks that field as edited by the
 * user.
 */
package com.norvazo.attendancewidget

import androidx.compose.runtime.MutableState

class BaseUrlChanged(
  private val baseUrlTouched: MutableState<Boolean>,
  private val baseUrl: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    baseUrlTouched.value = true
    baseUrl.value = value
  }
}
