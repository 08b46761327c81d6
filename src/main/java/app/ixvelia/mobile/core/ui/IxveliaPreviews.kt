package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.features.history.HistoryScreen
import app.ixvelia.mobile.features.home.HomeScreen
import app.ixvelia.mobile.features.plan.PlanScreen
import app.ixvelia.mobile.features.profile.ProfileScreen
import app.ixvelia.mobile.features.training.TrainingCompleteScreen
import app.ixvelia.mobile.features.training.TrainingScreen
import app.ixvelia.mobile.features.training.TrainingUi

/**
 * Theme comes from the darkTheme argument, not the preview name, so both IxveliaPhonePreviews
 * entries render alike.
 */
@IxveliaPhonePreviews
@Composable
fun HomePreview() {
    IxveliaTheme(darkTheme = false) {
        HomeScreen()
    }
}

@IxveliaPhonePreviews
@Composable
fun PlanPreview() {
    IxveliaTheme(darkTheme = false) {
        PlanScreen({})
    }
}

@IxveliaPhonePreviews
@Composable
fun HistoryPreview() {
    IxveliaTheme(darkTheme = false) {
        HistoryScreen()
    }
}

@IxveliaPhonePreviews
@Composable
fun ProfilePreview() {
    IxveliaTheme(darkTheme = false) {
        ProfileScreen()
    }
}

@IxveliaPhonePreviews
@Composable
fun TrainingPreview() {
    // The training preview is shown in the dark theme.
    IxveliaTheme(darkTheme = true) {
        TrainingScreen(ui = TrainingUi())
    }
}

@IxveliaPhonePreviews
@Composable
fun CompletePreview() {
    // Unlike the others, not wrapped in IxveliaTheme. 377 seconds is 6 min 17 s.
    TrainingCompleteScreen(
        ui = TrainingUi(state = TrainingState.Completed, points = 300, seconds = 377),
        onBack = {},
        onHistory = {}
    )
}
