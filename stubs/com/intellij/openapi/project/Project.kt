// Stand-in for the host IDE's project: a base path, user data and the project services that plugin.xml registers.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PluginDescriptor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap

open class Project(val basePath: String?, val name: String = "project") : UserDataHolderBase(), Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  open val isDefault: Boolean get() = false
  val isDisposed: Boolean get() = Disposer.isDisposed(this)

  init {
    if (basePath != null) ProjectManager.getInstance().openProjects += this
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = services.computeIfAbsent(serviceClass) {
    val service = PluginDescriptor.createService(serviceClass, "projectService", this)
    if (service is Disposable) Disposer.register(this, service)
    service
  } as T

  override fun dispose() {
    ProjectManager.getInstance().run { openProjects = openProjects.filter { it !== this@Project }.toTypedArray() }
  }
}

class ProjectManager {
  var openProjects: Array<Project> = emptyArray()
  val defaultProject: Project by lazy { object : Project(null, "default") { override val isDefault get() = true } }

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance() = instance
  }
}
