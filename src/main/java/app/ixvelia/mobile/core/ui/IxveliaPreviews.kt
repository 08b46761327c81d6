package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.model.TrainingState
import app.ixvelia.mobile.features.training.TrainingCompleteScreen
import app.ixvelia.mobile.features.training.TrainingUi

/**
 * Theme comes from the darkTheme argument, not the preview name, so both IxveliaPhonePreviews
 * entries render alike.
 */
@IxveliaPhonePreviews
@Composable
fun HomePreview() {
    IxveliaTheme(darkTheme = false) {
        HomePreviewSurface()
    }
}

@IxveliaPhonePreviews
@Composable
fun PlanPreview() {
    IxveliaTheme(darkTheme = false) {
        PlanPreviewSurface()
    }
}

@IxveliaPhonePreviews
@Composable
fun HistoryPreview() {
    IxveliaTheme(darkTheme = false) {
        HistoryPreviewSurface()
    }
}

@IxveliaPhonePreviews
@Composable
fun ProfilePreview() {
    IxveliaTheme(darkTheme = false) {
        ProfilePreviewSurface()
    }
}

@IxveliaPhonePreviews
@Composable
fun TrainingPreview() {
    // The training preview is shown in the dark theme.
    IxveliaTheme(darkTheme = true) {
        TrainingPreviewPage()
    }
}

@IxveliaPhonePreviews
@Composable
fun CompletePreview() {
    // Unlike the others, not wrapped in IxveliaTheme. 377 seconds is 6 min 17 s.
    TrainingCompleteScreen(
        ui = TrainingUi(state = TrainingState.Completed, effective = 300, elapsed = 377),
        onDone = {},
        onHistory = {}
    )
}
