/*
 * Tests the console filter that links URLs in output. applyFilter takes one line plus the offset
 * where that line ends in the whole text, and answers with items placed in whole-text offsets. A
 * line gets items only if it has a loopback URL; loopback URLs then get a debug-starter link while
 * other URLs get a plain one. Clicks are simulated by setting the event queue's current event
 * before each navigate.
 */
package com.intellij.javascript.debugger.attach

import com.intellij.execution.RunManager
import com.intellij.execution.compound.ConfigurationSelectionUtil
import com.intellij.execution.filters.OpenUrlHyperlinkInfo
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.ide.IdeEventQueue
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JPanel

class JSDebuggerUrlFilterTest {
  private val project = Project(null)

  @Test
  fun `URLs starting with a loopback prefix get a debug link, IPv6 too, other URLs a plain one, and a line without a loopback prefix none`() {
    // The end offset 10 + length puts the line's start at 10, so the first URL starts at 10 + 3 =
    // 13 and the second at 10 + 26 = 36.
    val line = "on http://[::1]:8000/ and https://example.com/ \n"
    val items = JSDebuggerUrlFilter(project).applyFilter(line, 10 + line.length)!!.resultItems
    assertEquals(listOf(13, 36), items.map { it.highlightStartOffset })
    assertEquals(listOf("http://[::1]:8000/", "https://example.com/"), items.map { line.substring(it.highlightStartOffset - 10, it.highlightEndOffset - 10) })
    assertTrue(items[0].hyperlinkInfo is JSDebuggerUrlFilter.JSDebuggerStarterHyperlinkInfo)
    assertTrue(items[1].hyperlinkInfo is OpenUrlHyperlinkInfo)
    assertNull(JSDebuggerUrlFilter(project).applyFilter("see https://example.com/ and http://127.0.0.2/\n", 48))
  }

  @Test
  fun `a Ctrl+Shift click runs a temporary configuration for no match, the one match, or the one chosen of several, a plain click opens the URL`() {
    val url = "http://localhost:3000/"
    val link = JSDebuggerUrlFilter(project).applyFilter(url, url.length)!!.hyperlinkInfo!!
    IdeEventQueue.getInstance().trueCurrentEvent = MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
    link.navigate(project)
    assertEquals(url, BrowserLauncher.opened.last())

    IdeEventQueue.getInstance().trueCurrentEvent = MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK, 0, 0, 1, false)
    val runManager = RunManager.getInstance(project) as RunManagerImpl
    // Only runs made by this test should be counted at the end.
    ExecutionUtil.started.clear()
    link.navigate(project)
    val temporary = runManager.selectedConfiguration!!
    assertTrue(temporary.isTemporary)
    assertEquals(url, (temporary.configuration as JavaScriptDebugConfiguration).uri)
    // The temporary configuration now matches the URL, so it is run again rather than a new one
    // being created.
    link.navigate(project)
    runManager.addConfiguration(runManager.createConfiguration("other", JavascriptDebugConfigurationType.getTypeInstance()).also {
      (it.configuration as JavaScriptDebugConfiguration).uri = url
    })
    link.navigate(project)
    ConfigurationSelectionUtil.shownPopup!!.choose(1)
    assertEquals(listOf("Debug: $url", "Debug: $url", "Debug: other"), ExecutionUtil.started)
    assertEquals(2, runManager.allSettings.size)
  }
}
