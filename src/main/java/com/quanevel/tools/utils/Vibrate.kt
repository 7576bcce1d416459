/*
 * Gives a 30 ms one-shot vibration at default amplitude, either from a plain function or from a
 * Context extension.
 */
package com.quanevel.tools.utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A short tap of the vibrator as click feedback; a device without one ignores it.
 */
fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * Both functions would otherwise share the JVM signature vibrate(Context), so this one gets a
 * different JVM name.
 */
@JvmName("vibrateContext")
fun Context.vibrate() = vibrate(this)
