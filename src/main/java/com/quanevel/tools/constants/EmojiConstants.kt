/*
 * Maps string emoji ids to drawable resource ids so callers can turn a stored id into an image.
 */
package com.quanevel.tools.constants

import com.quanevel.R

object EmojiConstants {
    val EMOJI_LIST = listOf(
        EmojiItem("love", R.drawable.love),
        EmojiItem("afraid", R.drawable.afraid),
        EmojiItem("surprised", R.drawable.surprised),
        EmojiItem("happy", R.drawable.happy),
        EmojiItem("kiss", R.drawable.kiss),
        EmojiItem("smile", R.drawable.smile),
        EmojiItem("steep", R.drawable.steep),
        EmojiItem("wink", R.drawable.wink)
    )

    /**
     * Searches the list in order, returns the first match if ids repeat, and returns null for an
     * id not listed.
     */
    fun getResId(id: String) = EMOJI_LIST.find { it.id == id }?.resId
}
