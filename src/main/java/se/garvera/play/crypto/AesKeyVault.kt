/*
 * Keeps one 256-bit AES key per install, stored in shared preferences only in wrapped form: it is
 * RSA-encrypted with a key pair that lives in the Android key store under the alias "gsoplay.key".
 * Construction opens the key store and creates the RSA pair if it is absent. It then either
 * unwraps the saved key, or generates, wraps and saves a new one. The raw key bytes are kept in
 * memory and handed out by getEncodedKey, and any failure along the way leaves them null.
 */
package se.garvera.play.crypto

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import se.garvera.play.util2.PreferenceHelper

class AesKeyVault(private val context: Context) {
  private val tag = AesKeyVault::class.java.simpleName
  /**
   * Assigned first in init, and every other method reads it, so no method may run before
   * loadKeyStore returns.
   */
  private lateinit var keyStore: KeyStore
  /**
   * Null until init finishes, and stays null if any step throws; getEncodedKey then returns that
   * null.
   */
  private var encodedKey: ByteArray? = null;

  init {
    // Order matters: the key pair must exist before loadOrCreateAesKey runs, because both wrapping
    // and unwrapping fetch its entry.
    try {
      keyStore = loadKeyStore()
      ensureKeyPair("gsoplay.key")
      encodedKey = loadOrCreateAesKey().encoded
    } catch (e: Exception) {
      // Every failure, including a missing or wrong-typed key entry, is only logged at debug
      // level, and the object is still built.
      Log.d(tag, e.message.toString())
    }
  }

  @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
  private fun loadKeyStore(): KeyStore {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    // The Android key store takes no stream or password, so loading with null just makes its
    // entries readable.
    keyStore.load(null)
    return keyStore
  }

  @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
  private fun createRsaKeyPair(alias: String): KeyPair {
    // Generating through the "AndroidKeyStore" provider saves the pair under the alias as a side
    // effect, so the returned KeyPair need not be kept.
    val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
    // Devices before API 23 lack KeyGenParameterSpec and use the older self-signed certificate
    // spec instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      configureKeySpecApi23(keyPairGenerator, alias)
    } else {
      configureKeySpecLegacy(keyPairGenerator, alias)
    }
    return keyPairGenerator.generateKeyPair()
  }

  @Throws(NoSuchAlgorithmException::class)
  private fun generateAesKey(): SecretKey {
    // No provider is named, so the key comes from a software provider and its encoded bytes can be
    // read; 256 bits gives 32 bytes.
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
    keyGenerator.init(256)
    return keyGenerator.generateKey()
  }

  private fun getPrivateKeyEntry(): KeyStore.PrivateKeyEntry {
    // Throws if the alias is missing or holds another kind of entry; callers leave that to the
    // catch in init.
    return keyStore.getEntry("gsoplay.key", null) as KeyStore.PrivateKeyEntry
  }

  @Throws(Exception::class)
  private fun loadOrCreateAesKey(): SecretKey {
    // The empty default means a first run, or cleared preferences, leads into the create branch.
    val base64EncodedKey = PreferenceHelper.getStringFromPreferenceWithDefault(context, "se.garvera.play.aeskey", "")

    if (base64EncodedKey.isNullOrEmpty()) {
      val secretKey = generateAesKey()
      storeWrappedKey(secretKey)
      return secretKey
    }

    // The stored AES key is wrapped with the RSA key pair from the Android key store
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.DECRYPT_MODE, getPrivateKeyEntry().privateKey)
    // Unwrapping needs the private key, which stays inside the key store; readBytes reads to the
    // end of the stream so that the cipher's final step runs and emits the data.
    val data = CipherInputStream(ByteArrayInputStream(Base64.decode(base64EncodedKey, Base64.DEFAULT)), cipher).readBytes()

    // The unwrapped bytes are used as the AES key as they are, so they must be the 32 bytes that
    // storeWrappedKey wrote.
    return SecretKeySpec(data, KeyProperties.KEY_ALGORITHM_AES)
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Throws(InvalidAlgorithmParameterException::class)
  private fun configureKeySpecApi23(generator: KeyPairGenerator, alias: String) {
    // ECB and PKCS1 padding are the only mode and padding allowed, matching the
    // "RSA/ECB/PKCS1Padding" transformation used to wrap and unwrap.
    val spec = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
      .build()
    generator.initialize(spec)
  }

  @Throws(InvalidAlgorithmParameterException::class)
  private fun configureKeySpecLegacy(generator: KeyPairGenerator, alias: String) {
    // The self-signed certificate is valid from now for 30 years; serial 1 and a CN built from the
    // alias fill the fields the legacy spec requires.
    val start = Calendar.getInstance()
    val end = Calendar.getInstance()
    end.add(Calendar.YEAR, 30)
    val spec = KeyPairGeneratorSpec.Builder(context)
      .setAlias(alias)
      .setSerialNumber(BigInteger.ONE)
      .setSubject(X500Principal("CN=$alias CA Certificate"))
      .setStartDate(start.time)
      .setEndDate(end.time)
      .build()
    generator.initialize(spec)
  }

  private fun ensureKeyPair(alias: String) {
    // Creates only when absent, so an existing pair, and with it any key already wrapped, survives
    // across runs.
    if (!keyStore.containsAlias(alias)) {
      createRsaKeyPair(alias)
    }
  }

  @Throws(Exception::class)
  private fun storeWrappedKey(key: SecretKey) {
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    // Wrapping uses the public key from the entry's certificate, so only the key store's private
    // key can undo it.
    cipher.init(Cipher.ENCRYPT_MODE, getPrivateKeyEntry().certificate.publicKey)
    val output = ByteArrayOutputStream()
    val cos = CipherOutputStream(output, cipher)
    cos.write(key.encoded)
    // Closing runs the cipher's final step, and RSA emits all its output there, so without close
    // the buffer would stay empty.
    cos.close()
    // Base64.DEFAULT adds line breaks, which the DEFAULT decode in loadOrCreateAesKey accepts.
    val data = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
    PreferenceHelper.saveInPreference(context, "se.garvera.play.aeskey", data)
  }

  /**
   * Returns null when init failed; otherwise it returns the held array itself, not a copy.
   */
  fun getEncodedKey(): ByteArray? {
    return encodedKey
  }
}
