/*
 * Draws a full-width labelled switch row whose tap handling lives on the row rather than on the
 * switch. The row is at least 52 dp tall and exposes the Switch role to accessibility services.
 */
package app.ixvelia.mobile.features.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType

/** A labelled switch row; the whole row takes the tap. */
@Composable
fun IxveliaToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).toggleable(checked, role = Role.Switch, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the spare width, which pushes the switch to the row's end.
        IxveliaText(label, Modifier.weight(1f), style = IxveliaType.body)
        // A null onCheckedChange leaves the switch display-only, so each tap is handled once, by
        // the row's toggleable.
        Switch(checked, null, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = IxveliaColors.brandOrange))
    }
