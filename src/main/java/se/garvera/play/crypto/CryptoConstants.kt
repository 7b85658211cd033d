/*
 * Declares file-private key size, preference name and key alias values.
 */
package se.garvera.play.crypto

private const val keySize = 256
private const val aesKeyPrefName = "se.garvera.play.aeskey"
private const val keyAliasName = "gsoplay.key"
