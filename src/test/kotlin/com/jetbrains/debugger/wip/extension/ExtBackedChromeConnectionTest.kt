/*
 * Tests debugging through the browser extension against one shared Chromium that serves a ticking
 * page with a SourceMap header. Each test opens the page through openThroughExtension and reaches
 * the ExtBackedChromeConnection through the session's debug process. The extension's lifetime is
 * scoped by use, so closing it early is how the last test cuts the connection.
 */
package com.jetbrains.debugger.wip.extension

import Chromium
import TICK_PAGE
import closeTab
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.javascript.debugger.JavaScriptSuspendContext
import com.intellij.javascript.debugger.browserConnection.ChromeExtension
import com.intellij.openapi.project.*
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.io.socketConnection.ConnectionStatus.*
import com.intellij.xdebugger.*
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import fetchThroughAppender
import openThroughExtension
import org.jetbrains.wip.protocol.runtime.Evaluate
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import pollFor
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkEvent.EventType.ACTIVATED

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExtBackedChromeConnectionTest {
  private val chromium = Chromium()
  private val page = chromium.servePage(TICK_PAGE, "SourceMap" to "page.js.map")

  @AfterAll
  fun close() = chromium.close()

  /**
   * Fails with a cast error for sessions not backed by the extension.
   */
  private val XDebugSession.connection get() = (debugProcess as BrowserChromeDebugProcess).connection as ExtBackedChromeConnection

  @Test
  fun `a tab opened or inspected through the extension is debugged until it closes`() = ChromeExtension(chromium.address.port).use {
    val session = openThroughExtension(page, true)
    val context = (session.waitForPause(10_000) as JavaScriptSuspendContext).context
    assertEquals("tick", context.topFrame!!.functionName)
    // Breakpoints are turned off so the resumed page is not paused again before its tab is closed.
    context.vm.breakpointManager.enableBreakpoints(false)
    session.resume()
    chromium.closeTab(page)
    pollFor { "${session.consoleText}".takeIf { "tab was closed" in it } }
    Project("inspecting") // an open project for the inspected tab
    it.inspect(page)
    // The inspected tab's session is searched for in every open project, matched by a session name
    // equal to the page URL.
    val inspected = pollFor { ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { XDebuggerManager.getInstance(it).debugSessions.firstOrNull { it.sessionName == page } } }
    pollFor { inspected.connection.vm }
    assertEquals(CONNECTED, inspected.connection.state.status)
  }

  @Test
  fun `a known VM's script comes with its source URL and both source map headers, an unknown VM's is refused`() = ChromeExtension(chromium.address.port).use {
    val session = openThroughExtension(page, false)
    val vm = pollFor { session.connection.vm }
    fetchThroughAppender(vm.remoteDebugger.tabId, "$page?v=1").run {
      // Both source map headers carry the value the page was served with.
      assertEquals(listOf("page.js.map", "page.js.map"), listOf(getHeaderField("SourceMap"), getHeaderField("X-SourceMap")))
      // The body is the script text followed by a sourceURL comment naming the page without the
      // ?v=1 query.
      assertEquals("$TICK_PAGE\n//# sourceURL=$page", inputStream.reader().readText())
    }
    // 999 stands for a tab id that no VM is known by.
    assertEquals(500, fetchThroughAppender(999, page).responseCode)
    // an original URL that cannot be fetched is answered, not left waiting
    assertEquals(500, fetchThroughAppender(vm.remoteDebugger.tabId, "http://127.0.0.1:1/gone.js").apply { readTimeout = 10_000 }.responseCode)
  }

  @Test
  fun `without an extension the connection keeps waiting and the balloon shows after 10 s, its link opens in the browser`() {
    val project = Project(null)
    val connection = openThroughExtension(page, false, project).connection
    // Sleeping past 10 s lets the balloon appear while the status stays unchanged.
    Thread.sleep(10_500)
    assertEquals(WAITING_FOR_CONNECTION, connection.state.status)
    assertTrue(ToolWindowManager.getInstance(project).balloons["Debug"]!!.startsWith("ERROR: chrome.balloon.waiting.for.connection"))
    ToolWindowManager.getInstance(project).balloonLinks["Debug"]!!.hyperlinkUpdate(HyperlinkEvent(this, ACTIVATED, null, "https://example.com/extension"))
    assertEquals("https://example.com/extension in Chrome", BrowserLauncher.opened.last())
    Disposer.dispose(connection)
  }

  @Test
  fun `a disconnected extension fails the VM's commands and closes the connection`() {
    // use closes the extension as soon as a VM has been seen, which is what disconnects the
    // session.
    val session = ChromeExtension(chromium.address.port).use { openThroughExtension(page, false).also { s -> pollFor<Any> { s.connection.vm } } }
    pollFor { session.connection.state.status.takeIf { it == DISCONNECTED } }
    // Commands sent after the disconnect fail with a RuntimeException.
    assertThrows<RuntimeException> { session.connection.vm!!.commandProcessor.send(Evaluate("1")).blockingGet(5000) }
  }
}
