package no.quarivik.ebok

import kotlinx.coroutines.CoroutineScope

// This file contains extension functions to contain complexity relating to the BookDetailsActivity.
// The theme is: Functions relating to actions/intents processed on first activity loading.

internal suspend fun BookDetailsActivity.dismissProgressDialogAfterIntent() {
    getRidOfOurOwnProgressDialog()
}


// Refresh the layout and the recommendations list once the intent has been handled.
internal suspend fun BookDetailsActivity.refreshRecommendationsAfterIntent() {
    // The layout is rebuilt even when bookRecord is null. The recommendations adapter is only told
    // to redraw once a book record exists.
    setupLayoutAccordingToDetails()
    if (null != bookRecord) {
        recsAdapter.notifyDataSetChanged()
    }
}
