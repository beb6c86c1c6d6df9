/*
 * Room data access for the key-value table: inserts overwrite by key, lookups read one row, and
 * deletes remove one key, all keys or the rows past a given time.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KVEntryDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(entry: KVEntry)

  /**
   * Returns no row when the key is absent, but a row of NULL timestamps when the key exists yet
   * expired at or before currentUnixTime; passing null skips the expiry check.
   */
  @Query(
    """
        SELECT
        CASE WHEN :currentUnixTime IS NULL OR expiresAt IS NULL OR expiresAt > :currentUnixTime
        THEN createdAt
        ELSE NULL
        END as createdAt,
        CASE WHEN :currentUnixTime IS NULL OR expiresAt IS NULL OR expiresAt > :currentUnixTime
        THEN updatedAt
        ELSE NULL
        END as updatedAt
        FROM kv_entry WHERE key=:key LIMIT 1""",
  )
  suspend fun hasKey(
    key: String,
    currentUnixTime: Long?,
  ): TimestampedEntryMetadata?

  @Query("SELECT * FROM kv_entry WHERE key=:key LIMIT 1")
  suspend fun get(key: String): KVEntry?

  @Query("DELETE FROM kv_entry WHERE key=:key")
  suspend fun delete(key: String)

  @Query("DELETE FROM kv_entry")
  suspend fun deleteAll()

  @Query("DELETE FROM kv_entry WHERE expiresAt IS NOT NULL AND expiresAt <= :currentUnixTime")
  suspend fun deleteExpiredEntries(currentUnixTime: Long)
}
