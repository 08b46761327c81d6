/*
 * Supplies the plan orderings and the content drawn for today's plans. todayPlanOrder sorts plans
 * by their scheduled text, and PlanScreen reuses it. sessionOrder moves plans already completed
 * today behind the rest. TodayEmptyContent is the prompt shown when nothing is planned.
 * TodayPlanCardContent draws one plan together with today's session for it, if any, and that
 * session decides which status label and which buttons appear.
 */
package app.ixvelia.mobile.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.model.SessionResult
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.sessionDay
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType

import java.time.LocalDate

/** Plans by scheduled time; "HH:mm" text sorts in time order. */
fun todayPlanOrder(): Comparator<TrainingPlan> = compareBy { it.scheduledTime }

/** Plans not yet completed on [today] come before those that are. */
fun sessionOrder(sessions: List<TrainingSession>, today: LocalDate): Comparator<TrainingPlan> =
    compareBy { plan -> sessions.any { it.planId == plan.id && it.sessionDay() == today && it.result == SessionResult.COMPLETED } }

/**
 * Emits its three children with no layout of its own, so they stack however the caller's container
 * arranges them.
 */
@Composable
fun TodayEmptyContent(onCreate: () -> Unit) {
    IxveliaText("今天还没有安排起势", style = IxveliaType.subtitle)
    IxveliaText("定一个时间，到点提醒你。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)
    IxveliaButton("安排计划", onCreate, Modifier.fillMaxWidth())
}

@Composable
fun TodayPlanCardContent(
    session: TrainingSession?,
    onStart: (TrainingPlan) -> Unit,
    plan: TrainingPlan,
    onDetail: (String) -> Unit,
    accent: Color,
) {
    // A null session makes this false, since null never equals COMPLETED, and a session with any
    // other result also counts as not done.
    val done = session?.result == SessionResult.COMPLETED
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            IxveliaText(plan.scheduledTime, style = IxveliaType.title)
            // The status label is chosen by case: a completed session gives 已完成, a session that
            // exists but did not complete gives 未完成, and no session at all gives 待完成.
            IxveliaText(
                when {
                    done -> "已完成"
                    session != null -> "未完成"
                    else -> "待完成"
                },
                color = accent,
                style = IxveliaType.caption,
            )
        }
        // Minutes use integer division, so 300 seconds shows 5 and 90 seconds shows 1.
        IxveliaText(
            "${plan.exerciseType.title} · ${plan.durationSeconds / 60}分钟 · ${plan.poseLevel.title}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = IxveliaType.caption,
        )
        // A completed plan is not started again today; any session of today opens its detail.
        if (!done) IxveliaButton("开始", { onStart(plan) }, Modifier.fillMaxWidth(), large = true)
        // The detail callback receives the session's id, not the plan's.
        if (session != null) IxveliaButton("查看记录", { onDetail(session.id) }, Modifier.fillMaxWidth(), variant = ButtonVariant.Ghost)
    }
}
