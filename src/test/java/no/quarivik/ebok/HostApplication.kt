package no.quarivik.ebok

import com.squareup.picasso.Picasso

/**
 * The app's Application as Robolectric hosts it (robolectric.properties): a device creates it once
 * per process, Robolectric once per test in one class loader, so the Picasso singleton that the
 * previous test's Application set is let go first.
 */
class HostApplication : ArkLeserApplication() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
