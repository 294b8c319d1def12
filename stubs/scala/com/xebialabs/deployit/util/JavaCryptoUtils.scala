// Stand-in for the server's crypto helpers: the lower-case hex of a digest.
package com.xebialabs.deployit.util

import java.security.MessageDigest
import java.util.HexFormat

object JavaCryptoUtils {
  def digest(messageDigest: MessageDigest): String = HexFormat.of().formatHex(messageDigest.digest())
}
