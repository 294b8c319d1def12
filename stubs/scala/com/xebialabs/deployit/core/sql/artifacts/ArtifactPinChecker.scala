// Stand-in for the server's trait that asks whether a stored artifact's checksum is still in use.
package com.xebialabs.deployit.core.sql.artifacts

trait ArtifactPinChecker {
  def isPinnedByExternalReference(checksum: String): Boolean
}
