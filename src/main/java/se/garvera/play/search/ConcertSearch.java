/*
 * Filters a concert list by a text query and turns the matches into search suggestions. Results
 * are handed to callbacks synchronously, before the method returns, rather than returned as
 * values. Both methods lowercase the query and leave the actual match test to
 * Concert.matchesQuery.
 */
package se.garvera.play.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.model.Concert;

public class ConcertSearch {
    public interface SuggestionResultCallback {
        void onSuggestionsFound(List<SearchSuggestion> result);
    }

    public interface SearchResultCallback {
        void onConcertsFiltered(List<Concert> concerts);
    }

    public static void filterConcerts(Context context, String query, List<Concert> concerts, int nResults, long latency, SearchResultCallback callback) {
        // A blank or whitespace-only query hands back the input list itself, unfiltered. With a
        // null callback this early return is skipped and the full filter still runs.
        if (query.trim().isEmpty() && callback != null) {
            callback.onConcertsFiltered(concerts);
            return;
        }

        // Lowercased once before the loop so every concert is tested with the same form, e.g.
        // "Bach" becomes "bach".
        query = query.toLowerCase();
        List<Concert> filtered = new ArrayList<>();
        for (Concert c : concerts) {
            if (c.matchesQuery(query)) {
                filtered.add(c);
            }
        }

        if (callback != null) {
            callback.onConcertsFiltered(filtered);
        }

    }

    /**
     * Each suggestion carries a matching concert's title as its text. Null entries are
     * skipped, and as in filterConcerts the query is lowercased for matchesQuery.
     */
    public static void findSuggestions(Context context, String query, List<Concert> concerts, int limit, long timeout, SuggestionResultCallback callback) {
        // Unlike filterConcerts, a blank query is not short-circuited, so every concert is still
        // tested with it.
        List<SearchSuggestion> results = new ArrayList<>();

        for (Concert c : concerts) {
            if (c != null && c.matchesQuery(query.toLowerCase())) {
                results.add(new SearchSuggestion(c.getLocalizedTitle()));
            }
        }

        if (callback != null) {
            callback.onSuggestionsFound(results);
        }
    }
}
