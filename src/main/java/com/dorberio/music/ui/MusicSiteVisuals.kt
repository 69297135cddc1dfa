/*
 * Provides the shared visual building blocks for the music screens: two corner shapes, two
 * gradient brushes, a grid column calculator, a vector icon renderer and several card-style
 * composables. Icons are drawn from SVG-style path strings in a 24x24 viewport, parsed once per
 * path and scaled onto a Canvas. SiteHeading, SiteGroup and SiteLibraryLink all clip to SiteShape
 * or ArtShape before painting, so their backgrounds, borders and click ripples follow the same
 * corners. The composables keep no state beyond the remembered icon path.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the top-end corner is large, so cards get one swept corner and three nearly square ones.
 */
val SiteShape = RoundedCornerShape(
    topStart = 3.dp,
    topEnd = 24.dp,
    bottomEnd = 3.dp,
    bottomStart = 3.dp
)
val ArtShape = RoundedCornerShape(
    topStart = 3.dp,
    topEnd = 19.dp,
    bottomEnd = 3.dp,
    bottomStart = 3.dp
)
val SiteBackground = Brush.linearGradient(listOf(Color(0xFF101114), Color(0xFF101114), Color(0xFF121317)))
val SiteSurface = Brush.linearGradient(listOf(Color(0xFF303238), Color(0xFF24262C), Color(0xFF191A1F)))

/**
 * Picks the largest n where 172n − 12 fits in the width, then clamps it to 2..6. For example,
 * 700dp gives 712 / 172 = 4.14, so 4 columns; 300dp gives 1.81, which floors to 1 and is raised to
 * 2; 1200dp gives 7.04, which is capped at 6.
 */
fun musicGridColumns(availableWidth: Dp): Int =
    ((availableWidth.value + 12f) / 172f).toInt().coerceIn(2, 6)

/**
 * An unknown name still draws something: a horizontal line, with the name itself as the
 * accessibility description. The heart and heart-filled entries share one path and differ only in
 * the fill style chosen at draw time.
 */
@Composable
fun MusicIcon(name: String, modifier: Modifier = Modifier, color: Color = Text) {
    val path = when (name) {
        "play" -> "M8 5 L19 12 L8 19 Z"
        "pause" -> "M8 5 L8 19 M16 5 L16 19"
        "shuffle" -> "M3 7 L6 7 C11 7 11 17 16 17 L21 17 M18 14 L21 17 L18 20 M3 17 L6 17 C8 17 9 16 10 14 M14 7 L17 7 L21 7 M18 4 L21 7 L18 10"
        "previous" -> "M6 5 L6 19 M19 6 L10 12 L19 18 Z"
        "next" -> "M18 5 L18 19 M5 6 L14 12 L5 18 Z"
        "back" -> "M19 12 L5 12 M12 19 L5 12 L12 5"
        "heart" -> "M12 21 L4.4 13.5 C0.8 9.9 2.7 4 7.3 4 C9.3 4 11 5.1 12 6.6 C13 5.1 14.7 4 16.7 4 C21.3 4 23.2 9.9 19.6 13.5 Z"
        "heart-filled" -> "M12 21 L4.4 13.5 C0.8 9.9 2.7 4 7.3 4 C9.3 4 11 5.1 12 6.6 C13 5.1 14.7 4 16.7 4 C21.3 4 23.2 9.9 19.6 13.5 Z"
        "volume" -> "M3 9 L7 9 L12 5 L12 19 L7 15 L3 15 Z M16 8 C19 10 19 14 16 16 M19 5 C24 9 24 15 19 19"
        "repeat" -> "M17 2 L21 6 L17 10 M3 11 L3 9 Q3 6 6 6 L21 6 M7 22 L3 18 L7 14 M21 13 L21 15 Q21 18 18 18 L3 18"
        "home" -> "M3 11.5 L12 4 L21 11.5 L21 19.5 Q21 21 19.5 21 L4.5 21 Q3 21 3 19.5 Z M9 21 L9 15 L15 15 L15 21"
        "explore" -> "M21 12 A9 9 0 1 1 3 12 A9 9 0 1 1 21 12 M15.5 8.5 L13.4 13.4 L8.5 15.5 L10.6 10.6 Z"
        "library" -> "M5 4 L5 20 M10 4 L10 20 M15 6 L15 20 M20 8 L20 20 M3 4 L12 4 M13 6 L17 6 M18 8 L22 8 M3 20 L22 20"
        "search" -> "M18 11 A7 7 0 1 1 4 11 A7 7 0 1 1 18 11 M16.5 16.5 L21 21"
        "add" -> "M12 4 L12 20 M4 12 L20 12"
        "queue" -> "M4 6 L20 6 M4 12 L14 12 M4 18 L11 18 M18 15 L18 21 M15 18 L21 18"
        "note" -> "M11 5 L20 3 L20 16 C19 19 14 20 12 18 C10 16 13 13 17 13 L17 7 L13 8 L13 19 C11 22 6 23 4 20 C2 17 5 14 9 14 L9 6 Z"
        "radio" -> "M4 9 L20 9 Q21 9 21 11 L21 19 Q21 21 19 21 L5 21 Q3 21 3 19 L3 11 Q3 9 4 9 Z M6 9 L18 3 M7 16 A3 3 0 1 1 13 16 A3 3 0 1 1 7 16 M16 13 L19 13 M16 17 L19 17"
        "play-solid" -> "M7 4 L7 20 L20 12 Z"
        "pause-solid" -> "M6 4 L10 4 L10 20 L6 20 Z M14 4 L18 4 L18 20 L14 20 Z"
        "device" -> "M4 5 L20 5 Q21 5 21 6 L21 15 Q21 16 20 16 L4 16 Q3 16 3 15 L3 6 Q3 5 4 5 M9 20 L15 20 M12 16 L12 20"
        else -> "M4 12 L20 12"
    }
    // Keyed on the path string, so parsing runs again only when a different icon name maps to a
    // different path, not on every recomposition.
    val vector = remember(path) { PathParser().parsePathString(path).toPath() }
    val description = when (name) {
        "play" -> "Reproduzir"
        "pause" -> "Pausar"
        "shuffle" -> "Ordem aleat\u00f3ria"
        "previous" -> "Faixa anterior"
        "next" -> "Pr\u00f3xima faixa"
        "back" -> "Voltar"
        "heart" -> "Curtir"
        "heart-filled" -> "Curtida"
        "volume" -> "Volume"
        "repeat" -> "Repetir"
        "home" -> "In\u00edcio"
        "explore" -> "Explorar"
        "library" -> "Biblioteca"
        "search" -> "Procurar"
        "add" -> "Adicionar \u00e0 playlist"
        "queue" -> "Fila de reprodu\u00e7\u00e3o"
        "radio" -> "R\u00e1dios"
        "play-solid" -> "Reproduzir"
        "pause-solid" -> "Pausar"
        "device" -> "Dispositivo"
        else -> name
    }
    // The caller's modifier comes before size(24.dp), and the first size constraint wins. So a
    // caller passing size(20.dp), as SiteLibraryLink does, gets a 20dp icon that the scale below
    // still maps from the 24-unit viewport.
    Canvas(modifier = modifier.size(24.dp).semantics { contentDescription = description }) {
        // Icon paths are drawn in a 24x24 viewport and scaled to the canvas size.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // Scaling around the origin also scales the stroke widths, which are given in viewport
        // units. For example, on a 48px canvas the factor is 2, so a 1.7 stroke draws about 3.4px
        // wide.
        scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero) {
            drawPath(
                path = vector,
                color = color,
                style = if (name in setOf("play-solid", "pause-solid", "heart-filled")) {
                    Fill
                } else {
                    // The pause icon is built from two bare vertical lines, so it gets a thicker
                    // 3-unit stroke to read as bars.
                    Stroke(width = if (name == "pause") 3f else 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                }
            )
        }
    }
}

@Composable
fun TrilhaMark() {
    Column(modifier = Modifier.padding(bottom = 22.dp)) {
        Text(
            "MUSIC  /  DESCOBERTAS",
            color = Color(0xFFB17B83),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 2.7.sp,
            lineHeight = 14.sp
        )
        // A thin 145x1dp rule, placed 10dp below the label.
        Box(modifier = Modifier.padding(top = 10.dp).width(145.dp).height(1.dp).background(Color(0xFFB8324D)))
    }
}

@Composable
fun SiteHeading(
    kicker: String,
    title: String,
    subtitle: String = "",
    large: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Caller modifiers are applied first. The shape is clipped before the background and then
    // reused for the border, so the fill and the outline share the same corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (large) 290.dp else 160.dp)
            .clip(SiteShape)
            .background(SiteSurface)
            .border(1.dp, Color(0x33D9D4DB), SiteShape)
    ) {
        // matchParentSize makes the Canvas take the Box's measured size without affecting it, so
        // the decoration never changes the card height.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Each line's bottom end starts at 78% of the width and leans right by 0.4 × height at
            // the top. For example, at 400x160px the first line runs from (376, 0) to (312, 160).
            // The second line is 24dp wide, sits 24dp further right and is fainter.
            val x = size.width * 0.78f
            drawLine(Color(0x55DD5269), Offset(x + size.height * 0.4f, 0f), Offset(x, size.height), 1.dp.toPx())
            drawLine(Color(0x229A2541), Offset(x + size.height * 0.4f + 24.dp.toPx(), 0f), Offset(x + 24.dp.toPx(), size.height), 24.dp.toPx())
        }
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(if (large) 24.dp else 20.dp)) {
            Text(kicker, color = Accent, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.1.sp, lineHeight = 14.sp)
            if (subtitle.isNotBlank() && large) {
                Text(subtitle, color = Color(0xFFC9B7B5), fontSize = 16.sp, modifier = Modifier.padding(top = 20.dp, bottom = 12.dp))
            }
            Text(
                title,
                color = Text,
                fontSize = if (large) 44.sp else 38.sp,
                lineHeight = if (large) 44.sp else 41.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-1.7).sp,
                modifier = Modifier.padding(top = if (large) 0.dp else 12.dp)
            )
            if (subtitle.isNotBlank() && !large) {
                Text(subtitle, color = Color(0xFFC6B8B6), fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * The size parameter is the title font size in sp, with line height size + 3. The default 28 gives
 * 28sp text on a 31sp line.
 */
@Composable
fun SiteGroup(
    kicker: String,
    title: String,
    size: Int = 28,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(SiteShape)
            .background(SiteSurface)
            .border(1.dp, Color(0x33D9D4DB), SiteShape)
            .padding(21.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(kicker, color = Accent, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp, lineHeight = 14.sp)
        Text(title, color = Text, fontSize = size.sp, lineHeight = (size + 3).sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun SiteLibraryLink(
    symbol: String,
    title: String,
    note: String,
    onClick: () -> Unit
) {
    // clickable comes after clip, so the ripple stays inside ArtShape. Padding comes after
    // clickable, so the padded margin is part of the tap target too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(ArtShape)
            .background(Color(0x08FFFFFF))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Wine),
            contentAlignment = Alignment.Center
        ) {
            // Only the exact symbol "heart" becomes a drawn icon. Any other symbol string is
            // rendered as plain text in the same tile.
            if (symbol == "heart") MusicIcon("heart", modifier = Modifier.size(20.dp), color = Color(0xFFF6D7DA))
            else Text(symbol, color = Color(0xFFF6D7DA), fontSize = 17.sp)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The weight of 1 takes all the leftover width, which pushes the trailing glyph to the far
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(note, color = Muted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 5.dp))
        }
        Text("\u203a", color = Accent, fontSize = 25.sp)
    }
}
