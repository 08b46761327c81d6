package app.ixvelia.mobile.features.profile

import android.app.DownloadManager
import android.content.Context
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.ixvelia.mobile.core.data.AppUpdater
import app.ixvelia.mobile.core.ui.IxveliaTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdateScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val activity get() = compose.activity
    private val installed get() = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        StubServer.reset()
    }

    /** A stand-in package: any archive the server can measure and hash. */
    private fun apk() = File(activity.cacheDir, "ixvelia-2.apk").also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write("起势".toByteArray()) }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The screen polls the download every second: the test clock moves on while waiting. */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(1_000); shown(text) }

    @Test
    fun `a newer release is offered, enqueued with DownloadManager, polled, then checked before install`() {
        StubServer.release(apk(), installed + 1, "2.0.0")
        compose.setContent { IxveliaTheme(darkTheme = false) { UpdateScreen {} } }
        waitFor("发现新版本 2.0.0")
        compose.onNodeWithText("下载新版").performScrollTo().performClick()

        val id = activity.getSharedPreferences("ixvelia-update", Context.MODE_PRIVATE).getLong("id", -1)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("https://updates.example/downloads/ixvelia-2.apk", request.uri.toString())
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        request.bytesSoFar = 50
        waitFor("后台下载中 · 25%")
        assertFalse(shown("下载新版"))

        // Nothing was written under the download's name, so the size check refuses it.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor("安装新版")
        compose.onNodeWithText("安装新版").performScrollTo().performClick()
        waitFor("安装包校验未通过，请重新下载")
    }

    @Test
    fun `no release is a failed check, and the installed version is not offered`() {
        var round by mutableStateOf(0)
        compose.setContent { IxveliaTheme(darkTheme = false) { key(round) { UpdateScreen {} } } }
        waitFor("暂时无法检查更新，请稍后重试")
        StubServer.release(apk(), installed, "1.0.0")
        round++
        waitFor("当前已是最新版本")
        assertFalse(shown("下载新版"))
    }

    @Test
    fun `install opens the unknown-sources setting until allowed, then the installer through the FileProvider`() {
        val updater = AppUpdater(activity)
        assertFalse(updater.install())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${activity.packageName}"), listOf(settings.action, settings.dataString))

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(updater.install())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("${activity.packageName}.updates", "application/vnd.android.package-archive"), listOf(installer.data?.authority, installer.type))
    }
}
