/*
 * Room row for one stored key, with its value, an encrypted flag, an optional expiry time and
 * creation and update timestamps.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fendator.capacitor.util.system.TimeHelper

@Entity(tableName = KVEntry.TABLE_NAME)
data class KVEntry(
  @PrimaryKey val key: String,
  val value: String,
  val encrypted: Boolean,
  val expiresAt: Long? = null,
  val createdAt: Long,
  val updatedAt: Long,
) {
  /**
   * A null expiresAt never expires; an expiresAt equal to now already counts as expired.
   */
  fun isExpired(): Boolean = expiresAt != null && expiresAt <= TimeHelper.now

  companion object {
    const val TABLE_NAME = "kv_entry"
  }
}
