/*
 * Robolectric tests of TrainingViewModel built directly on the test Application, with no UI. Time
 * is advanced by idling the main looper, which runs the view model's delayed work. LocalStore is
 * used both to seed a saved active training before construction and to check what the view model
 * writes back.
 */
package app.ixvelia.mobile.features.training

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.PoseResult
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingState
import com.google.gson.Gson
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class TrainingViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A 60-second plan. savedSessionIsRestoredAsInterruptedAndResumes relies on it for the
     * remaining time: 60 − 20 = 40.
     */
    private val plan = TrainingPlan("plan-1", "user-1", durationSeconds = 60)

    /**
     * Runs all main-looper work that falls due within the given time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Saves an in-progress training as the JSON the view model reads when it is constructed. The
     * restore test shows 20_000 and 30_000 come back as 20 and 30 seconds, and 2 comes back as the
     * pause count.
     */
    private fun saved(startTime: String) = LocalStore(app).saveActive(
        Gson().toJson(ActiveTraining(plan, "session-1", startTime, 20_000, 30_000, 0, 2)),
    )

    @Test
    fun startIsRefusedWithoutAFreshGoodPose() {
        val vm = TrainingViewModel(app)
        vm.prepare(plan)
        vm.start()
        // With no pose observed at all, start() is refused and the hint asks for the pose first.
        assertEquals(TrainingState.Preparing, vm.ui.value.state)
        assertEquals("先调整好姿势，再说开始", vm.ui.value.hint)
        // A WARNING pose does not allow a start either; only GOOD does.
        vm.observe(PoseResult(PoseQuality.WARNING, "双脚再打开一些", 0f))
        vm.start()
        assertEquals(TrainingState.Preparing, vm.ui.value.state)
        // A good pose older than 800 ms no longer counts.
        vm.observe(PoseResult(PoseQuality.GOOD, "很好，保持", 0.9f))
        // 1,000 ms of looper time passes, which is more than the 800 ms a good pose stays valid.
        idle(1_000)
        vm.start()
        assertEquals(TrainingState.Preparing, vm.ui.value.state)
        assertEquals("先调整好姿势，再说开始", vm.ui.value.hint)
        vm.observe(PoseResult(PoseQuality.GOOD, "很好，保持", 0.9f))
        vm.start()
        // A good pose observed just before start() moves the state to the first countdown step.
        assertEquals(TrainingState.Countdown(3), vm.ui.value.state)
    }

    @Test
    fun savedSessionIsRestoredAsInterruptedAndResumes() {
        // A start time of now is the same day, so construction restores the training as
        // Interrupted.
        saved(Instant.now().toString())
        val vm = TrainingViewModel(app)
        val ui = vm.ui.value
        assertEquals(TrainingState.Interrupted, ui.state)
        assertEquals(listOf(20, 30, 2), listOf(ui.effective, ui.elapsed, ui.pauseCount))
        // Remaining time is the plan's 60 seconds minus the 20 effective seconds. Elapsed time
        // does not count toward it.
        assertEquals(40, ui.remaining)
        vm.resumePreparation()
        assertEquals(TrainingState.Preparing, vm.ui.value.state)
        // Effective time carries over into the resumed preparation.
        assertEquals(20, vm.ui.value.effective)
    }

    @Test
    fun sessionFromAnEarlierDayEndsAsEmergency() {
        // A start time one day back makes resumePreparation end the training instead of resuming
        // it. It records the session under its saved id and clears the active entry.
        saved(Instant.now().minus(Duration.ofDays(1)).toString())
        val vm = TrainingViewModel(app)
        vm.resumePreparation()
        assertEquals(TrainingState.EmergencyEnd, vm.ui.value.state)
        val session = LocalStore(app).read().sessions.single()
        assertEquals("session-1", session.id)
        assertEquals(SessionResult.EMERGENCY_STOP, session.result)
        assertEquals(null, LocalStore(app).active())
    }

    @Test
    fun preparationTurnsToAlarmingAfterTwoMinutes() {
        val vm = TrainingViewModel(app)
        vm.prepare(plan)
        // Still Preparing after 119 seconds but Alarming after 121, so the two-minute limit falls
        // between the two checks. The alarm also marks the plan as pending.
        idle(119_000)
        assertEquals(TrainingState.Preparing, vm.ui.value.state)
        idle(2_000)
        assertEquals(TrainingState.Alarming, vm.ui.value.state)
        assertEquals("plan-1", LocalStore(app).pending())
    }
}
