/*
 * Opens the VM options file found in the IDE bin directory for editing, and lets that file be
 * written without a project only while the host runs in unattended mode; both parts use one lazily
 * resolved path.
 */
package com.jetbrains.rdserver.unattendedHost.actions

import com.intellij.diagnostic.VMOptions
import com.intellij.ide.actions.EditCustomSettingsAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.nio.file.Path

class UnattendedHostEditCustomVmOptionsAction : EditCustomSettingsAction() {
  private val prefix: String = ""
  override fun file(): Path? {
    return vmOptionsPath
  }

  override fun template(): String {
    error(prefix + vmOptionsPath)
  }

  // Lets the VM options file be edited while the host runs in unattended mode
  private class AccessExtension : NonProjectFileWritingAccessExtension {
    /**
     * Read once when the extension is created, so later mode changes do not affect isWritable.
     */
    private val isUnattendedMode: Boolean =
      UnattendedHostManager.getInstance().isUnattendedMode

    override fun isWritable(file: VirtualFile): Boolean {
      if (!isUnattendedMode) return false
      val path = vmOptionsPath ?: return false
      // Grants write access only to the resolved VM options file itself.
      return VfsUtilCore.pathEqualsTo(file, path.toString())
    }
  }

  companion object {
    /**
     * Resolved on first access and then shared; stays null when the bin lookup finds nothing.
     */
    private val vmOptionsPath: Path? by lazy {
      PathManager.findBinFile(VMOptions.getFileName())
    }
  }
}
