package com.intellij.javascript.debugger.attach

import com.intellij.openapi.project.Project
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.ChromeDebugProcess
import org.jetbrains.wip.NodeInspector
import org.jetbrains.wip.WipVm
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JSDebuggerWsUrlFilterTest {
  @Test
  fun `only a banner line gets a link, placed within the whole text`() {
    val filter = JSDebuggerWsUrlFilter(Project(null))
    val line = "Debugger listening on ws://127.0.0.1:9229/abc \n"
    val result = filter.applyFilter(line, 100 + line.length)!!
    // The line starts at 100 and "Debugger listening on " is 22 characters long, so the URL begins
    // at 122.
    assertEquals(122, result.highlightStartOffset)
    assertEquals(122 + "ws://127.0.0.1:9229/abc".length, result.highlightEndOffset)
    assertNull(filter.applyFilter("Server listening on ws://127.0.0.1:9229/abc\n", 44))
  }

  @Test
  fun `a click attaches to the target of the link, or to the default target when none matches`() {
    for (matching in listOf(true, false)) {
      NodeInspector("main.js" to "debugger").use { node ->
        val line = if (matching) node.banner else node.banner.substringBeforeLast('/') + "/no-such-target"
        val project = Project(node.dir.toString())
        JSDebuggerWsUrlFilter(project).applyFilter(line, line.length)!!.hyperlinkInfo!!.navigate(project)
        val session = XDebuggerManager.getInstance(project).currentSession!!
        // main.js holds a debugger statement, so an attached session pauses on it.
        assertNotNull(session.waitForPause(10_000))
        val process = session.debugProcess as ChromeDebugProcess
        assertEquals(ConnectionStatus.CONNECTED, process.connection.state.status)
        assertTrue(process.vm is WipVm)
        session.stop()
      }
    }
  }
}
