package no.quarivik.ebok

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import no.quarivik.ebok.util.HLog

// This file contains extension functions to contain complexity relating to the BookDetailsActivity.
// The theme is: Functions relating to recommendations.


internal suspend fun BookDetailsActivity.loadRecommendations(recsBaseID: String) {
    // if there is no ID to ground the recommendations, forget about it!
    if (recsBaseID.isNotEmpty()) {
        // GO GET SOME RECOMMENDATIONS!!!
        HLog.v("ARK.[DetailsActivity]", "GO GET SOME RECOMMENDATIONS!")

        val recs = (application as ArkLeserApplication).serverAccess
            .getRecommendationsForBook(this,recsBaseID)

        // GO BACK TO MAIN THREAD AND SHOW DATA!
        withContext(Dispatchers.Main) {
            insertRecs(recs)
        }
    }
    // Cleared whether or not a fetch was made, including for an empty recsBaseID, so a skipped
    // load still ends the loading state.
    loadingRecs = false
}
