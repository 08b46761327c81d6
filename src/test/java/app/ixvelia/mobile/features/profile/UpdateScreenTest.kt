/*
 * Tests the in-app update flow, in which UpdateScreen and AppUpdater check StubServer for a
 * release, download it with DownloadManager, check the file and hand it to the system installer.
 * Robolectric shadows drive the download's progress, the package info read from the downloaded
 * file, the unknown-sources permission and the started activities. apk() builds a small archive,
 * and archive() describes what the package manager should report for it. downloaded() then places
 * the bytes where the updater looks and registers that description.
 */
package app.ixvelia.mobile.features.profile

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Environment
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
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.data.AppRelease
import app.ixvelia.mobile.core.data.AppUpdater
import app.ixvelia.mobile.core.ui.IxveliaTheme
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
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
    /**
     * An activity rule, because the tests need the activity's package manager, cache and download
     * directories, and the intents it starts.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val activity get() = compose.activity
    /**
     * The installed package's version code; a release one above it counts as newer.
     */
    private val installed get() = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        StubServer.reset()
        AndroidStatics.forget()
    }

    /** A stand-in package: any archive the server can measure and hash. */
    private fun apk() = File(activity.cacheDir, "ixvelia-2.apk").also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write("起势".toByteArray()) }
    }

    /** What the package manager reads from the downloaded file. */
    private fun archive(name: String = activity.packageName, code: Int = installed + 1, signatures: Array<Signature>? = null) = PackageInfo().apply {
        // The defaults describe a valid update: this package's name, the next version code and the
        // installed package's own signatures. Each parameter lets a test break one of these.
        packageName = name
        longVersionCode = code.toLong()
        this.signatures = signatures ?: activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures
    }

    /** The download finished with [source]'s bytes, which the package manager reads as [info]. */
    private fun downloaded(source: File, info: PackageInfo) {
        // The directory and file name from which the updater reads the finished download.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ixvelia-update.apk")
        source.copyTo(file, overwrite = true)
        // Makes the package manager report info for that path, whatever bytes the file holds.
        shadowOf(activity.packageManager).setPackageArchiveInfo(file.path, info)
    }

    /**
     * Lowercase hex SHA-256, the form in which AppRelease takes the expected hash.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The screen polls the download every second: the test clock moves on while waiting. */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(1_000); shown(text) }

    @Test
    fun `a newer release is offered, downloaded with DownloadManager, polled, checked and installed`() {
        val apk = apk()
        StubServer.release(apk, installed + 1, "2.0.0")
        compose.setContent { IxveliaTheme(darkTheme = false) { UpdateScreen {} } }
        waitFor("发现新版本 2.0.0")
        click("下载新版")

        // The download id is read from the updater's preferences, where -1 means none was stored.
        val id = activity.getSharedPreferences("ixvelia-update", Context.MODE_PRIVATE).getLong("id", -1)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("https://updates.example/downloads/ixvelia-2.apk", request.uri.toString())
        // 50 of 200 bytes is 25%, which the screen shows in its progress line on its next poll.
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        request.bytesSoFar = 50
        waitFor("后台下载中 · 25%")
        // While the download runs, the download button is gone.
        assertFalse(shown("下载新版"))

        // Nothing was written under the download's name yet: the check refuses it.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor("安装新版")
        click("安装新版")
        waitFor("安装包校验未通过，请重新下载")

        // Now the download file holds the release's bytes and reports this package one version up
        // with the same signatures.
        downloaded(apk, archive())
        click("安装新版")
        waitFor("允许安装后，返回这里再次点击安装")
        // Without permission to install unknown apps, the screen opens that settings page for this
        // package instead of installing.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${activity.packageName}"), listOf(settings.action, settings.dataString))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("安装新版")
        waitFor("请在系统界面确认安装")
        // The installer intent carries the file through the package's updates content authority,
        // with the APK MIME type.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("${activity.packageName}.updates", "application/vnd.android.package-archive"), listOf(installer.data?.authority, installer.type))
    }

    @Test
    fun `the check refuses a wrong size, hash, package, version or signature`() = runBlocking<Unit> {
        val apk = apk()
        val updater = AppUpdater(activity)
        // Downloading records the release's expected hash and size, which validate() later
        // compares with the file.
        updater.download(AppRelease(installed + 1, "2.0.0", "https://updates.example/downloads/ixvelia-2.apk", sha(apk.readBytes()), apk.length()))
        downloaded(apk, archive())
        assertTrue(updater.validate())
        // A file one byte short fails the size check.
        downloaded(File(activity.cacheDir, "short").apply { writeBytes(apk.readBytes().dropLast(1).toByteArray()) }, archive())
        assertFalse(updater.validate())
        // A file of the same length with its first byte altered fails the hash check.
        downloaded(File(activity.cacheDir, "other").apply { writeBytes(apk.readBytes().also { it[0] = 1 }) }, archive())
        assertFalse(updater.validate())
        // Each case has the correct bytes, but its package info gives another package name, no
        // newer version or a foreign signature.
        for (other in listOf(archive("com.example.other"), archive(code = installed), archive(signatures = arrayOf(Signature("0badcafe"))))) {
            downloaded(apk, other)
            assertFalse(updater.validate())
        }
    }

    @Test
    fun `no release is a failed check, and the installed version is not offered`() {
        var round by mutableStateOf(0)
        compose.setContent { IxveliaTheme(darkTheme = false) { key(round) { UpdateScreen {} } } }
        // After the reset no release is published, and the screen reports this as a failed check.
        waitFor("暂时无法检查更新，请稍后重试")
        StubServer.release(apk(), installed, "1.0.0")
        // A new key recreates UpdateScreen so that it checks again, this time finding a release at
        // the installed version.
        round++
        waitFor("当前已是最新版本")
        assertFalse(shown("下载新版"))
    }
}
