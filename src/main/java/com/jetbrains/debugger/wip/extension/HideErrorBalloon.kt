/*
 * Cancels the pending error balloon once the connected browser result arrives, and hides the Debug
 * tool window balloon only if the alarm already fired.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import java.util.function.Consumer

internal class HideErrorBalloon(private val owner: OpenUrlInBrowser) : Consumer<Double> {
  override fun accept(value: Double) {
    Disposer.dispose(owner.errorBalloonAlarm)
    if (owner.errorBalloonShown.get() == true) {
      ToolWindowManagerEx.hideToolWindowBalloon(ToolWindowId.DEBUG, owner.project)
    }
  }
}
