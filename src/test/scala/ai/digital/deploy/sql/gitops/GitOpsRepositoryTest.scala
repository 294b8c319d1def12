/*
 * Checks the GitOps artifact and secret repositories against a fresh H2 database per test. Each
 * instance builds its own context from GitOpsExampleConfig, reaches the repositories through their
 * holders and the raw tables through the JdbcTemplate bean. Rows are set up either through the
 * repositories or by plain SQL into the server tables, and checked both ways; the context is
 * closed after every test.
 */
package ai.digital.deploy.sql.gitops

import com.xebialabs.deployit.core.sql.artifacts.ArtifactPinChecker
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.HexFormat
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterEach, Test }
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.dao.DataAccessException
import org.springframework.jdbc.core.JdbcTemplate

import scala.jdk.CollectionConverters._

class GitOpsRepositoryTest {
  /**
   * JUnit Jupiter makes a new instance per test method by default, and with unique database names
   * each test gets an empty database.
   */
  private val context = new AnnotationConfigApplicationContext(classOf[GitOpsExampleConfig])
  private val jdbc = context.getBean("mainJdbcTemplate", classOf[JdbcTemplate])
  private val artifacts = GitOpsArtifactRepositoryHolder.getRepository
  private val secrets = GitOpsSecretRepositoryHolder.getRepository

  @AfterEach
  def close(): Unit = context.close()

  /**
   * Defaults entity type 'A' and checksum "c1"; returns the id the repository assigns.
   */
  private def save(dir: Long, ciPath: String, filename: String, entityType: Char = 'A', checksum: String = "c1") =
    artifacts.saveArtifact(GitOpsArtifactRecord(gitDirectoryId = dir, ciPath = ciPath, entityType = entityType,
      filename = filename, contentChecksum = checksum))

  /**
   * Tests pass stored paths with a leading slash, as the CI lookups must match them.
   */
  private def addCi(id: Long, path: String): Unit = jdbc.update("INSERT INTO XLD_CIS (ID, path) VALUES (?, ?)", id, path)

  @Test
  def saveArtifactInsertsThenUpdatesTheSameRow(): Unit = {
    val id = save(1, "Applications/app", "a.txt")
    assertNotNull(id)
    assertEquals(GitOpsArtifactsSchema.generateArtifactPathHash(1, "Applications/app", "a.txt"),
      jdbc.queryForObject("SELECT artifact_path_hash FROM XLD_GITOPS_ARTIFACTS WHERE ID = ?", classOf[String], id))

    // Same directory, path and filename hit the same row: the id stays, while entity type and
    // checksum are overwritten.
    assertEquals(id, save(1, "Applications/app", "a.txt", 'E', "c2"))
    assertEquals(List(GitOpsArtifactRecord(id, 1, "Applications/app", 'E', "a.txt", "c2")), artifacts.loadArtifacts(1).asScala.toList)
    assertNull(artifacts.saveArtifact(null))
  }

  @Test
  def artifactPathHashIsSha256OfTheLengthPrefixedParts(): Unit = {
    // Each part is prefixed by its length and a colon: 12 gives "2:12", "Applications/app" gives
    // "16:Applications/app", "a.txt" gives "5:a.txt", and the joined text is hashed to lower-case
    // hex.
    val digest = MessageDigest.getInstance("SHA-256").digest("2:1216:Applications/app5:a.txt".getBytes(StandardCharsets.UTF_8))
    assertEquals(HexFormat.of().formatHex(digest), GitOpsArtifactsSchema.generateArtifactPathHash(12, "Applications/app", "a.txt"))
    // Without the prefixes both would hash "1abc"; with them the inputs are "1:12:ab1:c" and
    // "1:11:a2:bc".
    assertNotEquals(GitOpsArtifactsSchema.generateArtifactPathHash(1, "ab", "c"), GitOpsArtifactsSchema.generateArtifactPathHash(1, "a", "bc"))
  }

  @Test
  def readsFilterByDirectoryTypeAndKey(): Unit = {
    val app = save(1, "Applications/app", "a.txt", 'A')
    save(1, "Environments/dev", "dev.yaml", 'E')
    save(2, "Applications/app", "a.txt", 'A')

    assertEquals(2, artifacts.loadArtifacts(1).size)
    // Directory 2's identical path is excluded, and the entity type narrows directory 1 to one
    // row.
    assertEquals(List("Environments/dev"), artifacts.loadArtifactsByRoot(1, 'E').asScala.map(_.ciPath).toList)
    assertEquals(app, artifacts.findArtifact(1, "Applications/app", "a.txt").id)
    assertNull(artifacts.findArtifact(1, "Applications/app", "b.txt"))
  }

  @Test
  def deletesCountTheirRowsAndLeaveOtherDirectoriesAlone(): Unit = {
    val id = save(1, "Applications/app", "a.txt")
    assertTrue(artifacts.deleteArtifact(id))
    assertFalse(artifacts.deleteArtifact(id))

    save(1, "Applications/app", "a.txt")
    save(1, "Applications/app", "b.txt")
    save(1, "Environments/dev", "dev.yaml")
    save(2, "Applications/app", "a.txt")
    // Removes a.txt and b.txt under that path in directory 1 only; dev.yaml is left for
    // deleteAllArtifacts, and directory 2 keeps its row.
    assertEquals(2, artifacts.deleteArtifactsByCiPath(1, "Applications/app"))
    assertEquals(1, artifacts.deleteAllArtifacts(1))
    assertEquals(1, artifacts.loadArtifacts(2).size)
  }

  @Test
  def ciIdIsFoundWithOrWithoutTheLeadingSlash(): Unit = {
    addCi(7, "/Applications/app")
    // Both repositories share the lookup; the stored path "/Applications/app" is found from either
    // form.
    for (repository <- Seq[String => java.lang.Long](artifacts.getCiIdByPath, secrets.getCiIdByPath)) {
      assertEquals(7L, repository("Applications/app"))
      assertEquals(7L, repository("/Applications/app"))
      assertNull(repository("Applications/other"))
    }
  }

  @Test
  def checksumReferencesSpanAllDirectories(): Unit = {
    val id = save(1, "Applications/app", "a.txt", checksum = "shared")
    save(1, "Applications/app", "b.txt", checksum = "shared")
    save(1, "Environments/dev", "dev.yaml", checksum = "env")
    save(2, "Applications/app", "a.txt", checksum = "other")

    // Two files share "shared", yet the result holds it once, so the checksums come back without
    // duplicates.
    assertEquals(Set("shared", "env"), artifacts.getChecksumsByGitDirectory(1).asScala.toSet)
    assertEquals(2, artifacts.getChecksumsByGitDirectory(1).size)
    assertEquals(List("shared"), artifacts.getChecksumsByCiPath(1, "Applications/app").asScala.toList)
    assertEquals("shared", artifacts.getChecksumById(id))

    val pinChecker = context.getBean(classOf[ArtifactPinChecker])
    // "other" lives only in directory 2, so these lookups are not limited to one directory.
    assertTrue(artifacts.isReferencedByChecksum("other"))
    assertTrue(pinChecker.isPinnedByExternalReference("other"))
    assertFalse(artifacts.isReferencedByChecksum("gone"))
    assertFalse(artifacts.isReferencedByChecksum(""))
    assertFalse(pinChecker.isPinnedByExternalReference(null))

    // A count that fails is not an unpinned checksum.
    jdbc.execute("DROP TABLE XLD_GITOPS_ARTIFACTS")
    assertThrows(classOf[DataAccessException], () => pinChecker.isPinnedByExternalReference("other"))
  }

  @Test
  def storageChecksumComesFromFileStorageThenDatabaseStorage(): Unit = {
    addCi(1, "/Applications/file")
    addCi(2, "/Applications/db")
    jdbc.update("INSERT INTO XLD_FILE_ARTIFACTS (ID, location) VALUES (10, 'ab/cd/ef/abcdef12')")
    jdbc.update("INSERT INTO XLD_FILE_ART_USAGE (ci_id, artifact_id) VALUES (1, 10)")
    jdbc.update("INSERT INTO XLD_DB_ARTIFACTS (ID) VALUES ('123456db'), ('abcde')")
    jdbc.update("INSERT INTO XLD_DB_ART_USAGE (ci_id, artifact_id) VALUES (2, '123456db'), (1, 'abcde')")

    // CI 1 has both a file-storage row and a database-storage row; the file location's last
    // segment wins, while CI 2 falls back to its database artifact id.
    assertEquals("abcdef12", artifacts.getStorageChecksumByCiPath("Applications/file"))
    assertEquals("123456db", artifacts.getStorageChecksumByCiPath("/Applications/db"))
    assertNull(artifacts.getStorageChecksumByCiPath("Applications/none"))

    assertTrue(artifacts.existsByStorageChecksum("abcdef12"))
    assertTrue(artifacts.existsByStorageChecksum("123456db"))
    assertFalse(artifacts.existsByStorageChecksum("fedcba98"))
    // The "abcde" database artifact row exists and is used by CI 1, yet the test expects false.
    assertFalse(artifacts.existsByStorageChecksum("abcde"))
  }

  @Test
  def secretsAreStoredEncryptedAndLoadedPlain(): Unit = {
    // The stored column must differ from the plain text, and the empty value does not come back on
    // load.
    secrets.saveSecrets(1, 'A', Map("password" -> "s3cret", "empty" -> "").asJava)
    val stored = jdbc.queryForObject("SELECT secret_value FROM XLD_GITOPS_SECRETS WHERE ci_id = 1 AND name = 'password'", classOf[String])
    assertNotEquals("s3cret", stored)
    assertEquals(Map("password" -> "s3cret"), secrets.loadSecrets(1, 'A').asScala.toMap)

    // The second save replaces the first map; a value that carries the encryption marker but is
    // not ciphertext round-trips unchanged rather than failing.
    secrets.saveSecrets(1, 'A', Map("password" -> "changed", "forged" -> "{aes}bm90IGVuY3J5cHRlZA==").asJava)
    assertEquals(Map("password" -> "changed", "forged" -> "{aes}bm90IGVuY3J5cHRlZA=="), secrets.loadSecrets(1, 'A').asScala.toMap)
  }

  @Test
  def secretsAreDeletedByEntityTypeThenAll(): Unit = {
    secrets.saveSecrets(1, 'A', Map("user" -> "admin", "password" -> "s3cret").asJava)
    secrets.saveSecrets(1, 'E', Map("token" -> "t0ken").asJava)

    // Counts only the two 'A' rows, leaving the 'E' token for deleteAllSecrets.
    assertEquals(2, secrets.deleteSecrets(1, 'A'))
    assertEquals(Map("token" -> "t0ken"), secrets.loadSecrets(1, 'E').asScala.toMap)
    assertEquals(1, secrets.deleteAllSecrets(1))
    assertTrue(secrets.loadSecrets(1, 'E').isEmpty)
  }
}
