/*
 * Encrypts strings with a thread-safe AES-GCM crypter and writes the result as text of the form
 * |aes-gcm|nonce|cipher|, with both parts in standard base64. Decryption matches the whole string
 * against a regex for that form, decodes the two captured parts and decrypts them. Text goes to
 * bytes and back as UTF-8.
 */
package com.fendator.capacitor.util.crypto.symmetric.crypter

import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm.AESGCMEncryptionOutput
import com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm.ThreadSafeAESGCMCrypter
import java.util.Base64

class PlainTextCrypter: SymmetricCrypter<String, String> {
  private val crypter by lazy { ThreadSafeAESGCMCrypter.build() }
  /**
   * The regex is anchored and used through matchEntire, so any text before or after the message
   * fails to match, and the tag must be exactly aes-gcm.
   */
  private val messageRegex by lazy { "^\\|${ALGORITHM}\\|(${BASE64_PATTERN})\\|(${BASE64_PATTERN})\\|$".toRegex() }

  override suspend fun encrypt(input: String): SymmetricCrypter.Result<String> {
    return when (val encryptionResult = crypter.encrypt(input.toByteArray())) {
      is SymmetricCrypter.Result.Error -> SymmetricCrypter.Result.Error(encryptionResult.message)
      is SymmetricCrypter.Result.Success -> {
        // For example, a nonce encoding to AAAA and cipher text encoding to BBBB give
        // |aes-gcm|AAAA|BBBB|. Base64 never contains |, so the separators stay unambiguous.
        SymmetricCrypter.Result.Success("$SEPARATOR$ALGORITHM$SEPARATOR${encryptionResult.data.nonce.toBase64()}$SEPARATOR${encryptionResult.data.cipherText.toBase64()}$SEPARATOR")
      }
    }
  }

  override suspend fun decrypt(output: String): SymmetricCrypter.Result<String> {
    val matchResult = messageRegex.matchEntire(output) ?: return SymmetricCrypter.Result.Error(ERROR_INVALID_MESSAGE_FORMAT)
    // Groups come in pattern order, nonce first then cipher text; a part that is not whole
    // base64, such as a cut one, is an invalid message.
    val (nonce, cipherText) = try {
      matchResult.destructured.toList().map { it.asBase64Bytes() }
    } catch (e: IllegalArgumentException) {
      return SymmetricCrypter.Result.Error(ERROR_INVALID_MESSAGE_FORMAT)
    }

    val aesgcmOutput = AESGCMEncryptionOutput(nonce, cipherText)

    return when (val decryptionResult = crypter.decrypt(aesgcmOutput)) {
      is SymmetricCrypter.Result.Error -> SymmetricCrypter.Result.Error(decryptionResult.message)
      is SymmetricCrypter.Result.Success -> SymmetricCrypter.Result.Success(String(decryptionResult.data))
    }
  }

  private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

  private fun String.asBase64Bytes(): ByteArray = Base64.getDecoder().decode(this)

  companion object {
    private const val ERROR_INVALID_MESSAGE_FORMAT = "Invalid message format."
    private const val SEPARATOR = "|"
    private const val ALGORITHM = "aes-gcm"
    // The pattern accepts an empty part and does not check the length. Up to two padding signs are
    // allowed, but only at the end, and the decoder rejects malformed lengths with
    // IllegalArgumentException, which decrypt reports as an invalid format.
    private const val BASE64_PATTERN = "[a-zA-Z0-9+/]*={0,2}"

    fun build() = PlainTextCrypter()
  }
}
