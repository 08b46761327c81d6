/*
 * Builds the app's root Compose shell. It hosts the navigation controller and decides whether a
 * route gets the floating bottom tab bar or the dark full-screen container, keeping the system bar
 * icons in step with theme and route. Shell and training state are collected from two view models,
 * and the shell lists are narrowed to the selected user before reaching IxveliaNavigationContent. A
 * positive notificationOpen key runs handlePendingReminder, which either resumes the stored
 * pending plan through beginTraining or clears the pending marker and returns home. A one-time
 * update check raises a dialog, shown only while a tab route is on screen.
 */
package app.ixvelia.mobile.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.ixvelia.mobile.core.alarm.ReminderService
import app.ixvelia.mobile.core.data.AppUpdater
import app.ixvelia.mobile.core.data.LocalStore
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.ui.LocalIxveliaDark
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaDialog
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.training.TrainingViewModel

/**
 * notificationOpen is a LaunchedEffect key, so the reminder handler runs again only when the value
 * changes to a different positive number.
 */
@Composable
fun IxveliaNavigation(
    notificationOpen: Int = 0,
    vm: ShellViewModel = viewModel(),
    training: TrainingViewModel = viewModel(),
) {
    val controller = rememberNavController()
    val entry by controller.currentBackStackEntryAsState()
    // Before the graph has a destination, entry is null and so is route; then `in` checks are
    // false, so there is no tab bar, no full-screen styling and no update dialog.
    val route = entry?.destination?.route
    val view = LocalView.current
    val context = view.context
    val shellState = vm.state.collectAsStateWithLifecycle()
    val shell by shellState
    val trainingUi = training.ui.collectAsStateWithLifecycle()
    // Recomputed on every recomposition; only records whose userId equals the selected user's id
    // reach the content screens.
    val plans = shell.plans.filter { it.userId == shell.user.id }
    val sessions = shell.sessions.filter { it.userId == shell.user.id }
    val preferences = remember { context.getSharedPreferences("ixvelia-preferences", Activity.MODE_PRIVATE) }
    // Pairs of route and tab label; the list order is the tab order handed to BottomTabs, and the
    // first elements double as the set of tab routes.
    val tabs = listOf("plan" to "计划", "growth" to "成长", "home" to "起势", "community" to "圈子", "profile" to "我的")
    val fullScreen = route in listOf("splash", "training", "missed")
    val dark = LocalIxveliaDark.current
    // SideEffect runs after every successful composition, so the bar icon appearance follows theme
    // and route changes; if the context is not an Activity, nothing is applied.
    SideEffect {
        val window = (context as? Activity)?.window
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowCompat.getInsetsController(window, view)
            // In a light theme on "home" this is true (dark icons); on "training" it is false,
            // giving light icons over brandBlackStrong.
            controller.isAppearanceLightStatusBars = !dark && !fullScreen
            controller.isAppearanceLightNavigationBars = !dark && !fullScreen
        }
    }

    // Opened from a reminder notification: resume the pending plan, if any.
    LaunchedEffect(notificationOpen) {
        // The shell value captured here is the one current when the effect starts, and the handler
        // is skipped entirely when no plan is pending.
        if (notificationOpen > 0 && LocalStore(context).pending() != null) {
            handlePendingReminder(context, vm, shell, training, controller)
        }
    }
    val updateAvailable = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A non-null check result means an update exists; if check throws, onSuccess never runs
        // and the flag stays false.
        runCatching { AppUpdater(context).check() != null }
            .onSuccess { updateAvailable.value = it }
    }
    Scaffold(
        bottomBar = {
            if (route in tabs.map { it.first }) {
                Surface(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).navigationBarsPadding(),
                    shape = RoundedCornerShape(26.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)),
                    shadowElevation = if (dark) 0.dp else 4.dp,
                ) {
                    // Before the back stack has a destination, the bar marks "home" as selected.
                    NavTabRow(tabs, controller, route ?: "home").Content()
                }
            }
        },
        containerColor = if (fullScreen) IxveliaColors.brandBlackStrong else MaterialTheme.colorScheme.background,
    ) { padding ->
        IxveliaNavigationContent(
            controller = controller,
            fullScreen = fullScreen,
            context = context,
            shell = shellState,
            shellViewModel = vm,
            trainingViewModel = training,
            preferences = preferences,
            plans = plans,
            sessions = sessions,
            training = trainingUi,
            padding = padding,
        )
    }
    // Both buttons clear the remembered flag, so the dialog does not return while this composition
    // lives.
    if (updateAvailable.value && route in tabs.map { it.first }) {
        IxveliaDialog(
            title = "发现起势新版本",
            text = "下载可在后台继续，安装会保留你的训练数据。",
            confirm = "查看更新",
            onConfirm = {
                updateAvailable.value = false
                controller.navigate("updates")
            },
            onDismiss = { updateAvailable.value = false },
        )
    }
}

internal fun navigateHome(controller: NavHostController) {
    // Pops back to and including any existing home entry before pushing home, and launchSingleTop
    // avoids stacking a second copy on top.
    controller.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
}

internal fun beginTraining(trainingViewModel: TrainingViewModel, controller: NavHostController, plan: TrainingPlan) {
    // When hasActive is true, resumePreparation is called and the given plan is not used.
    if (!trainingViewModel.hasActive()) trainingViewModel.prepare(plan) else trainingViewModel.resumePreparation()
    controller.navigate("training") { launchSingleTop = true }
}

internal fun handlePendingReminder(
    context: Context,
    shellViewModel: ShellViewModel,
    shell: ShellState,
    trainingViewModel: TrainingViewModel,
    controller: NavHostController,
) {
    val store = LocalStore(context)
    val planId = store.pending()
    // The plan is looked up in the store's own data, across all users, not in the filtered plans
    // list.
    val plan = store.read().plans.firstOrNull { it.id == planId }
    if (plan != null) {
        // Switches the selected user to the plan's owner so the filtered lists match; if the owner
        // is not in shell.users, the selection is left as it was.
        shell.users.firstOrNull { it.id == plan.userId }?.let(shellViewModel::selectUser)
        beginTraining(trainingViewModel, controller, plan)
    } else {
        // The pending id names no stored plan, so the marker is cleared, the reminder service
        // stopped and the user sent home.
        store.setPending(null)
        ReminderService.stop(context)
        navigateHome(controller)
    }
}

@Composable
private fun NavigationIcon(kind: Int, active: Boolean) {
    val color = if (active) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = 2.3.dp.toPx())
        // Maps fractional coordinates to pixels in the 24dp canvas, so p(.5f, .45f) is the
        // horizontal centre, 45% of the way down.
        fun p(x: Float, y: Float) = Offset(w * x, h * y)
        // Only kinds 0, 1, 3 and 4 draw anything; any other value leaves the canvas empty.
        when (kind) {
            0 -> {
                drawRoundRect(color, p(.10f, .15f), Size(w * .8f, h * .75f), cornerRadius = CornerRadius(4.dp.toPx()), style = stroke)
                drawLine(color, p(.10f, .40f), p(.90f, .40f), strokeWidth = stroke.width)
                drawLine(color, p(.30f, .05f), p(.30f, .25f), strokeWidth = stroke.width)
                drawLine(color, p(.70f, .05f), p(.70f, .25f), strokeWidth = stroke.width)
            }
            1 -> {
                // A rising polyline through four points, ending near the top right corner at 90%
                // across and 15% down.
                val path = Path().apply { moveTo(w * .1f, h * .8f); lineTo(w * .35f, h * .5f); lineTo(w * .6f, h * .6f); lineTo(w * .9f, h * .15f) }
                drawPath(path, color, style = stroke)
            }
            3 -> {
                drawCircle(color, w * .38f, p(.5f, .45f), style = stroke)
                drawLine(color, p(.2f, .75f), p(.1f, .95f), strokeWidth = stroke.width)
                listOf(.3f, .5f, .7f).forEach { x -> drawCircle(color, radius = w * .035f, center = p(x, .45f)) }
            }
            4 -> {
                drawCircle(color, w * .17f, p(.5f, .23f), style = stroke)
                // The arc starts at 180° and sweeps 180°, drawing the upper half of an oval whose
                // box starts 55% down and is 60% tall, so the curve spans 55% to 85% of the
                // height.
                drawArc(color, 180f, 180f, useCenter = false, topLeft = p(.15f, .55f), size = Size(w * .7f, h * .6f), style = stroke)
            }
        }
    }
}
