package se.garvera.play.util2

/**
 * Display mode that controls which string variant is shown to the user.
 */
enum class LanguageMode {
    /** Show the English string. */
    ENGLISH,
    /** Show the first native-language string. */
    NATIVE1,
    /** Show the second native-language string. */
    NATIVE2
}
