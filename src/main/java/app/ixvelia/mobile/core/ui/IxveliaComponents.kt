/*
 * Shared Compose building blocks for the app's screens: a themed page shell, a top bar, an avatar,
 * brand art, a pose-level selector, a timer, stats, a progress ring, a plan card, a training
 * status line, a camera placeholder, a dialog and a bottom sheet. IxveliaPage supplies the
 * background gradient and a centered, width-capped scrolling column, and the other pieces are
 * meant to sit inside it. Colors come from MaterialTheme and IxveliaColors, text goes through
 * IxveliaText and IxveliaType, and actions go through IxveliaButton. None of these composables
 * keep their own state; selection, toggles and dismissal are read from parameters and reported
 * back through callbacks.
 */
package app.ixvelia.mobile.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixvelia.mobile.core.model.PoseLevel
import app.ixvelia.mobile.core.model.PoseQuality
import app.ixvelia.mobile.core.model.TrainingPlan
import app.ixvelia.mobile.core.model.timeText

/**
 * Wraps screen content in a full-size surface and a gradient box whose TopCenter alignment centers
 * the width-capped column on wide screens. The column scrolls vertically, so its height is
 * unbounded and a LazyColumn placed directly in content would fail to measure.
 */
@Composable
fun IxveliaPage(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        // The gradient follows LocalIxveliaDark, not the system theme, so it stays in step with the
        // app's own dark setting.
        Box(Modifier.background(Brush.verticalGradient(if (!LocalIxveliaDark.current) listOf(IxveliaColors.warmWhite, Color(0xFFEDF1F5)) else listOf(IxveliaColors.brandBlackStrong, Color(0xFF11161D)))), contentAlignment = Alignment.TopCenter) {
            // widthIn comes before fillMaxWidth so the fill is capped at maxWidth. padding comes
            // after verticalScroll, so the padding scrolls with the content instead of staying
            // fixed.
            Column(Modifier.widthIn(max = IxveliaDimensions.maxWidth).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(18.dp), content = content)
        }
    }
}
/**
 * The title takes weight 1f, so a long title shrinks or wraps before it can push the action button
 * out of the row. The button appears only when actionLabel is non-null, and onAction defaults to a
 * no-op.
 */
@Composable fun IxveliaTopBar(title: String, actionLabel: String? = null, onAction: () -> Unit = {}) = Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { IxveliaText(title, Modifier.weight(1f), style = IxveliaType.titleLarge); if (actionLabel != null) IxveliaButton(actionLabel, onAction, variant = ButtonVariant.Ghost) }
/**
 * Shows only the first character of name on a dark rounded tile; an empty name gives an empty
 * tile.
 */
@Composable fun IxveliaProfileAvatar(name: String, modifier: Modifier = Modifier) = Box(modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(IxveliaColors.brandBlack), contentAlignment = Alignment.Center) { IxveliaText(name.take(1), color = IxveliaColors.warmWhite, style = IxveliaType.subtitle) }
/**
 * Only the square art branch gets a content description; the wordmark branch passes the modifier
 * through unchanged.
 */
@Composable fun IxveliaBrand(wordmark: Boolean = false, modifier: Modifier = Modifier) = if (wordmark) BrandWordmark(modifier = modifier) else BrandArt("home", modifier.aspectRatio(1f).semantics { contentDescription = "起势图标" })

/**
 * Draws one equal-width cell per PoseLevel entry, in declaration order. The control is stateless:
 * a tap only calls onSelect, and the highlight moves once the caller passes a new selected value.
 */
@Composable
fun IxveliaSegmentedControl(selected: PoseLevel, onSelect: (PoseLevel) -> Unit) =
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(IxveliaDimensions.controlRadius)).background(MaterialTheme.colorScheme.surfaceVariant).padding(4.dp).selectableGroup()) {
        PoseLevel.entries.forEach { option ->
            val isSelected = option == selected
            // Clipping comes before the background and clickable, so both the fill and the ripple
            // keep the 12dp corners. Role.RadioButton and the selected flag, together with
            // selectableGroup on the row, let screen readers announce the cells as a radio group.
            Box(Modifier.weight(1f).heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp)).background(if (isSelected) IxveliaColors.brandBlack else Color.Transparent).clickable(role = Role.RadioButton) { onSelect(option) }.semantics { this.selected = isSelected }.padding(vertical = 14.dp), Alignment.Center) {
                IxveliaText(option.title, color = if (isSelected) IxveliaColors.warmWhite else MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.subtitle)
            }
        }
    }

/**
 * clearAndSetSemantics replaces the children's text with one spoken phrase, so label is not read
 * aloud. Minutes and seconds come from integer division, e.g. 125 gives 2分5秒.
 */
@Composable
fun IxveliaTimer(seconds: Int, label: String = "还剩", modifier: Modifier = Modifier) =
    Column(modifier.clearAndSetSemantics { contentDescription = "剩余有效训练时间，${seconds / 60}分${seconds % 60}秒" }, Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        IxveliaText(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.body)
        IxveliaText(seconds.timeText(), color = MaterialTheme.colorScheme.onBackground, style = IxveliaType.displayTimer)
    }

/**
 * Reuses the heroNumber style but shrinks it to 30sp with a 40sp line height so it fits in stat
 * rows.
 */
@Composable fun IxveliaStat(label: String, value: String, modifier: Modifier = Modifier) = Column(modifier, Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { IxveliaText(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall); IxveliaText(value, style = IxveliaType.heroNumber.copy(fontSize = 30.sp, lineHeight = 40.sp)) }
/**
 * progress is clamped to 0..1 for both the accessibility range and the sweep. The full track is
 * drawn first and the orange arc over it, starting at -90° (twelve o'clock) and running clockwise;
 * 0.25 sweeps 90° to three o'clock, and 1.5 draws a full circle.
 */
@Composable fun IxveliaProgressRing(progress: Float, modifier: Modifier = Modifier) = Canvas(modifier.size(80.dp).semantics { progressBarRangeInfo = ProgressBarRangeInfo(progress.coerceIn(0f, 1f), 0f..1f) }) { drawArc(IxveliaColors.brandBlackSoft, -90f, 360f, false, style = Stroke(6.dp.toPx(), cap = StrokeCap.Round)); drawArc(IxveliaColors.brandOrange, -90f, 360f * progress.coerceIn(0f, 1f), false, style = Stroke(6.dp.toPx(), cap = StrokeCap.Round)) }
/**
 * Tapping the text column and the ghost button both call onEdit, while the switch reports
 * separately through onToggle.
 */
@Composable
fun IxveliaPlanCard(plan: TrainingPlan, onEdit: () -> Unit, onToggle: (Boolean) -> Unit) = IxveliaCard(Modifier.fillMaxWidth()) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        BrandArt("horse", Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant))
        Column(Modifier.weight(1f).clickable(onClick = onEdit).padding(vertical = 8.dp), Arrangement.Top) {
            IxveliaText(plan.exerciseType.title, style = IxveliaType.subtitle)
            IxveliaText(plan.scheduledTime, style = IxveliaType.title)
            // repeatDays values run 1..7 with 1 as Monday, and a value outside that range throws
            // on the list lookup. Seven entries print 每天; otherwise the days are sorted and
            // joined, so [5, 1, 3] becomes 一、三、五, and an empty set gives an empty prefix.
            val repeat = if (plan.repeatDays.size == 7) "每天" else plan.repeatDays.sorted().joinToString("、") { listOf("一", "二", "三", "四", "五", "六", "日")[it - 1] }
            // Minutes use integer division, so 90 seconds shows as 1分钟 and anything under 60 shows
            // as 0分钟.
            IxveliaText("$repeat · ${plan.durationSeconds / 60}分钟 · ${plan.poseLevel.title}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption)
        }
        // The switch is controlled: it shows plan.enabled and hands the requested value to
        // onToggle, and it flips only when the caller supplies an updated plan.
        Switch(plan.enabled, onToggle, Modifier.semantics { contentDescription = "启用马步训练计划" }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = IxveliaColors.brandOrange))
    }
    IxveliaButton("编辑计划", onEdit, variant = ButtonVariant.Ghost)
}

/**
 * The polite live region makes screen readers announce status and hint changes without
 * interrupting current speech.
 */
@Composable
fun IxveliaTrainingStatus(quality: PoseQuality, hint: String) = Column(Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The match covers all four PoseQuality values; only GOOD uses the success color, and the
    // others share orange with different wording.
    val (text, color) = when (quality) { PoseQuality.GOOD -> "姿势合格" to IxveliaColors.success; PoseQuality.WARNING -> "调整一下" to IxveliaColors.brandOrange; PoseQuality.INVALID -> "调整姿势" to IxveliaColors.brandOrange; PoseQuality.LOST -> "无法识别全身" to IxveliaColors.brandOrange }
    IxveliaText("● $text", color = color, style = IxveliaType.subtitle)
    IxveliaText(hint, style = IxveliaType.body)
}
@Composable fun IxveliaPoseHint(text: String) = IxveliaText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.body)
/**
 * Draws a fixed figure scaled to the canvas. x and y scale separately, so a non-square canvas
 * stretches the figure.
 */
@Composable fun IxveliaCameraOverlay(modifier: Modifier = Modifier) = Canvas(modifier.semantics { contentDescription = "马步站位示意，当前未开启摄像头" }) {
    val stroke = IxveliaColors.warmWhite.copy(alpha = 0.18f); fun p(x: Float, y: Float) = Offset(size.width * x, size.height * y)
    // Four pairs of points at rising heights, each pair mirrored around the center line.
    val points = listOf(p(.38f, .24f), p(.62f, .24f), p(.42f, .49f), p(.58f, .49f), p(.25f, .65f), p(.75f, .65f), p(.22f, .9f), p(.78f, .9f))
    // The edges join the top two pairs across and link each side downward. Dots mark every point,
    // and an outlined circle sits at p(.5, .10) with a radius of 7% of the width; on a 400×800
    // canvas that is center (200, 80) and radius 28.
    listOf(0 to 1,0 to 2,1 to 3,2 to 3,2 to 4,3 to 5,4 to 6,5 to 7).forEach { (a,b) -> drawLine(stroke, points[a], points[b], 5.dp.toPx(), StrokeCap.Round) }; points.forEach { drawCircle(stroke, 5.dp.toPx(), it) }; drawCircle(stroke, size.width * .07f, p(.5f, .10f), style = Stroke(4.dp.toPx()))
}

/**
 * Back, outside taps and the 返回 button all call onDismiss. onConfirm does not close the dialog, so
 * the caller must drop it from composition. danger switches only the confirm button's variant.
 */
@Composable fun IxveliaDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit, danger: Boolean = false) =
    AlertDialog(onDismiss, confirmButton = {
        IxveliaButton(confirm, onConfirm, variant = if (danger) ButtonVariant.Danger else ButtonVariant.Primary)
    }, dismissButton = {
        IxveliaButton("返回", onDismiss, variant = ButtonVariant.Ghost)
    }, title = {
        IxveliaText(title, style = IxveliaType.title)
    }, text = {
        IxveliaText(text, style = IxveliaType.body)
    }, shape = RoundedCornerShape(24.dp), containerColor = MaterialTheme.colorScheme.surface)

/**
 * The opt-in is required because ModalBottomSheet is experimental in material3. Swipe-down and
 * scrim taps call onDismiss, and the content sits in a padded column with 16dp spacing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun IxveliaBottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = ModalBottomSheet(onDismiss, shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), containerColor = MaterialTheme.colorScheme.surface) { Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(16.dp), content = content) }
