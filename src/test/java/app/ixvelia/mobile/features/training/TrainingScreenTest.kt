package app.ixvelia.mobile.features.training

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.PoseResult
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.navigation.HomeRoute
import app.ixvelia.mobile.navigation.TrainingRoute
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class TrainingScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var training: TrainingViewModel
    private lateinit var nav: NavHostController

    // Home and training joined as the app's NavHost joins them; starts the plan from home.
    private fun startFromHome() {
        val shell = ShellViewModel(app)
        val user = shell.state.value.user
        shell.savePlan(TrainingPlan("plan-1", user.id, durationSeconds = 5))
        training = TrainingViewModel(app)
        rule.setContent {
            nav = rememberNavController()
            val shellState = shell.state.collectAsState()
            val ui = training.ui.collectAsState()
            NavHost(nav, "home") {
                composable("home") { HomeRoute(shellState.value.plans, shellState.value.sessions, training, nav, shellState) }
                composable("training") { TrainingRoute(shell, training, nav, ui) }
            }
        }
        rule.onNodeWithText("开始").performClick()
        rule.waitForIdle()
    }

    private fun session() = LocalStore(app).read().sessions.single { it.planId == "plan-1" }

    @Test
    fun endDialogAndHoldEndTheTrainingAsEmergency() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        startFromHome()
        assertEquals(TrainingState.Preparing, training.ui.value.state)
        rule.onNodeWithText("无法识别全身", substring = true).assertExists()
        rule.onNodeWithText("还剩").assertExists()
        rule.onNodeWithText("正在准备离线语音…").assertExists()

        rule.onNodeWithText("结束").performClick()
        rule.onNodeWithText("结束起势 · 1/3").assertExists()
        rule.onNodeWithText("仍要结束").performClick()
        rule.onNodeWithText("结束起势 · 2/3").assertExists()
        rule.onNodeWithText("仍要结束").performClick()
        rule.onNodeWithText("结束起势 · 3/3").assertExists()
        val hold = rule.onNodeWithContentDescription("长按三秒结束起势")
        hold.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(2_000)
        assertEquals(TrainingState.Preparing, training.ui.value.state)
        rule.mainClock.advanceTimeBy(1_100)
        hold.performTouchInput { up() }
        rule.waitForIdle()

        assertEquals(TrainingState.EmergencyEnd, training.ui.value.state)
        assertEquals(SessionResult.EMERGENCY_STOP, session().result)
        rule.onNodeWithText("本次起势未完成").assertExists()
    }

    @Test
    fun goodPoseAndStartCountDownTickAndComplete() {
        startFromHome()
        val good = PoseResult(PoseQuality.GOOD, "很好，保持", 0.9f)
        rule.runOnIdle { training.observe(good); training.start() }
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("很好，保持").assertExists()
        val seen = mutableSetOf<TrainingState>()
        var steps = 0
        while (training.ui.value.state != TrainingState.Completed && steps++ < 100) {
            training.observe(good)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            seen += training.ui.value.state
        }
        assertTrue(seen.containsAll(listOf(TrainingState.Countdown(1), TrainingState.Countdown(0), TrainingState.TrainingValid)))
        rule.waitForIdle()
        rule.onNodeWithText("训练完成").assertExists()
        val recorded = session()
        assertEquals(SessionResult.COMPLETED, recorded.result)
        assertEquals(5, recorded.effectiveSeconds)
        assertTrue(recorded.poseScore in 90..100)

        rule.onNodeWithText("完成").performClick()
        rule.waitForIdle()
        assertEquals("home", nav.currentDestination?.route)
        assertEquals(TrainingState.Idle, training.ui.value.state)
    }

    @Test
    fun leavingMidTrainingInterruptsAndResumeGoesOn() {
        startFromHome()
        rule.runOnIdle { nav.navigate("home") }
        rule.waitForIdle()
        assertEquals(TrainingState.Interrupted, training.ui.value.state)
        rule.runOnIdle { nav.navigate("training") }
        rule.onNodeWithText("本次起势已中断").assertExists()
        rule.onNodeWithText("继续起势").performClick()
        assertEquals(TrainingState.Preparing, training.ui.value.state)
    }
}
