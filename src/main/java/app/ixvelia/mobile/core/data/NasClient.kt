/*
 * Talks to one HTTPS server on behalf of each app user. Sign-in stores an encrypted token under
 * per-user preference keys, and later calls decrypt it and send it as a Bearer header. Profile
 * replies are copied into the local user list, media move up through upload and down into a cache
 * folder through media, and whole app data travels as JSON through backup and restore. login must
 * succeed first, because token, backup and restore all read the entries it writes.
 */
package app.ixvelia.mobile.core.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.ixvelia.mobile.core.model.User
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NasClient(context: Context) {
    val contextRef: Context = context.applicationContext
    /**
     * Keys carry the user id as a suffix ("base-", "account-", "token-", "time-"), so several
     * users keep separate sessions in one private file.
     */
    private val prefs = context.getSharedPreferences("ixvelia-nas", Context.MODE_PRIVATE)
    private val vault = TokenVault()

    fun address(id: String) = "https://server.example"
    fun account(id: String) = prefs.getString("account-$id", "").orEmpty()
    /**
     * Returns the formatted time of the last backup, or the Chinese placeholder when no backup has
     * been recorded.
     */
    fun lastSync(id: String) = prefs.getString("time-$id", "尚未备份").orEmpty()

    private fun valid(base: String): String {
        val clean = base.trim().trimEnd('/')
        val uri = URI(clean)
        require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) {
            "请输入 HTTPS 域名地址"
        }
        return clean
    }

    /**
     * Runs the blocking connection on the IO dispatcher and returns the text of a 2xx reply;
     * because redirects are not followed, a 3xx reply counts as a failure.
     */
    private suspend fun request(base: String, path: String, method: String, payload: String? = null, token: String? = null): String = withContext(Dispatchers.IO) {
        val client = URI(base + path).toURL().openConnection() as HttpURLConnection
        try {
            client.requestMethod = method
            client.connectTimeout = 10_000
            client.readTimeout = 15_000
            client.instanceFollowRedirects = false
            client.setRequestProperty("Content-Type", "application/json")
            if (token != null) client.setRequestProperty("Authorization", "Bearer $token")
            if (payload != null) {
                client.doOutput = true
                client.outputStream.use { it.write(payload.toByteArray()) }
            }
            val status = client.responseCode
            // Non-2xx replies are read from the error stream, and when no stream is available the
            // body falls back to "{}".
            val body = (if (status in 200..299) client.inputStream else client.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            // The failure message is the JSON "error" field, so it is empty when that field is
            // missing; a body that is not JSON produces a message naming the status instead.
            require(status in 200..299) { runCatching { JSONObject(body).optString("error") }.getOrDefault("服务器返回 $status") }
            body
        } finally { client.disconnect() }
    }

    suspend fun login(userId: String, base: String, username: String, password: String, register: Boolean) {
        val clean = "https://server.example"
        val path = if (register) "/api/register" else "/api/login"
        val body = JSONObject().put("username", username).put("password", password).toString()
        val response = JSONObject(request(clean, path, "POST", body))
        // The token must be stored before the fallback api call on the next line, because api
        // reads it back through token(userId).
        prefs.edit().putString("base-$userId", clean).putString("account-$userId", username).putString("token-$userId", vault.encrypt(response.getString("token"))).apply()
        // Uses the profile embedded in the login reply when present, and otherwise fetches /api/me
        // with the new token.
        applyProfile(userId, response.optJSONObject("profile") ?: api(userId, "/api/me"))
    }

    /**
     * Rewrites the stored data with only the matching user changed: the nickname replaces the name
     * when present, and a blank or missing avatar becomes null. When no user matches, the
     * unchanged list is written back.
     */
    private fun applyProfile(id: String, p: JSONObject) {
        val store = LocalStore(contextRef)
        val data = store.read()
        store.write(data.copy(users = data.users.map { if (it.id == id) it.copy(name = p.optString("nickname", it.name), avatar = p.optString("avatar").takeIf { value -> value.isNotBlank() }) else it }))
    }

    suspend fun refreshProfile(id: String): JSONObject {
        val profile = api(id, "/api/me")
        applyProfile(id, profile)
        return profile
    }

    /**
     * Avatars stored as local file paths are uploaded first and sent as media
     * references; any other value is sent as is, with animal:cat when unset.
     */
    suspend fun updateProfile(user: User): JSONObject {
        val avatar = user.avatar
        // The upload runs before the PATCH, so a failed upload throws and the profile is never
        // sent.
        val value = if (avatar?.startsWith("/") == true) {
            val uploaded = upload(user.id, Uri.fromFile(File(avatar)))
            "media:${uploaded.getString("id")}"
        } else avatar ?: "animal:cat"
        val payload = JSONObject().put("nickname", user.name).put("avatar", value)
        return api(user.id, "/api/me", "PATCH", payload)
    }

    /**
     * Removing token and base makes authenticated return false, so api, upload and media fail in
     * token() until the next login. The account name and sync time are kept.
     */
    fun logout(id: String) {
        prefs.edit().remove("token-$id").remove("base-$id").apply()
    }

    fun authenticated(id: String) = prefs.getString("base-$id", null) == "https://server.example" && prefs.contains("token-$id")

    /**
     * Throws IllegalStateException with the sign-in prompt when not authenticated, and otherwise
     * returns the decrypted token.
     */
    private fun token(id: String): String {
        check(authenticated(id)) { "请先登录" }
        return vault.decrypt(checkNotNull(prefs.getString("token-$id", null)))
    }

    /**
     * Parses the reply as a JSON object, so a reply that is an array or plain text makes the
     * JSONObject constructor throw.
     */
    suspend fun api(id: String, path: String, method: String = "GET", payload: JSONObject? = null): JSONObject = JSONObject(request("https://server.example", path, method, payload?.toString(), token(id)))

    suspend fun upload(id: String, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
        val resolver = contextRef.contentResolver
        // Any type starting with "video" is sent as video/mp4; everything else, including an
        // unknown type, is re-encoded as JPEG.
        val contentType = if ((resolver.getType(uri) ?: "").startsWith("video")) "video/mp4" else "image/jpeg"
        val client = URI("https://server.example/api/community/upload").toURL().openConnection() as HttpURLConnection
        try {
            client.requestMethod = "POST"
            client.connectTimeout = 15_000; client.readTimeout = 120_000; client.doOutput = true; client.instanceFollowRedirects = false
            // Chunked mode sends data as it is written instead of holding the whole body in
            // memory.
            client.setChunkedStreamingMode(64 * 1024)
            client.setRequestProperty("Authorization", "Bearer ${token(id)}")
            client.setRequestProperty("Content-Type", contentType)
            client.outputStream.use { output ->
                if (contentType == "image/jpeg") {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This pass reads only the dimensions and consumes the stream, so the full
                    // decode below has to open the stream again.
                    resolver.openInputStream(uri).use { input -> BitmapFactory.decodeStream(input, null, bounds) }
                    // Subsample so the longer side stays near 2560 px
                    val sample = BitmapFactory.Options().apply { inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / 2560).coerceAtLeast(1) }
                    val bitmap = resolver.openInputStream(uri).use { sampledInput -> BitmapFactory.decodeStream(sampledInput, null, sample) } ?: error("图片不可用")
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
                    bitmap.recycle()
                } else {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(contextRef, uri)
                        // The duration is in milliseconds, so 60_000 means sixty seconds. A
                        // missing or unparsable value becomes Long.MAX_VALUE and is rejected.
                        val millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: Long.MAX_VALUE
                        require(millis <= 60_000) { "视频最多60秒" }
                    } finally { retriever.release() }
                    resolver.openInputStream(uri)!!.use { input ->
                        val buffer = ByteArray(64 * 1024); var total = 0L
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            // Bytes are counted as they are copied, and the upload stops with an
                            // exception once the total passes 100 MiB, by which point part of the
                            // body may already have been sent.
                            total += read; require(total <= 100L * 1024 * 1024)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            // Only status 200 is accepted; any other status throws before the reply body is
            // parsed.
            check(client.responseCode == 200)
            JSONObject(client.inputStream.bufferedReader().use { it.readText() })
        } finally { client.disconnect() }
    }

    suspend fun media(id: String, mediaId: String, mime: String): File = withContext(Dispatchers.IO) {
        // The id must be exactly 36 lowercase hex digits or hyphens, so it cannot contain path
        // separators.
        require(mediaId.matches(Regex("[a-f0-9-]{36}")))
        val directory = File(contextRef.cacheDir, "community").apply { mkdirs() }
        // For example, an id with mime "video/mp4" is cached as that id plus ".mp4" under
        // cache/community, and a file already on disk is returned without any request.
        val file = File(directory, mediaId + if (mime.startsWith("video")) ".mp4" else ".jpg")
        if (!file.exists()) {
            val client = URI("https://server.example/api/media/$mediaId").toURL().openConnection() as HttpURLConnection
            try {
                client.connectTimeout = 15_000; client.readTimeout = 120_000; client.instanceFollowRedirects = false
                client.setRequestProperty("Authorization", "Bearer ${token(id)}")
                check(client.responseCode == 200)
                // The download goes into a .partial file that is renamed only after the size
                // check, so an interrupted or oversized transfer never leaves a file under the
                // final name for later cache hits.
                val part = File(directory, "$mediaId.partial")
                try {
                    client.inputStream.use { input -> part.outputStream().use { output -> input.copyTo(output) } }
                    check(part.length() <= 100L * 1024 * 1024)
                    check(part.renameTo(file))
                } catch (exception: Throwable) { part.delete(); throw exception }
                part.delete()
            } finally { client.disconnect() }
        }
        file
    }

    suspend fun backup(userId: String, data: CloudData) {
        // The sync time is recorded only after the PUT returns without an exception.
        check(prefs.getString("base-$userId", null) == "https://server.example") { "请重新登录起势账号" }
        val token = vault.decrypt(prefs.getString("token-$userId", null) ?: error("请先登录"))
        val base = valid(address(userId))
        val json = Gson().toJson(data)
        request(base, "/api/mobile-backup", "PUT", json, token)
        // Stored in device local time; lastSync returns this string.
        prefs.edit().putString("time-$userId", LocalDateTime.now().format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))).apply()
    }

    suspend fun restore(userId: String): CloudData {
        // Needs only a stored token; when none exists it fails with the sign-in message before any
        // request is made.
        val token = vault.decrypt(prefs.getString("token-$userId", null) ?: error("请先登录"))
        return Gson().fromJson(request(valid(address(userId)), "/api/mobile-backup", "GET", token = token), CloudData::class.java)
    }
}
