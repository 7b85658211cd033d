package se.garvera.play.ui.filter

/**
 * Filterkategorierna i filterdialogen.
 * Används som tillståndsflagga i FilterViewModel och FilterDialogFragment.
 */
enum class FilterCategory {
    /**
     * ALL is the category that resetFilters and Clear switch to.
     */
    ALL,
    FAVOURITES
}
