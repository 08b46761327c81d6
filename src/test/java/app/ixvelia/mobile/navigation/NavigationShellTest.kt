/*
 * Robolectric Compose tests of MainActivity's shell: the splash, the first-run setup, the five
 * bottom tabs, the missed-training page and a reopen from a reminder. Each test sets the
 * "ixvelia-preferences" flags, and sometimes LocalStore, before it launches the activity, then
 * checks which page and which tab the shell shows. Scenarios are kept in a list and closed after
 * each test, except one launched with close = false.
 */
package app.ixvelia.mobile.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.MainActivity
import app.ixvelia.mobile.core.data.LocalData
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.features.training.TrainingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class NavigationShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Read per test: the application is made anew for each one.
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = context.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE)
    /**
     * The five tab labels. The third one is the home tab, which is selected when the shell opens.
     */
    private val tabs = listOf("计划", "成长", "起势", "圈子", "我的")

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    // AndroidViewModelFactory keeps the first test's application in a static, and the shell's view
    // model would then read that test's storage.
    @Before fun forgetEarlierApplication() = AndroidStatics.forget()

    /**
     * Closes only the scenarios launched with close = true.
     */
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * With close = false the scenario stays out of the list, so closeActivities leaves it open.
     */
    private fun launch(close: Boolean = true) = ActivityScenario.launch(MainActivity::class.java).also { if (close) scenarios += it }

    /**
     * Requiring a selectable node picks the tab item and not other text with the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    /** Launches MainActivity and taps through the splash, which enters at once. */
    private fun start(close: Boolean = true): ActivityScenario<MainActivity> {
        val scenario = launch(close)
        compose.onNodeWithText("从静止，到行动").performClick()
        compose.waitForIdle()
        return scenario
    }

    @Test
    fun firstRunShowsSplashThenSetupAndFinishingLandsOnHomeWithFiveTabs() {
        launch()
        compose.onNodeWithText("从静止，到行动").assertExists()
        // No tab exists while the splash is shown.
        tabs.forEach { tab(it).assertDoesNotExist() }
        // The splash enters by itself after its delay; a new user lands on setup.
        compose.mainClock.advanceTimeBy(1_500)
        compose.onNodeWithText("设置提醒").assertExists()
        listOf("通知", "准时闹钟", "悬浮提醒", "锁屏全屏提醒").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("完成设置").performScrollTo().performClick()
        compose.waitForIdle()
        // Finishing setup stores the flag that later launches read to skip setup.
        assertTrue(preferences.getBoolean("setup-done", false))
        tabs.forEach { tab(it).assertExists() }
        tab("起势").assertIsSelected()
    }

    @Test
    fun eachTabOpensItsRouteAndBackReturnsHome() {
        preferences.edit().putBoolean("setup-done", true).commit()
        val scenario = start()
        tab("起势").assertIsSelected()
        // Each non-home tab is opened in turn, and system back from it lands on the home tab
        // again.
        listOf("计划", "成长", "圈子", "我的").forEach { label ->
            tab(label).performClick()
            compose.waitForIdle()
            tab(label).assertIsSelected()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            tab("起势").assertIsSelected()
        }
    }

    @Test
    fun missedFlagShowsTheMissedPageWhoseButtonClearsItAndGoesHome() {
        // With show-missed set, the missed page replaces the tabbed shell after the splash.
        preferences.edit().putBoolean("setup-done", true).putBoolean("show-missed", true).commit()
        start()
        compose.onNodeWithText("本次起势未完成").assertExists()
        tabs.forEach { tab(it).assertDoesNotExist() }
        compose.onNodeWithText("回到起势").performClick()
        compose.waitForIdle()
        // The default given here is true, so the assertion proves the flag was written as false
        // and not just removed.
        assertFalse(preferences.getBoolean("show-missed", true))
        tab("起势").assertIsSelected()
    }

    @Test
    fun reminderOpenSelectsThePlanOwnerAndOpensItsTraining() {
        preferences.edit().putBoolean("setup-done", true).commit()
        val store = LocalStore(context)
        val me = User("me", "我")
        val other = User("other", "家人")
        // No repeat days, so no alarm or due check makes it pending before the reminder does.
        val plan = TrainingPlan(id = "plan-other", userId = other.id, repeatDays = emptySet())
        store.write(LocalData(listOf(me, other), me.id, listOf(plan), emptyList()))
        // Training asks for the camera in a permission activity on top, which keeps this one from closing.
        val scenario = start(close = false)
        tab("起势").assertIsSelected()
        // The reminder fires while the app is open, then its notification reopens MainActivity.
        store.setPending(plan.id)
        scenario.onActivity {
            // Delivered as onNewIntent to the running activity, with the extra that asks to enter
            // training.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                it, Intent(it, MainActivity::class.java).putExtra("enter-training", true))
        }
        compose.waitForIdle()
        scenario.onActivity {
            val training = ViewModelProvider(it)[TrainingViewModel::class.java]
            // The shell loaded the pending plan into the activity-scoped TrainingViewModel and
            // started a training, switched the selected user to the plan's owner and hid the tabs.
            assertEquals(plan.id, training.plan?.id)
            assertTrue(training.hasActive())
        }
        assertEquals(other.id, store.read().selectedUserId)
        tabs.forEach { tab(it).assertDoesNotExist() }
    }
}
