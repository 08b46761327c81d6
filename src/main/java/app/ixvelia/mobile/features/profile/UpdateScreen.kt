/*
 * Shows an in-app update screen: on first composition it asks AppUpdater for a newer release, then
 * polls the download status every second and redraws from that pair of status code and percent.
 * Depending on the DownloadManager status, it offers a progress bar, an install button or a
 * download button. Install runs validate before install inside a coroutine, while busy disables
 * both buttons.
 */
package app.ixvelia.mobile.features.profile

import android.app.DownloadManager

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.ixvelia.mobile.core.data.AppRelease
import app.ixvelia.mobile.core.data.AppUpdater
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val updater = remember { AppUpdater(context) }
    val scope = rememberCoroutineScope()
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var message by remember { mutableStateOf("正在检查新版本…") }
    // Holds status code and percent; the starting 0 matches no status branch, so until the first
    // poll only the download button can show.
    var progress by remember { mutableStateOf(0 to 0) }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        try {
            release = updater.check()
            message = release?.let { "发现新版本 ${it.name}" } ?: "当前已是最新版本"
        } catch (e: Exception) {
            message = "暂时无法检查更新，请稍后重试"
        }
        // Poll the download status for as long as the screen is shown
        while (true) {
            // Polling starts only after the check has returned or failed, because both share one
            // effect coroutine.
            progress = updater.status()
            delay(1000)
        }
    }

    IxveliaPage {
        IxveliaTopBar("版本更新", "返回", onBack)
        IxveliaText("每一次，都更进一步", style = IxveliaType.title)
        IxveliaText(message)
        when (progress.first) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED -> {
                // Maps percent to the indicator's 0 to 1 range, so 45 gives 0.45.
                LinearProgressIndicator(progress = { progress.second / 100f }, modifier = Modifier.fillMaxWidth())
                IxveliaText("后台下载中 · ${progress.second}%")
                IxveliaText("可以离开这个页面，下载会继续。完成后回到这里安装。", style = IxveliaType.bodySmall)
            }
            DownloadManager.STATUS_SUCCESSFUL -> IxveliaButton("安装新版", {
                // Set before launching so both buttons disable at once; the finally block clears
                // it even when validate or install throws.
                busy = true
                scope.launch {
                    try {
                        message = if (!updater.validate()) {
                            "安装包校验未通过，请重新下载"
                        } else {
                            if (updater.install()) "请在系统界面确认安装" else "允许安装后，返回这里再次点击安装"
                        }
                    } catch (e: Exception) {
                        message = "无法启动安装，请检查系统安装权限"
                    } finally {
                        busy = false
                    }
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        }
        // Shown for a found release unless a download is pending, running or paused, so it also
        // returns after success or failure for a fresh download.
        release?.takeIf { progress.first !in listOf(DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED) }?.let {
            // runCatching only covers starting the download; its progress arrives through the next
            // poll.
            IxveliaButton("下载新版", { runCatching { updater.download(it) }.onFailure { message = "下载未启动，请检查网络和存储空间" } }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
        }
        if (progress.first == DownloadManager.STATUS_FAILED) IxveliaText("下载失败，可以重新下载。")
        IxveliaText("更新会保留计划与训练记录。安装需要系统确认。", style = IxveliaType.bodySmall)
    }
}
