/*
 * Pairs an emoji's string id with its drawable resource id.
 */
package com.quanevel.tools.constants

data class EmojiItem(val id: String, val resId: Int)
