/*
 * Each test types into or taps MainActivity's screen, waits for the resulting text, then checks
 * what reached SettingsStore and SecureTokenStore.
 */
package com.norvazo.attendancewidget

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norvazo.attendancewidget.data.SecureTokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AttendanceServiceStandIn

/** The screen's jobs that reach the attendance service, against its stand-in on localhost. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    /**
     * Property order matters: settings are reset and the service started before the rule launches
     * the activity, and address is what the form and loginAs use.
     */
    private val context = resetApp()
    private val service = AttendanceServiceStandIn()
    private val address = service.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = service.shutdown()

    private fun loginFromScreen(name: String, password: String) {
        // Replacement clears whatever the address field holds before entering the local address.
        compose.onNode(hasSetTextAction() and hasText("服务器地址")).performTextReplacement(address)
        compose.onNode(hasSetTextAction() and hasText("账号")).performTextInput(name)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(password)
        compose.onNodeWithText("登录并刷新").performScrollTo().performClick()
    }

    /**
     * Matches substrings and allows 20 seconds, since the network call and the save run off the
     * main thread.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun memberLogsInFromTheScreen() {
        loginFromScreen("member", "member123")
        waitForText("登录并刷新成功")
        waitForText("账号：member / 普通组员")
        // Expects the monthly figures the service returns for member.
        waitForText("加班 2.5h，调休 4h，待审 1")
    }

    @Test
    fun wrongPasswordShowsTheServiceMessage() {
        loginFromScreen("member", "wrong")
        waitForText("用户名或密码错误")
        assertFalse(savedSettings().isLoggedIn)
    }

    @Test
    fun refreshFromTheScreenAndDropTheSessionOn401() {
        // Signs in through the repository rather than the screen, so only the refresh path is
        // exercised here.
        loginAs(address, "member")
        compose.onNodeWithText("刷新").performScrollTo().performClick()
        waitForText("刷新成功")
        // After revocation the next refresh gets a 401, which is expected to save the error, end
        // the session and empty the stored token.
        service.revokeTokens()
        compose.onNodeWithText("刷新").performScrollTo().performClick()
        waitForText("登录已过期，请重新登录")
        assertEquals("登录已过期，请重新登录", savedSettings().lastError)
        assertFalse(savedSettings().isLoggedIn)
        assertEquals("", SecureTokenStore(context).getToken())
    }

    @Test
    fun logoutFromTheScreen() {
        loginAs(address, "approver")
        // Waits for the role label so the screen shows the logged-in state before logout is
        // tapped.
        waitForText("审核员")
        compose.onNodeWithText("退出").performScrollTo().performClick()
        waitForText("已退出登录")
        assertFalse(savedSettings().isLoggedIn)
        assertEquals("", SecureTokenStore(context).getToken())
    }
}
