/*
 * Robolectric Compose tests that drive MainActivity from home into the training screen and check
 * the UI, the TrainingViewModel state and the stored session together. startFromHome seeds
 * SharedPreferences and LocalStore with one user and one five-second plan, launches the activity,
 * taps past the splash and starts the plan. It then takes the activity-scoped view model, so a
 * test can read `ui.value.state` directly while it clicks nodes or calls the view model itself.
 * Results are checked on screen and through session(), which reads what LocalStore recorded. The
 * scenario field is lateinit, so every test has to call startFromHome before close() runs.
 */
package app.ixvelia.mobile.features.training

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.MainActivity
import app.ixvelia.mobile.core.data.LocalData
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.PoseResult
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.core.model.User
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class TrainingScreenTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only finds nodes
     * and drives the Compose main clock.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Obtained from ViewModelProvider on the launched activity, so it is the same instance the
     * training screen observes. It is set only by startFromHome.
     */
    private lateinit var training: TrainingViewModel

    @Before fun setUp() {
        // Clears static state left by an earlier test's application, so the view models built here
        // read this test's application and storage.
        AndroidStatics.forget()
    }

    /**
     * Reading the lateinit scenario throws if a test never called startFromHome; every test here
     * calls it first.
     */
    @After fun close() = scenario.close()

    /** Opens the app past the splash and starts today's five-second plan from home. */
    private fun startFromHome() {
        // commit() writes synchronously, so the flag is stored before the activity reads it. With
        // setup marked done, the splash leads home instead of to the setup page.
        app.getSharedPreferences("ixvelia-preferences", Context.MODE_PRIVATE).edit().putBoolean("setup-done", true).commit()
        // Due only at the last minute of the day, so no reminder opens the training by itself.
        val plan = TrainingPlan("plan-1", "me", scheduledTime = "23:59", durationSeconds = 5)
        // Storage is seeded before launch, so the activity starts with "me" selected and this plan
        // as its only plan.
        LocalStore(app).write(LocalData(listOf(User("me", "我")), "me", listOf(plan), emptyList()))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Tapping the splash text enters at once instead of waiting for the splash's own delay.
        rule.onNodeWithText("从静止，到行动").performClick()
        // The start button may lie below the visible part of home, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("开始").performScrollTo().performClick()
        rule.waitForIdle()
        // This runs after waitForIdle, so the training screen and its view model already exist
        // when the provider is asked.
        scenario.onActivity { training = ViewModelProvider(it)[TrainingViewModel::class.java] }
    }

    // Waits for a status that a background thread (CameraX, the voice unpacking) brings.
    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single() throws if plan-1 has no session or more than one, so each call also checks that
     * exactly one record was written.
     */
    private fun session() = LocalStore(app).read().sessions.single { it.planId == "plan-1" }

    @Test
    fun endDialogAndHoldEndTheTrainingAsEmergency() {
        // Both permissions are granted up front, so training skips the permission request and
        // tries the camera and the voice model, whose failures this test expects.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        startFromHome()
        assertEquals(TrainingState.Preparing, training.ui.value.state)
        // The camera's own status: this host has no front camera.
        shows("前置摄像头不可用，请检查权限或设备")
        rule.onNodeWithText("● 无法识别全身").assertExists()
        // The remaining time starts at the plan's full 5 seconds, because no valid time has been
        // counted yet.
        rule.onNodeWithContentDescription("剩余有效训练时间，0分5秒").assertExists()
        // The voice line shows its own failure, since no model ships.
        shows("离线语音加载失败，请返回后重新进入")

        // Ending needs three confirmations. Each "still end" tap moves the step from 1/3 to 2/3 to
        // 3/3, and the last step asks for a hold instead of a tap.
        rule.onNodeWithText("结束").performClick()
        rule.onNodeWithText("结束起势 · 1/3").assertExists()
        rule.onNodeWithText("仍要结束").performClick()
        rule.onNodeWithText("结束起势 · 2/3").assertExists()
        rule.onNodeWithText("仍要结束").performClick()
        rule.onNodeWithText("结束起势 · 3/3").assertExists()
        val hold = rule.onNodeWithContentDescription("长按三秒结束起势")
        // down() without up() keeps the press held while the main clock is advanced by hand.
        hold.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(2_000)
        // After 2 seconds of holding, nothing has ended yet. The next 1.1 seconds bring the hold
        // to 3.1 seconds, past the three-second limit.
        assertEquals(TrainingState.Preparing, training.ui.value.state)
        rule.mainClock.advanceTimeBy(1_100)
        rule.waitForIdle()

        assertEquals(TrainingState.EmergencyEnd, training.ui.value.state)
        // The emergency end is written to storage as well as shown in the state.
        assertEquals(SessionResult.EMERGENCY_STOP, session().result)
        rule.onNodeWithText("本次起势未完成").assertExists()
    }

    @Test
    fun goodPoseAndStartCountDownTickAndComplete() {
        startFromHome()
        val good = PoseResult(PoseQuality.GOOD, "很好，保持", 0.9f)
        // observe() runs before start(), because start() is refused without a fresh good pose (see
        // TrainingViewModelTest). runOnIdle runs both on the main thread.
        rule.runOnIdle { training.observe(good); training.start() }
        // "3" is the first countdown step, Countdown(3).
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("很好，保持").assertExists()
        val seen = mutableSetOf<TrainingState>()
        var steps = 0
        // The loop is capped at 100 steps of 200 ms each, or 20 seconds of looper time. Each step
        // feeds a new good pose, so the pose never goes stale while the countdown and the valid
        // time run. The state is sampled after each step.
        while (training.ui.value.state != TrainingState.Completed && steps++ < 100) {
            training.observe(good)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            seen += training.ui.value.state
        }
        // Countdown(3) began before the loop, so only the later states are expected among the
        // samples.
        assertTrue(seen.containsAll(listOf(TrainingState.Countdown(1), TrainingState.Countdown(0), TrainingState.TrainingValid)))
        rule.waitForIdle()
        rule.onNodeWithText("训练完成").assertExists()
        val recorded = session()
        assertEquals(SessionResult.COMPLETED, recorded.result)
        // Effective seconds equal the plan's durationSeconds of 5.
        assertEquals(5, recorded.effectiveSeconds)
        assertTrue(recorded.poseScore in 90..100)

        // Confirming the result returns the view model to Idle and shows home again.
        rule.onNodeWithText("完成").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(TrainingState.Idle, training.ui.value.state)
        rule.onNodeWithText("训练完成").assertDoesNotExist()
        rule.onNodeWithText("今日起势").assertExists()
    }

    @Test
    fun historyFromTheResultListsTheSessionOpensItAndBackReturnsHome() {
        startFromHome()
        // Calling emergency() directly skips the three-step end dialog and goes straight to the
        // result page.
        rule.runOnIdle { training.emergency() }
        rule.onNodeWithText("查看记录").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("训练记录").assertExists()
        // The entry for the unfinished session opens its detail page.
        rule.onNodeWithText("未完成").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("有效时间占比").assertExists()
        // The detail page's back button returns to the list. The system back after it returns from
        // the list to home.
        rule.onNodeWithText("返回").performClick()
        rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("今日起势").assertExists()
    }

    @Test
    fun leavingMidTrainingInterruptsAndResumeGoesOn() {
        startFromHome()
        // Moving from RESUMED to CREATED runs onPause and onStop, and that alone interrupts the
        // training.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(TrainingState.Interrupted, training.ui.value.state)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("本次起势已中断").assertExists()
        rule.onNodeWithText("继续起势").performClick()
        // Resuming goes back to Preparing, not to the state the training was in before.
        assertEquals(TrainingState.Preparing, training.ui.value.state)
    }
}
