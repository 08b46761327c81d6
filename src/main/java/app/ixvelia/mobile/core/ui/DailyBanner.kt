/*
 * Shows the home brand banner with one of seven slogans, chosen from today's date so it changes
 * daily.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
fun DailyBanner() {
    val slogans = listOf(
        "起势，贵在坚持。",
        "每一次认真，都算数。",
        "站稳今天，走向更远。",
        "现在开始，就是进步。",
        "把计划，变成行动。",
        "别等状态，先迈一步。",
        "今天，也为自己起势。",
    )
    // floorMod keeps the index in 0..6, so epoch day 7 selects the first slogan.
    val index = Math.floorMod(LocalDate.now().toEpochDay(), slogans.size.toLong()).toInt()
    BrandHero("home", slogans[index], "我该起势了")
}
