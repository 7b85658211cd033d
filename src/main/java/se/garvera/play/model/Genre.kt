/*
 * Genre copies a Parse record's id, dates and per-language names, using empty text for any missing
 * name, and returns the name for a chosen Language.
 */
package se.garvera.play.model

import com.parse.ParseObject
import java.util.Date

class Genre(parseObject: ParseObject) {

    var objectId: String = ""
    var nameEn: String = ""
    var nameSv: String = ""
    var nameNo: String = ""
    var nameFi: String = ""
    var updatedAt: Date? = null
    var createdAt: Date? = null

    init {
        objectId  = parseObject.objectId
        nameEn    = parseObject.getString("en") ?: ""
        nameSv    = parseObject.getString("sv") ?: ""
        nameFi    = parseObject.getString("fi") ?: ""
        nameNo    = parseObject.getString("no") ?: ""
        updatedAt = parseObject.updatedAt
        createdAt = parseObject.createdAt
    }

    /**
     * The else branch covers Language.en, so the English name is returned for it.
     */
    fun getName(locale: Language): String = when (locale) {
        Language.sv -> nameSv
        Language.fi -> nameFi
        Language.no -> nameNo
        else        -> nameEn
    }
}
