/*
 * Builds the home "today" page in Compose: a header with the date, the user's name and avatar,
 * then the plans planned for today with their completion state, and a training calendar.
 * HomeScreen wraps a single optional plan into a list and hands off to TodayScreen. TodayScreen
 * reads today's date once and uses that same value for filtering, counting and looking up
 * sessions. TrainingCalendar keeps its own remembered state for the expanded flag, the shown month
 * and the selected day, and colours each day from the plans and from sessions grouped by day.
 */
package app.ixvelia.mobile.features.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.model.plannedOn
import app.ixvelia.mobile.core.model.sessionDay
import app.ixvelia.mobile.core.model.timeText
import app.ixvelia.mobile.core.ui.BrandWordmark
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.DailyBanner
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.features.profile.UserAvatar

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun HomeScreen(
    user: User,
    plan: TrainingPlan?,
    sessions: List<TrainingSession>,
    onStart: () -> Unit,
    onCreate: () -> Unit,
    onProfile: () -> Unit,
) {
    // A null plan becomes an empty list, so the empty-state card shows. The plan passed to onStart
    // is dropped, and onDetail does nothing, so calendar session buttons are inert from this entry
    // point.
    TodayScreen(
        user = user,
        plans = listOfNotNull(plan),
        sessions = sessions,
        onStart = { onStart() },
        onCreate = onCreate,
        onDetail = {},
        onProfile = onProfile,
    )
}

@Composable
fun TodayScreen(
    user: User,
    plans: List<TrainingPlan>,
    sessions: List<TrainingSession>,
    onStart: (TrainingPlan) -> Unit,
    onCreate: () -> Unit,
    onDetail: (String) -> Unit,
    onProfile: () -> Unit = {},
) {
    // Read once per composition so the header, filter, counter and card lookups all agree on the
    // same day.
    val today = LocalDate.now()
    IxveliaPage {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BrandWordmark(modifier = Modifier.width(82.dp))
                // EEEE with the Chinese locale gives the full weekday name after the month and
                // day.
                IxveliaText(
                    today.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.SIMPLIFIED_CHINESE)) + " · " + user.name,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = IxveliaType.caption,
                )
            }
            Box(Modifier.clickable { onProfile() }) {
                UserAvatar(user, Modifier.size(44.dp))
            }
        }

        DailyBanner()

        // Only plans whose plannedOn accepts today are kept, ordered by todayPlanOrder.
        val todayPlans = plans
            .filter { it.plannedOn(today) }
            .sortedWith(todayPlanOrder())
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IxveliaText("今日起势", style = IxveliaType.title)
            // Counts plans, not sessions: a plan counts once if any of today's sessions for it is
            // completed. With 3 plans today and two completed sessions for the same plan, the text
            // reads "1 / 3".
            IxveliaText(
                "${todayPlans.count { plan -> sessions.any { it.planId == plan.id && it.sessionDay() == today && it.result == SessionResult.COMPLETED } }} / ${todayPlans.size} 已完成",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = IxveliaType.caption,
            )
        }

        if (todayPlans.isEmpty()) {
            IxveliaCard(Modifier.fillMaxWidth()) {
                TodayEmptyContent(onCreate)
            }
        }

        // sortedWith is stable, so plans that sessionOrder ranks equal keep their todayPlanOrder
        // order.
        todayPlans
            .sortedWith(sessionOrder(sessions, today))
            .forEach { plan ->
                val session = sessions.filter { it.planId == plan.id && it.sessionDay() == today }.let { day -> day.firstOrNull { it.result == SessionResult.COMPLETED } ?: day.firstOrNull() }
                // Green only for a completed session; an unfinished session and no session both
                // get orange.
                val accent = if (session?.result == SessionResult.COMPLETED) IxveliaColors.success else IxveliaColors.brandOrange
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.5.dp, accent.copy(alpha = 0.7f)),
                ) {
                    TodayPlanCardContent(session, onStart, plan, onDetail, accent)
                }
            }

        IxveliaCard(Modifier.fillMaxWidth()) {
            TrainingCalendar(plans, sessions, onDetail)
        }
    }
}

@Composable
fun TrainingCalendar(
    plans: List<TrainingPlan>,
    sessions: List<TrainingSession>,
    onDetail: (String) -> Unit,
) {
    // Plain remember keeps these values across recompositions but loses them when the calendar
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Moving between months never changes selectedDate, and selecting a day never changes
    // visibleMonth.
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    val today = LocalDate.now()
    // Sessions are keyed by sessionDay, so each cell and the detail list below look up their day
    // directly.
    val sessionsByDate = sessions.groupBy { it.sessionDay() }

    IxveliaTopBar("起势日历", actionLabel = if (expanded) "收起为周" else "展开月份") { expanded = !expanded }
    if (expanded) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Month navigation appears only when expanded; the collapsed week follows selectedDate
            // instead.
            IxveliaButton("‹", { visibleMonth = visibleMonth.minusMonths(1) }, variant = ButtonVariant.Ghost)
            IxveliaText("${visibleMonth.year}年${visibleMonth.monthValue}月", style = IxveliaType.subtitle)
            IxveliaButton("›", { visibleMonth = visibleMonth.plusMonths(1) }, variant = ButtonVariant.Ghost)
        }
    }
    Row {
        // Monday-first headers match DayOfWeek.value 1 to 7 used for the grid offsets.
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            IxveliaText(it, Modifier.weight(1f), textAlign = TextAlign.Center)
        }
    }
    val monthStart = visibleMonth.atDay(1)
    // The grid always starts on the Monday of the first shown week.
    val gridStart = if (expanded) monthStart.minusDays((monthStart.dayOfWeek.value - 1).toLong()) else selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
    // Expanded rows are the ceiling of (leading days + month length) / 7: a 31-day month starting
    // on Sunday gives (6 + 31 + 6) / 7 = 6 rows, and a 28-day month starting on Monday gives 4.
    // Collapsed mode shows one row.
    repeat(if (expanded) (((monthStart.dayOfWeek.value - 1 + visibleMonth.lengthOfMonth()) + 6) / 7) else 1) { week ->
        Row {
            repeat(7) { day ->
                val date = gridStart.plusDays((week * 7 + day).toLong())
                val daySessions = sessionsByDate[date].orEmpty()
                val dayPlans = plans.filter { it.plannedOn(date) }
                // Red: unfinished session or a past plan without a completed session; green: completed; orange: planned.
                val mark = when {
                    // The order of the branches matters: any unfinished session makes the day red
                    // even when other sessions that day are completed.
                    daySessions.any { it.result != SessionResult.COMPLETED } -> IxveliaColors.danger
                    // Only strictly past days turn red for a missed plan, so a plan for today
                    // without a completed session stays orange.
                    date < today && dayPlans.any { plan -> daySessions.none { session -> session.planId == plan.id && session.result == SessionResult.COMPLETED } } -> IxveliaColors.danger
                    daySessions.any { it.result == SessionResult.COMPLETED } -> IxveliaColors.success
                    // A day with plans and no sessions, today or later, shows orange.
                    dayPlans.isNotEmpty() -> IxveliaColors.brandOrange
                    else -> Color.Transparent
                }
                // Tapping a cell only moves the selection; the highlight follows selectedDate,
                // even on days outside the visible month.
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selectedDate == date) IxveliaColors.brandOrange.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable { selectedDate = date }
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IxveliaText(
                        date.dayOfMonth.toString(),
                        color = if (!expanded || YearMonth.from(date) == visibleMonth) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The dot is always drawn and uses a transparent colour on unmarked days, so
                    // every cell keeps the same layout.
                    IxveliaText("●", color = mark, style = IxveliaType.caption)
                }
            }
        }
    }
    IxveliaText("绿：完成  红：未完成  橙：已安排", style = IxveliaType.caption)
    // The label shows only month and day, without the year.
    IxveliaText("${selectedDate.monthValue}月${selectedDate.dayOfMonth}日", style = IxveliaType.subtitle)
    val selectedSessions = sessionsByDate[selectedDate].orEmpty()
    // With no sessions, the message tells a planned day apart from an empty one.
    if (selectedSessions.isEmpty()) {
        IxveliaText(
            if (plans.any { it.plannedOn(selectedDate) }) "已安排起势，等待完成" else "这一天没有起势记录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Each session of the selected day becomes a button that passes its id to onDetail.
    selectedSessions.forEach { session ->
        IxveliaButton(
            "${session.exerciseType.title} · ${session.effectiveSeconds.timeText()} · ${if (session.result == SessionResult.COMPLETED) "完成" else "未完成"}",
            { onDetail(session.id) },
            Modifier.fillMaxWidth(),
            variant = ButtonVariant.Ghost,
        )
    }
}
