// Stand-in for the JavaScript plug-in's file finders: local file URLs to files, and URLs of a server serving the project to its files.
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

typealias RemoteDebuggingFileFinder = com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder

open class LocalFileSystemFileFinder : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project): VirtualFile? = if (url.isInLocalFileSystem) LocalFileSystem.getInstance().findFileByPath(url.path) else null
}

class DebuggableFileFinderImpl(private val project: Project, roots: List<VirtualFile>?) : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isInLocalFileSystem) return LocalFileSystem.getInstance().findFileByPath(url.path)
    return this.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it + url.path) }
  }
}
