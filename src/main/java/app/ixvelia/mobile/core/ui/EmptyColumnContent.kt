/*
 * Emits no UI, so calling it inside a Column adds nothing to the layout.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.EmptyColumnContent() {
    // Empty default content.
}
