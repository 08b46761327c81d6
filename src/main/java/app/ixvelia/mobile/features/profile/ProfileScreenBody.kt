/*
 * Lays out the profile page as a column of cards: a top bar, the profile summary, an edit card
 * shown only while editing, an optional notice line, account and media settings, then appearance
 * and app entries. The caller owns every MutableState passed in. The body reads those values to
 * decide what to show and writes them from click handlers. Dialogs and sheets such as media
 * settings, theme, updates and moderation open by setting a flag that the caller watches.
 */
package app.ixvelia.mobile.features.profile

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.SettingRow
import kotlinx.coroutines.CoroutineScope

/**
 * The whole profile body, composed in the ColumnScope of the page wherever
 * column content is expected. All toggles write into MutableState owned by the caller, which
 * reacts to the changes.
 */
@Composable
internal fun ColumnScope.ProfileScreenBody(
    editing: MutableState<Boolean>,
    user: User,
    sessions: List<TrainingSession>,
    name: MutableState<String>,
    onSave: (User) -> Unit,
    client: NasClient,
    scope: CoroutineScope,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    notice: MutableState<String>,
    saving: MutableState<Boolean>,
    onSync: () -> Unit,
    onAlarm: () -> Unit,
    mediaSettings: MutableState<Boolean>,
    prefs: SharedPreferences,
    sound: MutableState<Boolean>,
    onPermissions: () -> Unit,
    mode: MutableState<String>,
    themeDialog: MutableState<Boolean>,
    updates: MutableState<Boolean>,
    administrator: MutableState<Boolean>,
    moderation: MutableState<Boolean>,
) {
    // The top-bar action flips editing each tap, so a second tap hides the edit card below.
    IxveliaTopBar("我的", "编辑") { editing.value = !editing.value }
    IxveliaCard(Modifier.fillMaxWidth()) {
        ProfileCardContent(user, editing, sessions)
    }
    // The edit card is composed only while editing is true. It receives the same editing, notice
    // and saving states, so it shares them with this body.
    if (editing.value) IxveliaCard(Modifier.fillMaxWidth()) {
        ProfileEditCard(name, onSave, client, scope, user, picker, notice, saving, editing)
    }
    // An empty notice means there is nothing to show. Any non-empty text, for example the sign-out
    // message, appears as a small line between the cards.
    if (notice.value.isNotEmpty()) IxveliaText(notice.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)
    IxveliaCard(Modifier.fillMaxWidth()) {
        // This is re-read from the client on each composition for this user's id. The status text
        // and the sign-out row therefore follow the client once something, like a notice change,
        // recomposes the page.
        val signedIn = client.authenticated(user.id)
        SettingRow("账号与云端档案", if (signedIn) "已登录" else "未登录", 5, onSync)
        // Signing out drops this user's token; the notice recomposes the page, so the row above
        // reads 未登录 and the moderation entry goes with administrator.
        if (signedIn) SettingRow("退出登录", "清除本机登录状态", 4) {
            client.logout(user.id); administrator.value = false; notice.value = "已退出登录"
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .4f))
        SettingRow("录像与拍照", icon = 6) { mediaSettings.value = true }
        SettingRow("提醒与权限", icon = 7, onClick = onAlarm)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 58.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            IxveliaIcon(7)
            IxveliaText("训练音效", Modifier.weight(1f))
            // The switch shows sound.value, so the state is set first to move the switch at once.
            // The choice is then stored under the key "sound"; apply writes it without blocking
            // the click.
            Switch(sound.value, {
                sound.value = it
                prefs.edit().putBoolean("sound", it).apply()
            })
        }
    }
    IxveliaCard(Modifier.fillMaxWidth()) {
        // Maps mode to a label: "light" shows 浅色, "system" shows 跟随系统, and any other value,
        // including an empty one, falls through to 深色.
        SettingRow("外观", if (mode.value == "light") "浅色" else if (mode.value == "system") "跟随系统" else "深色", 9) { themeDialog.value = true }
        SettingRow("隐私与权限说明", icon = 8, onClick = onPermissions)
        // The version shown is a fixed literal, not read from the app. Tapping only raises the
        // updates flag.
        SettingRow("版本更新", "0.5.1", 10) { updates.value = true }
        // This entry appears only while administrator is true. The sign-out handler clears that
        // flag, which removes the row.
        if (administrator.value) SettingRow("圈子举报管理", icon = 8) { moderation.value = true }
    }
    // These are plain captions that close the page, with no actions.
    IxveliaText("练习在本机，分享由你决定。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
    IxveliaText("动作与语音在手机本地识别。录像、照片保存到本地相册；发布圈子内容或设置账号头像时才上传所选媒体。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
}
