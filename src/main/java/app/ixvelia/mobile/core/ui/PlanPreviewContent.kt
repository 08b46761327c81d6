/*
 * Shows PlanScreen with all mock plans, two no-op callbacks and a two-argument no-op.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.data.MockData
import app.ixvelia.mobile.features.plan.PlanScreen

@Composable
fun PlanPreviewContent() = PlanScreen(MockData.plans, {}, {}, {_, _ ->})
