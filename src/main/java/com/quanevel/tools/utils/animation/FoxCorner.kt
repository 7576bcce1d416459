package com.quanevel.tools.utils.animation

/**
 * The corner of the screen the fox peeks in from.
 */
enum class FoxCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
