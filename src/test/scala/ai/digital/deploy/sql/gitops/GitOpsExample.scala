/*
 * Starts a Spring context over a throwaway H2 database, saves two artifact records and one set of
 * secrets through the GitOps repositories, and prints what loads back. GitOpsExampleConfig
 * supplies the database, a JdbcTemplate, a SchemaInfo and a transaction manager. The repositories
 * are reached through their holders only after the context has started, and the context is closed
 * on the way out even if a call throws.
 */
package ai.digital.deploy.sql.gitops

import com.xebialabs.deployit.core.sql.SchemaInfo
import javax.sql.DataSource
import org.springframework.context.annotation.{ AnnotationConfigApplicationContext, Bean, ComponentScan, Configuration }
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.jdbc.datasource.embedded.{ EmbeddedDatabaseBuilder, EmbeddedDatabaseType }
import org.springframework.transaction.annotation.EnableTransactionManagement

/**
 * Does the server's part: scans the package and hands the components the server's three beans,
 * over an in-memory H2 database made from the project's schema and the stubs' server tables.
 */
@Configuration
@EnableTransactionManagement
@ComponentScan(Array("ai.digital.deploy.sql.gitops"))
class GitOpsExampleConfig {

  /**
   * generateUniqueName gives each context its own database, so every run or test starts empty; the
   * scripts run in the order listed, server tables before the GitOps schema.
   */
  @Bean
  def mainDataSource: DataSource = new EmbeddedDatabaseBuilder()
    .generateUniqueName(true)
    .setType(EmbeddedDatabaseType.H2)
    .addScripts("server-tables.sql", "gitops-schema.sql")
    .build()

  @Bean
  def mainJdbcTemplate(dataSource: DataSource): JdbcTemplate = new JdbcTemplate(dataSource)

  @Bean
  def mainSchema: SchemaInfo = new SchemaInfo

  @Bean
  def mainTransactionManager(dataSource: DataSource): DataSourceTransactionManager =
    new DataSourceTransactionManager(dataSource)
}

object GitOpsExample {
  def main(args: Array[String]): Unit = {
    val context = new AnnotationConfigApplicationContext(classOf[GitOpsExampleConfig])
    try {
      val artifacts = GitOpsArtifactRepositoryHolder.getRepository
      // Both records go to directory 1, so the single load below prints them together.
      artifacts.saveArtifact(GitOpsArtifactRecord(gitDirectoryId = 1, ciPath = "Applications/app",
        entityType = 'A', filename = "deployit-manifest.xml", contentChecksum = "3f2a9c"))
      artifacts.saveArtifact(GitOpsArtifactRecord(gitDirectoryId = 1, ciPath = "Environments/dev",
        entityType = 'E', filename = "dev.yaml", contentChecksum = "b71e04"))
      artifacts.loadArtifacts(1).forEach(record => println(record))

      val secrets = GitOpsSecretRepositoryHolder.getRepository
      secrets.saveSecrets(1, 'A', java.util.Map.of("username", "admin", "password", "s3cret"))
      println(secrets.loadSecrets(1, 'A'))
    } finally context.close()
  }
}
