package com.fendator.capacitor.plugin.kvStore.db

/**
 * Fields are non-null while hasKey can return NULL columns for expired rows.
 */
data class TimestampedEntryMetadata(
  val createdAt: Long,
  val updatedAt: Long,
)
