/*
 * Hosts the app's Compose navigation and keeps alarm state current each time the activity is
 * created or resumed. Every new intent bumps a counter that the navigation reads, so repeated
 * opens from the same notification still register.
 */
package app.ixvelia.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import app.ixvelia.mobile.core.alarm.AlarmScheduler
import app.ixvelia.mobile.core.alarm.TaskAudit
import app.ixvelia.mobile.core.ui.IxveliaTheme
import app.ixvelia.mobile.navigation.IxveliaNavigation

class MainActivity : ComponentActivity() {
    /**
     * Bumped on every new intent so IxveliaNavigation gets a changed value and can react to each
     * notification or alarm open.
     */
    private val notificationOpen = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TaskAudit.run(this)
        setContent { IxveliaTheme { IxveliaNavigation(notificationOpen.intValue) } }
    }

    override fun onResume() {
        super.onResume()
        TaskAudit.run(this)
        // Re-arms every plan's alarm before checking for a missed reminder. resumeDue does nothing
        // while a pending plan is already stored.
        AlarmScheduler(this).restore()
        AlarmScheduler(this).resumeDue()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this open's extras, not the
        // launch intent's.
        setIntent(intent)
        notificationOpen.intValue++
    }
}
