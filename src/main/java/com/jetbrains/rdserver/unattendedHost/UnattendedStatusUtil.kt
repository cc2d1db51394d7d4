/*
 * Builds a Gson-serialisable status listing each open project's path; getStatus leaves
 * dateLastOpened at 0.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project

object UnattendedStatusUtil {
  class ProjectStatus(val projectPath: String?, var dateLastOpened: Long = 0)

  class Status(val projects: List<ProjectStatus>?) {
    fun toJson(): String = Gson().toJson(this)
  }

  fun getStatus(projects: Array<Project>): Status = Status(projects.map { ProjectStatus(it.basePath) })
}
