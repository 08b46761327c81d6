/*
 * Shows a training progress page built from a list of sessions: the current and longest streaks,
 * total effective minutes, completed count, a per-day bar chart for a selectable month, and three
 * milestone cards. Every figure is recomputed from `sessions` on each recomposition. The only
 * state kept across recompositions is the selected month. Streaks and the completed count use only
 * completed sessions, while minute totals and the chart sum `effectiveSeconds` over all sessions
 * whatever their result.
 */
package app.ixvelia.mobile.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.sessionDay
import app.ixvelia.mobile.core.ui.IxveliaCard
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaStat
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType
import app.ixvelia.mobile.core.ui.BrandHero

import java.time.LocalDate
import java.time.YearMonth

@Composable
fun GrowthScreen(sessions: List<TrainingSession>) {
    // Only completed sessions count toward streaks and the completed count. The set holds each day
    // once, however many sessions fall on it, and sessions for which `sessionDay` returns null are
    // dropped.
    val completed = sessions.filter { it.result == SessionResult.COMPLETED }
    val completedDays = completed.mapNotNull(::sessionDay).toSet()
    // Current streak counts back from today, or from yesterday if today has no completed session yet.
    var current = 0
    var cursor = LocalDate.now()
    if (cursor !in completedDays) cursor = cursor.minusDays(1)
    while (cursor in completedDays) {
        current++
        cursor = cursor.minusDays(1)
    }
    // The shown month is remembered so it survives recomposition; it starts at the current month.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // Entry `i` holds the seconds for day `i + 1` of the month, summed over every session on that
    // day whatever its result. Days with no sessions get 0.
    val byDate = (1..month.lengthOfMonth()).map { day ->
        sessions.filter { sessionDay(it) == month.atDay(day) }.sumOf { it.effectiveSeconds }
    }
    // The floor of 60 seconds keeps a month with very little time from drawing full-height bars,
    // and it avoids dividing by zero when every day is empty.
    val maxMonth = byDate.maxOrNull()?.coerceAtLeast(60) ?: 60
    // Integer division drops partial minutes, so 150 seconds shows as 2 minutes.
    val totalMinutes = sessions.sumOf { it.effectiveSeconds } / 60
    // Walks the sorted days, extending the run when the previous day is also completed and
    // otherwise restarting at 1. For days 1, 2, 3 and 5 the runs are 1, 2, 3, 1, so the result is
    // 3. It is 0 when no day is completed.
    val longestStreak = completedDays.sorted().fold(0 to 0) { (best, run), date ->
        val next = if (run > 0 && date.minusDays(1) in completedDays) run + 1 else 1
        maxOf(best, next) to next
    }.first
    IxveliaPage {
        IxveliaTopBar("成长")
        BrandHero(
            kind = "growth",
            title = "每一次坚持，\n都算数。",
            subtitle = "让时间，看见你的成长",
        ) {
            IxveliaText("连续完成", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
            IxveliaText("$current 天", color = IxveliaColors.brandOrange, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            IxveliaCard(Modifier.weight(1f)) { IxveliaStat("累计有效", "$totalMinutes 分钟") }
            IxveliaCard(Modifier.weight(1f)) { IxveliaStat("完成训练", "${completed.size} 次") }
        }

        IxveliaCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IxveliaText("月度积累", Modifier.weight(1f), style = IxveliaType.subtitle)
                TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹") }
                IxveliaText("${month.year}.${month.monthValue}", style = IxveliaType.caption)
                // Forward is disabled once the current month is shown, so the chart never moves
                // into the future; going back has no limit.
                TextButton(onClick = { month = month.plusMonths(1) }, enabled = month < YearMonth.now()) { Text("›") }
            }
            // The month total is truncated to whole minutes, like the overall total.
            IxveliaText("${byDate.sum() / 60} 分钟", style = IxveliaType.heroNumber)
            Row(
                Modifier.fillMaxWidth().height(112.dp).padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                byDate.forEach { seconds ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height((seconds * 92 / maxMonth + 4).dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (seconds > 0) IxveliaColors.brandOrange else MaterialTheme.colorScheme.outline.copy(alpha = .4f))
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                IxveliaText("1日", style = IxveliaType.caption)
                IxveliaText("${month.lengthOfMonth()}日", style = IxveliaType.caption)
            }
        }

        IxveliaText("个人里程碑", style = IxveliaType.title)
        listOf(
            "连续七天" to longestStreak,
            "百分钟积累" to totalMinutes,
            "三十次出发" to completed.size,
        ).forEach { (title, value) ->
            val target = when (title) {
                "连续七天" -> 7
                "百分钟积累" -> 100
                else -> 30
            }
            IxveliaCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    IxveliaIcon(1, Modifier.size(28.dp), if (value >= target) IxveliaColors.brandOrange else MaterialTheme.colorScheme.onSurfaceVariant)
                    IxveliaText(title, Modifier.weight(1f), style = IxveliaType.subtitle)
                    IxveliaText(if (value >= target) "已达成" else "$value / $target", color = IxveliaColors.brandOrange, style = IxveliaType.caption)
                }
                // Progress is clamped to the range 0 to 1, so a value past its target shows a full
                // bar.
                LinearProgressIndicator(
                    progress = { (value.toFloat() / target).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = IxveliaColors.brandOrange,
                    trackColor = MaterialTheme.colorScheme.outline.copy(alpha = .3f),
                )
            }
        }
        // The hint appears below the cards, which still render with zero values.
        if (sessions.isEmpty()) IxveliaText("完成第一次训练，让成长从今天开始。")
    }
}
