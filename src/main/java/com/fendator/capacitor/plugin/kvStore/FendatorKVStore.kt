/*
 * Exposes a key-value store to JavaScript as a Capacitor plugin. Each plugin method reads its
 * arguments from the PluginCall, rejects at once when a required string is absent, and otherwise
 * hands the work to KVStoreViewModel with a callback. That callback maps OperationResult.Success
 * to resolve and OperationResult.Error to reject with its message, so every call ends in exactly
 * one of the two. Expired entries are purged once when the plugin loads.
 */
package com.fendator.capacitor.plugin.kvStore

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository.OperationResult
import com.fendator.capacitor.plugin.kvStore.viewModel.KVStoreViewModel
import com.fendator.capacitor.util.cookies.loadCookies

@CapacitorPlugin(
    name = "FendatorKVStore",
    permissions = []
)
class FendatorKVStore : Plugin() {

    private companion object {
        const val ERROR_MISSING_KEY = "Key not provided"
        const val ERROR_MISSING_VALUE = "Value not provided"
        const val KEY_HANDLE_ASSETS = "handleAssets"
        const val KEY_OVERWRITE_FILES = "overwriteFiles"
        const val KEY_KEY = "key"
        const val KEY_VALUE = "value"
        const val KEY_ENCRYPT = "encrypt"
        const val KEY_EXPIRES_AT = "expiresAt"
        const val HAS_KEY_VALUE = "hasKey"

        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
    }

    /**
     * Built lazily so that bridge is read only on first use rather than while the plugin object is
     * being constructed; load is the first place that touches it.
     */
    private val viewModel: KVStoreViewModel by lazy {
        KVStoreViewModel.build(bridge)
    }

    override fun load() {
        super.load()
        // Runs before any JavaScript call is served by this instance, so reads that follow do not
        // see entries whose expiry has already passed.
        viewModel.removeExpiredEntries()
    }

    @PluginMethod
    fun getItem(call: PluginCall) {
        // A missing key rejects the call and returns before the view model is reached.
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }

        viewModel.getItem(key) { operationResult ->
            when (operationResult) {
                is OperationResult.Success -> {
                    call.resolve(
                        JSObject()
                            .put(KEY_VALUE, operationResult.value)
                            .put(CREATED_AT, operationResult.createdAt)
                            .put(UPDATED_AT, operationResult.updatedAt)
                    )
                }

                is OperationResult.Error -> {
                    call.reject(operationResult.message)
                }
            }
        }
    }

    @PluginMethod
    fun setItem(call: PluginCall) {
        // Cookies are loaded before the arguments are checked, so this also happens for calls that
        // are then rejected.
        bridge.loadCookies()

        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }
        // Only a string value is accepted, and a missing one rejects the call before anything is
        // written.
        val value = call.getString(KEY_VALUE) ?: run {
            call.reject(ERROR_MISSING_VALUE)
            return
        }
        // The optional flags default to false when the caller omits them.
        val shouldEncrypt = call.getBoolean(KEY_ENCRYPT) ?: false
        val shouldHandleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false
        val shouldOverwriteFiles = call.getBoolean(KEY_OVERWRITE_FILES) ?: false
        // Left null when the caller sends no expiry and passed through as is.
        val expiresAt = call.getLong(KEY_EXPIRES_AT)

        viewModel.setItem(
            key,
            value,
            shouldEncrypt,
            shouldHandleAssets,
            shouldOverwriteFiles,
            expiresAt
        ) { operationResult ->
            when (operationResult) {
                is OperationResult.Success -> {
                    // Resolves with no payload, so the caller learns only that the write
                    // succeeded.
                    call.resolve()
                }

                is OperationResult.Error -> {
                    call.reject(operationResult.message)
                }
            }
        }
    }

    @PluginMethod
    fun hasKey(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }

        // The response carries hasKey true only on success; an Error rejects the call instead of
        // resolving with false.
        viewModel.hasKey(key) { operationResult ->
            when (operationResult) {
                is OperationResult.Success -> {
                    call.resolve(
                        JSObject().put(HAS_KEY_VALUE, true)
                            .put(UPDATED_AT, operationResult.updatedAt)
                            .put(CREATED_AT, operationResult.createdAt)
                    )
                }

                is OperationResult.Error -> {
                    call.reject(operationResult.message)
                }
            }
        }
    }

    @PluginMethod
    fun removeItem(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }
        // Defaults to false, and is passed to removeItem together with the key.
        val shouldHandleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false

        viewModel.removeItem(key, shouldHandleAssets) { operationResult ->
            when (operationResult) {
                is OperationResult.Success -> {
                    call.resolve()
                }

                is OperationResult.Error -> {
                    call.reject(operationResult.message)
                }
            }
        }
    }
}
