// Stand-in for the host IDE's balloons and hints: no UI here, a got-it tooltip records where it would show; the event thread of the application stand-in.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.popup.Balloon
import java.awt.Component
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class GotItTooltip(private val id: String, private val text: String, parentDisposable: Disposable) {
  private var position = Balloon.Position.below

  fun withPosition(position: Balloon.Position) = apply { this.position = position }
  /**
   * The label and action are dropped, so no link is shown or run, unlike the IDE's tooltip.
   */
  fun withLink(linkLabel: String, action: () -> Unit) = this
  fun canShow() = id !in shownIds

  fun show(component: JComponent, pointProvider: (Component, Balloon) -> Point) {
    shownIds += id
    val point = pointProvider(component, BalloonImpl(position))
    shown += "$text at (${point.x}, ${point.y})"
  }

  companion object {
    private val shownIds = ConcurrentHashMap.newKeySet<String>()
    @JvmField val shown = CopyOnWriteArrayList<String>()
  }
}

class BalloonImpl(private val position: Balloon.Position) : Balloon {
  fun getPosition() = position

  companion object {
    @JvmStatic fun getAbstractPositionFor(position: Balloon.Position) = position
  }
}

object AppUIUtil {
  @JvmStatic fun invokeOnEdt(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)
}
