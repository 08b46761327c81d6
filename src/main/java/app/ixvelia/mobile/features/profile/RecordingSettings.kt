/*
 * Shows a settings page for training recording options and saves every change straight to private
 * shared preferences. Five stored values are read into remembered state, and each toggle or chip
 * callback sets that state and writes the same value with apply, so the screen and storage stay in
 * step.
 */
package app.ixvelia.mobile.features.profile

import android.content.Context
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.features.plan.IxveliaToggle

@Composable
fun RecordingSettings(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE)
    // Preferences are read only on first composition; after that the remembered copy is what the
    // page shows. Until changed, auto-record and auto-photo start off, while media-highest and
    // record-sound start on.
    var record by remember { mutableStateOf(prefs.getBoolean("auto-record", false)) }
    var photo by remember { mutableStateOf(prefs.getBoolean("auto-photo", false)) }
    var nativeRes by remember { mutableStateOf(prefs.getBoolean("media-highest", true)) }
    var sound by remember { mutableStateOf(prefs.getBoolean("record-sound", true)) }
    // If the stored interval is not 10, 20, 30 or 60, no chip below appears selected.
    var interval by remember { mutableIntStateOf(prefs.getInt("photo-interval", 10)) }
    IxveliaPage {
        IxveliaTopBar("训练录制设置", "返回", onBack)
        IxveliaToggle("训练时自动录像", record) { record = it; prefs.edit().putBoolean("auto-record", it).apply() }
        IxveliaToggle("训练时自动拍照", photo) { photo = it; prefs.edit().putBoolean("auto-photo", it).apply() }
        IxveliaToggle("最高画质", nativeRes) { nativeRes = it; prefs.edit().putBoolean("media-highest", it).apply() }
        IxveliaText("完整录制屏幕上的训练画面，最高画质按屏幕与编码器可支持的分辨率输出；关闭后降低分辨率。")
        IxveliaToggle("录像包含训练提示音", sound) { sound = it; prefs.edit().putBoolean("record-sound", it).apply() }
        IxveliaText("自动拍照间隔", style = IxveliaType.subtitle)
        // Only one chip is selected at a time, because each compares its value against the single
        // shared interval.
        listOf(10, 20, 30, 60).forEach { seconds ->
            FilterChip(selected = interval == seconds, onClick = { interval = seconds; prefs.edit().putInt("photo-interval", seconds).apply() }, label = { IxveliaText("每 $seconds 秒") })
        }
        IxveliaText("照片与录像保存到本地相册，带起势水印、时间和训练反馈。离开训练页停止录制，不会自动发布到圈子。")
        IxveliaText("每次录像需要系统录屏授权，请选择只共享起势应用。", style = IxveliaType.bodySmall)
    }
}
