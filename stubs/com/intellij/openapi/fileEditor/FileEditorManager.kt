// Stand-in for the host IDE's editor manager: keeps the files opened in a project's editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager {
  val openFiles: MutableList<VirtualFile> = ArrayList()

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    if (file !in openFiles) openFiles += file
  }

  companion object {
    private val KEY = Key.create<FileEditorManager>("file.editor.manager")
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.putUserDataIfAbsent(KEY, FileEditorManager())
  }
}
