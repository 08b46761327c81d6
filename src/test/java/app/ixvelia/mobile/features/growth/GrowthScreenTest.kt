/*
 * Renders GrowthScreen with a hand-built list of training sessions and checks its streak, total
 * minutes, session count, milestone progress and monthly chart against figures worked out from
 * that list. Each test builds sessions through session() and composes them once with show(). It
 * then looks for text with shows(), which scrolls to a node before asserting that it exists, so
 * figures below the fold still count.
 */
package app.ixvelia.mobile.features.growth

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixvelia.mobile.AndroidStatics
import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.ui.IxveliaTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class GrowthScreenTest {
    @get:Rule val compose = createComposeRule()

    @Before
    fun setUp() = AndroidStatics.forget()

    /**
     * Builds a session that starts at local noon on day in the system zone, so its instant falls
     * on that calendar date. The id joins day and seconds, so sessions on different days or of
     * different lengths stay distinct.
     */
    private fun session(day: LocalDate, seconds: Int, result: SessionResult = SessionResult.COMPLETED) = TrainingSession(
        "s-$day-$seconds", "plan", "user",
        startTime = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString(),
        effectiveSeconds = seconds, result = result,
    )

    private fun show(sessions: List<TrainingSession>) = compose.setContent {
        IxveliaTheme(darkTheme = false) { GrowthScreen(sessions) }
    }

    private fun shows(text: String) = compose.onNodeWithText(text).performScrollTo().assertExists()

    @Test
    fun figuresMatchTheSessionsGiven() {
        val today = LocalDate.now()
        // A five-day run in the month before last, 60 s a day: the longest streak and that month's chart.
        val earlier = YearMonth.now().minusMonths(2)
        // Days 10 to 14 exist in every month, so the run is five consecutive days whatever month
        // it falls in.
        val run = (10..14).map { session(earlier.atDay(it), 60) }
        val recent = listOf(
            session(today, 600),
            session(today.minusDays(1), 300),
            session(today.minusDays(2), 300),
            // Counts toward the minutes but neither a streak nor the completed figure.
            session(today.minusDays(3), 120, SessionResult.EMERGENCY_STOP),
        )
        show(recent + run)

        // Today, yesterday and the day before are completed, which gives a current streak of 3.
        // The emergency stop three days back ends it.
        shows("3 天")
        // (600 + 300 + 300 + 120 + 5 × 60) / 60 = 27 minutes over 8 completed sessions.
        shows("27 分钟")
        shows("8 次")
        // These are progress toward the 7-day, 100-minute and 30-session milestones: the five-day
        // run is the longest streak, with 27 of 100 minutes and 8 of 30 completed sessions.
        shows("5 / 7")
        shows("27 / 100")
        shows("8 / 30")

        // The chart opens on the current month, whose next-month arrow is disabled. Two taps back
        // reach the run's month, where 5 × 60 s shows as 5 minutes and the forward arrow is
        // enabled again.
        compose.onNodeWithText("›").assertIsNotEnabled()
        repeat(2) { compose.onNodeWithText("‹").performScrollTo().performClick() }
        shows("${earlier.year}.${earlier.monthValue}")
        shows("5 分钟")
        compose.onNodeWithText("›").assertIsEnabled()
    }

    @Test
    fun streakCountsFromYesterdayUntilTodayIsDoneAndMilestonesComplete() {
        val today = LocalDate.now()
        // Seven completed days ending yesterday, with a second session on one of them.
        val days = (1L..7L).map { session(today.minusDays(it), 900) } + session(today.minusDays(1), 60)
        show(days)

        // Today has no session yet, and the test expects the streak to count the seven days ending
        // yesterday rather than drop to zero.
        shows("7 天")
        // The week is reached and 6360 s = 106 minutes passes the hundred; 8 of 30 sessions.
        compose.onAllNodesWithText("已达成").assertCountEquals(2)
        shows("8 / 30")
    }
}
