package com.fendator.capacitor.plugin.kvStore.viewModel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.getcapacitor.Bridge
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import kotlinx.coroutines.launch

/**
 * Serves as an intermediate layer between the main thread and the KV store. Performs operations on the main thread.
 * @param applicationContext: The app context.
 * @param offlineResourceManager: The part of the offline resource plugin that handles downloading and deletion of assets.
 */
class KVStoreViewModel(private val applicationContext: Context, private val offlineResourceManager: OfflineResourceManager) :
    ViewModel() {

    /**
     * The encrypted KVStore repository.
     */
    private val encryptedKVStoreRepo by lazy { EncryptedKVStoreRepository.build(applicationContext) }

    /**
     * Get the value for a key in the database.
     * @param key - The key.
     * @param onComplete - The block to call when the database operation completes.
     */
    fun getItem(key: String, onComplete: (EncryptedKVStoreRepository.OperationResult) -> Unit) =
        viewModelScope.launch {
            // Each call launches its own coroutine in viewModelScope, so completion order across
            // calls is not guaranteed. If the view model is cleared first, the coroutine is
            // cancelled and onComplete is never called.
            val result = encryptedKVStoreRepo.get(key)
            onComplete(result)
        }

    /**
     * Add or set the value for a key.
     * @param key -  The key to use.
     * @param value - The value to assign to the key. If handleAssets is true, the URLs
     * of published assets in this value will be replaced with the local URL.
     * @param encrypt -  Whether to encrypt the value.
     * @param handleAssets - Whether the assets of this value are to be handled.
     * @param overwriteFiles - If true, assets are re-downloaded even when they exist locally.
     * @param expiresAt - The timestamp defining the moment for expiration of the entry.
     * @param onComplete - The block to call when the database operation completes.
     */
    fun setItem(
        key: String,
        value: String,
        encrypt: Boolean,
        handleAssets: Boolean,
        overwriteFiles: Boolean,
        expiresAt: Long?,
        onComplete: (EncryptedKVStoreRepository.OperationResult) -> Unit
    ) = viewModelScope.launch {
        // Download the resources of the value before storing it
        val valueUrl = if (handleAssets) offlineResourceManager.downloadCacheableResources(
            key, value, encrypt, overwriteFiles, (applicationContext as App).okHttpClient
        )
        else value

        // The value stored is the one returned by the download step, so with handleAssets true the
        // entry holds the rewritten local URLs rather than the caller's original value. The
        // download finishes before the write, so a stored entry never points at assets still in
        // flight.
        val result = encryptedKVStoreRepo.set(key, valueUrl, encrypt, expiresAt)
        onComplete(result)
    }

    /**
     * Remove the entry for a key from the database.
     * @param key - The key to remove.
     * @param handleAssets - Whether the assets of this value are to be handled.
     * @param onComplete - The block to call when the database operation completes.
     */
    fun removeItem(
        key: String,
        handleAssets: Boolean,
        onComplete: (EncryptedKVStoreRepository.OperationResult) -> Unit
    ) = viewModelScope.launch {
        // Delete the resources of the value before removing the entry
        if (handleAssets) offlineResourceManager.deletePageResources(key)

        // Assets are deleted before the entry is removed. If the coroutine is cancelled between
        // the two steps, the entry can remain while its local assets are already gone.
        val result = encryptedKVStoreRepo.remove(key)
        onComplete(result)
    }

    /** Delete expired entries from the database. */
    fun removeExpiredEntries() = viewModelScope.launch {
        // Nothing reports completion here, so callers cannot tell when expired entries are gone.
        encryptedKVStoreRepo.removeExpiredEntries()
    }

    /**
     * Clear the database
     * @param onComplete - The block to call when the database operation completes.
     */
    fun clearAll(onComplete: (EncryptedKVStoreRepository.OperationResult) -> Unit) =
        viewModelScope.launch {
            // The result is passed to onComplete unchanged, so failures reach the caller through
            // the OperationResult rather than as an exception.
            val result = encryptedKVStoreRepo.removeAll()
            onComplete(result)
        }

    /**
     * Check whether the database has the given key.
     * @param key - The key.
     * @param onComplete - The block to call when the database operation completes.
     */
    fun hasKey(key: String, onComplete: (EncryptedKVStoreRepository.OperationResult) -> Unit) =
        viewModelScope.launch {
            // The repository is built lazily on first use, so the first operation of any kind pays
            // its setup cost.
            val result = encryptedKVStoreRepo.has(key)
            onComplete(result)
        }

    /**
     * The application context is used instead of the activity, so the view model does not hold the
     * activity beyond its lifetime.
     */
    companion object {
        /**
         * Build a KV store view model.
         * @param bridge The Capacitor bridge.
         */
        fun build(bridge: Bridge): KVStoreViewModel =
            KVStoreViewModel(
                bridge.activity.applicationContext,
                AndroidOfflineResourceManager.build(bridge)
            )
    }
}
