/*
 * Draws the app's brand visuals in Jetpack Compose: the two-layer brand wordmark, text that swaps
 * brand words for that wordmark inline, brand artwork, the terrain backdrop, the animated hero
 * card, a set of hand-drawn stroke icons, and a settings row built from them. BrandWordmark takes
 * its glyph masks and aspect ratio from BrandGlyphs.get. IxveliaText embeds BrandWordmark as
 * inline placeholders sized from that same ratio. BrandHero stacks Terrain, an arc, BrandArt and
 * IxveliaText, and SettingRow pairs IxveliaIcon with IxveliaText. The dark and on-accent choices
 * come from the LocalIxveliaDark and LocalBrandOnAccent composition locals.
 */
package app.ixvelia.mobile.core.ui

import app.ixvelia.mobile.R
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BrandWordmark(
    text: String = "起势",
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onBackground
) {
    val context = LocalContext.current
    // The mask lookup is remembered per text, so it runs again only when the text changes, not on
    // every recomposition.
    val mask = remember(text) { BrandGlyphs.get(context, text) }
    val onAccent = LocalBrandOnAccent.current
    val dark = LocalIxveliaDark.current
    // 深面、强调底或白色着色时用白字，其余用品牌黑
    val color = if (dark || onAccent || tint == Color.White) Color.White else IxveliaColors.brandBlack
    // The box takes the mask's width-to-height ratio, so a given height fixes the width. The inner
    // images pass a null description, so the box's contentDescription is what accessibility
    // services read.
    Box(modifier.aspectRatio(mask.ratio).semantics { contentDescription = text }) {
        // The body layer uses the chosen monochrome colour. Apart from the white check above, the
        // tint argument does not affect the result.
        Image(mask.body, null, Modifier.fillMaxSize(), colorFilter = ColorFilter.tint(color))
        // 强调底上：在强调笔画下方垫一层略放大的半透明黑色
        if (onAccent) {
            // Layer order matters: body first, then the optional underlay, then the accent on top,
            // so the underlay sits only beneath the accent strokes.
            // Scaling 1.04 horizontally and 1.09 vertically makes the dark underlay show around
            // the accent strokes, more above and below than at the sides.
            Image(mask.accent, null, Modifier.fillMaxSize().graphicsLayer { scaleX = 1.04f; scaleY = 1.09f }, colorFilter = ColorFilter.tint(Color.Black.copy(alpha = 0.85f)))
        }
        // The accent layer is always brand orange, whatever the tint, dark mode or accent
        // background.
        Image(mask.accent, null, Modifier.fillMaxSize(), colorFilter = ColorFilter.tint(IxveliaColors.brandOrange))
    }
}

@Composable
fun IxveliaText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    // These four exact strings count only as whole-text matches. A longer text that merely
    // contains one of them still goes through the plain path unless it also contains 起势.
    val safeShortText = text in listOf("计划", "成长", "圈子", "我的")
    // Text without any brand word skips the annotated-string and placeholder work and renders as
    // an ordinary Text with the same arguments.
    if ("起势" !in text && !safeShortText) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = textAlign,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
        return
    }
    val context = LocalContext.current
    // The size is resolved so placeholders can be measured in sp. An explicit fontSize wins, then
    // the style's size, then 15sp. For example, 16sp gives a brand height of 15.04sp.
    val actualFontSize = when {
        fontSize != TextUnit.Unspecified -> fontSize
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> 15.sp
    }
    // The colour is resolved here because the inline wordmark is a separate composable and does
    // not inherit the Text's colour argument.
    val ink = if (color != Color.Unspecified) color else LocalContentColor.current
    // 品牌字按正文字号缩小约 0.94 倍
    val brandSize = actualFontSize.value * 0.94f
    // 四个导航短词整体换成品牌字形；其余文本中的每个“起势”逐个换成品牌字形
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    // Placeholder width is the brand height times the glyph ratio. For example, a height of
    // 15.04sp and a ratio of 2 give a 30.08sp by 15.04sp slot, centred on the text line.
    val annotated = buildAnnotatedString {
        if (safeShortText) {
            val ratio = BrandGlyphs.get(context, text).ratio
            // The whole text becomes one placeholder under the single key "brand". Its alternate
            // text is the word itself.
            appendInlineContent("brand", text)
            inlineContent["brand"] = InlineTextContent(
                Placeholder(
                    width = (brandSize * ratio).sp,
                    height = (brandSize).sp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                ),
            ) { BrandWordmark(text, Modifier.fillMaxSize(), ink) }
            // Returning here leaves the builder with just that one placeholder, so the split loop
            // below never runs for the short words.
            return@buildAnnotatedString
        }
        // Splitting on the brand word puts one occurrence before every part after the first. For
        // example, "a起势b起势" splits into "a", "b" and "", which yields a, brand0, b, brand1 and
        // then an empty append.
        text.split("起势").forEachIndexed { index, part ->
            if (index > 0) {
                // Each occurrence gets its own key, brand0, brand1 and so on, so the placeholders
                // do not overwrite one another in the map.
                val key = "brand${index - 1}"
                val ratio = BrandGlyphs.get(context, "起势").ratio
                appendInlineContent(key, "起势")
                inlineContent[key] = InlineTextContent(
                    Placeholder(
                        width = (brandSize * ratio).sp,
                        height = (brandSize).sp,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                    ),
                ) { BrandWordmark("起势", Modifier.fillMaxSize(), ink) }
            }
            append(part)
        }
    }
    Text(
        text = annotated,
        modifier = modifier.clearAndSetSemantics { this.text = AnnotatedString(text) },
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        inlineContent = inlineContent,
        style = style
    )
}

@Composable
fun BrandArt(kind: String, modifier: Modifier = Modifier) {
    // Any unrecognised kind falls back to the athlete drawable instead of failing.
    val resource = when (kind) {
        "growth" -> R.drawable.brand_growth
        "plan" -> R.drawable.brand_plan
        "circle" -> R.drawable.brand_circle
        "horse" -> R.drawable.horse_athlete
        else -> R.drawable.brand_athlete
    }
    Image(painterResource(resource), null, modifier, contentScale = ContentScale.Fit)
}

@Composable
fun Terrain(modifier: Modifier = Modifier) {
    val dark = LocalIxveliaDark.current
    // Crop fills the given bounds, trimming the image rather than letterboxing it.
    Image(painterResource(if (dark) R.drawable.terrain_dark else R.drawable.terrain_light), null, modifier, contentScale = ContentScale.Crop)
}

@Composable
fun BrandHero(kind: String, title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    val dark = LocalIxveliaDark.current
    // The flag starts false and is set true by the effect after the first composition. This makes
    // the reveal animate from 0 to 1 over IxveliaDimensions.stageMillis each time the hero enters
    // composition.
    val revealed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { revealed.value = true }
    val reveal by animateFloatAsState(if (revealed.value) 1f else 0f, tween(IxveliaDimensions.stageMillis), label = "品牌图形进入")
    // The clip comes before the background and children, so the terrain, the arc and the art are
    // all cut to the 24dp rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .heightIn(min = 174.dp)
            .background(MaterialTheme.colorScheme.surface)
            .animateContentSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Terrain(Modifier.matchParentSize())
        Canvas(Modifier.matchParentSize()) {
            // The arc's box starts at 36% of the width and 10% above the top edge, and is 75% wide
            // and 120% tall. That places a 105° stroke starting at 210° across the upper right,
            // partly clipped by the card. The alpha is 0.45 in dark mode and 0.35 otherwise.
            drawArc(IxveliaColors.brandOrange.copy(alpha = if (dark) 0.45f else 0.35f), 210f, 105f, false, Offset(size.width * 0.36f, -size.height * 0.1f), Size(size.width * 0.75f, size.height * 1.2f), style = Stroke(width = 1.2.dp.toPx()))
        }
        BrandArt(
            kind,
            Modifier.align(Alignment.CenterEnd).padding(end = 4.dp).size(if (kind == "growth") 170.dp else 160.dp).alpha(reveal).graphicsLayer { translationY = (1f - reveal) * 16.dp.toPx() }
        )
        // The text column keeps to 58% of the width, leaving the right side free for the art
        // aligned to CenterEnd.
        Column(
            Modifier.fillMaxWidth(0.58f).padding(start = 18.dp, top = 22.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start
        ) {
            IxveliaText(
                title.replace("，\n", "，").replace("，", "，\n"),
                style = IxveliaType.titleLarge.copy(fontSize = 24.sp, lineHeight = 32.sp),
            )
            subtitle?.let { IxveliaText(it, Modifier.fillMaxWidth(0.86f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.bodySmall) }
            content()
        }
    }
}

@Composable
fun IxveliaIcon(icon: Int, modifier: Modifier = Modifier.size(24.dp), color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Canvas(modifier) {
        // Every icon is drawn with one 1.7dp stroke that has round caps and joins, so strokes look
        // the same at any icon size.
        val w = size.width; val h = size.height; val stroke = Stroke(1.7.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Coordinates are given as fractions of the canvas. For example, on a 24px canvas p(0.5f,
        // 0.25f) is the point (12, 6).
        fun p(x: Float, y: Float) = Offset(w * x, h * y)
        // Draws a straight segment with the shared stroke width and round caps, so joined segments
        // meet without gaps.
        fun DrawScope.q(start: Offset, end: Offset) = drawLine(color, start, end, stroke.width, cap = StrokeCap.Round)
        when (icon) {
            // Draws a rounded rectangle with a horizontal bar at 40% height and two short vertical
            // strokes that stick up past its top edge.
            0 -> { drawRoundRect(color, p(0.12f, 0.2f), Size(0.76f * w, 0.67f * h), CornerRadius(w * 0.12f), style = stroke); q(p(0.12f, 0.4f), p(0.88f, 0.4f)); q(p(0.32f, 0.08f), p(0.32f, 0.28f)); q(p(0.68f, 0.08f), p(0.68f, 0.28f)) }
            1 -> {
                // Two leaves on a stem.
                val left = Path().apply {
                    moveTo(w * 0.50f, h * 0.66f)
                    cubicTo(w * 0.16f, h * 0.66f, w * 0.12f, h * 0.31f, w * 0.12f, h * 0.27f)
                    cubicTo(w * 0.44f, h * 0.25f, w * 0.54f, h * 0.48f, w * 0.50f, h * 0.66f)
                }
                val right = Path().apply {
                    moveTo(w * 0.50f, h * 0.59f)
                    cubicTo(w * 0.49f, h * 0.24f, w * 0.73f, h * 0.10f, w * 0.90f, h * 0.10f)
                    cubicTo(w * 0.88f, h * 0.40f, w * 0.72f, h * 0.60f, w * 0.50f, h * 0.59f)
                }
                drawPath(left, color, style = stroke)
                drawPath(right, color, style = stroke)
                q(p(0.50f, 0.88f), p(0.50f, 0.55f))
            }
            // Draws three small circles, one per head, above two open arcs that form shoulders.
            3 -> { val r = w * 0.12f; drawCircle(color, r, p(0.30f, 0.24f), style = stroke); drawCircle(color, r, p(0.70f, 0.24f), style = stroke); drawCircle(color, r, p(0.50f, 0.51f), style = stroke); drawArc(color, 190f, 160f, false, p(0.05f, 0.41f), Size(0.90f * w, 0.57f * h), style = stroke); drawArc(color, 180f, 180f, false, p(0.25f, 0.72f), Size(0.50f * w, 0.34f * h), style = stroke) }
            4 -> { drawCircle(color, w * 0.16f, p(0.50f, 0.24f), style = stroke); drawArc(color, 180f, 180f, false, p(0.16f, 0.55f), Size(0.68f * w, 0.63f * h), style = stroke) }
            // Forms a closed outline from three cubic curves. Some control points lie slightly
            // outside the canvas, so the curves bulge close to the edges.
            5 -> { val path = Path().apply { moveTo(w * 0.23f, h * 0.77f); cubicTo(-w * 0.05f, h * 0.72f, w * 0.04f, h * 0.35f, w * 0.28f, h * 0.37f); cubicTo(w * 0.29f, h * 0.02f, w * 0.77f, h * 0.04f, w * 0.77f, h * 0.38f); cubicTo(w * 1.06f, h * 0.38f, w * 1.06f, h * 0.77f, w * 0.80f, h * 0.77f); close() }; drawPath(path, color, style = stroke) }
            6 -> { drawRoundRect(color, p(0.08f, 0.28f), Size(0.84f * w, 0.56f * h), CornerRadius(w * 0.12f), style = stroke); drawCircle(color, w * 0.18f, p(0.50f, 0.56f), style = stroke); q(p(0.28f, 0.27f), p(0.35f, 0.13f)); q(p(0.35f, 0.13f), p(0.65f, 0.13f)); q(p(0.65f, 0.13f), p(0.72f, 0.27f)) }
            7 -> { drawArc(color, 180f, 180f, false, p(0.24f, 0.10f), Size(0.52f * w, 0.55f * h), style = stroke); q(p(0.24f, 0.37f), p(0.18f, 0.73f)); q(p(0.76f, 0.37f), p(0.82f, 0.73f)); q(p(0.18f, 0.73f), p(0.82f, 0.73f)); drawArc(color, 0f, 180f, false, p(0.39f, 0.77f), Size(0.22f * w, 0.14f * h), style = stroke) }
            // Draws a closed six-sided outline with a curved lower half, and a two-segment check
            // mark inside it.
            8 -> { val path = Path().apply { moveTo(w * 0.50f, h * 0.08f); lineTo(w * 0.88f, h * 0.23f); lineTo(w * 0.82f, h * 0.62f); quadraticTo(w * 0.70f, h * 0.82f, w * 0.50f, h * 0.94f); quadraticTo(w * 0.20f, h * 0.80f, w * 0.15f, h * 0.60f); lineTo(w * 0.12f, h * 0.23f); close() }; drawPath(path, color, style = stroke); q(p(0.32f, 0.50f), p(0.45f, 0.63f)); q(p(0.45f, 0.63f), p(0.70f, 0.37f)) }
            9 -> { drawArc(color, 65f, 285f, false, p(0.13f, 0.08f), Size(0.78f * w, 0.82f * h), style = stroke); drawArc(color, 65f, 125f, false, p(0.40f, -0.12f), Size(0.65f * w, 0.82f * h), style = stroke) }
            // The small dot is filled because it is drawn without the stroke style.
            10 -> { drawCircle(color, w * 0.39f, p(0.50f, 0.50f), style = stroke); drawCircle(color, w * 0.025f, p(0.50f, 0.28f)); q(p(0.50f, 0.44f), p(0.50f, 0.70f)) }
            // These two segments meet at the right-middle point to form a right-pointing chevron,
            // which SettingRow uses as its trailing mark.
            11 -> { q(p(0.35f, 0.18f), p(0.68f, 0.50f)); q(p(0.68f, 0.50f), p(0.35f, 0.82f)) }
            12 -> { q(p(0.20f, 0.80f), p(0.33f, 0.51f)); q(p(0.33f, 0.51f), p(0.73f, 0.12f)); q(p(0.73f, 0.12f), p(0.90f, 0.30f)); q(p(0.90f, 0.30f), p(0.50f, 0.70f)); q(p(0.50f, 0.70f), p(0.20f, 0.80f)) }
            // Two mirrored cubics run from the bottom point up to a notch at 25% height. Their
            // control points reach beyond the canvas on both sides.
            13 -> { val path = Path().apply { moveTo(w * 0.50f, h * 0.85f); cubicTo(-w * 0.15f, h * 0.44f, w * 0.08f, -h * 0.02f, w * 0.50f, h * 0.25f); cubicTo(w * 0.92f, -h * 0.02f, w * 1.15f, h * 0.44f, w * 0.50f, h * 0.85f) }; drawPath(path, color, style = stroke) }
            14 -> { drawRoundRect(color, p(0.09f, 0.13f), Size(w * 0.82f, 0.61f * h), CornerRadius(w * 0.16f), style = stroke); q(p(0.36f, 0.74f), p(0.26f, 0.94f)); q(p(0.26f, 0.94f), p(0.58f, 0.74f)) }
            else -> listOf(0.2f, 0.5f, 0.8f).forEach { drawCircle(color, w * 0.045f, p(it, 0.5f)) }
        }
    }
}

@Composable
fun SettingRow(title: String, subtitle: String? = null, icon: Int, onClick: () -> Unit) {
    // Because the clickable comes before the padding, the whole row, padding included, is the
    // touch target, which is at least 66dp tall.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 66.dp).padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
        IxveliaIcon(icon, Modifier.size(23.dp), color = MaterialTheme.colorScheme.onSurface)
        // Weight 1 gives the title all the width the icon, subtitle and chevron leave, so a long
        // title wraps instead of pushing them off the row.
        IxveliaText(title, Modifier.weight(1f), style = IxveliaType.body)
        // The subtitle is capped at 140dp and two lines, so it cannot take space from the title
        // beyond that.
        subtitle?.let { IxveliaText(it, Modifier.widthIn(max = 140.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = IxveliaType.caption, maxLines = 2) }
        // Trailing chevron.
        IxveliaIcon(11, Modifier.size(15.dp))
    }
}
