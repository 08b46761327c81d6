package app.ixvelia.mobile.features.profile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.SettingRow

/**
 * The settings the reminders rely on, each shown as granted or not and opening the system's page
 * (or request) for it. As first-run setup (isSetup) a button finishes with onDone; otherwise the
 * top bar goes back with onBack.
 */
@Composable
fun ReminderSettingsScreen(isSetup: Boolean = false, onDone: () -> Unit = {}, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Read again each time the screen resumes, so a grant made on a system page shows on return.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val notifications = remember(lifecycle) { NotificationManagerCompat.from(context).areNotificationsEnabled() }
    val exact = remember(lifecycle) { AlarmScheduler(context).exactAllowed() }
    val overlay = remember(lifecycle) { Settings.canDrawOverlays(context) }
    val fullScreen = remember(lifecycle) { Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent() }
    // A refused request leaves the app's notification page as the way to turn them on.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) openSettings(context, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    }
    IxveliaPage {
        IxveliaTopBar(if (isSetup) "设置提醒" else "提醒与权限", if (isSetup) null else "返回", onBack)
        IxveliaText("到点时，起势用通知、闹钟和悬浮提醒叫你开始训练。声音跟随手机模式。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.body)
        IxveliaCard(Modifier.fillMaxWidth()) {
            SettingRow("通知", state(notifications), 7) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifications) request.launch(Manifest.permission.POST_NOTIFICATIONS)
                else openSettings(context, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .4f))
            SettingRow("准时闹钟", state(exact), 0) { openSettings(context, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .4f))
            SettingRow("悬浮提醒", state(overlay), 14) { openSettings(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION) }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .4f))
            SettingRow("锁屏全屏提醒", state(fullScreen), 10) { openSettings(context, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT) }
        }
        IxveliaText("未开启时仍会按计划提醒，但可能延后或只留在通知栏。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
        if (isSetup) IxveliaButton("完成设置", onDone, Modifier.fillMaxWidth(), large = true)
    }
}

private fun state(granted: Boolean) = if (granted) "已开启" else "去开启"

/** Opens the app's own page of the given system setting; a page this device lacks is skipped. */
private fun openSettings(context: Context, action: String) {
    val intent = Intent(action)
    if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    else intent.data = Uri.parse("package:${context.packageName}")
    runCatching { context.startActivity(intent) }
}
