package com.intellij.javascript.debugger.attach

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.javascript.debugger.JavaScriptDebuggerIcons
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.PageConnection
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder
import io.netty.channel.ChannelHandlerContext
import java.net.InetSocketAddress
import java.net.URI
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.wip.WipVm

class JSDebuggerWsUrlFilter(private val project: Project) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val prefix: String? = if (line.startsWith("Debugger listening on ws://")) {
      "Debugger listening on ws://"
    }
    else if (line.startsWith("DevTools listening on ws://")) {
      "DevTools listening on ws://"
    }
    else {
      null
    }
    if (prefix != null) {
      val startIndexInLine = prefix.length - "ws://".length
      // `entireLength` is the end offset of this line in the whole output, so a 60-character line
      // ending at 160 puts the link at 100 + 22 = 122.
      val startIndex = entireLength - line.length + startIndexInLine
      // Trimming drops trailing whitespace, so the link range covers only the URL, and the same
      // string is later matched against page URLs.
      val url = line.substring(startIndexInLine).trim()
      return Filter.Result(startIndex, startIndex + url.length, object : HyperlinkInfo {
        override fun navigate(project: Project) {
          attachDebuggerToWs(url)
        }
      })
    }
    return null
  }

  private fun attachDebuggerToWs(url: String) {
    val uri = URI(url)
    // The tab title keeps only host and port, with the path shown as "/...".
    XDebuggerManager.getInstance(project)
      .startSessionAndShowTab("ws://" + uri.authority + "/...",
                              JavaScriptDebuggerIcons.JavaScript_remote_debug_configuration, null, false, object : XDebugProcessStarter() {
        override fun start(session: XDebugSession): XDebugProcess {
          val connection = WipCheckWsUrlConnection(url)
          val process = ChromeDebugProcess(session, RemoteDebuggingFileFinder(), connection, null)
          // Only host and port are used to connect; the full URL stays in the connection for page
          // matching.
          connection.open(InetSocketAddress(uri.host, uri.port))
          return process
        }
      })
  }

  private class WipCheckWsUrlConnection(private val wsUrl: String) : WipRemoteVmConnection() {
    override fun processPageConnections(context: ChannelHandlerContext,
                                        debugMessageQueue: MessagingLogger?,
                                        pageConnections: List<PageConnection>,
                                        result: AsyncPromise<WipVm>): Boolean {
      // The first page whose URL matches exactly is connected and reported as handled; with no
      // match, the base behaviour decides.
      for (p in pageConnections) {
        if (wsUrl == p.webSocketDebuggerUrl) {
          connectDebugger(p, context, result, debugMessageQueue)
          return true
        }
      }
      return super.processPageConnections(context, debugMessageQueue, pageConnections, result)
    }
  }
}
