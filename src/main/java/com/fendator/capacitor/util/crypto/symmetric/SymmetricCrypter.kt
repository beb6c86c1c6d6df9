package com.fendator.capacitor.util.crypto.symmetric

import java.security.GeneralSecurityException

interface SymmetricCrypter<I, O> {
  /**
   * Failures come back as Error values with a message instead of being thrown.
   */
  sealed interface Result<T> {
    data class Success<T>(val data: T) : Result<T>
    data class Error<T>(val message: String) : Result<T>
  }
  suspend fun encrypt(input: I): Result<O>
  @Throws(GeneralSecurityException::class)
  suspend fun decrypt(output: O): Result<I>
}
