package se.garvera.play.util2

import se.garvera.play.ui.filter.FilterCategory

/**
 * Filter state for the concert list.
 *
 * Genre-based filtering: [genreStates] holds one entry per known genre.
 * "Default state" means no genre is selected and [selectedFilter] is [FilterCategory.ALL].
 */
object GenreFilter {

    // MARK: - Sort / filter category
    var selectedFilter: FilterCategory = FilterCategory.ALL

    // MARK: - Genre states
    /** One entry per genre. */
    var genreStates: MutableList<GenreState> = ArrayList()

    // MARK: - Helpers

    /** Clears all genre selections and resets the category filter. */
    fun resetFilter() {
        // After this, isDefaultFilter is true.
        selectedFilter = FilterCategory.ALL
        for (gs in genreStates) gs.selected = false
    }

    /** Deselects all genres without touching other state. */
    fun deselectAll() {
        // selectedFilter is left unchanged, so isDefaultFilter becomes true only if it was already
        // ALL.
        for (gs in genreStates) gs.selected = false
    }

    /** True when there is at least one genre and every genre is selected. */
    val isAllSelected: Boolean
        get() = genreStates.isNotEmpty() && genreStates.all { it.selected }

    /** True when no genre is selected. */
    val isNoneSelected: Boolean
        get() = genreStates.none { it.selected }

    /**
     * True when the filter is in the default state:
     * - no genre is selected
     * - [selectedFilter] is [FilterCategory.ALL]
     */
    val isDefaultFilter: Boolean
        get() = isNoneSelected && selectedFilter == FilterCategory.ALL

    /** Selects every genre. */
    fun selectAll() {
        // With an empty genreStates list this does nothing, and isAllSelected stays false.
        for (gs in genreStates) gs.selected = true
    }
}
