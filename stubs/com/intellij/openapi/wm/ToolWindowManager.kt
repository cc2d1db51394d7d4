// Stand-in for the host IDE's tool windows: a balloon and its link listener are kept until hidden.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.event.HyperlinkListener

object ToolWindowId {
  const val DEBUG = "Debug"
}

class ToolWindowManager {
  val balloons = ConcurrentHashMap<String, String>()
  val balloonLinks = ConcurrentHashMap<String, HyperlinkListener>()

  fun notifyByBalloon(id: String, type: MessageType, text: String, icon: Icon?, listener: HyperlinkListener?) {
    balloons[id] = "$type: $text"
    listener?.let { balloonLinks[id] = it }
  }

  companion object {
    private val KEY = Key<ToolWindowManager>("ToolWindowManager")
    @JvmStatic fun getInstance(project: Project) = project.putUserDataIfAbsent(KEY, ToolWindowManager())
  }
}
