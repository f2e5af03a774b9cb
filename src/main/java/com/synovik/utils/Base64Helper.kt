/*
 * Encodes strings and bytes as URL-safe Base64 with no padding and no line breaks, the form used
 * for JWT segments. It also signs data with HMAC-SHA256 and encodes the raw digest the same way.
 */
package com.synovik.utils

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Base64Helper {
    fun encodeBase64(input: String): String {
        return encodeBase64(input.toByteArray(StandardCharsets.UTF_8))
    }

    fun encodeBase64(data: ByteArray): String {
        // With these flags, '-' and '_' replace '+' and '/', trailing '=' is dropped and no
        // newlines are added. For example, a 32-byte HMAC digest becomes 43 characters.
        return Base64.encodeToString(
            data,
            Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP
        )
    }

    fun encodeHS256Base64(data: String, key: String): String {
        // A new Mac is made on each call, so calls share no state.
        val sha256HMAC = Mac.getInstance("HmacSHA256")
        sha256HMAC.init(
            SecretKeySpec(
                key.toByteArray(StandardCharsets.UTF_8),
                "HmacSHA256"
            )
        )
        val dataBytes = data.toByteArray(StandardCharsets.UTF_8)
        val hash = sha256HMAC.doFinal(dataBytes)
        return encodeBase64(hash)
    }

}
