/*
 * Holds the user token and timestamp that appendWebToken turns into JSON with Gson to form the JWT
 * payload.
 */
package com.synovik.utils

data class WebToken (
    val token: String,
    val timestamp: String
)
