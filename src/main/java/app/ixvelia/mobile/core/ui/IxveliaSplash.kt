package app.ixvelia.mobile.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Launch splash: the wordmark over the brand scene on the dark brand ground. A tap anywhere calls
 * onEnter at once instead of waiting for the caller's delay.
 */
@Composable
fun IxveliaSplash(onEnter: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(IxveliaColors.brandBlackStrong).clickable(onClick = onEnter),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(28.dp), Alignment.CenterHorizontally) {
            BrandWordmark(modifier = Modifier.width(150.dp), tint = Color.White)
            BrandScene()
        }
    }
}
