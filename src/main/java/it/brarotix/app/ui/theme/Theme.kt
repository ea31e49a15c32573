/*
 * Turns a theme id and a layout style into Material 3 theming for the app's composables.
 * BraroTixTheme picks one of five fixed color schemes by id, gets spacing tokens for the layout
 * style, and builds a shape scale from those tokens' corner radius. It then wraps the content in
 * MaterialTheme, a provider for LocalLayoutStyleTokens, and a full-size Surface. Descendants read
 * colors and shapes through MaterialTheme and spacing through LocalLayoutStyleTokens.current,
 * while swatchColor gives a single preview color per theme id without building a scheme.
 */
package it.brarotix.app.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.brarotix.app.ui.layout.LayoutStyle

// ──────────────── Color schemes (5 temi) ────────────────

private val NugezzaColors = lightColorScheme(
    primary = Color(0xFF0057AF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDCE8F7),
    onPrimaryContainer = Color(0xFF002B57),
    background = Color(0xFFE9EEF5),
    onBackground = Color(0xFF13203A),
    surface = Color(0xFFF7F9FC),
    onSurface = Color(0xFF13203A),
    surfaceVariant = Color(0xFFDFE5EE),
    onSurfaceVariant = Color(0xFF5A6578),
    outline = Color(0xFF9AA8BC),
    error = Color(0xFFB2453A),
    secondary = Color(0xFFC9701F),
    onSecondary = Color(0xFFFFFFFF),
    surfaceBright = Color(0xFFF7F9FC),
    surfaceContainer = Color(0xFFECF0F5),
    surfaceContainerHigh = Color(0xFFE4E9F0),
    surfaceContainerHighest = Color(0xFFDCE3EC),
    surfaceContainerLow = Color(0xFFF2F5F9),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFDCE3EC),
)

/**
 * Like the other lightColorScheme themes here, any role not listed, such as tertiary or the
 * inverse colors, keeps the Material 3 light default.
 */
private val BluColors = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFC7DBFF),
    onPrimaryContainer = Color(0xFF0A337F),
    background = Color(0xFFDCE8FB),
    onBackground = Color(0xFF0E1626),
    surface = Color(0xFFF3F7FF),
    onSurface = Color(0xFF0E1626),
    surfaceVariant = Color(0xFFCCDCF4),
    onSurfaceVariant = Color(0xFF48566F),
    outline = Color(0xFF98B2E0),
    error = Color(0xFFDC2626),
    secondary = Color(0xFF0EA5A5),
    onSecondary = Color(0xFFFFFFFF),
    surfaceBright = Color(0xFFF3F7FF),
    surfaceContainer = Color(0xFFE7EFFB),
    surfaceContainerHigh = Color(0xFFDCE8F7),
    surfaceContainerHighest = Color(0xFFD2E0F3),
    surfaceContainerLow = Color(0xFFEEF4FF),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFD6E4F8),
)

/**
 * This is the only scheme built with darkColorScheme, so its unlisted roles take the dark
 * defaults. BraroTixTheme chooses it by id alone, never from the system dark setting.
 */
private val ScuroColors = darkColorScheme(
    primary = Color(0xFF5EEAD4),
    onPrimary = Color(0xFF06302B),
    primaryContainer = Color(0xFF0F4A44),
    onPrimaryContainer = Color(0xFFB8FFF4),
    background = Color(0xFF0C110F),
    onBackground = Color(0xFFE7EDEA),
    surface = Color(0xFF161D1B),
    onSurface = Color(0xFFE7EDEA),
    surfaceVariant = Color(0xFF283532),
    onSurfaceVariant = Color(0xFFAEBAB6),
    outline = Color(0xFF44534F),
    error = Color(0xFFFF6B5E),
    secondary = Color(0xFFFBBF77),
    onSecondary = Color(0xFF3A2408),
    surfaceBright = Color(0xFF32403C),
    surfaceContainer = Color(0xFF181F1D),
    surfaceContainerHigh = Color(0xFF222A27),
    surfaceContainerHighest = Color(0xFF2D3532),
    surfaceContainerLow = Color(0xFF141B18),
    surfaceContainerLowest = Color(0xFF070B0A),
    surfaceDim = Color(0xFF0C110F),
)

private val CaldoColors = lightColorScheme(
    primary = Color(0xFFB5470B),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF8D3B4),
    onPrimaryContainer = Color(0xFF5E2407),
    background = Color(0xFFF9E6D3),
    onBackground = Color(0xFF2A1E14),
    surface = Color(0xFFFFF6EC),
    onSurface = Color(0xFF2A1E14),
    surfaceVariant = Color(0xFFEFDBC4),
    onSurfaceVariant = Color(0xFF6E5A45),
    outline = Color(0xFFCDB294),
    error = Color(0xFFB2453A),
    secondary = Color(0xFF7A6A53),
    onSecondary = Color(0xFFFFFFFF),
    surfaceBright = Color(0xFFFFF6EC),
    surfaceContainer = Color(0xFFF7EAD9),
    surfaceContainerHigh = Color(0xFFF1E1CD),
    surfaceContainerHighest = Color(0xFFECD9C2),
    surfaceContainerLow = Color(0xFFFCF1E5),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFE8D6C1),
)

/**
 * This shares the CLASSICO name with LayoutStyle.CLASSICO, but BraroTixTheme picks color and
 * layout independently, so any pairing of the two is possible.
 */
private val ClassicoColors = lightColorScheme(
    primary = Color(0xFF111111),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDDDEE1),
    onPrimaryContainer = Color(0xFF111111),
    background = Color(0xFFE6E8EB),
    onBackground = Color(0xFF0A0A0A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0A0A0A),
    surfaceVariant = Color(0xFFDADCE0),
    onSurfaceVariant = Color(0xFF3A3B3E),
    outline = Color(0xFF9AA0A6),
    error = Color(0xFFC62828),
    secondary = Color(0xFF1D4ED8),
    onSecondary = Color(0xFFFFFFFF),
    surfaceBright = Color(0xFFFFFFFF),
    surfaceContainer = Color(0xFFF1F2F4),
    surfaceContainerHigh = Color(0xFFEBECEE),
    surfaceContainerHighest = Color(0xFFE5E6E9),
    surfaceContainerLow = Color(0xFFF7F8F9),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFDDDEE1),
)

// ──────────────── Token distanziatura per layout style ────────────────

val LocalLayoutStyleTokens: ProvidableCompositionLocal<LayoutStyleTokens> = staticCompositionLocalOf {
    // This fallback applies only where no BraroTixTheme provides tokens. It matches none of the
    // tokensFor() entries.
    LayoutStyleTokens(
        corner = 12.dp,
        cardElevation = 1.dp,
        tonalCards = false,
        contentPadding = 16.dp
    )
}

/**
 * NUGEZZA, BLU, CALDO and CLASSICO repeat their scheme's primary value literally, so changing one
 * of those primaries needs the same edit here. The SCURO swatch matches no role in ScuroColors.
 */
val AppThemeId.swatchColor: Color get() = when (this) {
    AppThemeId.NUGEZZA   -> Color(0xFF0057AF)
    AppThemeId.BLU       -> Color(0xFF2563EB)
    AppThemeId.SCURO     -> Color(0xFF161C1A)
    AppThemeId.CALDO     -> Color(0xFFB5470B)
    AppThemeId.CLASSICO  -> Color(0xFF111111)
}

/**
 * These are all exhaustive whens over enums, so adding a LayoutStyle or AppThemeId value fails to
 * compile until it is mapped here, in swatchColor and in BraroTixTheme.
 */
private fun tokensFor(layout: LayoutStyle): LayoutStyleTokens = when (layout) {
    // The positional arguments are corner, cardElevation, tonalCards and contentPadding. Here that
    // gives a 4.dp corner, no elevation, untinted cards and 12.dp padding.
    LayoutStyle.CLASSICO -> LayoutStyleTokens(4.dp, 0.dp, false, 12.dp)
    LayoutStyle.MODERNO -> LayoutStyleTokens(22.dp, 3.dp, true, 20.dp)
    LayoutStyle.TASTIERINO -> LayoutStyleTokens(16.dp, 1.dp, false, 16.dp)
    LayoutStyle.RICERCA -> LayoutStyleTokens(26.dp, 0.dp, false, 22.dp)
    LayoutStyle.GRIGLIA -> LayoutStyleTokens(14.dp, 2.dp, true, 16.dp)
}

/**
 * Integer division truncates the smaller steps. For example, radius 22 (MODERNO) gives 7, 11, 22,
 * 26 and 34 dp, while radius 4 (CLASSICO) gives 1, 2, 4, 8 and 16 dp.
 */
private fun shapesFor(radius: Int) = Shapes(
    extraSmall = RoundedCornerShape((radius / 3).dp),
    small      = RoundedCornerShape((radius / 2).dp),
    medium     = RoundedCornerShape(radius.dp),
    large      = RoundedCornerShape((radius + 4).dp),
    extraLarge = RoundedCornerShape((radius + 12).dp),
)

/**
 * With the defaults, a caller that passes only content gets the NUGEZZA colors with the CLASSICO
 * layout tokens.
 */
@Composable
fun BraroTixTheme(
    id: AppThemeId = AppThemeId.NUGEZZA,
    style: LayoutStyle = LayoutStyle.CLASSICO,
    content: @Composable () -> Unit
) {
    // The schemes are top-level vals, so each id always returns the same scheme instance, and no
    // scheme is rebuilt on recomposition.
    val colors = when (id) {
        AppThemeId.NUGEZZA   -> NugezzaColors
        AppThemeId.BLU       -> BluColors
        AppThemeId.SCURO     -> ScuroColors
        AppThemeId.CALDO     -> CaldoColors
        AppThemeId.CLASSICO  -> ClassicoColors
    }
    val tokens = tokensFor(style)
    // Converting corner.value with toInt() drops any fractional dp. Every corner in tokensFor is a
    // whole number, so the medium shape currently equals the token corner exactly. Typography()
    // supplies the Material 3 default type scale.
    MaterialTheme(
        colorScheme = colors,
        shapes = shapesFor(tokens.corner.value.toInt()),
        typography = Typography()
    ) {
        // LocalLayoutStyleTokens is a static local, so providing a different style recomposes this
        // whole content subtree rather than only its readers.
        CompositionLocalProvider(LocalLayoutStyleTokens provides tokens) {
            // Surface paints the scheme background across the full size. Through contentColorFor
            // it also sets the content color, for example onBackground, that child text and icons
            // inherit by default.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = colors.background,
                content = content
            )
        }
    }
}
