package com.fendator.capacitor.api

/**
 * Represents a downloaded file's content and name.
 */
data class DownloadedFile(val content: ByteArray, val name: String)
