/*
 * Saves past search queries for the system search suggestions under AUTHORITY, storing only the
 * query text.
 */
package no.quarivik.ebok

import android.content.SearchRecentSuggestionsProvider

class ArkSearchRecentQueriesProvider : SearchRecentSuggestionsProvider() {
    companion object {
        const val AUTHORITY = "no.quarivik.ebok.ArkSearchRecentQueriesProvider"
        const val MODE = DATABASE_MODE_QUERIES
    }
    init {
        setupSuggestions(AUTHORITY, MODE)
    }
}
