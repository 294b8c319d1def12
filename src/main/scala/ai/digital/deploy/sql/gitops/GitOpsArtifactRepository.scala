package ai.digital.deploy.sql.gitops

import java.util

/**
 * GitOps Artifact Repository Interface
 * Tracks deployed artifacts per git directory.
 */
trait GitOpsArtifactRepository {

  /**
   * Saves a new artifact record
   * @param artifact The record to save
   * @return The generated ID
   */
  def saveArtifact(artifact: GitOpsArtifactRecord): java.lang.Long

  /**
   * Loads all artifact records for a git directory
   * @param gitDirectoryId The git directory ID
   * @return List of artifact records
   */
  def loadArtifacts(gitDirectoryId: Long): util.List[GitOpsArtifactRecord]

  /**
   * Loads artifact records for a git directory filtered by entity type
   * @param gitDirectoryId The git directory ID
   * @param entityType The entity type to filter by
   * @return List of artifact records
   */
  def loadArtifactsByRoot(gitDirectoryId: Long, entityType: Char): util.List[GitOpsArtifactRecord]

  /**
   * Finds a specific artifact record by ciPath and filename within a git directory
   * @param gitDirectoryId The git directory ID
   * @param ciPath The ci path
   * @param filename The filename
   * @return The artifact record or null if not found
   */
  def findArtifact(gitDirectoryId: Long, ciPath: String, filename: String): GitOpsArtifactRecord

  /**
   * Deletes an artifact record by ID
   * @param artifactId The artifact ID
   */
  def deleteArtifact(artifactId: Long): Boolean

  /**
   * Deletes all artifact records for a git directory
   * @param gitDirectoryId The git directory ID
   * @return Number of records deleted
   */
  def deleteAllArtifacts(gitDirectoryId: Long): Int

  /**
   * Deletes all artifact records for a specific ciPath within a git directory
   * @param gitDirectoryId The git directory ID
   * @param ciPath The ci path
   * @return Number of records deleted
   */
  def deleteArtifactsByCiPath(gitDirectoryId: Long, ciPath: String): Int

  /**
   * Checks if a CI entity exists and returns its ciId.
   * @param ciPath The ci path
   * @return The ciId
   */
  def getCiIdByPath(ciPath: String): java.lang.Long

  /**
   * Checks if a checksum is still referenced by any artifact record
   * @param checksum The content checksum to check
   * @return true if any artifact references this checksum
   */
  def isReferencedByChecksum(checksum: String): Boolean

  /**
   * Returns all distinct content checksums for a git directory
   * @param gitDirectoryId The git directory ID
   * @return List of checksums
   */
  def getChecksumsByGitDirectory(gitDirectoryId: Long): util.List[String]

  /**
   * Returns all distinct content checksums for a specific ciPath within a git directory
   * @param gitDirectoryId The git directory ID
   * @param ciPath The ci path
   * @return List of checksums
   */
  def getChecksumsByCiPath(gitDirectoryId: Long, ciPath: String): util.List[String]

  /**
   * Returns the content checksum for a specific artifact by ID
   * @param artifactId The artifact ID
   * @return The content checksum or null if not found
   */
  def getChecksumById(artifactId: Long): String

  /**
   * Returns the storageChecksum for a ciPath.
   * @param ciPath The ci path
   * @return The storageChecksum or null if not found
   */
  def getStorageChecksumByCiPath(ciPath: String): String

  /**
   * Checks if a storageChecksum exists in any artifact.
   * @param checksum The storageChecksum to check
   * @return true if any artifact has this storageChecksum
   */
  def existsByStorageChecksum(checksum: String): Boolean
}
