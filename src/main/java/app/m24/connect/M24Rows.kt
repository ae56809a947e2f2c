/*
 * Draws a small set of line icons and builds the rounded list rows used to group screen entries.
 * M24Icon turns a glyph into strokes on a 24-unit grid, with two private DrawScope helpers that
 * share its stroke width. M24IconTile puts an icon on a tinted square, and M24ListRow sets that
 * tile beside a title, an optional description and a trailing slot or chevron. M24Group wraps rows
 * in a bordered card on M24Surface, M24GroupDivider separates rows inside it, and M24SectionLabel
 * titles a group.
 */
package app.m24.connect

import app.m24.connect.M24Glyph.*
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Scales the glyph's grid to whatever the modifier sizes the canvas to, so the stroke width scales
 * too. For example, the default 24dp at density 2 gives a 48px canvas and a scale of 2, so strokes
 * are 3.4px. Scale is set per axis, so a non-square modifier stretches the glyph.
 */
@Composable
fun M24Icon(
    glyph: M24Glyph,
    color: Color = LocalContentColor.current,
    modifier: Modifier = Modifier.size(24.dp),
) {
    // Read here so the SETTINGS knobs can use it as an opaque fill inside the draw block.
    val surface = M24Surface
    Canvas(modifier) {
        // Glyphs are drawn on a 24x24 grid scaled to the canvas size.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // The pivot must be the origin; DrawScope.scale otherwise pivots on the centre, which
        // would shift grid point (0,0) away from the canvas's top-left corner.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            // Width is in grid units; drawIconLine repeats the 1.7 value, so both must change
            // together or lines and outlines will differ in weight.
            val stroke = Stroke(width = 1.7f, cap = StrokeCap.Round)
            when (glyph) {
                ACCOUNT -> {
                    drawCircle(color, 3.5f, Offset(12f, 7f), style = stroke)
                    // Compose measures angles clockwise from three o'clock, so 180 to 360 is the
                    // upper half of an oval centred at y 19.5. That gives shoulders running from y
                    // 19.5 up to 13, under the head circle.
                    drawArc(
                        color = color,
                        startAngle = 180f,
                        sweepAngle = 180f,
                        useCenter = false,
                        topLeft = Offset(4f, 13f),
                        size = Size(16f, 13f),
                        style = stroke,
                    )
                }
                GLOBE -> {
                    drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                    drawOval(color, Offset(8f, 3f), Size(8f, 18f), style = stroke)
                    drawIconLine(color, 3f, 12f, 21f, 12f)
                    drawIconLine(color, 5f, 7f, 19f, 7f)
                    drawIconLine(color, 5f, 17f, 19f, 17f)
                }
                POWER -> {
                    // The arc runs from -48 to 228 degrees, leaving an 84-degree gap centred on
                    // 270 (straight up), where the vertical stroke drawn next passes through.
                    drawArc(
                        color = color,
                        startAngle = -48f,
                        sweepAngle = 276f,
                        useCenter = false,
                        topLeft = Offset(4f, 4f),
                        size = Size(16f, 16f),
                        style = stroke,
                    )
                    drawIconLine(color, 12f, 2f, 12f, 11f)
                }
                SETTINGS -> {
                    drawIconLine(color, 3f, 6f, 21f, 6f)
                    drawIconLine(color, 3f, 12f, 21f, 12f)
                    drawIconLine(color, 3f, 18f, 21f, 18f)
                    // Each knob is first filled with the surface colour to hide the track line
                    // under it, then outlined. This works only after the three lines are drawn and
                    // only where the icon sits on M24Surface.
                    drawCircle(surface, 2.5f, Offset(8f, 6f))
                    drawCircle(color, 2.5f, Offset(8f, 6f), style = stroke)
                    drawCircle(surface, 2.5f, Offset(16f, 12f))
                    drawCircle(color, 2.5f, Offset(16f, 12f), style = stroke)
                    drawCircle(surface, 2.5f, Offset(9f, 18f))
                    drawCircle(color, 2.5f, Offset(9f, 18f), style = stroke)
                }
                HELP -> {
                    drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                    // The arc runs from 190 to 460 degrees, which is 100 degrees past a full turn.
                    // On the radius-3 circle centred at (12, 9), it ends near (11.5, 12), where
                    // the stem below picks it up.
                    drawArc(
                        color = color,
                        startAngle = 190f,
                        sweepAngle = 270f,
                        useCenter = false,
                        topLeft = Offset(9f, 6f),
                        size = Size(6f, 6f),
                        style = stroke,
                    )
                    drawIconLine(color, 12f, 12f, 12f, 13.5f)
                    drawCircle(color, 0.9f, Offset(12f, 17f))
                }
                CHAT -> {
                    // A speech bubble with rounded corners; the tail drops from (9, 17) to (4, 21)
                    // and back up to (4, 17) before the left side resumes.
                    val path = Path().apply {
                        moveTo(5f, 4f); lineTo(19f, 4f); quadraticTo(21f, 4f, 21f, 6f)
                        lineTo(21f, 15f); quadraticTo(21f, 17f, 19f, 17f); lineTo(9f, 17f)
                        lineTo(4f, 21f); lineTo(4f, 17f); quadraticTo(3f, 17f, 3f, 15f)
                        lineTo(3f, 6f); quadraticTo(3f, 4f, 5f, 4f)
                    }
                    drawPath(path, color, style = stroke)
                    drawIconLine(color, 7f, 9f, 17f, 9f)
                    drawIconLine(color, 7f, 13f, 13f, 13f)
                }
                MAIL -> {
                    // An envelope: the two lines meet at (12, 12) to form the flap.
                    drawIconRect(color, stroke, 3f, 5f, 18f, 14f)
                    drawIconLine(color, 4f, 6f, 12f, 12f)
                    drawIconLine(color, 12f, 12f, 20f, 6f)
                }
                PHONE -> {
                    // Radius 3 instead of the helper's default of 2 gives the phone rounder
                    // corners.
                    drawIconRect(color, stroke, 6f, 2f, 12f, 20f, 3f)
                    drawIconLine(color, 10f, 18f, 14f, 18f)
                }
                DEVICES -> {
                    drawIconRect(color, stroke, 2f, 3f, 14f, 12f)
                    drawIconLine(color, 5f, 19f, 13f, 19f)
                    drawIconLine(color, 9f, 15f, 9f, 19f)
                    // A second, narrower rectangle at x 16 to 22 stands for a phone beside the
                    // monitor drawn above it.
                    drawIconRect(color, stroke, 16f, 9f, 6f, 13f, 1.5f)
                }
                UPDATE -> {
                    // A downward arrow that ends at y 15, above an open tray whose sides start at
                    // y 16.
                    drawIconLine(color, 12f, 3f, 12f, 15f)
                    drawIconLine(color, 7f, 10f, 12f, 15f)
                    drawIconLine(color, 12f, 15f, 17f, 10f)
                    drawIconLine(color, 4f, 16f, 4f, 21f)
                    drawIconLine(color, 4f, 21f, 20f, 21f)
                    drawIconLine(color, 20f, 21f, 20f, 16f)
                }
                SHIELD -> {
                    // The path is closed, so the outline joins back to the top point at (12, 2).
                    val path = Path().apply {
                        moveTo(12f, 2f); lineTo(20f, 5f); lineTo(20f, 11f)
                        quadraticTo(20f, 18f, 12f, 22f); quadraticTo(4f, 18f, 4f, 11f)
                        lineTo(4f, 5f); close()
                    }
                    drawPath(path, color, style = stroke)
                    drawIconLine(color, 8f, 12f, 11f, 15f)
                    drawIconLine(color, 11f, 15f, 16f, 9f)
                }
                INFO -> {
                    drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                    drawCircle(color, 0.9f, Offset(12f, 7f))
                    drawIconLine(color, 12f, 11f, 12f, 17f)
                }
                COPY -> {
                    drawIconRect(color, stroke, 8f, 8f, 12f, 13f)
                    // The back sheet is drawn as only two edges, so it doesn't cross the front
                    // rectangle.
                    drawIconLine(color, 15f, 4f, 4f, 4f)
                    drawIconLine(color, 4f, 4f, 4f, 15f)
                }
                CHECK -> {
                    drawIconLine(color, 5f, 12f, 10f, 17f)
                    drawIconLine(color, 10f, 17f, 20f, 6f)
                }
                TILE -> {
                    drawIconRect(color, stroke, 3f, 3f, 7f, 7f)
                    drawIconRect(color, stroke, 14f, 3f, 7f, 7f)
                    drawIconRect(color, stroke, 3f, 14f, 7f, 7f)
                    drawIconRect(color, stroke, 14f, 14f, 7f, 7f)
                }
                BATTERY -> {
                    // The nub at x 22 sits outside the body, which ends at x 20; the two inner
                    // bars show charge.
                    drawIconRect(color, stroke, 2f, 6f, 18f, 12f)
                    drawIconLine(color, 22f, 10f, 22f, 14f)
                    drawIconLine(color, 6f, 10f, 6f, 14f)
                    drawIconLine(color, 10f, 10f, 10f, 14f)
                }
                BACK -> {
                    drawIconLine(color, 14f, 5f, 7f, 12f)
                    drawIconLine(color, 7f, 12f, 14f, 19f)
                }
                CHEVRON -> {
                    drawIconLine(color, 9f, 6f, 15f, 12f)
                    drawIconLine(color, 15f, 12f, 9f, 18f)
                }
                PAYMENT -> {
                    drawIconRect(color, stroke, 2f, 5f, 20f, 14f, 3f)
                    drawIconLine(color, 3f, 10f, 21f, 10f)
                    drawIconLine(color, 6f, 15f, 10f, 15f)
                }
            }
        }
    }
}

/**
 * Lines take no Stroke argument, so width and cap are fixed here to match the stroke in M24Icon.
 */
private fun DrawScope.drawIconLine(color: Color, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.7f, cap = StrokeCap.Round)
}

/**
 * The default radius of 2 rounds most rectangles; PHONE, DEVICES and PAYMENT pass their own
 * radius.
 */
private fun DrawScope.drawIconRect(
    color: Color,
    stroke: Stroke,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    radius: Float = 2f,
) {
    drawRoundRect(
        color,
        topLeft = Offset(x, y),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius, radius),
        style = stroke,
    )
}

/**
 * The 40dp box with the icon's default 24dp size leaves an 8dp margin on each side. The background
 * is the same tint at 12% alpha, so the icon stays the strongest mark.
 */
@Composable
fun M24IconTile(glyph: M24Glyph, tint: Color = M24Muted) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(tint.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        M24Icon(glyph, tint)
    }
}

@Composable
fun M24Group(content: @Composable ColumnScope.() -> Unit) {
    // Material3 Surface clips its content to the shape, so the press feedback of the first and
    // last rows stays inside the 24dp corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = M24Surface,
        border = BorderStroke(1.dp, M24Border),
    ) {
        Column {
            content()
        }
    }
}

@Composable
fun M24GroupDivider() {
    // The 72dp start inset keeps the divider clear of the 16dp row padding and the 40dp icon tile,
    // so it runs only under the text.
    HorizontalDivider(Modifier.padding(start = 72.dp, end = 16.dp), color = M24Border)
}

@Composable
fun M24SectionLabel(title: String) {
    // The 4dp start inset sets the label slightly in from the group card's edge.
    Text(
        title,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
        color = M24Muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Only a non-null onClick makes the row clickable. When onClick is null, enabled changes only the
 * colours. The trailing slot takes priority over the chevron.
 */
@Composable
fun M24ListRow(
    title: String,
    description: String = "",
    icon: M24Glyph = INFO,
    tint: Color = M24Muted,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Order matters. clickable comes first, so the whole row, padding included, responds and shows
    // feedback. heightIn comes before padding, so the 72dp minimum includes the 14dp vertical
    // padding, leaving at least 44dp for content.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (onClick != null) Modifier.clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ) else Modifier
        )
        .heightIn(min = 72.dp)
        .padding(horizontal = 16.dp, vertical = 14.dp)

    Row(
        rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // When disabled, the tile is muted at half alpha whatever tint is passed.
        M24IconTile(icon, if (enabled) tint else M24Muted.copy(alpha = 0.5f))
        // Weight 1 takes the width left after the tile and trailing content, pushing trailing
        // content to the end and letting long text wrap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = if (enabled) M24Ink else M24Muted, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
            // A blank description, including one of only spaces, adds no second line, so
            // title-only rows stay vertically centred.
            if (description.isNotBlank()) {
                Text(description, color = M24Muted, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        when {
            trailing != null -> trailing()
            // The chevron is drawn only when the row is clickable and has no trailing content; its
            // 18dp canvas scales the glyph by 0.75.
            onClick != null -> M24Icon(CHEVRON, M24Muted, Modifier.size(18.dp))
        }
    }
}
