/*
 * Encrypts and decrypts strings with a single Cipher built from the given transformation, keyed on
 * each call from raw bytes. Ciphertext travels as Base64 text in both directions.
 */
package se.garvera.play.crypto

import android.util.Base64
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.SecretKeySpec

class RsaCipher(private val transformation: String) {
  /**
   * Shared by both methods; each call re-runs init, so the mode and key of the latest call are the
   * ones in effect.
   */
  private val cipher: Cipher

  init {
    cipher = Cipher.getInstance(transformation)
  }

  @Throws(InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
  fun decrypt(data: String, key: ByteArray): String {
    // The transformation string is also passed as the key's algorithm name.
    val secretKeySpec = SecretKeySpec(key, transformation)
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)
    val base64 = Base64.decode(data, Base64.DEFAULT)
    // The decrypted bytes become a String in the platform default charset.
    return String(cipher.doFinal(base64))// as the original string
  }

  @Throws(InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
  fun encrypt(data: String, key: ByteArray): String {
    val secretKeySpec = SecretKeySpec(key, transformation)
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
    // Plain text is encoded as UTF-8 before encryption, and the Base64 output includes line
    // breaks.
    return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.DEFAULT)
  }

  companion object {
    /**
     * Nothing in this class reads it; the constructor takes its transformation only from the
     * argument.
     */
    var defaultTransformation = "RSA/ECB/PKCS1Padding"
  }
}
