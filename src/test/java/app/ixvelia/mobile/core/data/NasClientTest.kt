/*
 * Tests NasClient against StubServer: sign-in and registration, how the token is kept, syncing the
 * profile both ways, and the error messages callers see. Each test starts the stub server and
 * resets it, then signs local user ids into accounts under one base URL. Failures are caught with
 * a helper that returns the thrown exception, so the tests can compare its message or its type.
 * Media downloads are checked for their id format and for what they leave in the cache.
 */
package app.ixvelia.mobile.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.core.model.User
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class NasClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = NasClient(context)
    /**
     * The server base every login in these tests uses; StubServer answers requests to it.
     */
    private val base = "https://server.example"

    @Before
    fun setUp() {
        // Resets the server so each test starts without accounts; the first registration of aqing
        // below relies on that.
        StubServer.ensureStarted()
        StubServer.reset()
    }

    /**
     * Runs block and returns what it threw; the !! fails the test when nothing was thrown.
     */
    private suspend fun failure(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()!!

    @Test
    fun `login copies the account's profile to the local user, a profile change goes up by PATCH`() = runBlocking<Unit> {
        val store = LocalStore(context)
        val id = store.read().users.single().id
        // With true, login registers a new account, as the duplicate registration in the next test
        // shows; with false it signs into an existing one.
        client.login(id, base, "aqing", "pw", true)
        assertEquals(listOf(true, "aqing"), listOf(client.authenticated(id), client.account(id)))
        // The token is kept encrypted, never as the text the server gave.
        val kept = context.getSharedPreferences("ixvelia-nas", Context.MODE_PRIVATE).getString("token-$id", null)!!
        // Decrypting the stored value gives something different from it, so what is kept is not
        // the token as given.
        assertNotEquals(kept, TokenVault().decrypt(kept))
        // updateProfile returns the server's profile JSON after the change.
        val profile = client.updateProfile(User(id, "阿青", "animal:fox"))
        assertEquals(listOf("阿青", "animal:fox"), listOf(profile.getString("nickname"), profile.getString("avatar")))

        // Clears the local name and avatar so the next login must bring them back from the server.
        store.write(store.read().let { data -> data.copy(users = data.users.map { it.copy(name = "训练者", avatar = null) }) })
        client.logout(id)
        assertFalse(client.authenticated(id))
        client.login(id, base, "aqing", "pw", false)
        assertEquals(listOf("阿青", "animal:fox"), store.read().users.single().let { listOf(it.name, it.avatar) })
    }

    @Test
    fun `failures show the server's message, not signed in, a bad media id`() = runBlocking<Unit> {
        client.login("u1", base, "aqing", "pw", true)
        assertEquals("账号已存在", failure { client.login("u2", base, "aqing", "pw", true) }.message)
        assertEquals("账号或密码错误", failure { client.login("u2", base, "aqing", "wrong", false) }.message)
        assertFalse(client.authenticated("u2"))
        // u2 never signed in, so the API call and restore both fail with the sign-in message.
        assertEquals("请先登录", failure { client.api("u2", "/api/me") }.message)
        assertEquals("请先登录", failure { client.restore("u2") }.message)
        // backup gives a different message from restore for the same signed-out user.
        assertEquals("请重新登录起势账号", failure { client.backup("u2", CloudData(emptyList(), emptyList())) }.message)
        // u1 is signed in but has never backed anything up.
        assertEquals("云端还没有备份", failure { client.restore("u1") }.message)
        client.login("u2", base, "xiaoshan", "pw", true)
        // xiaoshan, registered after aqing, is refused the admin reports list.
        assertEquals("需要管理员权限", failure { client.api("u2", "/api/community/admin/reports") }.message)

        // An id that is not 36 hex digits or hyphens never reaches the server; an unknown one
        // leaves nothing in the cache.
        assertTrue(failure { client.media("u1", "../../shared_prefs/ixvelia-nas.xml-000000000", "image/jpeg") } is IllegalArgumentException)
        // A well-formed but unknown id fails with IllegalStateException instead.
        assertTrue(failure { client.media("u1", UUID.randomUUID().toString(), "image/jpeg") } is IllegalStateException)
        // The community cache directory exists, since list() is not null, but the failed download
        // left no file in it.
        assertEquals(emptyList<String>(), File(context.cacheDir, "community").list()!!.toList())
    }
}
