// Stand-in for the JavaScript plug-in's remote file finder: local file URLs to local files, else the parent finder.
package com.jetbrains.javascript.debugger

import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

class RemoteDebuggingFileFinder(private val parent: DebuggableFileFinder? = null) : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isInLocalFileSystem) return LocalFileSystem.getInstance().findFileByPath(url.path)
    return parent?.findFile(url, project)
  }
}
