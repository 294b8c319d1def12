/*
 * Stores named secret strings for a CI id and a one-character entity type in one table, and looks
 * up CI ids by path. The schema object names the table and columns, the queries trait builds SQL
 * from those names, and the repository runs it through the main JdbcTemplate under the main
 * transaction manager. Saving encrypts each value, then counts matching rows to choose update or
 * insert, so ci_id, name and entity_type together pick one secret. Loading decrypts values where
 * it can, and both deletes return the number of rows removed.
 */
package ai.digital.deploy.sql.gitops

import com.xebialabs.deployit.core.sql.{ColumnName, Queries, SchemaInfo, TableName}
import com.xebialabs.deployit.sql.base.schema.CIS
import com.xebialabs.deployit.util.PasswordEncrypter
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import java.util
import scala.jdk.CollectionConverters._

object GitOpsSecretsSchema {
  val tableName = TableName("XLD_GITOPS_SECRETS")
  
  val ci_id = ColumnName("ci_id")
  val name = ColumnName("name")
  val entity_type = ColumnName("entity_type")
  val secret_value = ColumnName("secret_value")
}

trait GitOpsSecretsQueries extends Queries {
  import GitOpsSecretsSchema._

  val INSERT_SECRET =
    sqlb"INSERT INTO $tableName ($ci_id, $name, $entity_type, $secret_value) VALUES (?, ?, ?, ?)"
  
  /**
   * The value comes first here but last in INSERT_SECRET, so argument order in saveSecrets must
   * follow each statement.
   */
  val UPDATE_SECRET =
    sqlb"UPDATE $tableName SET $secret_value = ? WHERE $ci_id = ? AND $name = ? AND $entity_type = ?"
  
  /**
   * saveSecrets uses this count to choose between UPDATE_SECRET and INSERT_SECRET.
   */
  val SELECT_SECRET_EXISTS =
    sqlb"SELECT COUNT(*) FROM $tableName WHERE $ci_id = ? AND $name = ? AND $entity_type = ?"
  
  val SELECT_SECRETS =
    sqlb"SELECT $name, $secret_value FROM $tableName WHERE $ci_id = ? AND $entity_type = ?"
  
  val DELETE_SECRETS_BY_TYPE =
    sqlb"DELETE FROM $tableName WHERE $ci_id = ? AND $entity_type = ?"
  
  val DELETE_ALL_SECRETS =
    sqlb"DELETE FROM $tableName WHERE $ci_id = ?"
  
  // Query to find CI ID by path
  val SELECT_CI_ID_BY_PATH =
    // Matches the stored path exactly, so getCiIdByPath adds a leading slash before binding it.
    sqlb"SELECT ${CIS.ID} FROM ${CIS.tableName} WHERE ${CIS.path} = ?"
}

/**
 * Repository implementation for storing and retrieving GitOps secrets.
 * 
 * Uses a database table (XLD_GITOPS_SECRETS) for storage.
 * Secrets are stored encrypted using XL Deploy's PasswordEncrypter.
 */
@Component
@Transactional(value = "mainTransactionManager")
class GitOpsSecretRepositoryImpl(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                                (implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo)
  extends GitOpsSecretRepository
  with GitOpsSecretsQueries
  with Logging {

  /**
   * A null or empty map writes nothing. For ciId 5, type 'D' and {"token" -> "abc", "x" -> ""},
   * only "token" is written, bound as ciId 5 and type "D".
   */
  override def saveSecrets(ciId: Long, entityType: Char, secrets: util.Map[String, String]): Unit = {
    if (secrets == null || secrets.isEmpty) return
    
    val encrypter = PasswordEncrypter.getInstance()
    val entityTypeStr = String.valueOf(entityType)
    
    for ((name, plainValue) <- secrets.asScala) {
      // Skip null or empty values
      if (plainValue != null && !plainValue.isEmpty) {
        // If ensureEncrypted throws IllegalStateException, the raw value is stored instead of
        // aborting the whole save.
        val encryptedValue = try {
          encrypter.ensureEncrypted(plainValue)
        } catch {
          case _: IllegalStateException =>
            // Value appears encoded but could not be verified; store as-is
            logger.debug(s"Value for '$name' appears encoded but could not be verified; storing as-is")
            plainValue
        }
        
        // Check if secret already exists
        val count: Integer = jdbcTemplate.queryForObject(SELECT_SECRET_EXISTS, classOf[Integer], ciId, name, entityTypeStr)
        
        // A null count is treated like zero, so the secret is inserted.
        if (count != null && count > 0) {
          // Update existing secret
          jdbcTemplate.update(UPDATE_SECRET, encryptedValue, ciId, name, entityTypeStr)
        } else {
          // Insert new secret
          jdbcTemplate.update(INSERT_SECRET, ciId, name, entityTypeStr, encryptedValue)
        }
      } else {
        logger.debug(s"Skipping empty/null secret value for key '$name' (ciId=$ciId, type=$entityTypeStr)")
      }
    }
  }

  /**
   * With no rows this returns Collections.emptyMap, which rejects puts. Otherwise it returns a new
   * HashMap. Rows whose stored value is null or empty are left out.
   */
  override def loadSecrets(ciId: Long, entityType: Char): util.Map[String, String] = {
    val entityTypeStr = String.valueOf(entityType)
    val encrypter = PasswordEncrypter.getInstance()
    
    val rows = jdbcTemplate.queryForList(SELECT_SECRETS, ciId, entityTypeStr)
    
    if (rows.isEmpty) {
      util.Collections.emptyMap()
    } else {
      val result = new util.HashMap[String, String]()
      for (row <- rows.asScala) {
        // Values are read by column label, so these keys must match the names selected in
        // SELECT_SECRETS.
        val name = row.get("name").asInstanceOf[String]
        val encryptedValue = row.get("secret_value").asInstanceOf[String]
        
        if (encryptedValue != null && !encryptedValue.isEmpty) {
          try {
            val decryptedValue = encrypter.ensureDecrypted(encryptedValue)
            result.put(name, decryptedValue)
          } catch {
            // Any decryption failure returns the stored string unchanged rather than failing the
            // load.
            case _: Exception =>
              // Value might not be encrypted; return it as-is
              logger.debug(s"Could not decrypt stored value for '$name'; returning as-is")
              result.put(name, encryptedValue)
          }
        }
      }
      result
    }
  }

  /**
   * Removes secrets of one entity type only and returns how many rows were deleted, or 0 when none
   * match.
   */
  override def deleteSecrets(ciId: Long, entityType: Char): Int = {
    jdbcTemplate.update(DELETE_SECRETS_BY_TYPE, ciId, String.valueOf(entityType))
  }

  /**
   * Removes secrets of every entity type for the CI.
   */
  override def deleteAllSecrets(ciId: Long): Int = {
    jdbcTemplate.update(DELETE_ALL_SECRETS, ciId)
  }

  override def getCiIdByPath(ciPath: String): java.lang.Long = {
    // "Applications/app" becomes "/Applications/app", and "/Applications/app" is kept as is.
    val normalizedPath = if (ciPath.startsWith("/")) ciPath else "/" + ciPath
    try {
      jdbcTemplate.queryForObject(SELECT_CI_ID_BY_PATH, classOf[java.lang.Long], normalizedPath)
    } catch {
      // Returns null when no CI has the path, which is why the result is a boxed Long.
      case _: EmptyResultDataAccessException => null
    }
  }
}
