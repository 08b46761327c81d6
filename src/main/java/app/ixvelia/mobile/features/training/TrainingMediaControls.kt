/*
 * Provides training-screen buttons that start or stop a recording service and toggle a timed photo
 * loop, with an optional one-time auto-start taken from saved preferences. Any start path first
 * passes storageAllowed; recording then asks for screen-capture consent, and the launcher callback
 * hands the granted result to TrainingRecordService as a foreground service. Recording status and
 * its text come from RecordingState flows, while photoMode and message are local Compose state.
 * The service is stopped when the controls leave composition.
 */
package app.ixvelia.mobile.features.training

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import app.ixvelia.mobile.core.media.RecordingState
import app.ixvelia.mobile.core.media.TrainingMedia
import app.ixvelia.mobile.core.media.TrainingRecordService
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.IxveliaText
import kotlinx.coroutines.delay

@Composable
fun TrainingMediaControls(activeTraining: Boolean) {
    val context = LocalContext.current
    // Without a hosting Activity nothing is shown, because stopService, preferences and
    // TrainingMedia.photo all need it.
    val activity = context as? Activity ?: return
    val preferences = remember { activity.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE) }
    val recording by RecordingState.active.collectAsState()
    val recordingMessage by RecordingState.message.collectAsState()
    var photoMode by remember { mutableStateOf(false) }
    // Stays true once set, so the preference-driven auto-start runs only once per composition even
    // if activeTraining later flips off and on.
    var autoStartChecked by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // A grant does not switch any mode on by itself: storageAllowed already returned false, so the
    // user must tap again after granting.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message = "请允许保存到相册"
    }
    // The consent Intent from the capture dialog travels to the service under the "consent" extra;
    // a refusal only sets a message and leaves training running.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TrainingRecordService::class.java).putExtra("consent", result.data),
            )
        } else {
            message = "未授权录像，训练可继续"
        }
    }

    LaunchedEffect(activeTraining) {
        if (activeTraining && !autoStartChecked) {
            autoStartChecked = true
            // On Android Q and later storageAllowed is true at once; on older versions without
            // permission it starts the request and auto-photo stays off.
            photoMode = preferences.getBoolean("auto-photo", false) && storageAllowed(context, storagePermission)
            if (preferences.getBoolean("auto-record", false)) {
                requestRecord(recordPermission, context, storagePermission)
            }
        }
    }
    // Keyed on both values, so setting either to false cancels the running loop, and a change
    // restarts it from a fresh delay.
    LaunchedEffect(photoMode, activeTraining) {
        while (photoMode && activeTraining) {
            // The first photo comes after a full interval; with the default 10 the wait is 10 ×
            // 1000 = 10 000 ms, and toLong runs before the multiply.
            delay(preferences.getInt("photo-interval", 10).toLong() * 1000L)
            val saved = TrainingMedia.photo(activity)
            message = if (saved) "照片已保存" else "拍照失败，请检查存储空间"
        }
    }
    // Keyed on Unit, so it is set up once and stops the service only when the controls leave
    // composition.
    DisposableEffect(Unit) {
        onDispose { activity.stopService(Intent(context, TrainingRecordService::class.java)) }
    }

    Column {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            IxveliaButton(
                text = if (recording) "停止录像" else "录像",
                variant = ButtonVariant.Secondary,
                onClick = {
                    if (recording) activity.stopService(Intent(context, TrainingRecordService::class.java))
                    else requestRecord(recordPermission, context, storagePermission)
                },
            )
            IxveliaButton(
                text = if (photoMode) "停止拍照" else "自动拍照",
                variant = ButtonVariant.Secondary,
                onClick = {
                    if (photoMode) photoMode = false
                    else if (storageAllowed(context, storagePermission)) photoMode = true
                },
            )
        }
        // The local message wins; it is only ever overwritten here, so once any text is set the
        // RecordingState message is no longer shown.
        val display = message.ifEmpty { recordingMessage }
        if (display.isNotEmpty()) IxveliaText(display, color = IxveliaColors.warmWhite, style = IxveliaType.caption)
    }
}

private fun storageAllowed(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>): Boolean {
    // The runtime check applies only below Q; when it fails, the request is launched and false is
    // returned right away rather than after the answer.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return false
    }
    return true
}

private fun requestRecord(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    storageLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Storage access is checked first, so recording never asks for capture consent until saving is
    // allowed.
    if (storageAllowed(context, storageLauncher)) {
        launcher.launch(context.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }
}
