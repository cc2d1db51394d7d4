// Stand-in for the host IDE's "edit a custom settings file" action: enabled when the file exists, opens it in an editor.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path

abstract class EditCustomSettingsAction : AnAction() {
  protected abstract fun file(): Path?
  protected abstract fun template(): String

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && file() != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val file = LocalFileSystem.getInstance().findFileByPath(file()?.toString() ?: return) ?: return
    FileEditorManager.getInstance(e.project ?: return).openFile(file, true)
  }
}
