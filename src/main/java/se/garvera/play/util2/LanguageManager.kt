package se.garvera.play.util2

import se.garvera.play.config.Partner
import se.garvera.play.model.Language

/**
 * Resolves the user's language and which localized string variant is shown.
 */
object LanguageManager {

    /** ISO 639-1 language code of the user's language. */
    var languageCode: String = ""

    // MARK: - Language resolution

    /** Native language of the partner this build is made for. */
    private fun resolveDefaultLanguage(): Language = when {
        "khplay" == Partner.BPL.code    -> Language.no
        "khplay" == Partner.KSO.code    -> Language.no
        "khplay" == Partner.GSO.code    -> Language.sv
        "khplay" == Partner.KHPLAY.code -> Language.sv
        "khplay" == Partner.LAHTI.code  -> Language.fi
        "khplay" == Partner.HKO.code    -> Language.fi
        else -> Language.en
    }

    /**
     * The codes "nb", "nn" and "no" all map to Norwegian. Any other code falls back to English.
     */
    fun getLanguage(): Language = when (languageCode) {
        "sv"        -> Language.sv
        "nb", "nn", "no" -> Language.no
        "fi"        -> Language.fi
        else        -> Language.en
    }

    /**
     * For HKO, Finnish users see Festival's nameNative fields and Swedish users see the
     * nameNative2 fields. Every other language sees English.
     */
    fun getLanguageMode(): LanguageMode =
        if ("khplay" == Partner.HKO.code) {
            when (getLanguage()) {
                Language.sv -> LanguageMode.NATIVE2
                Language.fi -> LanguageMode.NATIVE1
                else        -> LanguageMode.ENGLISH
            }
        } else {
            // All other partners use NATIVE1 mode:
            // show the native string only when the user's language matches the partner's default
            // language; otherwise fall back to English.
            if (resolveDefaultLanguage() == getLanguage())
                LanguageMode.NATIVE1
            else
                LanguageMode.ENGLISH
        }

}
