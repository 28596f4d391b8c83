package no.quarivik.ebok

import com.peldevo.provider.DLReaderDataProvider
import com.squareup.picasso.Picasso
import org.robolectric.Robolectric

/**
 * The app's Application as Robolectric hosts it (robolectric.properties): a device creates it once
 * per process, Robolectric once per test in one class loader, so the Picasso singleton that the
 * previous test's Application set is let go first. The library's provider is set up on this
 * Application: Robolectric otherwise opens it at its first use, and a book's background work that
 * the previous test left running could open it first, on the previous test's files.
 */
class HostApplication : ArkLeserApplication() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        super.onCreate()
        Robolectric.setupContentProvider(DLReaderDataProvider::class.java)
    }
}
