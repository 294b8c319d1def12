/*
 * Publishes the Spring-injected secret repository through a static reference, so code outside the
 * container can reach it once the component is built.
 */
package ai.digital.deploy.sql.gitops

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import java.util.concurrent.atomic.AtomicReference

@Component
class GitOpsSecretRepositoryHolder(@Autowired gitOpsSecretRepository: GitOpsSecretRepository) {

  GitOpsSecretRepositoryHolder.Repository.set(gitOpsSecretRepository)
}

object GitOpsSecretRepositoryHolder {
  private val Repository: AtomicReference[GitOpsSecretRepository] = new AtomicReference[GitOpsSecretRepository]()
  /**
   * Returns null until Spring has constructed the component.
   */
  def getRepository: GitOpsSecretRepository = Repository.get()
}
