/*
 * Edits one training plan on a single page: the time text, the duration in whole-minute steps, the
 * pose level, the weekly repeat days and the penalty switch. Each field is a draft state seeded
 * from the plan and keyed to it. The time text is parsed again on every recomposition, and that
 * result both marks the field in error and enables the save button. Saving copies the plan with
 * the drafts and writes the time back in canonical HH:mm form.
 */
package app.ixvelia.mobile.features.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaSegmentedControl
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.core.ui.IxveliaType

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Hours and minutes are two digits each, so "07:30" parses while "7:30" and "24:00" do not.
 */
private val hourMinute = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Edits a copy of the plan; nothing reaches onSave until 保存 is tapped, and only with a time
 * that reads as HH:mm (the alarm parses it).
 */
@Composable
fun EditPlanScreen(plan: TrainingPlan, onSave: (TrainingPlan) -> Unit, onBack: () -> Unit) = IxveliaPage {
    // Keyed to plan, so a different plan object resets every draft to that plan's values and drops
    // unsaved edits.
    var time by remember(plan) { mutableStateOf(plan.scheduledTime) }
    var seconds by remember(plan) { mutableStateOf(plan.durationSeconds) }
    var level by remember(plan) { mutableStateOf(plan.poseLevel) }
    var days by remember(plan) { mutableStateOf(plan.repeatDays) }
    var penalty by remember(plan) { mutableStateOf(plan.penaltyEnabled) }
    // The text is trimmed first, so " 07:30 " parses, and any parse failure becomes null rather
    // than an exception.
    val parsed = runCatching { LocalTime.parse(time.trim(), hourMinute) }.getOrNull()

    IxveliaTopBar("编辑计划", "返回", onBack)
    IxveliaText(plan.exerciseType.title, style = IxveliaType.subtitle)
    OutlinedTextField(
        time,
        { time = it },
        Modifier.fillMaxWidth(),
        label = { IxveliaText("提醒时间（HH:mm）") },
        isError = parsed == null,
        singleLine = true,
    )

    IxveliaText("时长", style = IxveliaType.subtitle)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The duration never drops below one minute: 120 seconds steps down to 60, and at 60 the
        // result 0 is raised back to 60.
        IxveliaButton("−", { seconds = (seconds - 60).coerceAtLeast(60) }, variant = ButtonVariant.Secondary)
        // Integer division, so a plan stored at 90 seconds reads 1 and steps up to 150 (shown as
        // 2) or down to 60.
        IxveliaText("${seconds / 60} 分钟", style = IxveliaType.title)
        IxveliaButton("+", { seconds += 60 }, variant = ButtonVariant.Secondary)
    }

    IxveliaText("姿势要求", style = IxveliaType.subtitle)
    IxveliaSegmentedControl(level) { level = it }

    IxveliaText("重复", style = IxveliaType.subtitle)
    // Day numbers are ISO: 1 is Monday, 7 is Sunday.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { index, name ->
            val day = index + 1
            FilterChip(
                selected = day in days,
                onClick = { days = if (day in days) days - day else days + day },
                label = { IxveliaText(name) },
                modifier = Modifier.weight(1f),
            )
        }
    }

    IxveliaToggle("中断加时", penalty) { penalty = it }
    IxveliaText("开启后，姿势中断超过 3 秒，目标时间加 1 分钟。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall)

    IxveliaButton(
        "保存",
        {
            // The !! holds because the button is disabled whenever parsed is null, and fields not
            // edited here carry over from plan through copy.
            onSave(
                plan.copy(
                    scheduledTime = parsed!!.format(hourMinute),
                    durationSeconds = seconds,
                    poseLevel = level,
                    repeatDays = days,
                    penaltyEnabled = penalty,
                ),
            )
        },
        Modifier.fillMaxWidth(),
        large = true,
        enabled = parsed != null,
    )
}
