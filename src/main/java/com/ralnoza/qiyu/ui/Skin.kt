/*
 * Maps the skin keys held in SkinStore to colours and a background brush taken from colour
 * resources. Each function reads a SkinStore key during composition, so changing that key
 * recomposes every caller with the new values. Any key that matches no branch, including the
 * default keys, falls back to the default resources.
 */
package com.ralnoza.qiyu.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

import com.ralnoza.qiyu.R

/**
 * All bubble functions switch on the same bubbleKey, so fill, text and stroke always come from one
 * style; only bubble_soft and bubble_star have their own colours.
 */
@Composable
fun skinBubbleFillMine(): Color = colorResource(
    when (SkinStore.bubbleKey) {
        "bubble_soft" -> R.color.skin_bubble_soft_fill_mine
        "bubble_star" -> R.color.skin_bubble_star_fill_mine
        else -> R.color.skin_bubble_default_fill_mine
    },
)

@Composable
fun skinBubbleTextMine(): Color = colorResource(
    when (SkinStore.bubbleKey) {
        "bubble_soft" -> R.color.skin_bubble_soft_text_mine
        "bubble_star" -> R.color.skin_bubble_star_text_mine
        else -> R.color.skin_bubble_default_text_mine
    },
)

@Composable
fun skinBubbleFillTheirs(): Color = colorResource(
    when (SkinStore.bubbleKey) {
        "bubble_soft" -> R.color.skin_bubble_soft_fill_theirs
        "bubble_star" -> R.color.skin_bubble_star_fill_theirs
        else -> R.color.skin_bubble_default_fill_theirs
    },
)

@Composable
fun skinBubbleTextTheirs(): Color = colorResource(
    when (SkinStore.bubbleKey) {
        "bubble_soft" -> R.color.skin_bubble_soft_text_theirs
        "bubble_star" -> R.color.skin_bubble_star_text_theirs
        else -> R.color.skin_bubble_default_text_theirs
    },
)

@Composable
fun skinBubbleStrokeTheirs(): Color = colorResource(
    when (SkinStore.bubbleKey) {
        "bubble_soft" -> R.color.skin_bubble_soft_stroke_theirs
        "bubble_star" -> R.color.skin_bubble_star_stroke_theirs
        else -> R.color.skin_bubble_default_stroke_theirs
    },
)

@Composable
fun skinBoardBrush(): Brush {
    // Only xuan and night have separate top and bottom colours; every other key reads the single
    // default background colour here.
    val top = when (SkinStore.boardKey) {
        "board_xuan" -> colorResource(R.color.skin_board_xuan_bg_top)
        "board_night" -> colorResource(R.color.skin_board_night_bg_top)
        else -> colorResource(R.color.skin_board_default_bg)
    }
    // For any key other than xuan or night, bottom reuses top, so the two-stop gradient below
    // paints one solid colour.
    val bottom = when (SkinStore.boardKey) {
        "board_xuan" -> colorResource(R.color.skin_board_xuan_bg_bottom)
        "board_night" -> colorResource(R.color.skin_board_night_bg_bottom)
        else -> top
    }
    return Brush.verticalGradient(listOf(top, bottom))
}

@Composable
fun skinBoardText(): Color = colorResource(
    when (SkinStore.boardKey) {
        "board_xuan" -> R.color.skin_board_xuan_text
        "board_night" -> R.color.skin_board_night_text
        else -> R.color.skin_board_default_text
    },
)
