/*
 * Checks a server for a newer build of this app, downloads it through the system DownloadManager,
 * verifies the archive and opens the system installer. The intended order is check, download,
 * status polling, validate, then install. download stores the download id, expected hash, size and
 * version code in private SharedPreferences, and status and verify read them back. All steps share
 * one fixed file path in the app's external Downloads directory; check and validate run on the IO
 * dispatcher.
 */
package app.ixvelia.mobile.core.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdater(private val context: Context) {

    /**
     * Holds the values written by download; when a key is missing, reads fall back to -1 or 0.
     */
    private val prefs = context.getSharedPreferences("ixvelia-update", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(DownloadManager::class.java)
    /**
     * Recomputed on each access; must name the same directory and file name that download passes
     * to setDestinationInExternalFilesDir.
     */
    private val file: File
        get() = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "ixvelia-update.apk"
        )

    /** Check for a newer release. Returns null if not newer (does NOT download). */
    suspend fun check(): AppRelease? = withContext(Dispatchers.IO) {
        val connection = URL("${CloudConfig.BASE_URL}/api/app-release").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // Redirects are not followed, so any 3xx reply fails the status check below.
            connection.instanceFollowRedirects = false
            // Throws IllegalStateException on any non-200 code; finally still disconnects.
            check(connection.responseCode == 200) { "Check failed." }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val release = AppRelease(
                json.getInt("versionCode"),
                json.getString("versionName"),
                json.getString("url"),
                json.getString("sha256"),
                json.getLong("size")
            )
            // Accepts only https on BASE_URL's host, under /downloads/, with no user info; e.g. an
            // http URL or another host throws IllegalArgumentException.
            require(Uri.parse(release.url).let { it.scheme == "https" && it.host == Uri.parse(CloudConfig.BASE_URL).host && it.path?.startsWith("/downloads/") == true && it.userInfo == null })
            // Exactly 64 hex characters, the length of a SHA-256 hex digest.
            require(Regex("[a-fA-F0-9]{64}").matches(release.sha))
            require(release.bytes in 1..300_000_000)
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // Installed 41 with release 42 returns the release; release 41 returns null.
            release.takeIf { it.code > installed }
        } finally {
            connection.disconnect()
        }
    }

    /** Enqueue the download of a found release. The expected hash, size and version are stored for validate. */
    fun download(release: AppRelease) {
        val previous = prefs.getLong("id", -1)
        // Cancels and removes any earlier recorded download before starting a new one.
        if (previous != -1L) manager.remove(previous)
        if (file.exists()) file.delete()
        // Writes to the same directory and name that the file property reads.
        val id = manager.enqueue(
            DownloadManager.Request(Uri.parse(release.url))
                .setTitle("起势版本更新")
                .setDescription("正在下载新版安装包")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "ixvelia-update.apk")
                .setAllowedOverRoaming(false)
        )
        // These values are what status and verify compare against.
        prefs.edit()
            .putLong("id", id)
            .putString("sha", release.sha)
            .putLong("size", release.bytes)
            .putInt("code", release.code)
            .apply()
    }

    /** Poll the download state as (status, percent). */
    fun status(): Pair<Int, Int> {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        // A stored code at or below the installed one, e.g. after the update was installed,
        // reports (0, 0).
        if (prefs.getInt("code", 0) <= installed) return 0 to 0
        val id = prefs.getLong("id", -1)
        if (id == -1L) return 0 to 0
        return manager.query(DownloadManager.Query().setFilterById(id))
            .use { cursor ->
                if (!cursor.moveToFirst()) return 0 to 0
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // Integer percent: 3,500,000 of 10,000,000 bytes gives 35; an unknown total gives
                // 0.
                status to if (total > 0) (soFar * 100 / total).toInt() else 0
            }
    }

    /**
     * Validation: exact size, SHA-256, readable package archive, same package
     * name / signature, versionCode matching the stored one and higher.
     */
    suspend fun validate(): Boolean = withContext(Dispatchers.IO) {
        // Any exception thrown in verify becomes false.
        runCatching { verify() }.getOrDefault(false)
    }

    private fun verify(): Boolean {
        // Size is compared first, before the whole file is hashed.
        require(file.length() == prefs.getLong("size", 0))
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes in 64 KiB chunks so the archive never has to fit in memory.
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, compared ignoring case with the
        // stored hash.
        val local = digest.digest().joinToString("") { "%02x".format(it) }
        require(local.equals(prefs.getString("sha", "") ?: "", ignoreCase = true))
        // A null result means the file is not a readable package archive.
        val apk = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
            ?: throw IllegalStateException("无效安装包")
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        require(apk.packageName == context.packageName)
        // Must equal the version stored by download and exceed the installed one, so an older or
        // different build is refused.
        require(apk.versionCode == prefs.getInt("code", 0) && apk.versionCode > current.versionCode)
        val apkSig = apk.signatures?.map { it.toCharsString() }?.toSet()
        val installedSig = current.signatures?.map { it.toCharsString() }?.toSet()
        // Compared as sets, so the order of signatures does not matter.
        require(apkSig == installedSig)
        return true
    }

    /** Open the system installer. Returns false when the install permission settings are opened instead. */
    fun install(): Boolean {
        // Without the install-from-this-app permission, opens that setting and returns false; the
        // caller can call install again later.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            )
            return false
        }
        // The authority must match a declared FileProvider that covers the download directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }
}
