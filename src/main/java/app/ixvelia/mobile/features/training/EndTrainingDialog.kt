/*
 * Asks the user to confirm ending a training session early over three steps, and the last step
 * only ends it after a three-second press and hold. EndTrainingDialog picks a prompt from the step
 * it is given: steps below 3 show a button that calls onNext, and step 3 swaps in HoldToEnd.
 * HoldToEnd keeps a progress value in Compose state, fills it from a coroutine while the finger is
 * down, and resets it to zero on release.
 */
package app.ixvelia.mobile.features.training

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.ixvelia.mobile.core.model.timeText
import app.ixvelia.mobile.core.ui.ButtonVariant
import app.ixvelia.mobile.core.ui.IxveliaButton
import app.ixvelia.mobile.core.ui.IxveliaColors
import app.ixvelia.mobile.core.ui.IxveliaText
import app.ixvelia.mobile.core.ui.IxveliaType

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun EndTrainingDialog(
    step: Int,
    elapsed: Int,
    remaining: Int,
    onContinue: () -> Unit,
    onNext: () -> Unit,
    onEnd: () -> Unit,
) {
    // Only steps 1 and 2 have their own prompt, so 3 and any other value, such as 0, get the last
    // phrase.
    val phrase = when (step) {
        1 -> "你定下这个计划时，是想改变什么？"
        2 -> "已经坚持了 ${timeText(elapsed)}，再给自己一点时间。"
        else -> "坚持的意义，是愿意把这一次做完。"
    }
    // Back presses and outside taps call onContinue, the same as the confirm button, so dismissing
    // the dialog never ends the session.
    AlertDialog(
        onDismissRequest = onContinue,
        confirmButton = {
            IxveliaButton("继续起势", onClick = onContinue)
        },
        dismissButton = {
            if (step < 3) IxveliaButton("仍要结束", onClick = onNext, variant = ButtonVariant.Ghost)
            else HoldToEnd(onEnd)
        },
        title = { IxveliaText("结束起势 · $step/3") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                IxveliaText(phrase, style = IxveliaType.title)
                IxveliaText("还剩 ${timeText(remaining)}")
                // This warning shows only at step 3, the same step that swaps in the hold control.
                if (step == 3) {
                    IxveliaText(
                        "长按3秒结束。本次记为未完成，停止本次提醒，等待下次起势。身体不适请及时结束。"
                    )
                }
            }
        }
    )
}

@Composable
fun HoldToEnd(onEnd: () -> Unit) {
    val progress = remember { mutableFloatStateOf(0f) }
    // The pointerInput(Unit) block is not restarted when onEnd changes, so it reads the latest
    // callback through this state.
    val currentOnEnd by rememberUpdatedState(onEnd)

    Box(
        modifier = Modifier
            .heightIn(min = 60.dp)
            .widthIn(min = 160.dp)
            .background(
                IxveliaColors.danger.copy(alpha = 0.10f),
                RoundedCornerShape(18.dp)
            )
            .semantics {
                contentDescription = "长按三秒结束起势"
                role = Role.Button
            }
            .pointerInput(Unit) {
                // coroutineScope does not return until the fill job has either finished or been
                // cancelled.
                detectTapGestures(
                    onPress = {
                        coroutineScope {
                            // 60 steps of 50 ms fill the progress over three seconds
                            val animationJob = launch {
                                for (i in 0 until 60) {
                                    delay(50)
                                    progress.floatValue = (i + 1) / 60f
                                }
                                // This runs only when all 60 delays pass without a release, about
                                // three seconds after the press.
                                currentOnEnd()
                            }

                            // When the finger lifts or the gesture is cancelled, the fill stops
                            // before onEnd if it has not run yet, and the bar returns to zero.
                            tryAwaitRelease()
                            animationJob.cancel()
                            progress.floatValue = 0f
                        }
                    }
                )
            }
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Progress 0.5 gives 3 − 1.5 = 1.5, which truncates to 1 and shows 2 seconds; the first
        // step (1/60) shows 3 and a full bar shows 1.
        val text = if (progress.floatValue > 0) {
            "继续按住 ${(3 - (progress.floatValue * 3)).toInt() + 1}秒"
        } else {
            "长按3秒结束"
        }
        IxveliaText(
            text,
            color = IxveliaColors.danger
        )
    }
}
