// Stand-in for the server's password encrypter: AES-GCM with a key made once per process (the server's
// keystore is not rebuilt). Encrypted values carry the marker prefix.
package com.xebialabs.deployit.util

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.{ Cipher, KeyGenerator, SecretKey }

class PasswordEncrypter private (key: SecretKey) {
  import PasswordEncrypter._

  /** Encrypts a plain value; a marked value is returned as it is once it decrypts. */
  def ensureEncrypted(value: String): String =
    if (value.startsWith(Marker)) { decrypt(value); value } else encrypt(value)

  /** Decrypts a marked value; an unmarked value is returned as it is. */
  def ensureDecrypted(value: String): String = if (value.startsWith(Marker)) decrypt(value) else value

  private def encrypt(value: String): String = {
    val iv = new Array[Byte](IvLength)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance(Transformation)
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TagBits, iv))
    Marker + Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)))
  }

  private def decrypt(value: String): String = try {
    val bytes = Base64.getDecoder.decode(value.substring(Marker.length))
    val cipher = Cipher.getInstance(Transformation)
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TagBits, bytes, 0, IvLength))
    new String(cipher.doFinal(bytes, IvLength, bytes.length - IvLength), StandardCharsets.UTF_8)
  } catch {
    case e: Exception =>
      throw new IllegalStateException("Value carries the encryption marker but does not decrypt", e)
  }
}

object PasswordEncrypter {
  private val Marker = "{aes}"
  private val Transformation = "AES/GCM/NoPadding"
  private val IvLength = 12
  private val TagBits = 128
  private val random = new SecureRandom()
  private lazy val instance = {
    val generator = KeyGenerator.getInstance("AES")
    generator.init(256)
    new PasswordEncrypter(generator.generateKey())
  }

  def getInstance(): PasswordEncrypter = instance
}
