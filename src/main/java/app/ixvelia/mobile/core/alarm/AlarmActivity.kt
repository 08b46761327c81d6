/*
 * Shows a minimal full-screen alarm view that can appear over the lock screen. Its button hands
 * off to MainActivity with an "enter-training" extra and then closes itself.
 */
package app.ixvelia.mobile.core.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ixvelia.mobile.MainActivity

class AlarmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls exist only from API 27, so older devices show the view without waking or
        // unlocking the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER; setPadding(48, 48, 48, 48); setBackgroundColor(Color.rgb(23, 23, 23)) }
        layout.addView(TextView(this).apply { text = "该起势了"; textSize = 34f; setTextColor(Color.WHITE) })
        // With SINGLE_TOP, a MainActivity already on top receives this through onNewIntent, which
        // bumps its open counter.
        layout.addView(Button(this).apply { text = "进入起势"; setOnClickListener { startActivity(Intent(this@AlarmActivity, MainActivity::class.java).putExtra("enter-training", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish() } })
        setContentView(layout)
    }
}
