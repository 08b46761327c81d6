/*
 * Draws a full-width row of tab buttons, one per route-and-label pair, and marks as selected the
 * tab whose route equals the current route. Tapping a tab navigates to its route. The tab's index
 * picks its icon, and the third tab gets a brand tile instead.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.ixvelia.mobile.core.ui.IxveliaBrand
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaIcon
import app.ixvelia.mobile.core.ui.BrandWordmark

/**
 * tabs holds target route and label pairs in display order; route is the current destination,
 * compared to each target by plain string equality.
 */
internal class NavTabRow(
    private val tabs: List<Pair<String, String>>,
    private val nav: NavHostController,
    private val route: String,
) {
@Composable
internal fun Content() {
Row(
        Modifier.fillMaxWidth().heightIn(min = 82.dp).padding(horizontal = 4.dp),
        Arrangement.SpaceEvenly,
        Alignment.CenterVertically,
    ) {
        // Each tap pops the back stack back to the home entry and uses launchSingleTop, so a
        // target already on top is not stacked twice; the label is also exposed as semantic text.
        tabs.forEachIndexed { index, (target, label) ->
            TextButton(
                { nav.navigate(target) { popUpTo("home"); launchSingleTop = true } },
                Modifier.weight(1f).semantics { text = AnnotatedString(label); selected = route == target },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The middle tab shows the brand mark instead of an icon
                    if (index == 2) {
                        // Index 2 draws a 50dp orange rounded tile raised by 3dp with the 40dp
                        // brand mark inside, and is passed no selection colour.
                        Box(
                            Modifier.offset(y = (-3).dp).size(50.dp).clip(RoundedCornerShape(17.dp)).background(IxveliaColors.brandOrange),
                            contentAlignment = Alignment.Center,
                        ) { IxveliaBrand(modifier = Modifier.size(40.dp)) }
                    } else {
                        // Other tabs pass their own index to IxveliaIcon, tinted onBackground when
                        // selected and onSurfaceVariant otherwise.
                        IxveliaIcon(index, Modifier.size(23.dp), if (route == target) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The wordmark width is 31dp for the middle tab and 30dp for the rest.
                    BrandWordmark(label, Modifier.width(if (index == 2) 31.dp else 30.dp), if (route == target) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
}
