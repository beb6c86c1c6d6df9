/*
 * Encrypts and decrypts byte arrays with AES in GCM mode under one fixed SecretKey, running each
 * call on the injected dispatcher. Encrypt draws a fresh random 12-byte nonce, builds a new Cipher
 * and returns that nonce with the ciphertext as AESGCMEncryptionOutput. Decrypt rebuilds the same
 * GCM parameters from the stored nonce. Cipher objects are made per call, so the only state shared
 * across calls and instances is the companion SecureRandom.
 */
package com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm

import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AESGCMCrypter(
    private val key: SecretKey,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : SymmetricCrypter<ByteArray, AESGCMEncryptionOutput> {

    companion object {
        /**
         * 12 bytes is 96 bits, passed directly to GCMParameterSpec as the IV.
         */
        const val NONCE_LENGTH = 12 //Bytes

        /**
         * GCMParameterSpec takes the tag size in bits, so 128 means a 16-byte tag appended to
         * every ciphertext.
         */
        private const val GCM_AUTH_TAG_LENGTH = 128 //Bits
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * Lives in the companion, so every AESGCMCrypter in the process draws nonces from this one
         * generator.
         */
        private val secureRandom = SecureRandom() //only use one per App run!
    }

    override suspend fun encrypt(input: ByteArray): SymmetricCrypter.Result<AESGCMEncryptionOutput> =
        withContext(ioDispatcher) {
            // A new nonce for every encryption matters because reusing a nonce under the same GCM
            // key exposes plaintext relations and allows forged tags.
            val nonce = nonce()
            val cipher = cipher()

            cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                parameterSpec(nonce)
            )

            // The result carries the tag after the encrypted bytes, so a 10-byte input gives 26
            // bytes.
            val cipherText = cipher.doFinal(input)
            val output = AESGCMEncryptionOutput(
                nonce = nonce,
                cipherText = cipherText
            )

            return@withContext SymmetricCrypter.Result.Success(output)
        }

    // handle AEADBadTagException: Tag mismatch if something goes wrong
    @Throws(GeneralSecurityException::class)
    override suspend fun decrypt(output: AESGCMEncryptionOutput): SymmetricCrypter.Result<ByteArray> =
        withContext(ioDispatcher) {
            val cipher = cipher()

            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                parameterSpec(output.nonce)
            )

            // doFinal checks the tag before returning anything, so a wrong key, nonce or altered
            // ciphertext throws rather than yielding data.
            val originalInput = cipher.doFinal(output.cipherText)
            return@withContext SymmetricCrypter.Result.Success(originalInput)
        }

    private fun nonce(): ByteArray {
        val bytes = ByteArray(NONCE_LENGTH)
        secureRandom.nextBytes(bytes)
        return bytes
    }

    /**
     * Cipher instances hold mutable state and are not thread-safe, so each call gets its own.
     */
    private fun cipher(): Cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)

    private fun parameterSpec(nonce: ByteArray): AlgorithmParameterSpec =
        GCMParameterSpec(GCM_AUTH_TAG_LENGTH, nonce)
}
