/*
 * Checks ProfileScreen's name, avatar, account, theme and sound settings, and that every preview
 * composable renders. Most tests compose show(), which switches between profile, home and the sync
 * page by the route field over one ShellViewModel. show() also records the theme's dark flag on
 * each composition. Changes are checked in the view model state, in the ixvelia-preferences shared
 * preferences or on another route. Bumping launches re-keys the tree to check what survives a
 * fresh composition.
 */
package app.ixvelia.mobile.features.profile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.ui.CompletePreview
import app.ixvelia.mobile.core.ui.HistoryPreview
import app.ixvelia.mobile.core.ui.HomePreview
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.core.ui.LocalIxveliaDark
import app.ixvelia.mobile.core.ui.PlanPreview
import app.ixvelia.mobile.core.ui.ProfilePreview
import app.ixvelia.mobile.core.ui.TrainingPreview
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.home.TodayScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: ShellViewModel
    private var route by mutableStateOf("profile")
    /**
     * Serves as the key around the whole tree, so raising it disposes all remembered state as an
     * app restart would.
     */
    private var launches by mutableIntStateOf(0)
    /**
     * Set during composition from LocalIxveliaDark, so it holds the dark flag the theme chose on
     * its last composition. It stays null until show() composes.
     */
    private var dark: Boolean? = null

    @Before
    fun setUp() {
        AndroidStatics.forget()
        vm = ShellViewModel(app)
    }

    /** The profile page, home and sync over one ShellViewModel, in the app's own theme (no darkTheme given). */
    private fun show() = compose.setContent {
        val state by vm.state.collectAsState()
        // A new key disposes the whole tree, as a restart does, and composes it afresh.
        key(launches) {
            IxveliaTheme {
                dark = LocalIxveliaDark.current
                // TodayScreen here takes one more callback, which routes to the profile page.
                if (route == "home") TodayScreen(state.user, state.plans, state.sessions, {}, {}, {}, { route = "profile" })
                else if (route == "sync") NasScreen(state.user.id, {}, {})
                else ProfileScreen(state.user, {}, {}, {}, vm::updateUser, state.sessions)
            }
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun newNameShowsOnTheCardAndOnHome() {
        show()
        click("编辑")
        // Leading and trailing spaces are expected to be trimmed before the name is stored.
        compose.onNode(hasSetTextAction()).performTextReplacement("  山风  ")
        click("保存名字")

        assertEquals("山风", vm.state.value.user.name)
        compose.onNodeWithText("山风").assertExists()
        compose.onNodeWithText("资料已保存在本机").assertExists()
        route = "home"
        // Home's greeting carries the new name after a separator dot.
        compose.onNodeWithText("· 山风", substring = true).assertExists()
    }

    @Test
    fun nameIsCappedAtTwentyAndABlankNameCannotBeSaved() {
        show()
        click("编辑")
        val field = compose.onNode(hasSetTextAction())
        // Twenty-two characters are typed, and the field keeps only the first twenty.
        field.performTextReplacement("一二三四五六七八九十一二三四五六七八九十多余")
        field.assert(hasText("一二三四五六七八九十一二三四五六七八九十"))
        field.performTextReplacement("   ")
        // A name of only spaces trims to empty, so saving stays disabled.
        compose.onNodeWithText("保存名字").assertIsNotEnabled()
    }

    @Test
    fun animalAvatarShowsInPlaceOfTheBuiltInOne() {
        // Seeds a built-in avatar whose value ends in the character that the card draws.
        vm.updateUser(vm.state.value.user.copy(avatar = "builtin:山"))
        show()
        // The built-in avatar draws its one character on the card.
        compose.onNodeWithText("山").assertExists()
        click("编辑")
        click("熊猫")
        // Picking the panda stores it as an animal avatar value straight away.
        assertEquals("animal:panda", vm.state.value.user.avatar)
        click("编辑")
        // The card now draws the panda, so the character is gone.
        compose.onNodeWithText("山").assertDoesNotExist()
    }

    @Test
    fun signingOutClearsTheAccountSoAnotherCanSignIn() {
        StubServer.ensureStarted()
        StubServer.reset()
        val client = NasClient(app)
        val id = vm.state.value.user.id
        // Signs in directly through NasClient under the profile's user id, so the profile finds
        // the account when it composes.
        runBlocking { client.login(id, "https://server.example", "阿青", "pw", true) }
        show()
        // The first account registered is the stand-in server's administrator.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("圈子举报管理").fetchSemanticsNodes().isNotEmpty() }
        click("退出登录")
        // Signing out shows the signed-out label and removes both the administrator entry and the
        // sign-out button.
        compose.onNodeWithText("未登录").assertExists()
        compose.onNodeWithText("圈子举报管理").assertDoesNotExist()
        compose.onNodeWithText("退出登录").assertDoesNotExist()

        // The sync page now registers another account.
        route = "sync"
        compose.onNode(hasSetTextAction() and hasText("起势账号")).performTextReplacement("小山")
        compose.onNode(hasSetTextAction() and hasText("账号密码")).performTextReplacement("pw")
        click("注册起势账号")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已登录：小山").fetchSemanticsNodes().isNotEmpty() }
        route = "profile"
        // Registering on the sync page signs the new account in, and the profile page then shows
        // it as logged in.
        compose.onNodeWithText("已登录").assertExists()
    }

    @Test
    fun themeChangesAtOnceAndStaysAfterARestart() {
        show()
        // The test expects the app's theme to start dark before any choice is stored.
        assertEquals(true, dark)
        click("外观")
        compose.onNodeWithText("浅色").performClick()
        // dark is written during composition rather than read through semantics, so the test waits
        // for recomposition before reading it.
        compose.waitForIdle()
        assertEquals(false, dark)
        compose.onNodeWithText("浅色").assertExists()
        // The choice is persisted as light under the theme key, which is what lets it survive the
        // restart below.
        assertEquals("light", app.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE).getString("theme", null))

        // Re-keying the tree composes the theme afresh. It must read the stored light choice back
        // rather than fall back to dark.
        launches++
        compose.waitForIdle()
        assertEquals(false, dark)
        click("外观")
        compose.onNodeWithText("深色").performClick()
        compose.waitForIdle()
        assertTrue(dark!!)
    }

    @Test
    fun soundSwitchIsStored() {
        show()
        val prefs = app.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE)
        // The only toggleable node on the profile page is the sound switch.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The default of true makes the assertion fail if the key was never written.
        assertFalse(prefs.getBoolean("sound", true))
    }

    @Test
    fun everyPreviewComposes() {
        // Index into previews. Changing it recomposes the single setContent with the next preview.
        var preview by mutableIntStateOf(0)
        val previews = listOf<@Composable () -> Unit>({ HomePreview() }, { PlanPreview() }, { HistoryPreview() }, { ProfilePreview() }, { TrainingPreview() }, { CompletePreview() })
        compose.setContent { previews[preview]() }
        // Home greets MockData's trainer; each other preview shows its page title.
        compose.onNodeWithText("小林", substring = true).assertExists()
        listOf("计划", "训练记录", "我的", "马步", "训练完成").forEach {
            // A title can appear more than once on a page, so only the first match is checked
            // after each switch.
            preview++
            compose.onAllNodesWithText(it).onFirst().assertExists()
        }
    }
}
