package ai.digital.deploy.sql.gitops

/**
 * Tracks a deployed artifact within a git directory.
 */
case class GitOpsArtifactRecord(
  id: java.lang.Long = null,
  gitDirectoryId: Long,
  ciPath: String,
  entityType: Char,
  filename: String,
  contentChecksum: String
)
