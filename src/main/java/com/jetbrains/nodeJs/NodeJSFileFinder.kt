/*
 * Maps debugger script URLs to IDE files and back for Node.js. A module-name URL is first looked
 * up as a core module, with any .js suffix stripped. Local-file URLs then go to the local file
 * system lookup, while other URLs try the remote-debugging finder before falling back to that
 * lookup. In reverse, a file maps to a single local-file URL.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls

class NodeJSFileFinder(project: Project) : LocalFileSystemFileFinder() {
  private val coreLibraryManager: NodeCoreLibraryManager = NodeCoreLibraryManager.getInstance(project)
  private val httpFinder = RemoteDebuggingFileFinder(parent = DebuggableFileFinderImpl(project, null))

  override fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isModuleName) {
      coreLibraryManager.findCoreModuleFileByName(StringUtil.trimEnd(url.path, ".js"))?.let {
        return it
      }
    }

    if (url.isInLocalFileSystem) {
      return super.findFile(url, project)
    }
    else {
      return httpFinder.findFile(url, project) ?: super.findFile(url, project)
    }
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    // Core module library files are reported by their bare name rather than their path.
    return listOf(Urls.newLocalFileUrl(if (coreLibraryManager.isCoreModuleLibraryFile(file)) file.name else file.path))
  }
}
