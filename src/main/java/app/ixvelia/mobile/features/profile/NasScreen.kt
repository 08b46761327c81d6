/*
 * Presents an account and sync screen for one user, where they can log in, register, back up local
 * data and restore it from the cloud through NasClient. Every network action goes through the
 * local run helper. It sets the shared busy flag, which disables every input and action button,
 * and puts the action's result text, or one generic failure message, into feedback. The address
 * and account fields start from what the client holds for this userId. Restore needs a
 * confirmation dialog first, driven by the restoring flag, and then merges the cloud copy into
 * LocalStore. Login, register and restore call onRefresh after they succeed so that the caller can
 * reload.
 */
package app.ixvelia.mobile.features.profile

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.data.CloudData
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaDialog
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import kotlinx.coroutines.launch

@Composable
fun NasScreen(
    userId: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
) {
    val context: Context = LocalContext.current
    // The client is created once per composition and reused across recompositions, so every action
    // and label reads the same instance.
    val client = remember { NasClient(context) }
    val scope = rememberCoroutineScope()
    // The address and account survive configuration changes through rememberSaveable; the password
    // below uses plain remember.
    val address = rememberSaveable { mutableStateOf(client.address(userId)) }
    val username = rememberSaveable { mutableStateOf(client.account(userId)) }
    val password = remember { mutableStateOf("") }
    // The first message shows the last backup time recorded for this user.
    val feedback = remember { mutableStateOf("最近备份：${client.lastSync(userId)}") }
    val busy = remember { mutableStateOf(false) }
    val restoring = remember { mutableStateOf(false) }

    // Runs a task while marking the screen busy and shows its result message.
    fun run(block: suspend () -> String) {
        // Busy is set before the coroutine starts, so the buttons turn disabled on the next
        // recomposition, before the block runs.
        busy.value = true
        scope.launch {
            try {
                feedback.value = block()
            } catch (e: Exception) {
                // Any Exception from the block ends here, so the user sees one fixed message
                // whatever the cause.
                feedback.value = "操作未完成，请检查网络、账号密码或登录状态后重试"
            } finally {
                busy.value = false
            }
        }
    }

    IxveliaPage {
        IxveliaTopBar("账号与同步", "返回", onBack)
        IxveliaText("私人训练档案", style = IxveliaType.title)
        IxveliaText(
            "一个起势账号，计划、档案与圈子共用。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = IxveliaType.bodySmall,
        )

        // This is read again on each recomposition, so after a successful login the label and
        // register button update once something recomposes the screen.
        if (client.authenticated(userId)) {
            IxveliaText("已登录：${client.account(userId)}", style = IxveliaType.subtitle)
        }

        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            enabled = !busy.value,
            label = { Text("起势账号") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            enabled = !busy.value,
            label = { Text("账号密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        IxveliaButton(
            "连接并登录",
            onClick = {
                run {
                    client.login(
                        userId = userId,
                        base = address.value,
                        username = username.value,
                        password = password.value,
                        register = false,
                    )
                    // The password is cleared only after login returns; a thrown error skips this
                    // line, so the typed password stays in the field.
                    password.value = ""
                    onRefresh()
                    "登录成功，资料已同步"
                }
            },
            enabled = !busy.value && (!client.authenticated(userId) || username.value == client.account(userId)),
            modifier = Modifier.fillMaxWidth(),
        )

        // Registering is offered only when no account is signed in for this userId.
        if (!client.authenticated(userId)) {
            IxveliaButton(
                "注册起势账号",
                onClick = {
                    run {
                        client.login(
                            userId = userId,
                            base = address.value,
                            username = username.value,
                            password = password.value,
                            register = true,
                        )
                        password.value = ""
                        onRefresh()
                        "注册成功，圈子已可直接使用"
                    }
                },
                enabled = !busy.value,
                variant = ButtonVariant.Secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        IxveliaText(feedback.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)

        HorizontalDivider()

        IxveliaButton(
            "上传本机档案",
            onClick = {
                run {
                    val store = LocalStore(context)
                    val data = store.read()
                    // Only this user's plans and sessions are uploaded; data for other userIds in
                    // the same store stays local.
                    val cloud = CloudData(
                        plans = data.plans.filter { it.userId == userId },
                        sessions = data.sessions.filter { it.userId == userId },
                    )
                    // The success text reads lastSync after backup returns, so it shows the time
                    // this backup wrote.
                    client.backup(userId, cloud)
                    "已备份：${client.lastSync(userId)}"
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )

        IxveliaText(
            "上传会替换此账号上一次备份；恢复会替换本机计划与记录。更换账号前请先备份当前档案。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = IxveliaType.caption,
        )

        // This only opens the confirmation dialog; the restore itself runs from its confirm
        // handler.
        IxveliaButton(
            "恢复 云端档案",
            onClick = { restoring.value = true },
            enabled = !busy.value,
            variant = ButtonVariant.Secondary,
            modifier = Modifier.fillMaxWidth(),
        )

        IxveliaText(
            "视频和录音不会上传。密码不保存在手机上。",
            style = IxveliaType.bodySmall,
        )
    }

    // The flag is cleared before run starts, so the dialog closes while the restore is still
    // working.
    if (restoring.value) {
        IxveliaDialog(
            title = "恢复当前训练者？",
            text = "本机当前训练者的计划与记录将替换为 云端备份。",
            confirm = "恢复",
            onConfirm = {
                restoring.value = false
                run {
                    // The cloud copy is fetched before the active-session check, so a failed check
                    // still costs one network call.
                    val cloud = client.restore(userId)
                    val store = LocalStore(context)
                    // Restoring is refused while a session is active; this IllegalStateException
                    // is caught by run like any other error.
                    check(store.active() == null) { "请先完成或结束当前训练" }
                    val current = store.read()
                    val scheduler = AlarmScheduler(context)
                    // Cancel the alarms of the plans that are about to be replaced.
                    current.plans.filter { it.userId == userId }
                        .forEach { scheduler.schedule(it.copy(enabled = false)) }
                    // Restored records are stamped with the current userId, so a backup made under
                    // another id is still attached to this user.
                    val restoredPlans = cloud.plans.map { it.copy(userId = userId) }
                    // Other users' plans are kept and this user's plans are replaced, not merged.
                    val allPlans = current.plans.filter { it.userId != userId } + restoredPlans
                    val allSessions = current.sessions.filter { it.userId != userId } +
                        cloud.sessions.map { it.copy(userId = userId) }
                    // The store is written before the new alarms are set, so every scheduled alarm
                    // belongs to a plan that is already saved.
                    store.write(current.copy(plans = allPlans, sessions = allSessions))
                    restoredPlans.forEach(scheduler::schedule)
                    // Refresh runs last, after the store and the alarms both match the restored
                    // data.
                    onRefresh()
                    "已恢复 云端档案"
                }
            },
            onDismiss = { restoring.value = false },
        )
    }
}
