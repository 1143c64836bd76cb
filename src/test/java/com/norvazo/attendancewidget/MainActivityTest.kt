/*
 * Drives MainActivity's Compose screen under Robolectric, checking the title, form validation,
 * input filtering and theme saving without any network.
 */
package com.norvazo.attendancewidget

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norvazo.attendancewidget.widget.WidgetThemeKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs before the rule below is built, so the keystore, WorkManager and emptied settings are
     * ready when MainActivity launches.
     */
    init {
        resetApp()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Finds an editable field by the label text it carries.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun appStartsOnItsScreen() {
        compose.onNodeWithText("考勤桌面组件").assertExists()
        assertTrue(compose.activity.application is AttendanceApp)
    }

    @Test
    fun blankPasswordIsRefusedAndTypedValuesStay() {
        field("账号").performTextInput("member")
        compose.onNodeWithText("登录并刷新").performScrollTo().performClick()
        // The typed account must still be there after the blank-password warning.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("请先填写密码")).fetchSemanticsNodes().isNotEmpty() }
        field("账号").assertTextContains("member")
    }

    @Test
    fun refreshIntervalKeepsFourDigits() {
        // Letters are dropped and only four digits are kept, so this input is expected to read
        // 1234.
        field("刷新间隔（分钟）").performTextReplacement("1a2b345")
        field("刷新间隔（分钟）").assertTextContains("1234")
    }

    @Test
    fun pickingAThemeSavesIt() {
        compose.onNodeWithText("深蓝简约").performScrollTo().performClick()
        // Saving happens off the main thread, so the stored key is polled until it turns NAVY.
        eventually {
            assertEquals(WidgetThemeKey.NAVY, savedSettings().themeKey)
        }
    }
}
