/*
 * Holds one item with a numeric id, a type, three Long time values and optional Content whose
 * fields may each be null.
 */
package com.synovik.model

class NNP {
    var NNPID = 0
    var type = ""
    var valid_from: Long = 0
    var valid_until: Long = 0
    var timestamp: Long = 0
    var content: Content? = null

    data class Content(
        val url_type: String?,
        val url: String?,
        val title: String?,
        val text: String?,
        val image_url: String?
    )
}
