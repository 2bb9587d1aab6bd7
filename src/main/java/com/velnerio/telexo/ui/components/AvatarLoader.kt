package com.velnerio.telexo.ui.components

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.velnerio.telexo.shared.Api
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory LRU cache for contact avatars.
 *
 * Avatars are fetched from an authenticated endpoint (see `Api.authed`).
 *
 * Misses are cached too, so we don't hammer the server for the same address.
 */
object AvatarLoader {
    /**
     * sizeOf is not overridden, so this counts entries, and cached misses use slots too.
     */
    private const val MAX_ENTRIES = 256

    // Values are either an ImageBitmap or MISS (cached negative result)
    private val cache = LruCache<String, Any?>(MAX_ENTRIES)

    // Per-address mutex: prevents duplicate fetches when many rows request the
    // same address simultaneously (e.g., fast scrolling in the contact list).
    private val locks = HashMap<String, Mutex>()
    /**
     * Guards the non-thread-safe HashMap. It is held only for map access, never during a fetch.
     */
    private val locksGuard = Mutex()

    /**
     * LruCache rejects null values, so a non-null marker records a miss. `as? ImageBitmap` turns
     * it back into null.
     */
    private val MISS = Any() // sentinel for cached "no avatar" entries

    suspend fun load(addr: String): ImageBitmap? {
        // Cache hit (avatar found or known miss): return immediately, no network.
        cache.get(addr)?.let { return it as? ImageBitmap }

        // Acquire per-address lock so concurrent requests for the same address
        // wait for the first fetch to complete and then hit the cache.
        val lock = locksGuard.withLock { locks.getOrPut(addr) { Mutex() } }
        return lock.withLock {
            // Re-check after acquiring: another coroutine may have filled it.
            cache.get(addr)?.let { return@withLock it as? ImageBitmap }
            val bmp = fetch(addr)
            cache.put(addr, bmp ?: MISS)
            // Waiters keep their reference to this mutex and find the cache filled. Later callers
            // skip the lock because the cache hits.
            locksGuard.withLock { locks.remove(addr) }
            bmp
        }
    }

    /** Drops the cached avatar so the next load fetches it from the API again. */
    fun evict(addr: String) {
        // This also clears a cached MISS, so a failed address gets retried.
        cache.remove(addr)
    }

    private suspend fun fetch(addr: String): ImageBitmap? = withContext(Dispatchers.IO) {
        try {
            val url = "https://avatars.example/api/avatar?email=" + URLEncoder.encode(addr, "UTF-8")
            Api.http.newCall(Api.authed(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bytes = resp.body?.bytes() ?: return@use null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } catch (e: Exception) {
            // Any failure becomes null, which load caches as a MISS until it is evicted or dropped
            // by the LRU.
            null
        }
    }
}
