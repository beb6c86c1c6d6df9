/*
 * Wraps KVEntryDao so callers get OperationResult values instead of rows. set stamps a KVEntry
 * with TimeHelper.now, keeps the earlier createdAt for an existing key, and passes the value
 * through plainTextCrypter when encrypt is true before inserting. get reverses this: it rejects
 * missing or expired entries and decrypts only entries flagged encrypted. has,
 * removeExpiredEntries and the delete methods hand the key or current time to the DAO and wrap the
 * key or a fixed message in Success.
 */
package com.fendator.capacitor.plugin.kvStore.repository

import android.content.Context
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import com.fendator.capacitor.plugin.kvStore.db.KVEntry
import com.fendator.capacitor.plugin.kvStore.db.KVEntryDao
import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.crypter.PlainTextCrypter
import com.fendator.capacitor.util.system.TimeHelper

class EncryptedKVStoreRepository(private val kvEntryDao: KVEntryDao) {
    /**
     * Success.value holds the stored value for get, but the key or a status message for every
     * other method; only get and has fill the timestamps.
     */
    sealed interface OperationResult {
        data class Success(
            val value: String,
            val createdAt: Long? = null,
            val updatedAt: Long? = null
        ) : OperationResult

        data class Error(val message: String) : OperationResult
    }

    /**
     * Built on first use, so reading and writing unencrypted entries never constructs it.
     */
    private val plainTextCrypter by lazy { PlainTextCrypter.build() }

    suspend fun get(key: String): OperationResult {
        val entry = kvEntryDao.get(key) ?: return OperationResult.Error(ERROR_ENTRY_NOT_FOUND)

        // Expiry is checked before decryption, so an expired encrypted entry reports
        // ERROR_ENTRY_EXPIRED without calling the crypter.
        return if (entry.isExpired()) {
            OperationResult.Error(ERROR_ENTRY_EXPIRED)
        } else {
            if (entry.encrypted) {
                // The crypter's error message is returned unchanged.
                when (val result = plainTextCrypter.decrypt(entry.value)) {
                    is SymmetricCrypter.Result.Error -> OperationResult.Error(result.message)
                    is SymmetricCrypter.Result.Success -> OperationResult.Success(
                        value = result.data,
                        createdAt = entry.createdAt,
                        updatedAt = entry.updatedAt
                    )
                }
            } else {
                OperationResult.Success(
                    value = entry.value,
                    createdAt = entry.createdAt,
                    updatedAt = entry.updatedAt
                )
            }
        }
    }

    suspend fun set(
        key: String,
        value: String,
        encrypt: Boolean,
        expiresAt: Long?
    ): OperationResult {
        val now = TimeHelper.now

        // Both timestamps start equal; a rewrite at 2000 of a key first written at 1000 ends with
        // createdAt 1000 and updatedAt 2000.
        var entry = KVEntry(
            key = key,
            value = value,
            encrypted = encrypt,
            expiresAt = expiresAt,
            createdAt = now,
            updatedAt = now
        )

        val existingEntry = kvEntryDao.get(key)

        // If entry already exists keep original creation date
        if (existingEntry != null) {
            entry = entry.copy(createdAt = existingEntry.createdAt)
        }

        // On a crypter error the method returns before insert, so nothing is written.
        if (entry.encrypted) {
            when (val result = plainTextCrypter.encrypt(value)) {
                is SymmetricCrypter.Result.Error -> return OperationResult.Error(result.message)
                is SymmetricCrypter.Result.Success -> entry = entry.copy(value = result.data)
            }
        }

        kvEntryDao.insert(entry)

        // The success payload is the key, not the value.
        return OperationResult.Success(value = key)
    }

    suspend fun has(key: String): OperationResult {
        val timestampedMetadata = kvEntryDao.hasKey(key = key, currentUnixTime = TimeHelper.now)

        // A row with a null createdAt is reported as not found, the same as a null result from
        // hasKey.
        return timestampedMetadata?.takeIf { it.createdAt != null }?.let {
            OperationResult.Success(
                value = key,
                createdAt = timestampedMetadata.createdAt,
                updatedAt = timestampedMetadata.updatedAt
            )
        } ?: OperationResult.Error(ERROR_ENTRY_NOT_FOUND)
    }

    suspend fun remove(key: String): OperationResult {
        // The DAO result is ignored, so removing an absent key still reports Success.
        kvEntryDao.delete(key)
        return OperationResult.Success(value = key)
    }

    suspend fun removeAll(): OperationResult {
        kvEntryDao.deleteAll()
        return OperationResult.Success(MESSAGE_ALL_ENTRIES_DELETED)
    }

    suspend fun removeExpiredEntries(): OperationResult {
        kvEntryDao.deleteExpiredEntries(currentUnixTime = TimeHelper.now)
        return OperationResult.Success(MESSAGE_EXPIRED_ENTRIES_DELETED)
    }

    companion object {
        /**
         * Each call constructs a new AppDatabase from the given context.
         */
        fun build(applicationContext: Context) = EncryptedKVStoreRepository(
            kvEntryDao = AppDatabase(applicationContext).kvEntryDao()
        )

        private const val ERROR_ENTRY_NOT_FOUND = "Entry not found"
        private const val ERROR_ENTRY_EXPIRED = "Entry is expired"
        private const val MESSAGE_ALL_ENTRIES_DELETED = "All entries deleted"
        private const val MESSAGE_EXPIRED_ENTRIES_DELETED = "Expired entries deleted"
    }
}
