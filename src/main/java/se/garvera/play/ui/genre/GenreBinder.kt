/*
 * Shows a title's genres in one of three ways, picked by whichever partner constant's code equals
 * "khplay". The genres are either appended to the duration text, shown as chips, or written as one
 * comma-separated line in the genre text view. Each branch hides the views it does not use, so the
 * caller can pass every view whatever the build.
 */
package se.garvera.play.ui.genre

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import se.garvera.play.config.Partner
import se.kh.play.R

object GenreBinder {
    fun bindGenres(
            context : Context,
            layoutInflater: LayoutInflater,
            genres: List<String>,
            durationTextView: TextView,
            genreTextView: TextView,
            chipGroup: ChipGroup,
            genreLayout: LinearLayout) {

        // Accumulates the genre text. In the first branch each genre is added with a leading ", ".
        // In the last branch it may start with the genre label.
        var genreTxt: String = ""
        // Each partner build displays the genres in its own way
        if (Partner.KHPLAY.code.equals("khplay")) {
            genreLayout.visibility = View.GONE
            // Appends to whatever the duration view already shows. For example, "90 min" with
            // [Drama, Jazz] becomes "90 min, Drama, Jazz".
            for (item in genres) {
                genreTxt += ", $item"
            }
            var current_duration = durationTextView.text.toString()
            current_duration += genreTxt
            // The view is hidden only when both the duration and the genre list are empty.
            if (current_duration.length == 0) {
                durationTextView.visibility = View.GONE
            } else {
                durationTextView.text = current_duration
                durationTextView.visibility = View.VISIBLE
            }
        } else if (se.garvera.play.config.Partner.HKO.code.equals("khplay")) {
            genreTextView.visibility = View.GONE
            // The chip group is hidden when there are no genres, so an empty list leaves nothing
            // visible.
            chipGroup.setVisibility(if (genres.size > 0) View.VISIBLE else View.GONE)

            //Remove all existing view before adding the genres to the view
            chipGroup.removeAllViews()
            for (genre in genres) {
                // Inflating with attachToRoot false gives back the chip itself, which is then
                // added once by addView.
                val chip: Chip = layoutInflater.inflate(R.layout.chip_genre, chipGroup, false) as Chip
                chip.setText(genre)
                chipGroup.addView(chip)
            }
        } else {
            chipGroup.setVisibility(View.GONE)
            if (genres.size > 0) {
                genreTextView.visibility = View.VISIBLE
                // One partner shows only the genre names, the others put the genre label in front
                if (!se.garvera.play.config.Partner.LAHTI.code.equals("khplay")) {
                    genreTxt = context.getString(R.string.genre) + ": "
                }
                // The separator goes before every item except the first. With the label omitted,
                // [Drama, Jazz] gives "Drama, Jazz".
                for ((index, item) in genres.withIndex()) {
                    if (index > 0) genreTxt += ", "
                    genreTxt += item
                }
                genreTextView.text = genreTxt
            } else {
                genreTextView.visibility = View.GONE
            }
        }
    }
}
