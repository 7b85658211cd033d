package se.garvera.play.ui.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import se.garvera.play.config.Partner
import se.garvera.play.databinding.DialogFragmentFilterBinding
import se.garvera.play.util2.GenreFilter
import se.garvera.play.util2.GenreState
import se.kh.play.R

/**
 * DialogFragment som visar filterpanelen (genrelistan med checkboxar).
 */
class FilterDialogFragment : DialogFragment() {

    private lateinit var binding: DialogFragmentFilterBinding

    val viewModel: FilterViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_fragment_filter, container, false)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this

        // KH Play visar egna knappar för alla och favoriter i stället för filterFavoritesButtonsLayout.
        if ("khplay" == Partner.KHPLAY.code) {
            binding.filterFavoritesButtonsLayout.visibility = View.GONE
            binding.filterAllCheckboxesLayout.visibility = View.VISIBLE
            binding.filterFavoritesCheckboxesLayout.visibility = View.VISIBLE
        } else {
            binding.filterFavoritesButtonsLayout.visibility = View.VISIBLE
            binding.filterAllCheckboxesLayout.visibility = View.GONE
            binding.filterFavoritesCheckboxesLayout.visibility = View.GONE
        }
        // allTextView and filterAllCheckboxesLayout both select ALL; favoritesTextView and
        // filterFavoritesCheckboxesLayout both select FAVOURITES.
        binding.allTextView.setOnClickListener {
            onShowAllClick(it)
        }
        binding.favoritesTextView.setOnClickListener {
            onShowFavouritesClick(it)
        }

        binding.filterAllCheckboxesLayout.setOnClickListener {
            onAllTabClick(it)
        }
        binding.filterFavoritesCheckboxesLayout.setOnClickListener {
            onFavouritesTabClick(it)
        }
        binding.closeIcon.setOnClickListener {
            onConfirmClick(it)
        }

        // Listan börjar med "Välj alla" följt av kopior av GenreFilters genrer.
        binding.filterList.apply {
            layoutManager = LinearLayoutManager(context)
            // Row 0 has no genre and starts from GenreFilter.isAllSelected; the adapter
            // shows a fixed label for it.
            val genres = mutableListOf(
                GenreState(null, GenreFilter.isAllSelected)
            )
            // Rows must keep GenreFilter.genreStates order, since syncWithSource writes row i back
            // to genreStates[i - 1].
            genres.addAll(GenreFilter.genreStates.map { it.copy() })
            adapter = FilterAdapter(context, genres)
        }
        binding.filterButton.setOnClickListener {
            onApplyClick(it)
        }
        binding.clearButton.setOnClickListener {
            onClearClick(it)
        }
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar)
    }

    /**
     * Ställ in kategorin till ALL.
     */
    private fun onShowAllClick(view: View) {
        viewModel.setCategory(FilterCategory.ALL)
    }

    /**
     * Ställ in kategorin till FAVOURITES.
     */
    private fun onShowFavouritesClick(view: View) {
        viewModel.setCategory(FilterCategory.FAVOURITES)
    }

    /**
     * Ställ in kategorin till ALL.
     */
    private fun onAllTabClick(view: View) {
        viewModel.setCategory(FilterCategory.ALL)
    }

    /**
     * Ställ in kategorin till FAVOURITES.
     */
    private fun onFavouritesTabClick(view: View) {
        viewModel.setCategory(FilterCategory.FAVOURITES)
    }

    /**
     * Klar-klick: om listan rensats nollställs filtren och ett resultat
     * skickas; dialogen stängs alltid.
     */
    private fun onConfirmClick(view: View) {
        // Only Clear sets changed, so Done after Clear deselects every genre in GenreFilter and
        // sends a result; otherwise Done just closes without writing row changes back.
        if (viewModel.changed) {
            viewModel.resetFilters()
            setFragmentResult(RESULT_KEY, bundleOf())
        }
        dismiss()
    }

    /**
     * Verkställer vald kategori och radernas val i GenreFilter,
     * skickar resultat och stänger dialogen.
     */
    private fun onApplyClick(view: View) {
        // Category and row choices reach GenreFilter before the result is sent, so the listener
        // sees the new filter.
        viewModel.applyCategory()
        (binding.filterList.adapter as FilterAdapter).syncWithSource()
        // The bundle is empty; the result key alone signals that filters changed.
        setFragmentResult(RESULT_KEY, bundleOf())
        dismiss()
    }

    /**
     * Rensa-klick: avmarkerar alla rader, sätter kategorin till ALL
     * och markerar att filtren ändrats.
     */
    private fun onClearClick(view: View) {
        (binding.filterList.adapter as FilterAdapter).clearSelection()
        // This changes only the ViewModel; GenreFilter's category is untouched until applyCategory
        // or resetFilters runs.
        viewModel.setCategory(FilterCategory.ALL)
        viewModel.changed = true
    }

    companion object {
        /**
         * Nyckel för setFragmentResult.
         */
        const val RESULT_KEY = "RESULT"
    }
}
