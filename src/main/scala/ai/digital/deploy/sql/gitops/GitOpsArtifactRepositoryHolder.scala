package ai.digital.deploy.sql.gitops

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the injected repository in a static reference so that code outside
 * the Spring container can reach it.
 */
@Component
class GitOpsArtifactRepositoryHolder(@Autowired gitOpsArtifactRepository: GitOpsArtifactRepository) {

  // Each construction replaces the shared reference.
  GitOpsArtifactRepositoryHolder.Repository.set(gitOpsArtifactRepository)
}

object GitOpsArtifactRepositoryHolder {
  private val Repository: AtomicReference[GitOpsArtifactRepository] = new AtomicReference[GitOpsArtifactRepository]()
  /**
   * Null until Spring constructs the holder bean; callers running earlier get no repository.
   */
  def getRepository: GitOpsArtifactRepository = Repository.get()
}
