/*
 * Holds one named text style: font, color, optional background color, size and language code.
 */
package com.synovik.model

import com.synovik.webrequests.dto.ConfigDTO

class Style() {
    var id = 0
    var name = ""
    var font = 0
    var color = 0
    var backgroundColor: Int? = 0
    var size = 0f
    var languageCode = ""

    /**
     * Copies each DTO field except id, which stays 0, and tags the style with the given language
     * code.
     */
    constructor(dtoStyle: ConfigDTO.Style, languageCode: String) : this() {
        this.name = dtoStyle.name
        this.font = dtoStyle.font
        this.color = dtoStyle.color
        this.backgroundColor = dtoStyle.backgroundColor
        this.size = dtoStyle.size
        this.languageCode = languageCode
    }
}
