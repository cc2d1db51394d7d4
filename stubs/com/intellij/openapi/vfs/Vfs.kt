// Stand-in for the host IDE's virtual file system: local files by their absolute path.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(val path: String) {
  val name: String get() = path.substringAfterLast('/')
  /**
   * Never null: the parent of "/" is "/" itself, whereas the IDE's getParent gives null at the
   * root.
   */
  val parent: VirtualFile get() = VirtualFile(path.substringBeforeLast('/').ifEmpty { "/" })
  val timeStamp: Long get() = File(path).lastModified()
  fun findChild(name: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath("$path/$name")
}

class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { path.isNotEmpty() && it.exists() }?.let { VirtualFile(it.toPath().toAbsolutePath().normalize().toString().replace('\\', '/')) }

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance() = instance
  }
}

object VirtualFileManager {
  @JvmStatic fun extractPath(url: String) = url.substringAfter("://")
}

object VfsUtilCore {
  @JvmStatic fun pathEqualsTo(file: VirtualFile, path: String): Boolean = file.path == path.replace('\\', '/')
}
