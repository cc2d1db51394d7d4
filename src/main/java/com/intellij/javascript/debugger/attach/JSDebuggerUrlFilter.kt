/*
 * Turns local http and https URLs in console output into links that can either open the URL or
 * start a JavaScript debug session for it. `applyFilter` limits the base URL filter to lines that
 * mention a local prefix, and `buildHyperlinkInfo` wraps only links whose URL starts with one. The
 * wrapper records the hovered link in `myCurrentLink` through its mouse callbacks, and
 * `showNotification` reads it to anchor a got-it tooltip. A plain click shows that tooltip and
 * opens the URL. Ctrl+Shift+click runs, offers or creates a JavaScript Debug configuration for the
 * URL.
 */
package com.intellij.javascript.debugger.attach

import com.intellij.execution.RunManager
import com.intellij.execution.compound.ConfigurationSelectionUtil
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.HyperlinkWithHoverInfo
import com.intellij.execution.filters.UrlFilter
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.ide.IdeEventQueue
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.GotItTooltip
import com.intellij.ui.BalloonImpl
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.UIUtil
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.JComponent
import kotlin.math.min

class JSDebuggerUrlFilter(project: Project) : UrlFilter(project) {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // Lines without "://" or without any local prefix anywhere in them return null before the base
    // filter does any URL parsing.
    if (line.contains("://")) {
      if (DEBUGGABLE_URL_PREFIXES.none { line.contains(it) }) {
        return null
      }
      return super.applyFilter(line, entireLength)
    }
    return null
  }

  override fun buildHyperlinkInfo(url: String): HyperlinkInfo {
    val baseHyperlinkInfo = super.buildHyperlinkInfo(url)
    if (DEBUGGABLE_URL_PREFIXES.none { url.startsWith(it) }) {
      return baseHyperlinkInfo
    }
    return JSDebuggerStarterHyperlinkInfo(url, baseHyperlinkInfo)
  }

  /**
   * Shared by every link this filter creates; holds the hovered link's component and bounds, or
   * null when the mouse is over none.
   */
  private var myCurrentLink: Pair<JComponent, Rectangle>? = null

  inner class JSDebuggerStarterHyperlinkInfo(val url: String, private val baseHyperlinkInfo: HyperlinkInfo) : HyperlinkWithHoverInfo {
    override fun navigate(project: Project) {
      // A link opened from the keyboard has no `MouseEvent` here, so it always takes the
      // plain-open branch.
      val currentEvent = IdeEventQueue.getInstance().trueCurrentEvent
      // Ctrl+Shift+click starts the debugger instead of opening the URL
      if (currentEvent is MouseEvent && UIUtil.isControlKeyDown(currentEvent) && currentEvent.isShiftDown) {
        startRunConfiguration(project)
      }
      else {
        showNotification(project)
        baseHyperlinkInfo.navigate(project)
      }
    }

    private fun startRunConfiguration(project: Project) {
      val factory = JavascriptDebugConfigurationType.getTypeInstance()
      val runManager = RunManager.getInstance(project) as? RunManagerImpl
                       ?: return
      val availableConfigurationSettings =
        runManager.getConfigurationSettingsList(factory)
          .filter {
            (it.configuration as? JavaScriptDebugConfiguration)?.uri == url
          }
      // One match runs at once, several open a chooser, and none creates a new temporary
      // configuration.
      if (availableConfigurationSettings.size == 1) {
        ExecutionUtil.runConfiguration(availableConfigurationSettings[0], DefaultDebugExecutor.getDebugExecutorInstance())
      }
      else if (availableConfigurationSettings.size > 1) {
        val popup = ConfigurationSelectionUtil.createPopup(
          project, runManager, availableConfigurationSettings.map { it.configuration }) { selectedConfigurations, _ ->
          val settings = selectedConfigurations.firstOrNull()?.let { runManager.findSettings(it) }
          if (settings != null) {
            ExecutionUtil.runConfiguration(settings, DefaultDebugExecutor.getDebugExecutorInstance())
          }
        }
        val event = IdeEventQueue.getInstance().trueCurrentEvent
        // The chooser opens at the mouse position when a mouse event triggered it; otherwise it
        // opens centered in the focused window.
        if (event is MouseEvent) {
          popup.show(RelativePoint(event))
        }
        else {
          popup.showInFocusCenter()
        }
      }
      else {
        // The configuration is marked temporary, named from its uri, added and selected before it
        // runs, so it shows as the current run configuration.
        val configurationSettings = runManager.createConfiguration("JavaScript Debug", factory)
        configurationSettings.isTemporary = true
        val configuration = configurationSettings.configuration as JavaScriptDebugConfiguration
        configuration.uri = url
        configuration.setGeneratedName()
        runManager.addConfiguration(configurationSettings)
        runManager.selectedConfiguration = configurationSettings
        ExecutionUtil.runConfiguration(configurationSettings, DefaultDebugExecutor.getDebugExecutorInstance())
      }
    }

    private fun showNotification(project: Project) {
      // The tooltip needs the hovered link's bounds to position itself, so nothing is shown when
      // no link is hovered.
      val currentLink = this@JSDebuggerUrlFilter.myCurrentLink ?: return
      val notificationDisposable = Disposer.newDisposable(project, "js.debugger.terminal.start.debugger.from.url")
      val modifierKeyText = if (SystemInfo.isMac) "Cmd" else "Ctrl"
      val tooltip = GotItTooltip("js.debugger.terminal.start.debugger.from.url",
                                                       JSDebuggerBundle.message("js.debugger.terminal.start.debugger.from.url", modifierKeyText),
                                                       notificationDisposable)
        .withPosition(Balloon.Position.above)
        .withLink(JSDebuggerBundle.message("js.debugger.terminal.start.debugger.from.url.more")) {
        }
      // When the tooltip will not show, the disposable created for it is released at once rather
      // than left registered under the project.
      if (!tooltip.canShow()) {
        Disposer.dispose(notificationDisposable)
        return
      }
      tooltip
        .show(
          currentLink.first
        ) { _, balloon ->
          val balloonImpl = balloon as BalloonImpl
          val bounds = currentLink.second
          // Placed below, the anchor moves to the link's bottom edge; otherwise it stays on the
          // top edge. The x offset is at most 20 scaled pixels or half the width: a 30-pixel link
          // at scale 1 gives min(20, 15) = 15.
          val shiftY = if (BalloonImpl.getAbstractPositionFor(Balloon.Position.below) != balloonImpl.getPosition()) 0 else bounds.height
          Point(bounds.x + min(JBUIScale.scale(20), bounds.width / 2), shiftY + bounds.y)
        }
    }

    override fun onMouseEntered(hostComponent: JComponent, linkBounds: Rectangle) {
      this@JSDebuggerUrlFilter.myCurrentLink = hostComponent to linkBounds
    }

    override fun onMouseExited() {
      this@JSDebuggerUrlFilter.myCurrentLink = null
    }
  }
}

/**
 * Covers localhost and the IPv4 and IPv6 loopback addresses in both schemes; both filter checks
 * above read this list.
 */
internal val DEBUGGABLE_URL_PREFIXES = arrayOf("http://localhost", "http://127.0.0.1", "http://[::1]",
                                                                "https://localhost", "https://127.0.0.1", "https://[::1]")
