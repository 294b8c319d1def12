package ai.digital.deploy.sql.gitops

import java.util

/**
 * GitOps Secret Repository Interface
 * Manages secrets stored per CI and entity type
 */
trait GitOpsSecretRepository {

  /**
   * Saves secrets for a CI
   * @param ciId The CI ID
   * @param entityType The entity type
   * @param secrets The secret values by key
   */
  def saveSecrets(ciId: Long, entityType: Char, secrets: util.Map[String, String]): Unit

  /**
   * Loads secrets for a CI
   * @param ciId The CI ID
   * @param entityType The entity type
   * @return Map of secret values by key
   */
  def loadSecrets(ciId: Long, entityType: Char): util.Map[String, String]

  /**
   * Deletes the secrets for a CI and entity type
   * @param ciId The CI ID
   * @param entityType The entity type
   * @return Number of entries deleted
   */
  def deleteSecrets(ciId: Long, entityType: Char): Int

  /**
   * Deletes all secrets for a CI
   * @param ciId The CI ID
   * @return Number of entries deleted
   */
  def deleteAllSecrets(ciId: Long): Int

  /**
   * Checks if a CI entity exists and returns its ciId.
   * @param ciPath The ci path
   * @return The ciId
   */
  def getCiIdByPath(ciPath: String): java.lang.Long
}
