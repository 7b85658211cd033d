package se.garvera.play.ui.filter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import se.garvera.play.model.Genre
import se.garvera.play.util2.AppState
import se.garvera.play.util2.GenreFilter
import se.garvera.play.util2.GenreState
import se.garvera.play.util2.LanguageManager

import java.util.Locale

/**
 * ViewModel som håller filterpanelens state: kategori (ALL / FAVOURITES),
 * tillgängliga genrer och om filtren ändrats.
 */
class FilterViewModel : ViewModel() {

    /**
     * Vald kategori, startar med GenreFilters senast valda kategori.
     */
    val category: MutableLiveData<FilterCategory> =
        MutableLiveData(GenreFilter.selectedFilter)

    /**
     * Tillgängliga genrer från AppState, eller en tom lista.
     */
    var choices: List<Genre> = AppState.getInstance()?.genres ?: ArrayList()

    /**
     * Sätts när listan rensats; avgör om Klar-klick nollställer filtren.
     */
    var changed: Boolean = false

    /**
     * Fyller GenreFilter.genreStates med genrerna sorterade efter
     * lokaliserat namn, om listan är tom.
     */
    init {
        // Filled only while empty, so the states and their selections carry over to later openings
        // of the dialog.
        if (GenreFilter.genreStates.isEmpty()) {
            // Uppercasing in the default locale makes the sort ignore case, so "action" and
            // "Drama" compare as "ACTION" and "DRAMA".
            choices.sortedBy { it.getName(LanguageManager.getLanguage()).uppercase(Locale.getDefault()) }
                .mapTo(GenreFilter.genreStates) {
                GenreState(it, false)
            }
        }
    }

    /**
     * Avmarkerar alla genrer i GenreFilter och sätter kategorin till ALL.
     */
    fun resetFilters() {
        for (genreState in GenreFilter.genreStates) {
            genreState.selected = false
        }
        // Only GenreFilter's states are cleared here; the dialog's rows are not touched.
        category.value = FilterCategory.ALL
        applyCategory()
    }

    /**
     * Ställ in vald kategori.
     */
    fun setCategory(filterCategory: FilterCategory) {
        category.value = filterCategory
    }

    /**
     * Överför vald kategori till GenreFilter.
     */
    fun applyCategory() {
        // With no category value, GenreFilter is left as it is.
        category.value?.let { GenreFilter.selectedFilter = it }
    }
}
