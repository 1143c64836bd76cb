/*
 * Lets a user enter a server address, account, password and refresh interval, log in, check the
 * saved account state with dashboard totals, and pick a widget theme. MainActivity builds one
 * SettingsStore and one AttendanceRepository and passes both to AttendanceApp. AttendanceApp
 * collects the stored settings as Compose state and keeps the editable form fields in its own
 * remembered state. Keyed effects copy saved values into the form and reset widget visibility
 * whenever login state or role changes. The three cards only receive values and callbacks. All
 * writes go through the callback objects and the theme lambda, which run on the composition's
 * coroutine scope.
 */
package com.norvazo.attendancewidget

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norvazo.attendancewidget.data.AppSettings
import com.norvazo.attendancewidget.data.AttendanceRepository
import com.norvazo.attendancewidget.data.SettingsStore
import com.norvazo.attendancewidget.data.formatHours
import com.norvazo.attendancewidget.data.formatWidgetTime
import com.norvazo.attendancewidget.widget.AttendanceWidgetUpdater
import com.norvazo.attendancewidget.widget.WidgetThemeKey
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects are created once per activity creation and passed down, so the login,
        // refresh and logout callbacks share the same repository instance.
        val settingsStore = SettingsStore(this)
        val repository = AttendanceRepository(this)
        setContent {
            MaterialTheme {
                AttendanceApp(settingsStore, repository)
            }
        }
    }
}

@Composable
private fun AttendanceApp(
    settingsStore: SettingsStore,
    repository: AttendanceRepository
) {
    // Until the settings flow first emits, the screen renders AppSettings() defaults, so the
    // logged-out text and disabled buttons can show briefly even for a logged-in user.
    val settings by settingsStore.settings.collectAsState(initial = AppSettings())
    val scope = rememberCoroutineScope()
    // The address field starts at the default and only switches to a saved address through the
    // effect below, while the user has not edited it.
    val baseUrl = remember { mutableStateOf(SettingsStore.DEFAULT_BASE_URL) }
    // This flag is handed to BaseUrlChanged together with the address state; the effect below
    // stops overwriting the field once the flag is true.
    val baseUrlTouched = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A LaunchedEffect runs on first composition, so the effect keyed on settings.refreshMinutes
    // replaces this "15" right away with the collected value, starting with the AppSettings()
    // default.
    val refreshMinutes = remember { mutableStateOf("15") }
    // One busy flag is shared by the login and refresh callbacks, so either action disables login,
    // refresh and logout together.
    val busy = remember { mutableStateOf(false) }
    val localMessage = remember { mutableStateOf("") }
    val appContext = LocalContext.current

    // 未手动修改时同步已保存的服务器地址
    LaunchedEffect(settings.baseUrl) {
        if (!baseUrlTouched.value && settings.baseUrl.isNotBlank()) baseUrl.value = settings.baseUrl
    }
    // Unlike the address, the interval text is overwritten on every change of the stored value, so
    // unsaved digits the user typed are lost when it changes.
    LaunchedEffect(settings.refreshMinutes) {
        refreshMinutes.value = settings.refreshMinutes.toString()
    }
    // The account is filled only into an empty field, so a name already being typed is never
    // replaced by the stored one.
    LaunchedEffect(settings.userName) {
        if (username.value.isBlank() && settings.userName.isNotBlank()) username.value = settings.userName
    }
    // 按登录状态和账号角色切换可见的桌面组件
    LaunchedEffect(settings.isLoggedIn, settings.userRole) {
        // When logged out, an empty role is passed whatever userRole still holds. The effect
        // re-runs when either key changes, for example on logout, where isLoggedIn flips to false.
        AttendanceWidgetUpdater.applyRoleVisibility(
            appContext,
            if (settings.isLoggedIn) settings.userRole else ""
        )
    }

    // Bar insets are applied before verticalScroll, so they stay fixed outside the scrolling area.
    // The 18.dp padding comes after it and pads the scrolled content itself.
    Surface(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F7FB))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFEFFDF8),
                            Color(0xFFF5F7FB)
                        )
                    )
                )
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "考勤桌面组件",
                style = MaterialTheme.typography.headlineMedium,
                color = Color(0xFF0F172A),
                fontWeight = FontWeight.Black
            )
            Text(
                text = "登录后桌面组件会按账号角色展示：组员看个人统计、排班和快捷申请；管理员看班组统计和待审批。",
                color = Color(0xFF475569),
                style = MaterialTheme.typography.bodyMedium
            )

            // The card gets plain strings, and the state holders stay here. LoginClick receives
            // all four field states plus busy and the message holder, so it reads whatever is
            // typed at the moment of the click.
            ConfigCard(
                baseUrl = baseUrl.value,
                onBaseUrlChange = BaseUrlChanged(baseUrlTouched, baseUrl),
                username = username.value,
                onUsernameChange = UsernameChanged(username),
                password = password.value,
                onPasswordChange = PasswordChanged(password),
                refreshMinutes = refreshMinutes.value,
                onRefreshMinutesChange = RefreshMinutesChanged(refreshMinutes),
                busy = busy.value,
                onLogin = LoginClick(scope, repository, busy, localMessage, baseUrl, username, password, refreshMinutes)
            )

            // Everything shown comes from persisted settings except localMessage, which lives only
            // in this composition and is gone after the activity is recreated.
            StatusCard(
                settings = settings,
                localMessage = localMessage.value,
                busy = busy.value,
                onRefresh = RefreshClick(scope, repository, busy, localMessage),
                onLogout = LogoutClick(scope, repository, localMessage)
            )

            ThemeCard(
                current = settings.themeKey,
                onSelect = { key ->
                    scope.launch {
                        // This writes through a new SettingsStore built from the context rather
                        // than the one passed in. updateAllWidgets runs only after saveTheme
                        // returns, inside the same coroutine.
                        SettingsStore(appContext).saveTheme(key)
                        AttendanceWidgetUpdater.updateAllWidgets(appContext)
                    }
                }
            )
        }
    }
}

/**
 * Stateless: every field shows the value given and reports edits through its callback, so nothing
 * typed is kept here.
 */
@Composable
private fun ConfigCard(
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    refreshMinutes: String,
    onRefreshMinutesChange: (String) -> Unit,
    busy: Boolean,
    onLogin: () -> Unit
) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "登录配置",
                color = Color(0xFF0F172A),
                fontWeight = FontWeight.Bold
            )
            OutlinedTextField(
                value = baseUrl,
                onValueChange = onBaseUrlChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("服务器地址") },
                placeholder = { Text(SettingsStore.DEFAULT_BASE_URL) },
                singleLine = true
            )
            OutlinedTextField(
                value = username,
                onValueChange = onUsernameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("账号") },
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // The number keyboard is only a hint; the field still hands raw text, possibly empty
            // or non-numeric, to onRefreshMinutesChange.
            OutlinedTextField(
                value = refreshMinutes,
                onValueChange = onRefreshMinutesChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("刷新间隔（分钟）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Disabled while busy, so a second login cannot be started from this button while a
            // login or refresh is running.
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            ) {
                Text(if (busy) "处理中..." else "登录并刷新")
            }
        }
    }
}

@Composable
private fun StatusCard(
    settings: AppSettings,
    localMessage: String,
    busy: Boolean,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    // With no dashboard, stats is null and the summary falls back to an empty month label, 0.0
    // hours and 0 pending, e.g. " 加班 <formatHours(0.0)>h，调休 …，待审 0".
    val stats = settings.dashboard?.stats
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("当前状态", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
            // A blank user name prints 未登录, and the role goes through roleText, so an unknown or
            // empty role prints 未识别.
            Text(
                "账号：${settings.userName.ifBlank { "未登录" }} / ${roleText(settings.userRole)}",
                color = Color(0xFF334155)
            )
            Text(
                "最近刷新：${formatWidgetTime(settings.lastSuccessAtMillis)}",
                color = Color(0xFF64748B)
            )
            // The error line appears for any non-null lastError, even a blank one.
            settings.lastError?.let {
                Text("错误：$it", color = Color(0xFFB91C1C))
            }
            if (localMessage.isNotBlank()) {
                Text(localMessage, color = Color(0xFF0F766E))
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "${stats?.monthLabel.orEmpty()} 加班 ${formatHours(stats?.overtimeHours ?: 0.0)}h，调休 ${formatHours(stats?.timeOffHours ?: 0.0)}h，待审 ${stats?.pendingTotal ?: 0}",
                color = Color(0xFF0F172A),
                fontWeight = FontWeight.SemiBold
            )
            Text(
                widgetGuide(settings.userRole),
                color = Color(0xFF475569)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Refresh and logout need both a stored login and no running action; the logout
                // button has no busy feedback of its own.
                Button(
                    onClick = onRefresh,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && settings.isLoggedIn
                ) { Text("刷新") }
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && settings.isLoggedIn
                ) { Text("退出") }
            }
        }
    }
}

@Composable
private fun ThemeCard(current: WidgetThemeKey, onSelect: (WidgetThemeKey) -> Unit) {
    // Each Triple is theme key, swatch color and label; the list order is the left-to-right
    // display order.
    val themes = listOf(
        Triple(WidgetThemeKey.GRAPHITE, Color(0xFF1E2027), "深灰石墨"),
        Triple(WidgetThemeKey.WARM, Color(0xFFF7F6F3), "米白暖灰"),
        Triple(WidgetThemeKey.NAVY, Color(0xFF0F172A), "深蓝简约")
    )
    val selectColor = Color(0xFF0F766E)
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("桌面组件主题", color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every option gets weight 1f, so the three swatches split the row width equally.
                themes.forEach { (key, color, label) ->
                    val selected = current == key
                    // The whole swatch-and-label column is the click target, and tapping the
                    // current theme still calls onSelect, which saves and redraws again.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onSelect(key) },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The selected swatch gets a 2.dp border in selectColor with the same
                        // 12.dp corners as its background, so the outline follows the rounded
                        // shape.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .background(color, RoundedCornerShape(12.dp))
                                .then(
                                    if (selected)
                                        Modifier.border(2.dp, selectColor, RoundedCornerShape(12.dp))
                                    else Modifier
                                )
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (selected) selectColor else Color(0xFF64748B),
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}

/**
 * Roles are matched exactly and case-sensitively; any other string, including "", maps to 未识别.
 */
private fun roleText(role: String): String = when (role) {
    "admin" -> "管理员"
    "approver" -> "审核员"
    "member" -> "普通组员"
    else -> "未识别"
}

/**
 * This uses the same three role strings as roleText. StatusCard passes the stored userRole
 * directly, without the login check used for widget visibility.
 */
private fun widgetGuide(role: String): String = when (role) {
    "admin" -> "建议添加：管理员工作台 4x3 或 4x4。"
    "approver" -> "建议添加：管理员/审核工作台 4x3 或 4x4，也可添加个人考勤与快捷申请组件。"
    "member" -> "建议添加：考勤统计与排班 4x2、快捷调休 4x2、快捷加班 4x2。"
    else -> "登录后再回到桌面添加对应角色的小组件。"
}
