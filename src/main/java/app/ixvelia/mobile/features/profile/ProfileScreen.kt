/*
 * Renders the profile and settings screen, the user's avatar and a static page explaining
 * permissions. UserAvatar resolves an avatar reference into a bitmap, a built-in avatar or an
 * animal avatar; a "media:" reference is first downloaded through NasClient. saveProfile always
 * calls onSave first and pushes to the NAS only for an authenticated account, reporting progress
 * through MutableState holders that the caller owns. ProfileScreen creates those holders, swaps
 * itself for a subpage while a subpage flag is set, and saves the theme choice to
 * SharedPreferences from its dialog. The avatar picker copies the chosen image into the cache,
 * uploads it, then saves the returned media id through saveProfile.
 */
package app.ixvelia.mobile.features.profile

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaProfileAvatar
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows a user's avatar: a local or downloaded photo, a built-in profile avatar, or an animal avatar.
 */
@Composable
fun UserAvatar(user: User, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A "media:" avatar is an NAS upload reference; it is downloaded and the local file decoded.
    var path by remember(user.avatar) { mutableStateOf(if (user.avatar?.startsWith("/") == true) user.avatar else null) }
    // Any download failure is swallowed, leaving path unchanged so the non-photo fallbacks below
    // are used.
    LaunchedEffect(user.avatar) {
        val ref = user.avatar
        if (ref?.startsWith("media:") == true) {
            runCatching {
                val file = NasClient(context).media(user.id, ref.removePrefix("media:"), "image/jpeg")
                // Setting path triggers recomposition, and the remember(path) below then decodes
                // the downloaded file.
                path = file.path
            }
        }
    }
    // decodeFile yields null for a file it cannot decode, and runCatching turns exceptions into
    // null too, so a bad file falls through to the fallbacks.
    val image = remember(path) { path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() } }
    // Fallback order: a decoded photo, then any non-animal reference (for example "builtin:fox"
    // gives "fox"), then an animal; "animal:dog" gives "dog" and a null avatar gives "cat".
    if (image != null) Image(image.asImageBitmap(), "头像", modifier.size(64.dp).clip(RoundedCornerShape(20.dp)), contentScale = ContentScale.Crop)
    else if (user.avatar != null && !user.avatar.startsWith("animal:")) IxveliaProfileAvatar(user.avatar.removePrefix("builtin:"), modifier)
    else AnimalAvatar(user.avatar?.removePrefix("animal:") ?: "cat", modifier.size(64.dp))
}

// Saves locally first, then pushes the profile to the NAS when the user is signed in there.
internal fun saveProfile(onSave: (User) -> Unit, nas: NasClient, scope: CoroutineScope, notice: MutableState<String>, busy: MutableState<Boolean>, value: User) {
    // Delegating to the caller's holders means these writes show on the caller's screen.
    var message by notice
    var saving by busy
    // The local save runs synchronously before any network call, so it stands even if the NAS
    // update fails.
    onSave(value)
    message = "资料已保存在本机"
    // Without NAS authentication only the local message is set and busy is left untouched.
    if (nas.authenticated(value.id)) {
        saving = true
        // busy is cleared after either outcome, since the reset follows the runCatching chain.
        scope.launch {
            runCatching { nas.updateProfile(value) }
                .onSuccess { message = "资料已更新，圈子同步使用" }
                .onFailure { message = "本机已保存，云端更新失败；请检查网络后重试" }
            saving = false
        }
    }
}

// Profile and settings screen.
@Composable fun ProfileScreen(user: User, onSync: () -> Unit, onPermissions: () -> Unit, onAlarm: () -> Unit, onSave: (User) -> Unit = {}, sessions: List<TrainingSession> = emptyList()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client per composition, shared by the picker, the admin lookup and the body.
    val nas = remember { NasClient(context) }
    val preferences = remember { context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE) }
    // Preferences are read once; the theme dialog below writes changes back with apply.
    val sound = remember { mutableStateOf(preferences.getBoolean("sound", true)) }
    val themeState = remember { mutableStateOf(preferences.getString("theme", "dark") ?: "dark") }
    var theme by themeState
    val themeDialogState = remember { mutableStateOf(false) }
    var themeDialog by themeDialogState
    val auditState = remember { mutableStateOf(false) }
    var audit by auditState
    val administratorState = remember { mutableStateOf(false) }
    var administrator by administratorState
    // Keyed on user.id; administrator stays false when the user is not authenticated or the
    // request throws.
    LaunchedEffect(user.id) {
        if (!nas.authenticated(user.id)) return@LaunchedEffect
        // The account's "admin" field decides administrator identity.
        administrator = runCatching { nas.api(user.id, "/api/me").optBoolean("admin") }.getOrDefault(false)
    }
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    val checkVersionState = remember { mutableStateOf(false) }
    var checkVersion by checkVersionState
    val editing = remember { mutableStateOf(false) }
    // The editable name is re-seeded whenever user.name changes.
    val name = remember(user.name) { mutableStateOf(user.name) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // The picked image is uploaded to the user's NAS media and then saved as the account avatar.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            saving = true; message = ""
            // File copying and upload run off the main thread; any exception becomes a failed
            // result.
            val result = runCatching { withContext(Dispatchers.IO) {
                val type = context.contentResolver.getType(uri) ?: "image/jpeg"
                // The extension comes from the MIME subtype, so "image/png" gives "png" and an
                // unknown type gives "jpeg".
                val extension = type.substringAfter('/').lowercase()
                // A fixed name means each pick overwrites the previous cached upload.
                val file = File(context.cacheDir, "avatar-upload.$extension")
                // A null input stream raises the "未能读取头像" error, which onFailure shows as the
                // message.
                file.outputStream().use { output -> context.contentResolver.openInputStream(uri)?.use { it.copyTo(output) } ?: error("未能读取头像") }
                nas.upload(user.id, Uri.fromFile(file))
            } }
            // Cleared before saveProfile, which sets it again for an authenticated account while
            // the profile update runs.
            saving = false
            result.onSuccess { media ->
                saveProfile(onSave, nas, scope, messageState, savingState, user.copy(avatar = "media:${media.getString("id")}"))
            }.onFailure { message = it.message ?: "头像更新失败" }
        }
    }
    // Moderation is a full-screen subpage; the profile page is not composed while it is open.
    if (audit) { ModerationScreen(user.id, { audit = false }); return }
    // Recording settings is a full-screen subpage; the profile page is not composed while it is open.
    if (recording) { RecordingSettings({ recording = false }); return }
    // The version check is a full-screen subpage; the profile page is not composed while it is open.
    if (checkVersion) { UpdateScreen({ checkVersion = false }); return }
    // The holders themselves are passed, not their values, so the body can change them and the
    // early returns above take effect.
    IxveliaPage {
        ProfileScreenBody(editing, user, sessions, name, onSave, nas, scope, picker, messageState, savingState, onSync, onAlarm, recordingState, preferences, sound, onPermissions, themeState, themeDialogState, checkVersionState, administratorState, auditState)
    }
    // There is no confirm button; picking an option applies it and closes the dialog.
    if (themeDialog) AlertDialog(
        onDismissRequest = { themeDialog = false },
        confirmButton = {},
        title = { IxveliaText("主题") },
        text = {
            Column {
                listOf("dark" to "深色", "light" to "浅色", "system" to "跟随系统").forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable {
                        // The row and its radio button do the same three steps: update state,
                        // persist the key, close the dialog.
                        theme = key; preferences.edit().putString("theme", key).apply(); themeDialog = false
                    }.heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(theme == key, {
                            theme = key; preferences.edit().putString("theme", key).apply(); themeDialog = false
                        })
                        IxveliaText(label)
                    }
                }
            }
        },
    )
}

// Explains what each permission is used for.
@Composable fun PermissionsScreen(onBack: () -> Unit) = IxveliaPage {
    // The back action is the caller's onBack; this page keeps no state.
    IxveliaTopBar("权限说明", "返回", onBack)
    // Each pair is a title and its explanation, shown in list order.
    listOf("摄像头" to "训练时用于本机动作识别，不上传画面。", "麦克风" to "本机识别“开始”，全身入镜、姿势就绪后倒数。", "通知与闹钟" to "按计划提醒，声音跟随手机模式。", "悬浮提醒" to "授权后到点显示进入起势的入口；未授权时仍保留通知入口。", "录像与照片" to "仅主动开启时保存到本地相册；每次录屏由系统询问授权。", "应用更新" to "下载在后台继续，安装由系统确认。").forEach { (title, body) ->
        IxveliaText(title, style = IxveliaType.subtitle); IxveliaText(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
