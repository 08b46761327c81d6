/*
 * Shows HomeScreen from MockData with three no-op callbacks; first() throws if the users or plans
 * list is empty.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.runtime.Composable
import app.ixvelia.mobile.core.data.MockData
import app.ixvelia.mobile.features.home.HomeScreen

@Composable
fun HomePreviewContent() = HomeScreen(MockData.users.first(), MockData.plans.first(), MockData.sessions, {}, {}, {})
