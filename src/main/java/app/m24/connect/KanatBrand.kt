/*
 * Draws the app's brand visuals in Compose: a small icon-and-text wordmark, a layered circular
 * hero whose colors and icon offset follow connection state, and a three-step progress row for
 * setup. Each function takes its state as parameters and holds none of its own except the animated
 * lift, so the caller changes the visuals by recomposing with new flags or a new step number.
 */
package app.m24.connect

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The compact flag switches three sizes together: a 24dp icon, 15sp text and 1sp letter spacing,
 * against 32dp, 23sp and 1.5sp otherwise.
 */
@Composable
fun KanatWordmark(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The null content description leaves only the "KANAT" text for accessibility services to
        // read.
        Icon(
            painter = painterResource(R.drawable.ic_m24_tile),
            contentDescription = null,
            tint = M24Blue,
            modifier = Modifier.size(if (compact) 24.dp else 32.dp),
        )
        Text(
            text = "KANAT",
            color = M24Ink,
            fontSize = if (compact) 15.sp else 23.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = if (compact) 1.sp else 1.5.sp,
        )
    }
}

@Composable
fun KanatWingHero(
    busy: Boolean,
    connected: Boolean,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
) {
    // Connected is checked before failed, so if both are true the accent is green.
    val accent = when {
        connected -> M24Green
        failed -> MaterialTheme.colorScheme.error
        else -> M24Blue
    }
    // The value animates to -3 over 400 ms when connected and back to 0 otherwise; the negative
    // value raises the icon.
    val lift by animateFloatAsState(
        targetValue = if (connected) -3f else 0f,
        animationSpec = tween(durationMillis = 400),
        label = "kanat-state-lift",
    )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Three concentric circles at 95%, 73% and 49% of the hero's size; the outer two are faint
        // 5% and 10% alpha tints of the accent, and the inner one is fully opaque.
        Box(
            modifier = Modifier
                .fillMaxSize(0.95f)
                .background(accent.copy(alpha = 0.05f), CircleShape),
        )
        Box(
            modifier = Modifier
                .fillMaxSize(0.73f)
                .background(accent.copy(alpha = 0.10f), CircleShape),
        )
        Box(
            modifier = Modifier
                .fillMaxSize(0.49f)
                .background(accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The tint is picked by matching the accent value, so the error case falls into the
            // else branch. The icon's translationY is in pixels, so lift is multiplied by density:
            // -3 at density 2 moves it up 6 px.
            Icon(
                painter = painterResource(R.drawable.ic_m24_tile),
                contentDescription = null,
                tint = when (accent) {
                    M24Blue -> MaterialTheme.colorScheme.onPrimary
                    M24Green -> M24Background
                    else -> MaterialTheme.colorScheme.onError
                },
                modifier = Modifier
                    .fillMaxSize(0.63f)
                    .graphicsLayer { translationY = lift * density },
            )
        }
        // The spinner uses the middle circle's 73% size and a transparent track, so only the
        // moving arc shows over that ring.
        if (busy) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                color = accent,
                trackColor = Color.Transparent,
                modifier = Modifier.fillMaxSize(0.73f),
            )
        }
    }
}

/**
 * The current parameter is 1-based. With current = 2, step 1 is done, step 2 is active and step 3
 * is pending. A value of 0 marks nothing active, and any value above 3 marks every step done.
 */
@Composable
fun KanatSetupSteps(current: Int) {
    val steps = listOf("Почта", "Код", "Телефон")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        steps.forEachIndexed { index, title ->
            val number = index + 1
            val done = number < current
            val active = number == current
            // Because each surface gets weight 1, the three steps split the row's width equally
            // after the 8dp gaps.
            Surface(
                modifier = Modifier.weight(1f),
                color = if (active) KanatSoft else M24Surface,
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A finished step shows a check mark in place of its number.
                    if (done) {
                        M24Icon(M24Glyph.CHECK, color = M24Green, modifier = Modifier.size(15.dp))
                    } else {
                        Text(
                            text = number.toString(),
                            color = if (active) M24Blue else M24Muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        text = title,
                        color = if (active) M24Ink else M24Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
