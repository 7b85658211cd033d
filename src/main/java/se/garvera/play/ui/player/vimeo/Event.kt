package se.garvera.play.ui.player.vimeo

/**
 * Wraps content that should be handled only once.
 */
open class Event<out T>(private val content: T) {

    /**
     * Becomes true on the first getContentIfNotHandled call and never resets.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var consumed = false
        private set // Allow external read but not write

    /**
     * Consume the content and return it.
     * Returns null if the content has already been consumed.
     */
    fun getContentIfNotHandled(): T? = when (consumed) {
        true -> null
        false -> {
            consumed = true
            content
        }
    }

    /**
     * Returns the content and does NOT mark it as consumed
     */
    fun peekContent(): T = content
}
