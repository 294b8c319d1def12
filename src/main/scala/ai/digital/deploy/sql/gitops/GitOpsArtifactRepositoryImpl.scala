package ai.digital.deploy.sql.gitops

import java.nio.charset.StandardCharsets

import com.xebialabs.deployit.checksum.DefaultChecksumAlgorithmProviderFactory
import com.xebialabs.deployit.core.sql._
import com.xebialabs.deployit.core.sql.artifacts.ArtifactPinChecker
import com.xebialabs.deployit.sql.base.schema.CIS
import com.xebialabs.deployit.util.JavaCryptoUtils
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{ Autowired, Qualifier }
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.{ JdbcTemplate, RowMapper }
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

/**
 * Schema definitions for the GitOps artifacts table.
 */
object GitOpsArtifactsSchema {

  val tableName = TableName("XLD_GITOPS_ARTIFACTS")

  val ID = ColumnName("ID")
  val git_directory_id = ColumnName("git_directory_id")
  val ci_path = ColumnName("ci_path")
  val entity_type = ColumnName("entity_type")
  val filename = ColumnName("filename")
  val content_checksum = ColumnName("content_checksum")
  val artifact_path_hash = ColumnName("artifact_path_hash")

  /**
   * Generate an artifact path hash from git_directory_id + ci_path + filename.
   * Each part is prefixed with its length before the digest is taken.
   */
  def generateArtifactPathHash(gitDirectoryId: Long, ciPath: String, filename: String): String = {
    // Each part is prefixed with its length, so parts that join to the same text still hash
    // differently: ("ab","c") and ("a","bc") would both give "abc" without it. For example, 12,
    // "Applications/app" and "a.txt" become "2:1216:Applications/app5:a.txt".
    val lengthPrefixedKey = Seq(java.lang.Long.toString(gitDirectoryId), ciPath, filename)
      .map(v => v.length + ":" + v)
      .mkString
    val sha256Digest = DefaultChecksumAlgorithmProviderFactory.defaultComparisonAlgorithm.getMessageDigest
    sha256Digest.update(lengthPrefixedKey.getBytes(StandardCharsets.UTF_8))
    JavaCryptoUtils.digest(sha256Digest)
  }
}

// Storage table schemas used for artifact pin/reference checking.
private[gitops] object FileArtifacts {
  val tableName = TableName("XLD_FILE_ARTIFACTS")
  val ID = ColumnName("ID")
  val location = ColumnName("location")
}

private[gitops] object FileArtifactUsage {
  val tableName = TableName("XLD_FILE_ART_USAGE")
  val ci_id = ColumnName("ci_id")
  val artifact_id = ColumnName("artifact_id")
}

private[gitops] object DbArtifactUsage {
  val tableName = TableName("XLD_DB_ART_USAGE")
  val ci_id = ColumnName("ci_id")
  val artifact_id = ColumnName("artifact_id")
}

private[gitops] object DbArtifacts {
  val tableName = TableName("XLD_DB_ARTIFACTS")
  val ID = ColumnName("ID")
}

/**
 * SQL queries for GitOps artifacts, including queries against the artifact storage tables.
 */
trait GitOpsArtifactsQueries extends Queries {
  import GitOpsArtifactsSchema._

  val INSERT_ARTIFACT: String =
    sqlb"INSERT INTO $tableName ($git_directory_id, $ci_path, $entity_type, $filename, $content_checksum, $artifact_path_hash) VALUES (?, ?, ?, ?, ?, ?)"

  val UPDATE_ARTIFACT: String =
    sqlb"UPDATE $tableName SET $entity_type = ?, $content_checksum = ? WHERE $ID = ?"

  val SELECT_ARTIFACT_EXISTS: String =
    sqlb"SELECT $ID FROM $tableName WHERE $git_directory_id = ? AND $ci_path = ? AND $filename = ?"

  val SELECT_ALL_ARTIFACTS: String =
    sqlb"SELECT * FROM $tableName WHERE $git_directory_id = ?"

  val SELECT_ARTIFACTS_BY_TYPE: String =
    sqlb"SELECT * FROM $tableName WHERE $git_directory_id = ? AND $entity_type = ?"

  val SELECT_ARTIFACT_BY_KEY: String =
    sqlb"SELECT * FROM $tableName WHERE $git_directory_id = ? AND $ci_path = ? AND $filename = ?"

  val DELETE_ARTIFACT: String =
    sqlb"DELETE FROM $tableName WHERE $ID = ?"

  val DELETE_ALL_BY_GIT_DIR: String =
    sqlb"DELETE FROM $tableName WHERE $git_directory_id = ?"

  val DELETE_ALL_BY_CI_PATH: String =
    sqlb"DELETE FROM $tableName WHERE $git_directory_id = ? AND $ci_path = ?"

  val SELECT_CI_ID_BY_PATH: String =
    sqlb"SELECT ${CIS.ID} FROM ${CIS.tableName} WHERE ${CIS.path} = ?"

  val COUNT_BY_CHECKSUM: String =
    sqlb"SELECT COUNT(*) FROM $tableName WHERE $content_checksum = ?"

  val SELECT_CHECKSUMS_BY_GIT_DIR: String =
    // DISTINCT, because several files in one directory can share the same content checksum.
    sqlb"SELECT DISTINCT $content_checksum FROM $tableName WHERE $git_directory_id = ?"

  val SELECT_CHECKSUMS_BY_CI_PATH: String =
    sqlb"SELECT DISTINCT $content_checksum FROM $tableName WHERE $git_directory_id = ? AND $ci_path = ?"

  val SELECT_CHECKSUM_BY_ID: String =
    sqlb"SELECT $content_checksum FROM $tableName WHERE $ID = ?"

  // Storage location of the file artifact used by the CI at the given path.
  val SELECT_STORAGE_CHECKSUM_BY_CI_PATH: String =
    sqlb"""SELECT fa.${FileArtifacts.location}
          |FROM ${FileArtifacts.tableName} fa
          |INNER JOIN ${FileArtifactUsage.tableName} usg ON (fa.${FileArtifacts.ID} = usg.${FileArtifactUsage.artifact_id})
          |INNER JOIN ${CIS.tableName} ci ON (usg.${FileArtifactUsage.ci_id} = ci.${CIS.ID})
          |WHERE ci.${CIS.path} = ?"""

  // Database-backed deployments store the checksum (ID) directly in XLD_DB_ART_USAGE.artifact_id
  val SELECT_STORAGE_CHECKSUM_BY_CI_PATH_DB: String =
    sqlb"""SELECT dbu.${DbArtifactUsage.artifact_id}
          |FROM ${DbArtifactUsage.tableName} dbu
          |INNER JOIN ${CIS.tableName} ci ON (dbu.${DbArtifactUsage.ci_id} = ci.${CIS.ID})
          |WHERE ci.${CIS.path} = ?"""

  val EXISTS_BY_STORAGE_CHECKSUM: String =
    sqlb"SELECT COUNT(*) FROM ${FileArtifacts.tableName} WHERE ${FileArtifacts.location} = ?"

  val EXISTS_BY_STORAGE_CHECKSUM_DB: String =
    sqlb"SELECT COUNT(*) FROM ${DbArtifacts.tableName} WHERE ${DbArtifacts.ID} = ?"
}

/**
 * SQL-backed implementation of GitOpsArtifactRepository.
 * Also implements ArtifactPinChecker.
 */
@Component
@Transactional(value = "mainTransactionManager")
class GitOpsArtifactRepositoryImpl(
    @Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate
)(
    implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo
) extends GitOpsArtifactRepository with GitOpsArtifactsQueries with ArtifactPinChecker with Logging {

  private val artifactRowMapper: RowMapper[GitOpsArtifactRecord] = (rs: java.sql.ResultSet, _: Int) =>
    GitOpsArtifactRecord(
      id = rs.getLong("ID"),
      gitDirectoryId = rs.getLong("git_directory_id"),
      ciPath = rs.getString("ci_path"),
      entityType = rs.getString("entity_type").charAt(0),
      filename = rs.getString("filename"),
      contentChecksum = rs.getString("content_checksum"))

  override def saveArtifact(artifact: GitOpsArtifactRecord): java.lang.Long = {
    if (artifact == null) return null

    // Rows are keyed by (git_directory_id, ci_path, filename). An existing row is updated instead
    // of inserting a second one.
    val existingId = findExistingArtifactId(artifact.gitDirectoryId, artifact.ciPath, artifact.filename)

    // Only entity type and checksum change on update. ciPath and filename are not touched, so the
    // stored artifact_path_hash stays consistent with them.
    if (existingId != null) {
      jdbcTemplate.update(UPDATE_ARTIFACT,
        String.valueOf(artifact.entityType),
        artifact.contentChecksum,
        existingId)
      existingId
    } else {
      jdbcTemplate.update(INSERT_ARTIFACT,
        artifact.gitDirectoryId,
        artifact.ciPath,
        String.valueOf(artifact.entityType),
        artifact.filename,
        artifact.contentChecksum,
        GitOpsArtifactsSchema.generateArtifactPathHash(artifact.gitDirectoryId, artifact.ciPath, artifact.filename))
      // The insert does not return the generated ID, so the row is read back by its key. The
      // result is null if that lookup fails.
      findExistingArtifactId(artifact.gitDirectoryId, artifact.ciPath, artifact.filename)
    }
  }

  override def loadArtifacts(gitDirectoryId: Long): java.util.List[GitOpsArtifactRecord] = {
    try {
      jdbcTemplate.query(SELECT_ALL_ARTIFACTS, artifactRowMapper, java.lang.Long.valueOf(gitDirectoryId))
    } catch {
      // Any failure, including a mapping error, is logged and rethrown, so callers never take it for
      // a directory with no artifacts.
      case e: Exception =>
        logger.error(s"Error loading artifacts for gitDirectoryId=$gitDirectoryId", e)
        throw e
    }
  }

  override def loadArtifactsByRoot(gitDirectoryId: Long, entityType: Char): java.util.List[GitOpsArtifactRecord] = {
    try {
      jdbcTemplate.query(SELECT_ARTIFACTS_BY_TYPE, artifactRowMapper,
        java.lang.Long.valueOf(gitDirectoryId), String.valueOf(entityType))
    } catch {
      case e: Exception =>
        logger.error(s"Error loading artifacts for gitDirectoryId=$gitDirectoryId, entityType=$entityType", e)
        throw e
    }
  }

  override def findArtifact(gitDirectoryId: Long, ciPath: String, filename: String): GitOpsArtifactRecord = {
    try {
      val results = jdbcTemplate.query(SELECT_ARTIFACT_BY_KEY, artifactRowMapper,
        java.lang.Long.valueOf(gitDirectoryId), ciPath, filename)
      // Only the first match is returned. Null means no row; a query error is rethrown.
      if (results != null && !results.isEmpty) results.get(0) else null
    } catch {
      case e: Exception => throw e
    }
  }

  override def deleteArtifact(artifactId: Long): Boolean = {
    // True if at least one row was removed. False if the ID no longer exists.
    val rows = jdbcTemplate.update(DELETE_ARTIFACT, java.lang.Long.valueOf(artifactId))
    rows > 0
  }

  override def deleteAllArtifacts(gitDirectoryId: Long): Int = {
    jdbcTemplate.update(DELETE_ALL_BY_GIT_DIR, java.lang.Long.valueOf(gitDirectoryId))
  }

  override def deleteArtifactsByCiPath(gitDirectoryId: Long, ciPath: String): Int = {
    jdbcTemplate.update(DELETE_ALL_BY_CI_PATH, java.lang.Long.valueOf(gitDirectoryId), ciPath)
  }

  override def getCiIdByPath(ciPath: String): java.lang.Long = {
    // Ensure the path has a leading slash
    val normalizedPath = if (ciPath.startsWith("/")) ciPath else "/" + ciPath
    try {
      // Null is returned when no CI has this path. Several matching rows or a failed query throw.
      jdbcTemplate.queryForObject(SELECT_CI_ID_BY_PATH, classOf[java.lang.Long], normalizedPath)
    } catch {
      case _: EmptyResultDataAccessException => null
    }
  }

  /**
   * The count covers all git directories, so a checksum stays referenced while any directory still
   * lists it.
   */
  override def isReferencedByChecksum(checksum: String): Boolean = {
    if (checksum == null || checksum.isEmpty) return false
    try {
      // COUNT(*) is read as Number so that whatever numeric type the driver returns can be used.
      val n = jdbcTemplate.queryForObject(COUNT_BY_CHECKSUM, classOf[java.lang.Number], checksum)
      n != null && n.intValue() > 0
    } catch {
      // A query failure is rethrown, so a checksum that could not be counted is never reported as
      // unreferenced.
      case e: Exception =>
        logger.warn(s"isReferencedByChecksum failed for checksum=$checksum: ${e.getMessage}")
        throw e
    }
  }

  // ---- ArtifactPinChecker implementation ----

  /**
   * Delegates to [[isReferencedByChecksum]], which checks whether any row in
   * [[GitOpsArtifactsSchema.tableName]] carries this checksum.
   */
  override def isPinnedByExternalReference(checksum: String): Boolean =
    // A checksum is pinned if at least one GitOps artifact row holds it.
    isReferencedByChecksum(checksum)

  override def getChecksumsByGitDirectory(gitDirectoryId: Long): java.util.List[String] = {
    try {
      jdbcTemplate.queryForList(SELECT_CHECKSUMS_BY_GIT_DIR, classOf[String], java.lang.Long.valueOf(gitDirectoryId))
    } catch {
      case e: Exception =>
        logger.warn(s"getChecksumsByGitDirectory failed for gitDirectoryId=$gitDirectoryId: ${e.getMessage}")
        java.util.Collections.emptyList()
    }
  }

  override def getChecksumsByCiPath(gitDirectoryId: Long, ciPath: String): java.util.List[String] = {
    try {
      jdbcTemplate.queryForList(SELECT_CHECKSUMS_BY_CI_PATH, classOf[String],
        java.lang.Long.valueOf(gitDirectoryId), ciPath)
    } catch {
      case e: Exception =>
        logger.warn(s"getChecksumsByCiPath failed for gitDirectoryId=$gitDirectoryId ciPath=$ciPath: ${e.getMessage}")
        java.util.Collections.emptyList()
    }
  }

  override def getChecksumById(artifactId: Long): String = {
    try {
      // Null is returned for an unknown ID or a failed query.
      jdbcTemplate.queryForObject(SELECT_CHECKSUM_BY_ID, classOf[String], java.lang.Long.valueOf(artifactId))
    } catch {
      case _: Exception => null
    }
  }

  // ---- Storage lookups ----

  /**
   * Looks up the storage checksum of the artifact used by the CI at the given path,
   * first in the file artifact storage, then in the database artifact storage.
   *
   * Returns null when no checksum is found.
   */
  override def getStorageChecksumByCiPath(ciPath: String): String = {
    if (ciPath == null || ciPath.isEmpty) {
      null
    } else {
      // Ensure the path has a leading slash
      val normalizedPath = if (ciPath.charAt(0) != '/') "/" + ciPath else ciPath

      // Check XLD_FILE_ARTIFACTS usage
      try {
        // queryForObject throws when the path matches no row or more than one, so both cases fall
        // through to the DB-backed lookup.
        val location = jdbcTemplate.queryForObject(
          SELECT_STORAGE_CHECKSUM_BY_CI_PATH, classOf[String], normalizedPath)
        if (location != null) {
          // location has form xx/yy/zz/checksum
          val lastSlash = location.lastIndexOf('/')
          // If there is no slash, or the location ends with a slash, the whole location is
          // returned as the checksum.
          val checksum = if (lastSlash >= 0 && lastSlash < location.length - 1) location.substring(lastSlash + 1) else location
          return checksum
        }
      } catch {
        case _: Exception => // fall through to DB-backed check
      }

      // Check XLD_DB_ART_USAGE; artifact_id stores the checksum directly in this table
      try {
        // Zero or several matching rows throw here, and the method then returns null.
        val checksum = jdbcTemplate.queryForObject(
          SELECT_STORAGE_CHECKSUM_BY_CI_PATH_DB, classOf[String], normalizedPath)
        if (checksum != null && checksum.nonEmpty) return checksum
      } catch {
        case _: Exception => // not found
      }

      null
    }
  }

  /**
   * Check if an artifact with this checksum exists in file or database artifact storage.
   */
  override def existsByStorageChecksum(checksum: String): Boolean = {
    // The location needs the first six characters, so a shorter checksum would make substring
    // throw. It is rejected here instead, even though the DB-backed table could hold it.
    if (checksum == null || checksum.length < 6) {
      false
    } else {
      // Check XLD_FILE_ARTIFACTS; the location is derived from the checksum
      try {
        // The file storage location is three two-character folders and then the full checksum. For
        // example, "abcdef12" becomes "ab/cd/ef/abcdef12".
        val location = checksum.substring(0, 2) + "/" + checksum.substring(2, 4) + "/" +
          checksum.substring(4, 6) + "/" + checksum
        val count = jdbcTemplate.queryForObject(
          EXISTS_BY_STORAGE_CHECKSUM, classOf[java.lang.Number], location)
        if (count != null && count.intValue() > 0) return true
      } catch {
        case _: Exception => // fall through to DB-backed check
      }

      // Check XLD_DB_ARTIFACTS
      try {
        val count = jdbcTemplate.queryForObject(
          EXISTS_BY_STORAGE_CHECKSUM_DB, classOf[java.lang.Number], checksum)
        count != null && count.intValue() > 0
      } catch {
        case _: Exception => false
      }
    }
  }

  private def findExistingArtifactId(gitDirectoryId: Long, ciPath: String, filename: String): java.lang.Long = {
    try {
      jdbcTemplate.queryForObject(SELECT_ARTIFACT_EXISTS, classOf[java.lang.Long],
        java.lang.Long.valueOf(gitDirectoryId), ciPath, filename)
    } catch {
      case _: Exception => null
    }
  }
}
