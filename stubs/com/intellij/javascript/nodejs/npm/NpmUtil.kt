// Stand-in for the host IDE's npm settings: the project's package manager is npm.
package com.intellij.javascript.nodejs.npm

object NpmUtil {
  @JvmStatic fun createProjectPackageManagerPackageRef(): String = "npm"
}
