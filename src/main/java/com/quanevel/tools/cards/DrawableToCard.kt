/*
 * Maps card numbers 0 to 52 to image painters from one of two parallel drawable decks, chosen by
 * the stored card type setting. ProvideCardPainterCache collects that setting, resolves all 53
 * painters of the chosen deck and exposes them through a composition local. cardToDrawable reads
 * that local, so it only works inside content passed to the provider. Both lists share one
 * indexing: card n sits in group n/4 at slot n%4, with 52 as the single last entry.
 */
package com.quanevel.tools.cards

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

import com.quanevel.R
import com.quanevel.tools.SettingsDataStore

// All 53 drawable resources, indexed by card number 0-52.
private val cardResIdsOriginal = listOf(
    /* 0 */ R.drawable.s_2,
    /* 1 */ R.drawable.c_2,
    /* 2 */ R.drawable.d_2,
    /* 3 */ R.drawable.h_2,

    /* 4 */ R.drawable.s_3,
    /* 5 */ R.drawable.c_3,
    /* 6 */ R.drawable.d_3,
    /* 7 */ R.drawable.h_3,

    /* 8 */ R.drawable.s_4,
    /* 9 */ R.drawable.c_4,
    /*10 */ R.drawable.d_4,
    /*11 */ R.drawable.h_4,

    /*12 */ R.drawable.s_5,
    /*13 */ R.drawable.c_5,
    /*14 */ R.drawable.d_5,
    /*15 */ R.drawable.h_5,

    /*16 */ R.drawable.s_6,
    /*17 */ R.drawable.c_6,
    /*18 */ R.drawable.d_6,
    /*19 */ R.drawable.h_6,

    /*20 */ R.drawable.s_7,
    /*21 */ R.drawable.c_7,
    /*22 */ R.drawable.d_7,
    /*23 */ R.drawable.h_7,

    /*24 */ R.drawable.s_8,
    /*25 */ R.drawable.c_8,
    /*26 */ R.drawable.d_8,
    /*27 */ R.drawable.h_8,

    /*28 */ R.drawable.s_9,
    /*29 */ R.drawable.c_9,
    /*30 */ R.drawable.d_9,
    /*31 */ R.drawable.h_9,

    /*32 */ R.drawable.s_10,
    /*33 */ R.drawable.c_10,
    /*34 */ R.drawable.d_10,
    /*35 */ R.drawable.h_10,

    /*36 */ R.drawable.s_j,
    /*37 */ R.drawable.c_j,
    /*38 */ R.drawable.d_j,
    /*39 */ R.drawable.h_j,

    /*40 */ R.drawable.s_q,
    /*41 */ R.drawable.c_q,
    /*42 */ R.drawable.d_q,
    /*43 */ R.drawable.h_q,

    /*44 */ R.drawable.s_k,
    /*45 */ R.drawable.c_k,
    /*46 */ R.drawable.d_k,
    /*47 */ R.drawable.h_k,

    /*48 */ R.drawable.s_a,
    /*49 */ R.drawable.c_a,
    /*50 */ R.drawable.d_a,
    /*51 */ R.drawable.h_a,
    /*52 */ R.drawable.joker
)

/**
 * Parallel to the original list, index for index, so switching decks never changes what a card
 * number means, only which image draws it.
 */
private val cardResIdsFan = listOf(
    /* 0 */ R.drawable.s_2_2,
    /* 1 */ R.drawable.c_2_2,
    /* 2 */ R.drawable.d_2_2,
    /* 3 */ R.drawable.h_2_2,

    /* 4 */ R.drawable.s_3_2,
    /* 5 */ R.drawable.c_3_2,
    /* 6 */ R.drawable.d_3_2,
    /* 7 */ R.drawable.h_3_2,

    /* 8 */ R.drawable.s_4_2,
    /* 9 */ R.drawable.c_4_2,
    /*10 */ R.drawable.d_4_2,
    /*11 */ R.drawable.h_4_2,

    /*12 */ R.drawable.s_5_2,
    /*13 */ R.drawable.c_5_2,
    /*14 */ R.drawable.d_5_2,
    /*15 */ R.drawable.h_5_2,

    /*16 */ R.drawable.s_6_2,
    /*17 */ R.drawable.c_6_2,
    /*18 */ R.drawable.d_6_2,
    /*19 */ R.drawable.h_6_2,

    /*20 */ R.drawable.s_7_2,
    /*21 */ R.drawable.c_7_2,
    /*22 */ R.drawable.d_7_2,
    /*23 */ R.drawable.h_7_2,

    /*24 */ R.drawable.s_8_2,
    /*25 */ R.drawable.c_8_2,
    /*26 */ R.drawable.d_8_2,
    /*27 */ R.drawable.h_8_2,

    /*28 */ R.drawable.s_9_2,
    /*29 */ R.drawable.c_9_2,
    /*30 */ R.drawable.d_9_2,
    /*31 */ R.drawable.h_9_2,

    /*32 */ R.drawable.s_10_2,
    /*33 */ R.drawable.c_10_2,
    /*34 */ R.drawable.d_10_2,
    /*35 */ R.drawable.h_10_2,

    /*36 */ R.drawable.s_j_2,
    /*37 */ R.drawable.c_j_2,
    /*38 */ R.drawable.d_j_2,
    /*39 */ R.drawable.h_j_2,

    /*40 */ R.drawable.s_q_2,
    /*41 */ R.drawable.c_q_2,
    /*42 */ R.drawable.d_q_2,
    /*43 */ R.drawable.h_q_2,

    /*44 */ R.drawable.s_k_2,
    /*45 */ R.drawable.c_k_2,
    /*46 */ R.drawable.d_k_2,
    /*47 */ R.drawable.h_k_2,

    /*48 */ R.drawable.s_a_2,
    /*49 */ R.drawable.c_a_2,
    /*50 */ R.drawable.d_a_2,
    /*51 */ R.drawable.h_a_2,
    /*52 */ R.drawable.joker_2
)

/**
 * The default factory throws, so reading this local without an enclosing ProvideCardPainterCache
 * fails immediately instead of silently drawing nothing.
 */
private val LocalCardPainterCache = staticCompositionLocalOf<CardPainters> {
    error("Card painter cache not provided!")
}

/**
 * Provides painters for all cards at once using painterResource.
 * Card type 0 selects the original deck, anything else the fan deck.
 */
@Composable
fun ProvideCardPainterCache(
    settings: SettingsDataStore,
    content: @Composable () -> Unit
) {
    // Until the data store emits its first value, type 0 is assumed, so the original deck is shown
    // first and may swap once the stored value arrives.
    val cardType by settings.cardType.collectAsState(initial = 0)
    // Keyed on cardType, so the list is picked again only when the setting changes; every non-zero
    // value, not just 1, selects the fan deck.
    val currentResList = remember(cardType) {
        if (cardType == 0) cardResIdsOriginal else cardResIdsFan
    }

    // Recompute only when resource list changes
    val painters = currentResList.map { painterResource(it) }
    // painterResource runs for all 53 ids on every recomposition, but a new CardPainters is built
    // only when the resulting list differs from the remembered one.
    val cache = remember(painters) { CardPainters(painters) }

    // Everything composed inside content sees this cache through LocalCardPainterCache, which is
    // how cardToDrawable reaches it without parameters.
    CompositionLocalProvider(
        LocalCardPainterCache provides cache
    ) {
        content()
    }
}

/**
 * Converts card number (0–52) to a Painter using the preloaded cache.
 * Must be called inside a @Composable context where ProvideCardPainterCache is active.
 */
@Composable
fun cardToDrawable(card: Int): Painter {
    // Resolves to the nearest enclosing provider; with none, the factory's error is thrown here.
    val cache = LocalCardPainterCache.current
    // Clamps out-of-range numbers to the ends of the deck: -1 draws card 0 and 60 draws card 52,
    // since lastIndex is 52 for 53 painters.
    val safeIndex = card.coerceIn(0, cache.painters.lastIndex)
    return cache.painters[safeIndex]
}
