package no.quarivik.ebok

import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment

/** What the host does for the start command and the tests: points the app at the book-service stand-in. */
object TestHost {
    fun pointAppAt(baseUrl: String) {
        // ServerAccess reads the book-service address from this setting.
        System.setProperty("ark.server.base", baseUrl)
        // The messaging host sets up its app at process start (its init provider, which
        // Robolectric does not create).
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }
}
