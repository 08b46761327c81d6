/*
 * Shows HistoryScreen with every mock session and one no-op callback.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.data.MockData
import app.ixvelia.mobile.features.history.HistoryScreen

@Composable
fun HistoryPreviewContent() = HistoryScreen(MockData.sessions, {})
