/*
 * Exercises NasScreen's account and cloud backup flow against StubServer. setUp seeds LocalStore
 * with one 300-second plan before the screen is composed. Tests type into labeled fields, press
 * buttons and wait for status text. They then check the stored plans, the alarms AlarmManager
 * holds and how often the screen's refresh callback ran. One test registers, logs in, backs up and
 * restores; the other has a restore refused while a training is marked active.
 */
package app.ixvelia.mobile.features.profile

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.data.CloudData
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.data.NasClient
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.ui.IxveliaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class NasScreenTest {
    @get:Rule val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalStore(context)
    /**
     * single() requires the store to hold exactly one user, and that user's id owns every plan in
     * these tests.
     */
    private val userId = store.read().users.single().id
    private val plan = TrainingPlan("p1", userId, durationSeconds = 300)
    /**
     * Counts calls to the refresh callback handed to NasScreen.
     */
    private var refreshes = 0

    @Before
    fun setUp() {
        AndroidStatics.forget()
        StubServer.ensureStarted()
        StubServer.reset()
        store.write(store.read().copy(plans = listOf(plan)))
        compose.setContent { IxveliaTheme(darkTheme = false) { NasScreen(userId, {}, { refreshes++ }) } }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches a text field by its label text and appends to whatever the field already holds.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    /**
     * Matches on a substring, since status lines such as the backup result carry more text after
     * the prefix.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun restore() {
        // The second tap confirms the restore in the dialog that the first tap opens.
        click("恢复 云端档案")
        compose.onNodeWithText("恢复").performClick()
    }

    /**
     * Reduces each scheduled alarm to the data URI of its PendingIntent's intent, which names the
     * plan.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.dataString }

    @Test
    fun `register and log in, back up, change the plans, restore them as they were`() {
        type("起势账号", "aqing")
        type("账号密码", "pw")
        click("注册起势账号")
        waitFor("注册成功，圈子已可直接使用")
        compose.onNodeWithText("已登录：aqing").assertExists()
        // The password is typed again before logging in to the account just registered.
        type("账号密码", "pw")
        click("连接并登录")
        waitFor("登录成功，资料已同步")
        click("上传本机档案")
        waitFor("已备份：")

        val added = TrainingPlan("p2", userId)
        // Local changes made after the backup: p1 is lengthened to 900 s, and a new p2 gets its
        // own alarm armed.
        store.write(store.read().copy(plans = listOf(plan.copy(durationSeconds = 900), added)))
        AlarmScheduler(context).schedule(added)
        restore()
        waitFor("已恢复 云端档案")
        assertEquals(listOf(plan), store.read().plans)
        // The replaced plans' alarms are cancelled and the restored plan's is armed.
        assertEquals(listOf("ixvelia://plan/p1"), alarms())
        // The refresh callback runs three times over this flow, while the refused restore in the
        // next test runs it none.
        assertEquals(3, refreshes)
    }

    @Test
    fun `a restore is refused while a training is active, and nothing local changes`() {
        runBlocking {
            NasClient(context).login(userId, "https://server.example", "aqing", "pw", true)
            // The cloud backup exists but is empty, so only the active training can stop the
            // restore.
            NasClient(context).backup(userId, CloudData(emptyList(), emptyList()))
        }
        // Any saved active-training record, even an empty JSON object, blocks the restore before
        // the local plans change.
        store.saveActive("{}")
        restore()
        waitFor("操作未完成，请检查网络、账号密码或登录状态后重试")
        assertEquals(listOf(plan), store.read().plans)
        assertEquals(0, refreshes)
    }
}
