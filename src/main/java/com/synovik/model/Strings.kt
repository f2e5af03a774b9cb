/*
 * Holds one named text entry with its value, style name and language code, built empty or from a
 * ConfigDTO.Strings.
 */
package com.synovik.model

import com.synovik.webrequests.dto.ConfigDTO

class Strings() {
    var id: Int = 0
    var name: String = ""
    var defaultValue: String = ""
    var value: String = ""
    var style: String = ""
    var languageCode: String = ""

    constructor(dtoStrings: ConfigDTO.Strings, languageCode: String) : this() {
        this.name = dtoStrings.name
        // defaultValue keeps "" when the DTO default is null; id is not set here and stays 0.
        dtoStrings.default?.let {
            this.defaultValue = it
        }
        this.value = dtoStrings.value
        this.style = dtoStrings.style
        this.languageCode = languageCode
    }
}
