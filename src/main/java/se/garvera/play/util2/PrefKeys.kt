/*
 * Holds the encrypted credential preference keys, visible only within this file.
 */
package se.garvera.play.util2

private const val passwordKey = "ENCRYPTED_PASSWORD"
private const val userNameKey = "ENCRYPTED_USER_NAME"
