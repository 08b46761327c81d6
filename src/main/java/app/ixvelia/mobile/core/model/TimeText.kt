package app.ixvelia.mobile.core.model

/**
 * Minutes and seconds as the timer shows them: 300 gives "05:00".
 */
fun timeText(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

@JvmName("timeTextOf")
fun Int.timeText(): String = timeText(this)
