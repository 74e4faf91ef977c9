/*
 * Defines white button contents as composable lambdas on BoxScope, so a box-shaped button can take
 * any of them as its content slot: close and check glyphs, a play-arrow icon, and minus and plus
 * fifteen labels.
 */
package com.pelvavia.pelvavia

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text

internal val closeLabel: @Composable BoxScope.() -> Unit =
    {
        Text(
            "×",
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
    }

internal val checkLabel: @Composable BoxScope.() -> Unit =
    {
        Text(
            "✓",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }

/**
 * This three-character text uses 11sp against 22 to 26sp for the single-glyph labels.
 */
internal val minusFifteenLabel: @Composable BoxScope.() -> Unit =
    {
        Text(
            "-15",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

internal val playArrowLabel: @Composable BoxScope.() -> Unit =
    { Icon(Icons.Filled.PlayArrow, null, Modifier.size(22.dp), tint = Color.White) }

/**
 * Uses the same size, weight and color as minusFifteenLabel, so the pair renders alike.
 */
internal val plusFifteenLabel: @Composable BoxScope.() -> Unit =
    {
        Text(
            "+15",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
