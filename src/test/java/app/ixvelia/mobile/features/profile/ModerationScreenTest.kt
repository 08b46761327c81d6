/*
 * Checks the community report queue in ModerationScreen against StubServer through a NasClient.
 * setUp resets the server, signs in an administrator and a second account, and has the second
 * account post two entries and report each one. Both reports are therefore pending when a test
 * composes the screen. Assertions read the feed back through the same client to see which posts
 * remain.
 */
package app.ixvelia.mobile.features.profile

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.ui.IxveliaTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ModerationScreenTest {
    @get:Rule val compose = createComposeRule()

    private val client = NasClient(ApplicationProvider.getApplicationContext<Context>())

    @Before
    fun setUp() {
        AndroidStatics.forget()
        StubServer.ensureStarted()
        StubServer.reset()
        runBlocking {
            // The first account registered is the administrator.
            client.login("admin", "https://server.example", "guanli", "pw", true)
            client.login("u2", "https://server.example", "xiaoshan", "pw", true)
            listOf("广告贴", "正常打卡").forEachIndexed { index, text ->
                client.api("u2", "/api/community/posts", "POST", JSONObject().put("category", "马步").put("nickname", "小山").put("text", text).put("media", JSONArray()))
                // Post ids 1 and 2 follow the order of creation after the reset, so each report
                // names its own post and carries reason 1 or 2.
                client.api("u2", "/api/community/posts/${index + 1}/report", "POST", JSONObject().put("reason", "理由${index + 1}"))
            }
        }
    }

    /**
     * Returns a boolean instead of asserting, so it can serve as a waitUntil condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fetches the feed for an empty category as the second account and returns each post's text in
     * feed order.
     */
    private fun feed() = runBlocking { client.api("u2", "/api/community/feed?category=").getJSONArray("posts") }
        .let { posts -> List(posts.length()) { posts.getJSONObject(it).getString("text") } }

    @Test
    fun `the administrator takes a reported post down and keeps another`() {
        compose.setContent { IxveliaTheme(darkTheme = false) { ModerationScreen("admin") {} } }
        // Waiting for the second reason means both reports have loaded before any button is
        // pressed. The first action buttons in the list then belong to report 1.
        compose.waitUntil(10_000) { shown("举报原因：理由2") }
        compose.onAllNodesWithText("举报原因：理由1").assertCountEquals(1)
        // Taking the first reported post down removes both its report and the post itself, which
        // leaves only the other post in the feed.
        compose.onAllNodesWithText("下架并处理")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { !shown("举报原因：理由1") }
        assertEquals(listOf("正常打卡"), feed())

        // Keeping the remaining report clears it from the queue without touching its post.
        compose.onAllNodesWithText("保留并处理")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { shown("暂无待处理举报") }
        assertEquals(listOf("正常打卡"), feed())
    }

    @Test
    fun `an account that is not the administrator gets no reports`() {
        compose.setContent { IxveliaTheme(darkTheme = false) { ModerationScreen("u2") {} } }
        // For an account without administrator rights, the screen shows its permission message and
        // the empty queue together.
        compose.waitUntil(10_000) { shown("需要管理员权限或网络暂不可用") }
        assertEquals(true, shown("暂无待处理举报"))
    }
}
