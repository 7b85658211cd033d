/*
 * Language codes used to choose which localized text is returned.
 */
package se.garvera.play.model

enum class Language {
    en,
    sv,
    no,
    fi
}
