/*
 * Holds the nonce and ciphertext from one encryption; equals and hashCode are overridden because
 * data-class defaults compare ByteArray by reference, so outputs with identical bytes would
 * otherwise differ.
 */
package com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm

data class AESGCMEncryptionOutput(
    val nonce: ByteArray,
    val cipherText: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AESGCMEncryptionOutput

        if (!nonce.contentEquals(other.nonce)) return false
        if (!cipherText.contentEquals(other.cipherText)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nonce.contentHashCode()
        result = 31 * result + cipherText.contentHashCode()
        return result
    }
}
