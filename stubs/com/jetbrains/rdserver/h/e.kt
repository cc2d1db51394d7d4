// Stand-in for the remote-dev host's per-project link holder (a host class known only by its short name): takes the links it is given.
package com.jetbrains.rdserver.h

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class e {
  fun j(httpLink: String, clientLink: String) {}

  companion object h {
    private val KEY = Key.create<e>("remote-dev.links")
    fun j(project: Project): e = project.putUserDataIfAbsent(KEY, e())
  }
}
