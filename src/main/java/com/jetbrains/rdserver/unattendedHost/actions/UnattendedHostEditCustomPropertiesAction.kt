/*
 * Lets the user edit a properties file found through PathManager.findBinFile, by handing its path
 * to the inherited custom-settings action. A nested extension lets that one file be written
 * outside any project, but only when the host reports unattended mode.
 */
package com.jetbrains.rdserver.unattendedHost.actions

import com.intellij.ide.actions.EditCustomSettingsAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.nio.file.Path

class UnattendedHostEditCustomPropertiesAction : EditCustomSettingsAction() {
  companion object {
    private val messagePrefix: String = ""
    /**
     * Resolved once, on first access, and shared by the action and the access extension. When it
     * is null, the action offers no file and the extension allows no writes.
     */
    private val propertiesPath: Path? by lazy {
      PathManager.findBinFile("")
    }
  }

  override fun file(): Path? {
    return propertiesPath
  }

  override fun template(): String {
    throw IllegalStateException(messagePrefix + propertiesPath)
  }

  private class AccessExtension : NonProjectFileWritingAccessExtension {
    /**
     * Read once when the extension is created, so later mode changes do not affect it.
     */
    private val isUnattendedMode : Boolean = UnattendedHostManager.getInstance().isUnattendedMode

    override fun isWritable(file: VirtualFile): Boolean {
      if (!isUnattendedMode) return false
      val path = propertiesPath ?: return false
      // Matches the virtual file against the resolved path as a string.
      return VfsUtilCore.pathEqualsTo(file, path.toString())
    }
  }
}
