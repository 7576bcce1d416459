/*
 * Loads the native library on first use of the object, then returns the bytes it supplies as
 * single-line Base64 text.
 */
package com.quanevel.tools.secret

import android.util.Base64

object NativeToken {
    init {
        System.loadLibrary("native_token")
    }

    private external fun getEncryptedPayloadFromNative(): ByteArray

    fun getSecureToken(): String = Base64.encodeToString(getEncryptedPayloadFromNative(), Base64.NO_WRAP)
}
