/*
 * Stand-in for the two servers the app calls, which cannot be reached here: https://server.example
 * (accounts, profile, backup, media, community, moderation) and https://updates.example (releases).
 * One in-memory HTTPS server (JDK HttpsServer, no other dependency) on 127.0.0.1:443 answers both
 * host names with the replies NasClient, AppUpdater and features/community read.
 *
 * Usage (tests and the start):
 *   StubServer.ensureStarted()           once per sandbox: starts the server, installs the stand-in
 *                                        "AndroidKeyStore" (stubs.keystore) and lets
 *                                        HttpURLConnection send PATCH, as Android's does
 *   StubServer.reset()                   forgets accounts, posts, reports, media, backups, release
 *   StubServer.release(apk, code, name)  serves apk as release `code` at /downloads/<file name>
 * JVM settings: -Djdk.net.hosts.file=stubs/server/hosts
 *   -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *   (the server's key is server.p12 beside the trust store, password "changeit").
 * The first account registered is the administrator. A feed page holds 10 posts; "next" is the
 * cursor to pass back as `before`. Errors reply {"error": "..."} with a non-2xx status.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import stubs.keystore.AndroidKeyStoreStub

object StubServer {
    private const val PASSWORD = "changeit"
    private const val PAGE = 10
    // Robolectric may load this object once per sandbox; the one bound server is kept JVM-wide.
    private const val SLOT = "stubs.server.instance"
    private const val OWNER = "stubs.server.owner"

    private class Failure(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val type: String, val body: ByteArray)
    private class Account(val username: String, val password: String, val admin: Boolean) {
        var nickname: String? = null
        var avatar: String? = null
        var backup: String? = null
        val blocked = mutableSetOf<Account>()
    }
    private class Post(val id: Int, val author: Account, val nickname: String, val category: String, val text: String, val media: List<Pair<String, String>>) {
        val created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val likes = mutableSetOf<Account>()
        val comments = mutableListOf<Pair<String, String>>()
        var deleted = false
    }
    private class Report(val id: Int, val post: Post, val reason: String) { var resolved = false }
    private class Release(val apk: File, val code: Int, val name: String)

    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private val posts = mutableListOf<Post>()
    private val reports = mutableListOf<Report>()
    private var release: Release? = null

    @JvmStatic @Synchronized
    fun ensureStarted() {
        val properties = System.getProperties()
        // The server answers through the copy of this object that started it last.
        if (properties[OWNER] === this) return
        AndroidKeyStoreStub.install()
        allowPatch()
        val server = properties[SLOT] as HttpsServer? ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            start()
            properties[SLOT] = this
        }
        runCatching { server.removeContext("/") }
        server.createContext("/") { exchange -> answer(exchange) }
        properties[OWNER] = this
    }

    @JvmStatic @Synchronized
    fun reset() {
        accounts.clear(); tokens.clear(); media.clear(); posts.clear(); reports.clear(); release = null
    }

    @JvmStatic @Synchronized
    fun release(apk: File, code: Int, name: String) {
        release = Release(apk, code, name)
    }

    private fun sslContext(): SSLContext {
        val trust = System.getProperty("javax.net.ssl.trustStore") ?: "stubs/server/truststore.p12"
        val store = KeyStore.getInstance("PKCS12").apply { File(trust).resolveSibling("server.p12").inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        // The first provider's TLS: under Robolectric that is Conscrypt, as for the app's own
        // connections (the JDK's TLS cannot start once Conscrypt provides its EC parameters).
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    // The JVM's HttpURLConnection accepts a fixed list of methods without PATCH; Android's takes it.
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        // Initialising the class first, so its static method list is set before it is replaced.
        val field = Class.forName(HttpURLConnection::class.java.name).getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val reply = try {
                synchronized(this) { route(exchange) }
            } catch (failure: Failure) {
                json(JsonObject().apply { addProperty("error", failure.message) }, failure.status)
            } catch (error: Exception) {
                json(JsonObject().apply { addProperty("error", "请求格式不正确") }, 400)
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val request = "${exchange.requestMethod} ${exchange.requestURI.path}"
        fun match(pattern: String) = Regex(pattern).matchEntire(request)?.groupValues
        match("POST /api/(register|login)")?.let { return sign(exchange, it[1] == "register") }
        match("GET /api/me")?.let { return json(profile(user(exchange))) }
        match("PATCH /api/me")?.let {
            val account = user(exchange)
            val body = body(exchange)
            body.text("nickname")?.let { name -> account.nickname = name }
            body.text("avatar")?.let { avatar -> account.avatar = avatar }
            return json(profile(account))
        }
        match("PUT /api/mobile-backup")?.let {
            user(exchange).backup = JsonParser.parseString(String(exchange.requestBody.readBytes(), Charsets.UTF_8)).toString()
            return ok()
        }
        match("GET /api/mobile-backup")?.let {
            val backup = user(exchange).backup ?: throw Failure(404, "云端还没有备份")
            return Reply(200, "application/json", backup.toByteArray())
        }
        match("POST /api/community/upload")?.let {
            user(exchange)
            val id = UUID.randomUUID().toString()
            val mime = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            media[id] = mime to exchange.requestBody.readBytes()
            return json(JsonObject().apply { addProperty("id", id); addProperty("mime", mime) })
        }
        match("GET /api/media/([a-f0-9-]{36})")?.let {
            user(exchange)
            val (mime, bytes) = media[it[1]] ?: throw Failure(404, "媒体不存在")
            return Reply(200, mime, bytes)
        }
        match("GET /api/community/feed")?.let { return feed(exchange) }
        match("POST /api/community/posts")?.let {
            val account = user(exchange)
            val body = body(exchange)
            val items = body.getAsJsonArray("media")?.map { id -> id.asString.let { key -> key to (media[key]?.first ?: throw Failure(400, "媒体不存在")) } }.orEmpty()
            val post = Post(posts.size + 1, account, body.text("nickname") ?: name(account), body.text("category").orEmpty(), body.text("text").orEmpty(), items)
            posts += post
            return json(post.json(account))
        }
        match("(DELETE|POST) /api/community/posts/(\\d+)(/delete)?")?.let {
            if (it[1] == "POST" && it[3].isEmpty()) throw Failure(405, "不支持的请求")
            val account = user(exchange)
            val post = post(it[2])
            if (post.author != account && !account.admin) throw Failure(403, "只能删除自己的动态")
            post.deleted = true
            return ok()
        }
        match("POST /api/community/posts/(\\d+)/(like|comments|report|block)")?.let {
            val account = user(exchange)
            val post = post(it[1])
            val body = body(exchange)
            when (it[2]) {
                "like" -> if (!post.likes.remove(account)) post.likes += account
                "comments" -> post.comments += (body.text("nickname") ?: name(account)) to body.text("text").orEmpty()
                "report" -> reports += Report(reports.size + 1, post, body.text("reason").orEmpty())
                "block" -> if (post.author != account) account.blocked += post.author
            }
            return json(post.json(account))
        }
        match("GET /api/community/admin/reports")?.let {
            admin(exchange)
            val list = JsonArray()
            reports.filter { report -> !report.resolved }.forEach { report ->
                list.add(JsonObject().apply {
                    addProperty("id", report.id.toString()); addProperty("post_id", report.post.id.toString())
                    addProperty("nickname", report.post.nickname); addProperty("category", report.post.category)
                    addProperty("text", report.post.text); addProperty("reason", report.reason)
                })
            }
            return json(JsonObject().apply { add("reports", list) })
        }
        match("POST /api/community/admin/reports/(\\d+)/resolve")?.let {
            admin(exchange)
            (reports.find { report -> report.id.toString() == it[1] } ?: throw Failure(404, "举报不存在")).resolved = true
            return ok()
        }
        match("GET /api/app-release")?.let {
            val current = release ?: throw Failure(404, "暂无发布版本")
            val bytes = current.apk.readBytes()
            return json(JsonObject().apply {
                addProperty("versionCode", current.code); addProperty("versionName", current.name)
                addProperty("url", "https://updates.example/downloads/${current.apk.name}")
                addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) })
                addProperty("size", bytes.size)
            })
        }
        match("GET /downloads/([^/]+)")?.let {
            val served = release?.takeIf { current -> current.apk.name == it[1] } ?: throw Failure(404, "安装包不存在")
            return Reply(200, "application/vnd.android.package-archive", served.apk.readBytes())
        }
        throw Failure(404, "未找到")
    }

    private fun sign(exchange: HttpExchange, register: Boolean): Reply {
        val body = body(exchange)
        val username = body.text("username").orEmpty().trim()
        val password = body.text("password").orEmpty()
        if (username.isEmpty() || password.isEmpty()) throw Failure(400, "请输入账号和密码")
        val account = if (register) {
            if (accounts.any { it.username == username }) throw Failure(409, "账号已存在")
            Account(username, password, accounts.isEmpty()).also { accounts += it }
        } else {
            accounts.find { it.username == username && it.password == password } ?: throw Failure(401, "账号或密码错误")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return json(JsonObject().apply { addProperty("token", token); add("profile", profile(account)) })
    }

    private fun feed(exchange: HttpExchange): Reply {
        val viewer = user(exchange)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val category = query["category"].orEmpty()
        val before = query["before"]?.toIntOrNull() ?: Int.MAX_VALUE
        val visible = posts.filter { !it.deleted && it.author !in viewer.blocked && (category.isEmpty() || it.category == category) && it.id < before }.sortedByDescending { it.id }
        val page = visible.take(PAGE)
        return json(JsonObject().apply {
            add("posts", JsonArray().apply { page.forEach { add(it.json(viewer)) } })
            if (visible.size > PAGE) addProperty("next", page.last().id.toString())
        })
    }

    private fun Post.json(viewer: Account) = JsonObject().apply {
        addProperty("id", id.toString()); addProperty("nickname", nickname); author.avatar?.let { addProperty("avatar", it) }
        addProperty("category", category); addProperty("created", created); addProperty("text", text)
        add("media", JsonArray().apply { media.forEach { (id, mime) -> add(JsonObject().apply { addProperty("id", id); addProperty("mime", mime) }) } })
        addProperty("likes", likes.size); addProperty("liked", viewer in likes); addProperty("mine", author == viewer)
        add("comments", JsonArray().apply { comments.forEach { (name, text) -> add(JsonObject().apply { addProperty("nickname", name); addProperty("text", text) }) } })
    }

    private fun profile(account: Account) = JsonObject().apply {
        addProperty("username", account.username)
        account.nickname?.let { addProperty("nickname", it) }
        account.avatar?.let { addProperty("avatar", it) }
        addProperty("admin", account.admin)
    }

    private fun name(account: Account) = account.nickname ?: account.username
    private fun post(id: String) = posts.find { it.id.toString() == id && !it.deleted } ?: throw Failure(404, "动态不存在")
    private fun user(exchange: HttpExchange) =
        tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] ?: throw Failure(401, "请先登录")
    private fun admin(exchange: HttpExchange) = user(exchange).also { if (!it.admin) throw Failure(403, "需要管理员权限") }
    private fun body(exchange: HttpExchange): JsonObject =
        String(exchange.requestBody.readBytes(), Charsets.UTF_8).takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
    private fun JsonObject.text(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun ok() = json(JsonObject().apply { addProperty("ok", true) })
    private fun json(value: JsonObject, status: Int = 200) = Reply(status, "application/json; charset=utf-8", value.toString().toByteArray())
}
