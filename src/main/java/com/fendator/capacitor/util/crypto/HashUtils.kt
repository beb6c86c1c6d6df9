/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns 64 lowercase hex characters, two per
 * byte.
 */
package com.fendator.capacitor.util.crypto

import java.security.MessageDigest

object HashUtils {
  fun sha256Hash(input: String): String {
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val hashBytes = messageDigest.digest(input.toByteArray())
    return hashBytes.joinToString("") { "%02x".format(it) }
  }
}
