/*
 * Festival wraps a Parse record as a festival with English and two native-language names and
 * descriptions. The constructor copies each field once, replacing missing strings with empty text,
 * so later edits to the ParseObject are not seen. The concert ids come from the record's
 * "concerts" list, while concerts starts as an empty list that is not filled here. The localized
 * getters ask LanguageManager for the current LanguageMode on every call, so one instance follows
 * language changes without being rebuilt.
 */
package se.garvera.play.model

import com.parse.ParseFile
import com.parse.ParseObject
import se.garvera.play.util.isNullOrEmpty
import se.garvera.play.util2.LanguageManager
import se.garvera.play.util2.LanguageMode
import java.util.ArrayList
import java.util.Date

class Festival(parseObject: ParseObject) {

    var objectId: String = ""
    var name: String = ""
    var partnerId: String = ""
    var type: Int = 0
    var image: ParseFile? = null
    var description: String = ""
    var descriptionNative: String = ""
    var descriptionNative2: String = ""
    var nameNative: String = ""
    var nameNative2: String = ""
    var updatedAt: Date? = null
    var createdAt: Date? = null
    var concerts: ArrayList<Concert>? = ArrayList()
    var concertIds: List<String>? = null

    init {
        objectId    = parseObject.objectId
        name        = parseObject.getString("name") ?: ""
        partnerId   = parseObject.getString("partnerID") ?: ""
        type        = parseObject.getInt("type")
        image       = parseObject.getParseFile("image")
        description = parseObject.getString("description") ?: ""
        updatedAt   = parseObject.updatedAt
        createdAt   = parseObject.createdAt
        concertIds  = parseObject.getList<String>("concerts")

        // When isNullOrEmpty reports a native field as missing, the English value is reused: a
        // record with name "Autumn" and no nameNative gives nameNative "Autumn".
        nameNative         = if (isNullOrEmpty(parseObject.getString("nameNative")))         name else parseObject.getString("nameNative")
        descriptionNative  = if (isNullOrEmpty(parseObject.getString("descriptionNative")))  description else parseObject.getString("descriptionNative")
        nameNative2        = if (isNullOrEmpty(parseObject.getString("nameNative2")))        name else parseObject.getString("nameNative2")
        descriptionNative2 = if (isNullOrEmpty(parseObject.getString("descriptionNative2"))) description else parseObject.getString("descriptionNative2")
    }

    /**
     * The mode is read fresh each call: ENGLISH, NATIVE1 and NATIVE2 map to name, nameNative and
     * nameNative2.
     */
    fun getLocalizedName(): String = when (LanguageManager.getLanguageMode()) {
        LanguageMode.ENGLISH -> name
        LanguageMode.NATIVE1 -> nameNative
        LanguageMode.NATIVE2 -> nameNative2
    }

    fun getLocalizedDescription(): String = when (LanguageManager.getLanguageMode()) {
        LanguageMode.ENGLISH -> description
        LanguageMode.NATIVE1 -> descriptionNative
        LanguageMode.NATIVE2 -> descriptionNative2
    }
}
