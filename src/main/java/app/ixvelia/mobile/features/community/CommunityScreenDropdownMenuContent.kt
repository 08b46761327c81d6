/*
 * Fills a dropdown with one item per exerciseCatalog entry. Choosing an item stores it in project
 * and closes the menu by setting menu to false.
 */
package app.ixvelia.mobile.features.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ixvelia.mobile.core.model.exerciseCatalog

@Composable
internal fun ColumnScope.CommunityScreenDropdownMenuContent(
    project: MutableState<String>,
    menu: MutableState<Boolean>
) {
    // Items follow catalog order, and an empty catalog yields an empty menu.
    exerciseCatalog.forEach { exercise ->
        DropdownMenuItem(text = {
            Text(exercise)
        }, onClick = {
            project.value = exercise
            menu.value = false
        })
    }
}
