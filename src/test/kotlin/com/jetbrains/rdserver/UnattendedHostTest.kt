/*
 * Checks the unattended-host plugin's registered edit actions and non-project file writing
 * extensions, found by filtering plugin descriptor entries whose names contain ".unattendedHost.".
 * It points idea.home.path at a temporary home whose bin holds a VM options file and another file.
 * Each action is run against a project, then each extension is asked whether the two files are
 * writable, before and after the host manager switches to direct mode. The home property is
 * restored afterwards.
 */
package com.jetbrains.rdserver

import com.intellij.diagnostic.VMOptions
import com.intellij.ide.actions.EditCustomSettingsAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PluginDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostTest {
  /**
   * Returns the given attribute of each descriptor element with that tag, in descriptor order,
   * keeping only unattendedHost names.
   */
  private fun registered(tag: String, attribute: String) =
    PluginDescriptor.elements(tag).map { it.getAttributeValue(attribute) }.filter { ".unattendedHost." in it }

  @Test
  fun `edit actions open the VM options file, which only unattended mode lets be written`(@TempDir home: Path) {
    val bin = Files.createDirectories(home.resolve("bin"))
    val vmOptions = Files.writeString(bin.resolve(VMOptions.getFileName()), "-Xmx1g")
    val other = Files.writeString(bin.resolve("other.properties"), "")
    // setProperty returns the previous value, which the finally block puts back or clears.
    val homePath = System.setProperty("idea.home.path", home.toString())
    val project = Project(home.toString())
    try {
      // An action is performed only if update left it enabled: the first is enabled and opens the
      // VM options file, the second is not.
      val enabled = registered("action", "class").map { PluginDescriptor.instantiate(it) as EditCustomSettingsAction }.map { action ->
        AnActionEvent(project).also { action.update(it); if (it.presentation.isEnabled) action.actionPerformed(it) }.presentation.isEnabled
      }
      assertEquals(listOf(true, false), enabled)
      val files = listOf(vmOptions, other).map { LocalFileSystem.getInstance().findFileByPath(it.toString())!! }
      assertEquals(files.take(1), FileEditorManager.getInstance(project).openFiles)

      fun writable() = registered("nonProjectFileWritingAccessExtension", "implementation").map { name ->
        val extension = PluginDescriptor.instantiate(name) as NonProjectFileWritingAccessExtension
        files.map { extension.isWritable(it) }
      }
      // Before direct mode, no extension allows writing either file.
      assertEquals(listOf(listOf(false, false), listOf(false, false)), writable())
      UnattendedHostManager.getInstance().setDirectMode()
      // After setDirectMode, only the first extension allows the VM options file, and the other
      // file stays read-only.
      assertEquals(listOf(listOf(true, false), listOf(false, false)), writable())
    }
    finally {
      Disposer.dispose(project)
      if (homePath == null) System.clearProperty("idea.home.path") else System.setProperty("idea.home.path", homePath)
    }
  }
}
