package com.fendator.capacitor.plugin.kvStore.db

/**
 * Fields are null when hasKey returns NULL columns for an expired row.
 */
data class TimestampedEntryMetadata(
  val createdAt: Long?,
  val updatedAt: Long?,
)
