/*
 * Renders CommunityScreen under a Compose test rule against StubServer and drives it as a user
 * would. The tests sign in, page the feed by category, post with a photo or a video, like,
 * comment, report, block and delete. Accounts and seed posts are created through NasClient or raw
 * HTTP before the screen is shown, and the screen then talks to the same server. The shown user
 * lives in Compose state inside key(user.id), so assigning user mid-test rebuilds the screen for
 * that account. waitFor pairs each text check with the refresh button being enabled, and the tests
 * take that as the screen having finished its task.
 */
package app.ixvelia.mobile.features.community

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.IxveliaTheme
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class CommunityScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule val compose = createComposeRule()
    private val client = NasClient(app)
    /**
     * Compose state, so assigning another user recomposes the content that show set.
     */
    private var user by mutableStateOf(User("guest", "访客"))
    /**
     * Counts calls of the sign-in callback the screen is given.
     */
    private var logins = 0
    /**
     * What the photo picker returns on its next launch.
     */
    private var picked = listOf<Uri>()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        StubServer.reset()
        AndroidStatics.forget()
    }

    private fun signIn(id: String, name: String) =
        User(id, name).also { runBlocking { client.login(id, "https://server.example", name, "pw", true) } }

    /** The screen as its route shows it; the photo picker answers with [picked]. Re-entered when the user changes. */
    private fun show() = compose.setContent {
        // Any contract launched from the screen, such as the photo picker, is answered at once
        // with picked and opens no activity.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            // key(user.id) drops the screen's remembered state when the user changes, so it starts
            // again for the new account.
            IxveliaTheme(darkTheme = false) { key(user.id) { CommunityScreen(user) { logins++ } } }
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text] to be shown (or gone) and for the screen to be done with its task. */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        // Requiring the refresh button to be enabled tells the wait that the screen's task is
        // done; the wait fails after 10 s.
        shown(text) == present && runCatching { compose.onNodeWithText("刷新动态").assertIsEnabled() }.isSuccess
    }

    /**
     * Scrolls first because the node may lie outside the visible part of the list.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A category chip: the page scrolls up to the chip row first. */
    private fun chip(name: String) = compose.onNodeWithText("圈子").performScrollTo().also { click(name) }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("帖子操作").performScrollTo().performClick()
        // Matching only inside the popup keeps the click off any other node with the same text.
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * Creates a post directly through the API as author, without the screen.
     */
    private fun post(author: String, category: String, text: String, media: JSONArray = JSONArray()) = runBlocking {
        client.api(author, "/api/community/posts", "POST", JSONObject().put("category", category).put("nickname", "阿青").put("text", text).put("media", media))
    }

    /**
     * Posts raw bytes to the server without NasClient, adding a bearer token when one is given,
     * and parses the JSON reply.
     */
    private fun send(path: String, type: String, body: ByteArray, token: String? = null) = (URI("https://server.example$path").toURL().openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", type); token?.let { setRequestProperty("Authorization", "Bearer $it") }
        outputStream.use { it.write(body) }
        JSONObject(inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * Writes a 40 by 30 JPEG into the cache and returns its file Uri for the picker.
     */
    private fun photo() = File(app.cacheDir, "pick.jpg").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }.let(Uri::fromFile)

    @Test
    fun `signed out, the screen asks to sign in and its buttons open sync`() {
        show()
        compose.onNodeWithText("登录后，与大家一起起势").assertExists()
        compose.onNodeWithText("刷新动态").assertIsNotEnabled()
        // While signed out, both the sign-in button and the publish button call the sign-in
        // callback, giving two calls and no composer.
        click("登录起势账号")
        click("＋ 发布")
        assertEquals(2, logins)
        assertEquals(false, shown("分享这一次起势"))
    }

    @Test
    fun `the feed pages per category with 加载更多, and a failed action says so`() {
        user = signIn("u1", "阿青")
        (1..11).forEach { post("u1", "跑步", "跑步 $it") }
        // Eleven running posts, then one horse-stance post: twelve in all, with the newest created
        // last.
        post("u1", "马步", "马步 12")
        show()
        waitFor("马步 12")
        // The first page under all categories shows ten posts, 马步 12 down to 跑步 3.
        assertEquals(listOf(true, false), listOf(shown("跑步 3"), shown("跑步 2")))
        click("加载更多")
        waitFor("跑步 1")
        // The second page holds the two that remain, so there is nothing more to load.
        assertEquals(false, shown("加载更多"))

        chip("跑步")
        waitFor("马步 12", present = false)
        // The 跑步 category has eleven posts, so its first page ends at 跑步 2 and offers another
        // page.
        assertEquals(listOf(true, false, true), listOf(shown("跑步 2"), shown("跑步 1"), shown("加载更多")))
        click("加载更多")
        waitFor("跑步 1")

        chip("马步")
        waitFor("跑步 11", present = false)
        // The single 马步 post fills less than a page, so no 加载更多 is offered.
        assertEquals(listOf(true, false), listOf(shown("马步 12"), shown("加载更多")))
        // Deletes post 12 on the server while the screen still shows its card, so the like then
        // fails and the error text appears.
        runBlocking { client.api("u1", "/api/community/posts/12/delete", "POST", JSONObject()) }
        click("赞 0")
        waitFor("操作未完成，请检查登录、网络或媒体大小后重试")
    }

    // Drawn as the start draws it, with native graphics.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `a photo post uploads its photo first and draws it`() {
        user = signIn("u1", "阿青")
        picked = listOf(photo())
        show()
        // The empty-feed text shows that the feed loaded with no posts.
        waitFor("这里还很安静，分享你的第一次起势。")
        // A post with a photo, in another project than the default: the photo is uploaded first.
        click("＋ 发布")
        // Choosing 靠墙蹲 in the project menu changes the publish button's label to that category.
        click("项目 · 马步")
        compose.onNode(hasText("靠墙蹲") and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("靠墙蹲三分钟")
        // The picker returns the one JPEG set in picked.
        click("选择照片")
        compose.onNodeWithText("已选 1 项 · 最多9张照片或1段60秒视频").assertExists()
        click("发布到靠墙蹲 圈")
        waitFor("靠墙蹲三分钟")
        compose.onNodeWithText("已发布").assertExists()
        // The image with this description shows that the photo came back from the server and was
        // drawn.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("打卡照片").fetchSemanticsNodes().isNotEmpty() }
        val media = runBlocking { client.api("u1", "/api/community/feed?category=").getJSONArray("posts").getJSONObject(0).getJSONArray("media") }
        // The newest post's first media item is the uploaded JPEG.
        assertEquals("image/jpeg", media.getJSONObject(0).getString("mime"))
    }

    @Test
    fun `two accounts share, see each other's posts, like, comment, report, block and delete`() {
        // u1 is registered first, which the server treats as administrator; the screen is shown as
        // u2.
        val first = signIn("u1", "阿青")
        val second = signIn("u2", "小山")
        post("u1", "靠墙蹲", "靠墙蹲三分钟")
        user = second
        show()
        waitFor("靠墙蹲三分钟")
        // u2 posts to the default project 马步, and then each chip filters the other post out.
        click("＋ 发布")
        compose.onNode(hasSetTextAction()).performTextInput("马步二十分钟")
        click("发布到马步 圈")
        waitFor("马步二十分钟")
        assertEquals(true, shown("靠墙蹲三分钟"))
        chip("马步")
        waitFor("靠墙蹲三分钟", present = false)
        chip("靠墙蹲")
        waitFor("马步二十分钟", present = false)

        // Likes toggle: a like, an unlike and a second like leave one like.
        click("赞 0")
        waitFor("已赞 1")
        click("已赞 1")
        waitFor("赞 0")
        click("赞 0")
        waitFor("已赞 1")
        click("评论 0")
        compose.onNode(hasSetTextAction() and hasText("写评论")).performScrollTo().performTextInput("坚持住")
        click("评论")
        // A comment shows as the commenter's name, a colon and the text.
        waitFor("小山：坚持住")
        compose.onNodeWithText("评论 1").assertExists()

        menu("举报动态")
        compose.onNode(hasSetTextAction() and hasText("举报原因")).performTextInput("广告")
        compose.onNodeWithText("提交").performClick()
        // The reason field closing marks the report as sent.
        waitFor("举报原因", present = false)
        // The first account registered is the stand-in server's administrator.
        val reports = runBlocking { client.api("u1", "/api/community/admin/reports").getJSONArray("reports") }
        assertEquals(listOf("靠墙蹲三分钟", "广告"), reports.getJSONObject(0).let { listOf(it.getString("text"), it.getString("reason")) })
        // Blocking the author hides u1's post both in its category and under all categories.
        menu("屏蔽作者")
        waitFor("靠墙蹲三分钟", present = false)
        chip("全部")
        waitFor("马步二十分钟")
        assertEquals(false, shown("靠墙蹲三分钟"))

        // Back as u1, who blocked no one, the post reappears with u2's like and comment.
        user = first
        waitFor("靠墙蹲三分钟")
        chip("靠墙蹲")
        waitFor("马步二十分钟", present = false)
        compose.onNodeWithText("赞 1").assertExists()
        compose.onNodeWithText("评论 1").assertExists()
        compose.onNodeWithContentDescription("帖子操作").performScrollTo().performClick()
        // The author's own menu offers delete but not report.
        assertEquals(false, shown("举报动态"))
        compose.onNode(hasText("删除动态") and hasAnyAncestor(isPopup())).performClick()
        // Deleting needs a confirmation in the dialog.
        compose.onNodeWithText("删除").performClick()
        waitFor("这里还很安静，分享你的第一次起势。")
        assertEquals(false, shown("靠墙蹲三分钟"))
    }

    @Test
    fun `a video post plays through the FileProvider`() {
        user = signIn("u1", "阿青")
        // Logs in over raw HTTP to get a token for the upload endpoint; the username is the name
        // signIn registered.
        val token = send("/api/login", "application/json", JSONObject().put("username", "阿青").put("password", "pw").toString().toByteArray()).getString("token")
        // Uploads 2048 bytes as video/mp4 and keeps the returned media id.
        val id = send("/api/community/upload", "video/mp4", ByteArray(2048) { it.toByte() }, token).getString("id")
        post("u1", "马步", "一段视频", JSONArray().put(id))
        show()
        waitFor("一段视频")
        click("播放视频")
        // Waits until Robolectric has recorded a started activity.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The intent views the cached file through a content URI under the app's authority, named
        // by the media id.
        assertEquals(listOf(Intent.ACTION_VIEW, "video/mp4", "content://app.ixvelia.mobile.updates/community/$id.mp4"), listOf(intent.action, intent.type, intent.data.toString()))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The whole 2048-byte video was written into the community cache.
        assertEquals(2048L, File(app.cacheDir, "community/$id.mp4").length())
    }
}
