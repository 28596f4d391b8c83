package no.quarivik.ebok

/** What the host does for the start command and the tests: points the app at the book-service stand-in. */
object TestHost {
    fun pointAppAt(baseUrl: String) {
        // The server host setting is joined here once ServerAccess has it.
        System.setProperty("ark.server.base", baseUrl)
    }
}
