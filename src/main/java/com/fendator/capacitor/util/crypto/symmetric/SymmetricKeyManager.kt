/*
 * Returns the AES secret key stored under an alias in the Android keystore, and generates a new
 * 256-bit GCM key under that alias when none exists yet. Because keystore entries persist, every
 * later call with the same alias gets the same key back.
 */
package com.fendator.capacitor.util.crypto.symmetric

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object SymmetricKeyManager {
  private const val ANDROID_KEYSTORE = "AndroidKeyStore"

  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class
  )
  fun getStoredKey(keyAlias: String): SecretKey {
    // The keystore must be loaded before it can be queried, and the Android keystore takes no
    // stream, so null is passed.
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    return if (keyStore.containsAlias(keyAlias)) {
      keyStore.getKey(keyAlias, null) as SecretKey
    } else {
      // The key is limited to GCM without padding, and randomized encryption is not required, so
      // callers may supply their own nonce.
      val keyGenSpec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(false)
        .setKeySize(256)
        .build()

      val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
      keyGenerator.init(keyGenSpec)
      // generateKey both stores the key in the keystore under keyAlias and returns it, so the next
      // call takes the containsAlias branch.
      keyGenerator.generateKey()
    }
  }

}
