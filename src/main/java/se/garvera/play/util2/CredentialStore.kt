/*
 * Stores a user name and password in preferences, each encrypted with a key fetched from
 * AesKeyVault when the object is built. If fetching the key fails, secretKey stays null: both
 * getters return an empty string and saveCredentials stores nothing. The getters also return an
 * empty string when decryption throws, so callers cannot tell a missing value from a failed one.
 */
package se.garvera.play.util2

import android.content.Context
import android.util.Log
import se.garvera.play.crypto.AesKeyVault
import se.garvera.play.crypto.RsaCipher

class CredentialStore(private val context: Context) {
  private val cipher: RsaCipher = RsaCipher("AES")
  private val tag: String
  /**
   * Null when the vault could not supply a key; every public method checks this before touching
   * the cipher.
   */
  private var secretKey: ByteArray? = null
  private val keyStore: AesKeyVault = AesKeyVault(context)

  init {
    try {
      secretKey = this.keyStore.getEncodedKey()
    } catch (e: Exception) {
      Log.e("UserCredentialUtil ", e.message ?: "Exception")
    }
  }

  fun getPassword(): String {
    if (this.secretKey == null) {
      return ""
    }
    return try {
      this.cipher.decrypt(PreferenceHelper.getStringFromPreference(this.context, "ENCRYPTED_PASSWORD"),
          this.secretKey!!)
    } catch (e: Exception) {
      ""
    }
  }

  fun getUserName(): String {
    if (this.secretKey == null) {
      return ""
    }
    return try {
      this.cipher.decrypt(PreferenceHelper.getStringFromPreference(this.context, "ENCRYPTED_USER_NAME"),
          this.secretKey!!)
    } catch (e: Exception) {
      ""
    }
  }

  fun saveCredentials(
    userName: String,
    password: String
  ) {
    if (this.secretKey == null) {
      return
    }
    // Both values are encrypted before either is saved, so an encryption failure leaves the stored
    // pair unchanged.
    try {
      // Both values are encrypted before anything is stored
      val encryptedUserName = this.cipher.encrypt(userName, this.secretKey!!)
      val encryptedPassword = this.cipher.encrypt(password, this.secretKey!!)
      PreferenceHelper.saveInPreference(this.context,
          "ENCRYPTED_USER_NAME",
          encryptedUserName)
      PreferenceHelper.saveInPreference(this.context,
          "ENCRYPTED_PASSWORD",
          encryptedPassword)
    } catch (e: Exception) {
      Log.d(this.tag, e.localizedMessage ?: "Exception")
    }
  }

  /**
   * Kotlin runs init blocks and property initializers in source order, so tag is still unset while
   * the key is loaded; the first block logs with its own literal tag.
   */
  init {
    this.tag = CredentialStore::class.java.simpleName
  }
}
