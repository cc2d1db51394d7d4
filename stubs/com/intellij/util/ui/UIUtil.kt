// Stand-in for the host IDE's UI helpers: the platform's control key of a mouse event.
package com.intellij.util.ui

import com.intellij.openapi.util.SystemInfo
import java.awt.event.MouseEvent

object UIUtil {
  @JvmStatic fun isControlKeyDown(e: MouseEvent) = if (SystemInfo.isMac) e.isMetaDown else e.isControlDown
}
