// Stand-in for the host IDE's Node.js core modules library: the core modules' sources are the .js files under the folder that the system property nodejs.core.library names.
package com.intellij.javascript.nodejs.library.core

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class NodeCoreLibraryManager private constructor(private val root: VirtualFile?) {
  fun findCoreModuleFileByName(name: String): VirtualFile? = root?.let { LocalFileSystem.getInstance().findFileByPath("${it.path}/$name.js") }

  fun isCoreModuleLibraryFile(file: VirtualFile) = root != null && file.path.startsWith(root.path + "/")

  companion object {
    // A new manager per call here, unlike the IDE's single service per project.
    @JvmStatic fun getInstance(project: Project) =
      NodeCoreLibraryManager(System.getProperty("nodejs.core.library")?.let { LocalFileSystem.getInstance().findFileByPath(it) })
  }
}
