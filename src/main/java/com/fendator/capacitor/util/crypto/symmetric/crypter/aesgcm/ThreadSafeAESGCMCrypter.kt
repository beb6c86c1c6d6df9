/*
 * Wraps an AESGCMCrypter whose key is loaded lazily from SymmetricKeyManager under a fixed alias,
 * turning a failed load or decrypt exceptions into Result.Error values. The first encrypt or
 * decrypt goes through crypter(), which loads once under a Mutex with double-checked locking. The
 * key fetch runs on ioDispatcher. A failed load is cached as null, so later calls report the load
 * error without retrying.
 */
package com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm

import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.SymmetricKeyManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.GeneralSecurityException

internal class ThreadSafeAESGCMCrypter(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : SymmetricCrypter<ByteArray, AESGCMEncryptionOutput> {

    companion object {
        fun build() = ThreadSafeAESGCMCrypter()

        private const val SYMMETRIC_KEY_ALIAS = "kvStore"

        private const val EXCEPTION_SECURITY = "Security exception"
        private const val EXCEPTION_UNSPECIFIED = "Exception"
        private const val ERROR_CRYPTER_CANNOT_BE_LOADED = "Crypter cannot be loaded"
    }

    /**
     * Volatile so the unlocked check sees the write made inside the lock; it is set only after
     * crypter is assigned, so once true, crypter holds its final value.
     */
    @Volatile
    private var crypterInitialized: Boolean = false
    private var crypter: AESGCMCrypter? = null
    private val crypterMutex = Mutex()

    private suspend fun crypter(): AESGCMCrypter? = when {
        crypterInitialized -> crypter
        else -> crypterMutex.withLock {
            // Another coroutine may have finished loading while this one waited on the Mutex; this
            // check stops a second key fetch.
            if (crypterInitialized) {
                crypter
            } else {
                crypter = withContext(ioDispatcher) {
                    try {
                        AESGCMCrypter(SymmetricKeyManager.getStoredKey(SYMMETRIC_KEY_ALIAS))
                    } catch (e: Exception) {
                        null
                    }
                }

                crypterInitialized = true
                crypter
            }
        }
    }

    override suspend fun encrypt(input: ByteArray): SymmetricCrypter.Result<AESGCMEncryptionOutput> {
        // The fallback applies only when crypter() is null, since AESGCMCrypter.encrypt returns a
        // non-null Success.
        return crypter()?.encrypt(input) ?: SymmetricCrypter.Result.Error(ERROR_CRYPTER_CANNOT_BE_LOADED)
    }

    override suspend fun decrypt(output: AESGCMEncryptionOutput): SymmetricCrypter.Result<ByteArray> {
        return crypter()?.let {
            try {
                it.decrypt(output)
            } catch (e: GeneralSecurityException) {
                SymmetricCrypter.Result.Error("$EXCEPTION_SECURITY: ${e.message}")
            } catch (e: Exception) {
                SymmetricCrypter.Result.Error("$EXCEPTION_UNSPECIFIED: ${e.message}")
            }
        } ?: SymmetricCrypter.Result.Error(ERROR_CRYPTER_CANNOT_BE_LOADED)
    }
}
