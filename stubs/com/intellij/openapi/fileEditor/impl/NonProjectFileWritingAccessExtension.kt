// Stand-in for the host IDE's extension point that lets a file outside the project be edited.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

interface NonProjectFileWritingAccessExtension {
  fun isWritable(file: VirtualFile): Boolean
}
