package app.ixvelia.mobile.features.plan

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.TrainingSession
import app.ixvelia.mobile.core.model.User
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.features.home.TodayScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w360dp-h1400dp")
class TmpShotsHelperCTest {
    @get:Rule(order = -1) val tmpActivity = object : org.junit.rules.ExternalResource() {
        override fun before() {
            val c = android.content.ComponentName(ApplicationProvider.getApplicationContext<Application>(), ComponentActivity::class.java)
            val pm = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
        }
    }
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val plans = listOf(TrainingPlan("a", "u", scheduledTime = "07:30"), TrainingPlan("b", "u", scheduledTime = "21:00", repeatDays = setOf(1, 3, 5), enabled = false))
    private fun shot(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/helperC-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun home() {
        compose.setContent { IxveliaTheme(darkTheme = false) { TodayScreen(User("u", "我"), plans + TrainingPlan("c", "u", scheduledTime = "23:00"), listOf(TrainingSession("s", "a", "u", effectiveSeconds = 300)), {}, {}, {}) } }
        shot("home")
    }
    @Test fun plan() {
        compose.setContent { IxveliaTheme(darkTheme = false) { PlanScreen(plans, {}, {}, { _, _ -> }) } }
        shot("plan")
    }
    @Test fun edit() {
        compose.setContent { IxveliaTheme(darkTheme = false) { EditPlanScreen(plans[1], {}, {}) } }
        shot("edit")
    }
    @Test fun empty() {
        compose.setContent { IxveliaTheme(darkTheme = false) { TodayScreen(User("u", "我"), emptyList(), emptyList(), {}, {}, {}) } }
        shot("empty")
    }
}
