/*
 * Pairs an optional genre with its selection flag for GenreFilter.
 */
package se.garvera.play.util2

import se.garvera.play.model.Genre

data class GenreState(
    var genre: Genre?,
    var selected: Boolean
)
