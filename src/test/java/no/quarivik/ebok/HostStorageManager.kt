package no.quarivik.ebok

import android.os.Build
import android.os.storage.StorageManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

/**
 * StorageManager as a device answers the app's free-space check (UrlFileDownloaderTask): Robolectric's has
 * no storage service behind it, so getUuidForPath throws. Here a folder is its own volume, and what can be
 * allocated on it is the folder's real free space on the host. Set in robolectric.properties, beside
 * HostApplication.
 */
@Implements(StorageManager::class)
class HostStorageManager : ShadowStorageManager() {

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected fun getUuidForPath(path: File): UUID =
        UUID.nameUUIDFromBytes(path.canonicalPath.toByteArray()).also { volumes[it] = path }

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected fun getAllocatableBytes(storageUuid: UUID): Long = volumes.getValue(storageUuid).usableSpace

    private companion object {
        val volumes = ConcurrentHashMap<UUID, File>()
    }
}
