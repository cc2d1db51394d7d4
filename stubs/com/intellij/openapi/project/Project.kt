// Stand-in for the host IDE's project: a base path, user data and the project services that plugin.xml registers.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ServiceContainer
import com.intellij.openapi.util.UserDataHolderBase

open class Project(val basePath: String?) : UserDataHolderBase(), Disposable {
  private val services = ServiceContainer("projectService", this, this)
  /**
   * Always false here; the IDE's template project answers true.
   */
  val isDefault: Boolean get() = false

  init {
    if (basePath != null) ProjectManager.getInstance().openProjects += this
  }

  fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() {
    ProjectManager.getInstance().run { openProjects = openProjects.filter { it !== this@Project }.toTypedArray() }
  }
}

class ProjectManager {
  var openProjects: Array<Project> = emptyArray()

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance() = instance
  }
}
