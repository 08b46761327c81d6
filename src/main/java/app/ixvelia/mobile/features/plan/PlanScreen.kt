/*
 * Lists the user's plans as cards in scheduled-time order. Each card reports edits and enable
 * switches by plan id, and a create action sits in both the top bar and the footer.
 */
package app.ixvelia.mobile.features.plan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaPage
import app.ixvelia.mobile.core.ui.IxveliaPlanCard
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaTopBar
import app.ixvelia.mobile.features.home.todayPlanOrder

/**
 * The plan list. Plans are named by id to the callbacks: onEditPlan(id), onTogglePlanStatus(id, enabled).
 */
@Composable
fun PlanScreen(
    plans: List<TrainingPlan>,
    onNewPlan: () -> Unit,
    onEditPlan: (String) -> Unit,
    onTogglePlanStatus: (String, Boolean) -> Unit,
) = IxveliaPage {
    IxveliaTopBar("计划", "新建", onNewPlan)
    // The empty note only adds text, and the footer button still shows below it.
    if (plans.isEmpty()) {
        IxveliaText("还没有计划。定一个时间，每天到点起势。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // sortedWith returns a sorted copy and leaves the caller's list untouched. Text order works
    // for zero-padded times, so "07:30" sorts before "21:00".
    plans.sortedWith(todayPlanOrder()).forEach { plan ->
        IxveliaPlanCard(plan, { onEditPlan(plan.id) }) { onTogglePlanStatus(plan.id, it) }
    }
    IxveliaButton("新建计划", onNewPlan, Modifier.fillMaxWidth(), large = true)
}
