/*
 * Drives the home, plan list, plan editor and session detail screens over one ShellViewModel,
 * joined the way the app navigates between them. It checks what each screen shows and which alarms
 * AlarmManager holds under Robolectric. Tests either act through the UI or seed plans and sessions
 * directly with savePlan and record, then assign the route field to move between screens. setUp
 * pins the default time zone near local noon so that times a few hours ahead stay on today, and
 * tearDown restores the zone captured when the test class was built. The last test checks the sort
 * comparators for today's plans without composing anything.
 */
package app.ixvelia.mobile.features.plan

import android.app.AlarmManager
import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.history.SessionDetailScreen
import app.ixvelia.mobile.features.home.TodayScreen
import app.ixvelia.mobile.features.home.sessionOrder
import app.ixvelia.mobile.features.home.todayPlanOrder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class PlanAndTodayTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = app.getSystemService(AlarmManager::class.java)
    /**
     * Read at construction, before setUp replaces the default, so tearDown can put the original
     * zone back.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var vm: ShellViewModel
    /**
     * Compose state, so assigning a new route from a test or a callback recomposes show()'s
     * content onto that screen.
     */
    private var route by mutableStateOf("home")

    @Before
    fun setUp() {
        AndroidStatics.forget()
        // A zone where it is about noon now, so "later today" never crosses midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        // Exact alarms are allowed before the view model is built, so scheduling in these tests
        // does not depend on that permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        vm = ShellViewModel(app)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * An HH:mm time the given number of hours from now. With local time near noon, even later(3)
     * stays before midnight.
     */
    private fun later(hours: Long) = LocalTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * Epoch milliseconds of that HH:mm on today's date in the current default zone, which is the
     * trigger time the tests expect on the next alarm clock.
     */
    private fun atToday(time: String) = LocalDate.now().atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Home, the plan list, the editor and detail as the app joins them, over one ShellViewModel. */
    private fun show(start: String) {
        route = start
        compose.setContent {
            val state by vm.state.collectAsState()
            IxveliaTheme(darkTheme = false) {
                when {
                    // The new-plan action always routes to edit/p1. When no plan p1 exists yet,
                    // the editor below gets a fresh TrainingPlan with that id.
                    route == "home" -> TodayScreen(state.user, state.plans, state.sessions, {}, { route = "plan" }, { route = "detail/$it" })
                    route == "plan" -> PlanScreen(state.plans, { route = "edit/p1" }, { route = "edit/$it" }, vm::togglePlan)
                    route.startsWith("edit/") -> EditPlanScreen(
                        state.plans.firstOrNull { "edit/${it.id}" == route } ?: TrainingPlan("p1", state.user.id),
                        { vm.savePlan(it); route = "plan" },
                        { route = "plan" },
                    )
                    else -> SessionDetailScreen(state.sessions.first { "detail/${it.id}" == route }) { route = "home" }
                }
            }
        }
    }

    private fun click(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performScrollTo().performClick()

    /**
     * Saves plan p1 for the current user through the view model, as the editor would, and returns
     * it for tests that record sessions against it.
     */
    private fun saved(time: String) = TrainingPlan("p1", vm.state.value.user.id, scheduledTime = time).also(vm::savePlan)

    @Test
    fun `a plan saved for later today shows on home and in the list with its alarm clock set`() {
        val time = later(2)
        show("plan")
        click("新建计划")
        // The editor's only text field is the scheduled time, and it is replaced whole with the
        // HH:mm value.
        compose.onNode(hasSetTextAction()).performTextReplacement(time)
        click("保存")

        compose.onNodeWithText(time).assertExists()
        // Saving schedules an alarm clock whose trigger time is today at the chosen time in the
        // current zone.
        assertEquals(atToday(time), alarms.nextAlarmClock.triggerTime)
        route = "home"
        compose.onNodeWithText(time).assertExists()
        // With no session recorded, home lists the plan as pending and counts none of one done.
        compose.onNodeWithText("待完成").assertExists()
        compose.onNodeWithText("0 / 1 已完成").assertExists()
    }

    @Test
    fun `switching a plan off cancels its alarm and takes it off home`() {
        saved(later(2))
        assertTrue(shadowOf(alarms).scheduledAlarms.isNotEmpty())
        show("plan")
        // The switch is found by its accessibility label, because it has no text of its own.
        compose.onNodeWithContentDescription("启用马步训练计划").performClick()

        // Disabling must both update the stored plan and clear every scheduled alarm, which leaves
        // home showing its empty message.
        assertFalse(vm.state.value.plans.single().enabled)
        assertNull(alarms.nextAlarmClock)
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        route = "home"
        compose.onNodeWithText("今天还没有安排起势").assertExists()
    }

    @Test
    fun `editing a plan changes its card and moves its alarm`() {
        val before = later(1)
        val after = later(3)
        saved(before)
        show("plan")
        click("编辑计划")
        listOf("闹钟提醒", "振动").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        val field = compose.onNode(hasSetTextAction())
        // 25:00 is not a valid time, so the save button must stay disabled until a valid time is
        // entered.
        field.performTextReplacement("25:00")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        field.performTextReplacement(after)
        // One tap on the plus control lengthens the plan, after which the card is expected to read
        // 6 minutes.
        click("+")
        click("保存")

        compose.onNodeWithText(before).assertDoesNotExist()
        compose.onNodeWithText(after).assertExists()
        compose.onNodeWithText("6分钟", substring = true).assertExists()
        // The alarm moves with the plan: the old time's card is gone, and the next alarm clock
        // fires at the new time today.
        assertEquals(atToday(after), alarms.nextAlarmClock.triggerTime)
    }

    @Test
    fun `a session recorded today marks its card and calendar day and opens its detail`() {
        val plan = saved(later(1))
        // No start time is passed, so this session relies on the model's default start falling on
        // today, as the assertions below need.
        vm.record(TrainingSession("s1", plan.id, plan.userId, effectiveSeconds = 300, elapsedSeconds = 330, poseScore = 91))
        show("home")

        // A completed session today marks the card done, counts 1 of 1 and removes the start
        // button. The record link opens the detail showing the 91% pose score.
        compose.onNodeWithText("已完成").assertExists()
        compose.onNodeWithText("1 / 1 已完成").assertExists()
        compose.onNodeWithText("开始").assertDoesNotExist()
        click("查看记录")
        compose.onNodeWithText("91%").assertExists()

        click("返回")
        // Today is the calendar's selected day, so its session is listed under it.
        click("· 完成", substring = true)
        compose.onNodeWithText("91%").assertExists()
    }

    @Test
    fun `a plan completed today keeps its completed card after a later unfinished try`() {
        val plan = saved(later(1))
        vm.record(TrainingSession("s1", plan.id, plan.userId, effectiveSeconds = 300))
        // An interrupted try after the completed one must not turn the card back to unfinished.
        vm.record(TrainingSession("s2", plan.id, plan.userId, result = SessionResult.INTERRUPTED))
        show("home")

        compose.onNodeWithText("1 / 1 已完成").assertExists()
        compose.onNodeWithText("已完成").assertExists()
        compose.onNodeWithText("未完成").assertDoesNotExist()
    }

    @Test
    fun `plans left to do today come first, each group by time`() {
        val today = LocalDate.now()
        val plans = listOf("09:00", "08:00", "10:00", "07:00").map { TrainingPlan("p$it", "u", scheduledTime = it) }
        val sessions = listOf(
            TrainingSession("a", "p08:00", "u"),
            TrainingSession("b", "p07:00", "u", result = SessionResult.INTERRUPTED),
            TrainingSession("c", "p10:00", "u", startTime = today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).plus(1, ChronoUnit.HOURS).toInstant().toString()),
        )
        // sortedWith is stable, so the second sort keeps the time order set by todayPlanOrder
        // within each group and only moves plans done today to the end.
        val order = plans.sortedWith(todayPlanOrder()).sortedWith(sessionOrder(sessions, today))
        // 07:00 only has an interrupted try and 10:00 was done yesterday, so both still count as
        // left to do. Only 08:00 has a session completed today, so it goes last.
        assertEquals(listOf("07:00", "09:00", "10:00", "08:00"), order.map { it.scheduledTime })
    }
}
