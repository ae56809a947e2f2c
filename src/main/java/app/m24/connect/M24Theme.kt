/*
 * Sets up the app's Material 3 theme and the shared screen, card, notice, button and navigation
 * building blocks drawn on top of it. M24Theme reads the "theme" key from the "kanat_appearance"
 * preferences and listens for changes to it. It picks a dark or light color scheme, updates the
 * system bar icons and provides LocalKanatDark for the color accessors below.
 * KanatAppearancePicker writes that same key, and M24Theme's listener then recomposes the whole
 * tree with the new scheme. M24Card provides LocalKanatMuted so that M24Muted text inside an
 * accent card follows the card's content color.
 */
package app.m24.connect

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Provided by M24Theme with the resolved dark flag. Outside M24Theme the default false applies, so
 * M24Green and M24Amber return their light values there.
 */
private val LocalKanatDark = staticCompositionLocalOf { false }

// Overrides the muted text color inside accent cards; null falls back to the theme color.
private val LocalKanatMuted = staticCompositionLocalOf<Color?> { null }

/**
 * All four weights come from the same manrope resource, each pinned with an explicit weight
 * variation, so one font file serves Normal through Bold.
 */
private val M24Font = FontFamily(
    Font(
        R.font.manrope, FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))
    ),
    Font(
        R.font.manrope, FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))
    ),
    Font(
        R.font.manrope, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))
    ),
    Font(
        R.font.manrope, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))
    )
)

/**
 * Each accessor is a composable getter that reads the current composition, so it can only be
 * called during composition and follows whichever scheme M24Theme installed.
 */
val M24Background @Composable get() = MaterialTheme.colorScheme.background
val M24Surface @Composable get() = MaterialTheme.colorScheme.surface
val M24Ink @Composable get() = MaterialTheme.colorScheme.onSurface
/**
 * Inside an accent M24Card this returns that card's content color at 0.88 alpha. Elsewhere the
 * local is null and the scheme's onSurfaceVariant is used.
 */
val M24Muted @Composable get() = LocalKanatMuted.current ?: MaterialTheme.colorScheme.onSurfaceVariant
val M24Border @Composable get() = MaterialTheme.colorScheme.outlineVariant
val M24Blue @Composable get() = MaterialTheme.colorScheme.primary
/**
 * Green and amber are not slots in the color scheme, so they branch on LocalKanatDark instead of
 * MaterialTheme. Amber equals the scheme's secondary color in both modes.
 */
val M24Green @Composable get() = if (LocalKanatDark.current) Color(0xFF75DBB6) else Color(0xFF12795D)
val M24Amber @Composable get() = if (LocalKanatDark.current) Color(0xFFFFBE8F) else Color(0xFF8B4B16)
val KanatSoft @Composable get() = MaterialTheme.colorScheme.primaryContainer

/**
 * M24Theme and KanatAppearancePicker both open this same file by name, which is what lets the
 * picker's write reach the theme's change listener.
 */
fun appearancePreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("kanat_appearance", Context.MODE_PRIVATE)

/**
 * A non-null appearance argument forces that mode. With null, the stored preference decides and
 * changes to it apply live.
 */
@Composable
fun M24Theme(
    appearance: String? = null,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the context, so the preferences lookup runs once per context rather than on every
    // recomposition.
    val preferences = remember(context) { appearancePreferences(context) }
    val appearanceState = remember(preferences) {
        // A missing key, or a null stored value, falls back to "light".
        mutableStateOf(preferences.getString("theme", "light") ?: "light")
    }
    // The DisposableEffect registers the listener once per preferences instance, and onDispose
    // unregisters it, so it does not outlive this composable. Writes to other keys are ignored.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "theme") {
                appearanceState.value = preferences.getString("theme", "light") ?: "light"
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    // The stored value is still tracked while an explicit appearance is passed, but it only takes
    // effect once the argument is null.
    val selectedAppearance = appearance ?: appearanceState.value
    // Any value other than "dark" or "system", including an unknown string, gives the light theme.
    // "system" follows the device's dark setting.
    val darkTheme = when (selectedAppearance) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    // surfaceTint is transparent in both schemes, so elevated Material surfaces keep their plain
    // container color instead of taking on a primary tint.
    val colors = if (darkTheme) {
        darkColorScheme(
            primary = Color(0xFF9DB5FF),
            onPrimary = Color(0xFF142545),
            primaryContainer = Color(0xFF263B65),
            onPrimaryContainer = Color(0xFFD9E4FF),
            secondary = Color(0xFFFFBE8F),
            onSecondary = Color(0xFF422B1B),
            secondaryContainer = Color(0xFF382C24),
            onSecondaryContainer = Color(0xFFFFDDC3),
            background = Color(0xFF14203A),
            onBackground = Color(0xFFF5F7FD),
            surface = Color(0xFF1B2B49),
            onSurface = Color(0xFFF5F7FD),
            surfaceVariant = Color(0xFF233047),
            onSurfaceVariant = Color(0xFFB9C6DE),
            surfaceTint = Color.Transparent,
            error = Color(0xFFFFA8AF),
            onError = Color(0xFF571D27),
            errorContainer = Color(0xFF43252F),
            onErrorContainer = Color(0xFFFFDADF),
            outline = Color(0xFF8190A6),
            outlineVariant = Color(0xFF344564),
            surfaceContainer = Color(0xFF1B2B49),
            surfaceContainerHigh = Color(0xFF233047),
            surfaceContainerHighest = Color(0xFF2A3950)
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF315CE7),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFEAF0FF),
            onPrimaryContainer = Color(0xFF142545),
            secondary = Color(0xFF8B4B16),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFFFE6D2),
            onSecondaryContainer = Color(0xFF633C1F),
            background = Color(0xFFF7F7F2),
            onBackground = Color(0xFF142545),
            surface = Color.White,
            onSurface = Color(0xFF142545),
            surfaceVariant = Color(0xFFF1F3F7),
            onSurfaceVariant = Color(0xFF57667E),
            surfaceTint = Color.Transparent,
            error = Color(0xFFB4313D),
            onError = Color.White,
            errorContainer = Color(0xFFFFE9EC),
            onErrorContainer = Color(0xFF8E2432),
            outline = Color(0xFF8994A6),
            outlineVariant = Color(0xFFDCE1E9),
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color(0xFFF1F3F7),
            surfaceContainerHighest = Color(0xFFE8ECF3)
        )
    }
    val view = LocalView.current
    // Remembered per context, view and darkTheme, so SideEffect gets a new lambda only when one of
    // these changes. Light bar appearance means dark icons on the light theme, and light icons on
    // the dark theme.
    val applySystemBars = remember(context, view, darkTheme) {
        {
            // If the context is not an Activity, for example a wrapped context, the bar update is
            // skipped.
            val activity = context as? Activity
            if (activity != null) {
                val controller = WindowCompat.getInsetsController(activity.window, view)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    SideEffect(applySystemBars)
    // Most styles only swap in M24Font. bodyLarge, bodyMedium and labelLarge also get fixed sizes,
    // line heights or a SemiBold weight.
    val baseTypography = Typography()
    // The dark flag is provided around MaterialTheme, so every composable in content can read it
    // through the color accessors.
    CompositionLocalProvider(LocalKanatDark provides darkTheme) {
        MaterialTheme(
            colorScheme = colors,
            typography = Typography(
                displayLarge = baseTypography.displayLarge.copy(fontFamily = M24Font),
                displayMedium = baseTypography.displayMedium.copy(fontFamily = M24Font),
                displaySmall = baseTypography.displaySmall.copy(fontFamily = M24Font),
                headlineLarge = baseTypography.headlineLarge.copy(fontFamily = M24Font),
                headlineMedium = baseTypography.headlineMedium.copy(fontFamily = M24Font),
                headlineSmall = baseTypography.headlineSmall.copy(fontFamily = M24Font),
                titleLarge = baseTypography.titleLarge.copy(fontFamily = M24Font),
                titleMedium = baseTypography.titleMedium.copy(fontFamily = M24Font),
                titleSmall = baseTypography.titleSmall.copy(fontFamily = M24Font),
                bodyLarge = baseTypography.bodyLarge.copy(
                    fontFamily = M24Font,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                ),
                bodyMedium = baseTypography.bodyMedium.copy(
                    fontFamily = M24Font,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                ),
                bodySmall = baseTypography.bodySmall.copy(fontFamily = M24Font),
                labelLarge = baseTypography.labelLarge.copy(
                    fontFamily = M24Font,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                labelMedium = baseTypography.labelMedium.copy(fontFamily = M24Font),
                labelSmall = baseTypography.labelSmall.copy(fontFamily = M24Font)
            )
        ) {
            // The full-size Surface paints the background and makes onBackground the default
            // content color for Text that sets no color of its own.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = colors.background,
                contentColor = colors.onBackground,
                content = content
            )
        }
    }
}

/**
 * BackHandler sends the system back gesture to the same onBack callback as the on-screen button.
 */
@Composable
fun M24Screen(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    BackHandler(onBack = onBack)
    // The safe drawing and IME paddings keep the header and body clear of system bars, display
    // cutouts and the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(M24Background)
            .safeDrawingPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .heightIn(min = 60.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = onBack,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("Назад")
            }
            // The weighted spacer takes up the free width, which pushes the wordmark to the end of
            // the row.
            Spacer(Modifier.weight(1f))
            KanatWordmark(Modifier.padding(end = 12.dp), true)
        }
        // Only this inner column scrolls, so the back row stays fixed at the top while long
        // content moves.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = title,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.6).sp,
                    lineHeight = 36.sp
                )
                // M24Notice draws nothing for blank text, so an empty subtitle looks the same as
                // null apart from the empty spacing slot.
                subtitle?.let { M24Notice(it) }
            }
            content()
            // Extra space after the last item, so scrolled content does not end flush with the
            // bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Accent cards fill with primary and have no border. Plain cards use surface with a 1dp
 * outlineVariant border.
 */
@Composable
fun M24Card(
    accent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val contentColor = if (accent) MaterialTheme.colorScheme.onPrimary else M24Ink
    val containerColor = if (accent) M24Blue else M24Surface
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = containerColor,
        contentColor = contentColor,
        border = if (accent) null else BorderStroke(1.dp, M24Border)
    ) {
        // For accent cards, M24Muted text takes the card's content color at 0.88 alpha so it stays
        // readable on the primary fill. Plain cards provide null, which also clears any override
        // from an enclosing accent card.
        CompositionLocalProvider(
            LocalKanatMuted provides if (accent) contentColor.copy(alpha = 0.88f) else null
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                content()
            }
        }
    }
}

@Composable
fun M24Notice(text: String) {
    // Whitespace-only text counts as blank, so the composable emits nothing at all.
    if (text.isNotBlank()) {
        Text(
            text = text,
            color = M24Muted,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
    }
}

@Composable
fun M24ActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Primary-filled button with a minimum height of 56dp and no resting elevation. The caller's
    // modifier is applied before the height constraint.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        content = content
    )
}

@Composable
fun KanatInverseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Uses onPrimary as the fill and primary as the text color, the reverse of M24ActionButton, so
    // it stands out on a primary-filled surface such as an accent card.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.onPrimary,
            contentColor = M24Blue
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
        content = content
    )
}

@Composable
fun M24SecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The disabled text color is derived from M24Muted. Inside an accent card that means the
    // card's override color at 0.7 alpha.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, M24Border),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = M24Ink,
            containerColor = M24Surface,
            disabledContentColor = M24Muted.copy(alpha = 0.7f)
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        content = content
    )
}

@Composable
fun M24NavigationRow(
    title: String,
    description: String,
    onClick: () -> Unit
) {
    // The glyph is picked by substring checks on the title, tried in order, and the first match
    // wins. For example, a title containing "Обнов" gets UPDATE. A title that matches none gets
    // INFO.
    M24ListRow(
        title,
        description,
        when {
            "Настройки" in title -> M24Glyph.SETTINGS
            "Обнов" in title -> M24Glyph.UPDATE
            "Помощь" in title -> M24Glyph.HELP
            else -> M24Glyph.INFO
        },
        onClick = onClick
    )
}

@Composable
fun KanatNotice(
    text: String,
    tone: KanatNoticeTone = KanatNoticeTone.INFO,
    title: String? = null
) {
    // Blank text ends the call early, so nothing is shown even when a title is given.
    if (text.isBlank()) return
    // INFO and any tone not listed fall through to primary blue.
    val accent = when (tone) {
        KanatNoticeTone.SUCCESS -> M24Green
        KanatNoticeTone.WARNING -> M24Amber
        KanatNoticeTone.ERROR -> MaterialTheme.colorScheme.error
        else -> M24Blue
    }
    // The background is the accent color at 9% alpha. The body and title text stay M24Ink for
    // every tone, so only the icon and the tint carry the tone.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = accent.copy(alpha = 0.09f)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            M24Icon(
                if (tone == KanatNoticeTone.SUCCESS) M24Glyph.CHECK else M24Glyph.INFO,
                accent,
                Modifier.size(22.dp)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                title?.let {
                    Text(
                        text = it,
                        color = M24Ink,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    text = text,
                    color = M24Ink,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            }
        }
    }
}

@Composable
fun KanatAppearancePicker() {
    val context = LocalContext.current
    val preferences = remember(context) { appearancePreferences(context) }
    // Read once from preferences without a key, so this picker keeps its own copy of the
    // selection. Later changes come only from its own clicks.
    var selected by remember {
        mutableStateOf(preferences.getString("theme", "light") ?: "light")
    }
    M24SectionLabel("Оформление")
    M24Group {
        listOf(
            "light" to "Светлая",
            "dark" to "Тёмная",
            "system" to "Как в Android"
        ).forEachIndexed { index, (key, label) ->
            if (index > 0) {
                // Dividers go between rows only, never before the first one.
                M24GroupDivider()
            }
            M24ListRow(
                label,
                if (selected == key) "Выбрано" else "",
                M24Glyph.SETTINGS,
                M24Blue,
                onClick = {
                    selected = key
                    preferences.edit().putString("theme", key).apply()
                }
            ) {
                // With a null onClick the radio button is display-only, and taps are handled by
                // the row's own click.
                RadioButton(selected = selected == key, onClick = null)
            }
        }
    }
}

@Composable
fun KanatNavigation(current: String, onSelect: (String) -> Unit) {
    // A flat bar with zero tonal elevation on the surface color. The route string of the tapped
    // item is passed to onSelect.
    NavigationBar(
        containerColor = M24Surface,
        tonalElevation = 0.dp
    ) {
        listOf(
            Triple("home", "VPN", M24Glyph.POWER),
            Triple("account", "Подписка", M24Glyph.ACCOUNT),
            Triple("help", "Помощь", M24Glyph.HELP)
        ).forEach { (route, label, glyph) ->
            // Payment and signup screens belong to the account tab.
            val selected = current == route ||
                (route == "account" && current in setOf("payment", "signup"))
            // A current route that matches no tab and is neither "payment" nor "signup" leaves
            // every item unselected.
            NavigationBarItem(
                selected = selected,
                onClick = { onSelect(route) },
                icon = {
                    M24Icon(glyph, if (selected) M24Blue else M24Muted, Modifier.size(23.dp))
                },
                label = { Text(label, fontSize = 12.sp) },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = KanatSoft,
                    selectedTextColor = M24Blue,
                    unselectedTextColor = M24Muted
                )
            )
        }
    }
}
