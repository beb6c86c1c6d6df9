/*
 * Encrypts and decrypts byte arrays with a thread-safe AES-GCM crypter and packs the nonce and
 * cipher text into one array. Encryption writes the nonce, a one-byte delimiter and then the
 * cipher text. Decryption checks the length and the delimiter at its fixed offset, splits the
 * array back into nonce and cipher text, and hands them to the same crypter. Error results from
 * the crypter pass through with their message.
 */
package com.fendator.capacitor.util.crypto.symmetric.crypter

import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm.AESGCMCrypter.Companion.NONCE_LENGTH
import com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm.AESGCMEncryptionOutput
import com.fendator.capacitor.util.crypto.symmetric.crypter.aesgcm.ThreadSafeAESGCMCrypter

class FileContentCrypter: SymmetricCrypter<ByteArray, ByteArray> {
  /**
   * The crypter is built on first use and then shared by encrypt and decrypt.
   */
  private val crypter by lazy { ThreadSafeAESGCMCrypter.build() }

  override suspend fun encrypt(input: ByteArray): SymmetricCrypter.Result<ByteArray> {
    val encryptionResult = crypter.encrypt(input)

    when (encryptionResult) {
      is SymmetricCrypter.Result.Error -> return SymmetricCrypter.Result.Error(encryptionResult.message)
      is SymmetricCrypter.Result.Success -> {
        // The layout reserves exactly NONCE_LENGTH bytes, so a nonce of any other size would be
        // truncated or make arraycopy throw.
        if (encryptionResult.data.nonce.size != NONCE_LENGTH) {
          return SymmetricCrypter.Result.Error(ERROR_BAD_NONCE)
        }
        // Layout: nonce (12 bytes), delimiter, cipher text
        val result = ByteArray(NONCE_LENGTH + DELIMITER.size + encryptionResult.data.cipherText.size)
        System.arraycopy(encryptionResult.data.nonce, 0, result, 0, NONCE_LENGTH)
        System.arraycopy(DELIMITER, 0, result, NONCE_LENGTH, DELIMITER.size)
        System.arraycopy(
          encryptionResult.data.cipherText,
          0,
          result,
          NONCE_LENGTH + DELIMITER.size,
          encryptionResult.data.cipherText.size
        )
        return SymmetricCrypter.Result.Success(result)
      }
    }
  }

  override suspend fun decrypt(output: ByteArray): SymmetricCrypter.Result<ByteArray> {
    // There must be at least one byte after the nonce and delimiter: with a 12-byte nonce, a
    // 13-byte input is rejected, while 14 bytes leaves one byte of cipher text.
    if (output.size <= NONCE_LENGTH + DELIMITER.size) {
      return SymmetricCrypter.Result.Error(ERROR_DATA_TOO_SHORT)
    }

    // The delimiter is only checked at its fixed offset and never searched for, so a delimiter
    // byte inside the nonce or cipher text does not confuse the split.
    val delimiterInData = output.copyOfRange(NONCE_LENGTH, NONCE_LENGTH + DELIMITER.size)
    if (!delimiterInData.contentEquals(DELIMITER)) {
      return SymmetricCrypter.Result.Error(ERROR_BAD_DELIMITER)
    }

    val nonce = output.sliceArray(0 until NONCE_LENGTH)
    val cipherText = output.sliceArray((NONCE_LENGTH + DELIMITER.size) until output.size)

    val aesgcmOutput = AESGCMEncryptionOutput(nonce, cipherText)
    return crypter.decrypt(aesgcmOutput)
  }

  companion object {
    private const val ERROR_BAD_NONCE = "Invalid nonce length"
    private const val ERROR_DATA_TOO_SHORT = "Invalid encrypted data: output is too short"
    private const val ERROR_BAD_DELIMITER = "Invalid encrypted data: delimiter not found at expected position"
    /**
     * "|" is a single byte in UTF-8, so the delimiter takes up one byte.
     */
    private val DELIMITER = "|".toByteArray()

    fun build() = FileContentCrypter()
  }
}
