/*
 * Turns ranks into display text and sorts card numbers by group n/4, then slot n%4.
 */
package com.quanevel.tools.cards

import com.quanevel.tools.constants.Constants

object RankUtils {
    fun toHuman(rank: Int): String {
        return if (rank !in 0..12) "?" else Constants.RANK_MAP[rank]
    }

    fun sortCards(hand: List<Int>): List<Int> {
        return hand.sortedWith(compareBy({ if(it/4 == 12) 13 else it/4 }, { it%4 }))
    }
}
