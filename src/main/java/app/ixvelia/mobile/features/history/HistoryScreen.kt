/*
 * Shows a month calendar of training sessions, the sessions of a chosen day, and a detail view for
 * one session. HistoryScreen groups the sessions by their local calendar date in the device time
 * zone. That one map marks the calendar cells and also supplies the list for the selected day. A
 * separate filter gives the totals for the shown month. The visible month and the selected date
 * are held in remembered state: tapping a cell changes the selection, and tapping a listed session
 * passes its id to onDetail.
 */
package app.ixvelia.mobile.features.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.timeText
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaStat
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Parses an ISO-8601 instant and formats it in the device zone; if parsing throws, runCatching
 * falls back to the raw string, so a malformed timestamp is displayed as-is instead of crashing
 * the screen.
 */
private fun displayDate(value: String): String = runCatching {
    Instant.parse(value).atZone(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
    )
}.getOrDefault(value)

@Composable
fun HistoryScreen(sessions: List<TrainingSession>, onDetail: (String) -> Unit) {
    // Both values start at today and live only as long as this composable stays in composition,
    // because remember keeps them across recomposition alone.
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selected by remember { mutableStateOf(LocalDate.now()) }
    // A session whose startTime fails to parse gets the key null, and null never equals a calendar
    // date, so such sessions appear in no cell and no day list; the map is rebuilt on every
    // recomposition.
    val byDate = sessions.groupBy { session ->
        runCatching { Instant.parse(session.startTime).atZone(ZoneId.systemDefault()).toLocalDate() }
            .getOrNull()
    }
    // Unparseable start times count as outside the month through getOrDefault(false), so they add
    // nothing to the monthly totals.
    val monthSessions = sessions.filter { session ->
        runCatching { YearMonth.from(Instant.parse(session.startTime).atZone(ZoneId.systemDefault())) == month }
            .getOrDefault(false)
    }
    IxveliaPage {
        IxveliaTopBar("训练记录")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The month is assigned first, so month.atDay(1) reads the new month and the selection
            // moves to its 1st; the same order holds for the forward button.
            IxveliaButton("‹", { month = month.minusMonths(1); selected = month.atDay(1) }, variant = ButtonVariant.Ghost)
            IxveliaText("${month.year}年${month.monthValue}月", style = IxveliaType.title)
            IxveliaButton("›", { month = month.plusMonths(1); selected = month.atDay(1) }, variant = ButtonVariant.Ghost)
        }
        Row {
            // The headers begin on Monday to match the offset below, which subtracts 1 from the
            // ISO dayOfWeek value (Monday is 1).
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                IxveliaText(it, Modifier.weight(1f), textAlign = TextAlign.Center)
            }
        }
        // Empty cells before the 1st, weeks starting on Monday
        val first = month.atDay(1).dayOfWeek.value - 1
        // Ceiling of (days + leading blanks) / 7: a 31-day month starting on Sunday has first = 6,
        // giving (31 + 6 + 6) / 7 = 43 / 7 = 6 rows.
        val rows = (month.lengthOfMonth() + first + 6) / 7
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            repeat(rows) { week ->
                Row {
                    repeat(7) { day ->
                        val dayNumber = week * 7 + day - first + 1
                        // The grid index minus the offset gives the day of the month; leading
                        // cells give values of 0 or below and trailing cells exceed the month
                        // length, and both become Spacers. For example, with first = 2, week 0 day
                        // 0 gives -1 and day 2 gives 1.
                        if (dayNumber in 1..month.lengthOfMonth()) {
                            val date = month.atDay(dayNumber)
                            val daySessions = byDate[date].orEmpty()
                            // The 52.dp minimum height matches the Spacer height, so rows with
                            // blank cells line up with full rows.
                            Column(
                                Modifier.weight(1f).heightIn(min = 52.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (date == selected) IxveliaColors.brandOrange.copy(alpha = 0.18f) else Color.Transparent)
                                    .clickable { selected = date }
                                    .padding(vertical = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                IxveliaText(dayNumber.toString(), style = IxveliaType.subtitle)
                                // A filled dot if any session that day is COMPLETED, a hollow one
                                // if sessions exist but none completed, and a space otherwise so
                                // the cell keeps its text line.
                                IxveliaText(
                                    if (daySessions.isEmpty()) " " else if (daySessions.any { it.result == SessionResult.COMPLETED }) "●" else "○",
                                    color = IxveliaColors.success,
                                    style = IxveliaType.caption
                                )
                            }
                        } else Spacer(Modifier.weight(1f).height(52.dp))
                    }
                }
            }
        }
        IxveliaText("● 已完成   ○ 未完成 · 点击日期查看", style = IxveliaType.caption)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Only sessions whose result is COMPLETED are counted, while the minute total beside
            // it sums every session in the month.
            IxveliaStat("本月完成", "${monthSessions.count { it.result == SessionResult.COMPLETED }} 次")
            // Integer division truncates, so 150 effective seconds shows as 2 minutes.
            IxveliaStat("本月有效", "${monthSessions.sumOf { it.effectiveSeconds } / 60} 分钟")
        }

        IxveliaText("${selected.monthValue}月${selected.dayOfMonth}日", style = IxveliaType.title)
        // The no-records-for-this-day message appears only when at least one session exists; with
        // none, the general empty-state text below takes its place.
        if (sessions.isNotEmpty()) {
            val selectedSessions = byDate[selected].orEmpty()
            if (selectedSessions.isEmpty()) {
                IxveliaText("这一天还没有训练记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        HorizontalDivider()
        if (sessions.isEmpty()) {
            IxveliaText(
                "第一次训练完成后\n记录会出现在这里",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // groupBy keeps the input order, so the sessions of a day are listed in the order of the
        // sessions parameter.
        byDate[selected].orEmpty().forEach { session ->
            Column(
                Modifier.fillMaxWidth().clickable { onDetail(session.id) }.padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                IxveliaText(displayDate(session.startTime), color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The exercise title is a fixed label, not read from the session.
                    IxveliaText("马步", style = IxveliaType.title)
                    IxveliaText(timeText(session.effectiveSeconds), style = IxveliaType.title)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    IxveliaText(
                        if (session.result == SessionResult.COMPLETED) "已完成" else "未完成",
                        color = if (session.result == SessionResult.COMPLETED) IxveliaColors.success else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // poseScore is printed directly as a percentage without scaling.
                    IxveliaText("有效占比 ${session.poseScore}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            HorizontalDivider()
        }
    }
}

@Composable
fun SessionDetailScreen(session: TrainingSession, onBack: () -> Unit) {
    IxveliaPage {
        IxveliaTopBar("马步", "返回", onBack)
        IxveliaText(displayDate(session.startTime), color = MaterialTheme.colorScheme.onSurfaceVariant)
        IxveliaText(if (session.result == SessionResult.COMPLETED) "已完成" else "未完成", color = IxveliaColors.success)
        // The large timer shows effectiveSeconds, and elapsedSeconds appears below as the actual
        // time, matching the ratio explained at the bottom.
        IxveliaText(timeText(session.effectiveSeconds), style = IxveliaType.displayTimer)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            IxveliaStat("实际时间", timeText(session.elapsedSeconds))
            IxveliaStat("有效时间占比", "${session.poseScore}%")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            IxveliaStat("暂停次数", "${session.pauseCount} 次")
            // penaltySeconds is truncated to whole minutes, so any penalty under 60 seconds shows
            // as 0.
            IxveliaStat("加时", "${session.penaltySeconds / 60} 分钟")
        }
        HorizontalDivider()
        IxveliaText("有效时间占比 = 合格训练时间 ÷ 实际训练时间。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)
    }
}
