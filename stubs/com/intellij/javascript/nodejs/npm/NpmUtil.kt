// Stand-in for the host IDE's npm settings: the project's package manager is npm.
package com.intellij.javascript.nodejs.npm

object NpmUtil {
  /** The package manager's command name. */
  @JvmStatic fun createProjectPackageManagerPackageRef(): String = "npm"
}
