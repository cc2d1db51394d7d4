// Stand-in for the host IDE's document manager: no file is edited in memory here, so there is nothing to save.
package com.intellij.openapi.fileEditor

class FileDocumentManager {
  fun saveAllDocuments() {}

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance() = instance
  }
}
