// Stand-in for the server's checksum algorithm factory: the comparison algorithm is SHA-256.
package com.xebialabs.deployit.checksum

import java.security.MessageDigest

object DefaultChecksumAlgorithmProviderFactory {
  object defaultComparisonAlgorithm {
    def getMessageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
  }
}
