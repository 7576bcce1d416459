/*
 * Plays a 200 ms negative-acknowledge tone on the notification stream at volume 80 of 100, without
 * needing a context.
 */
package com.quanevel.screens.main

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Sound feedback that needs no context: a short error tone.
 */
object FeedbackService {
    fun error() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_NACK, 200)
        } catch (e: RuntimeException) {
            // A device without a tone generator gives no sound.
        }
    }
}
