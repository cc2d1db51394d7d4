package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.diagnostic.logger
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.v8.V8RemoteVmConnection
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

private val LOG = logger<NodeJsDebugProcess>()

private const val NODE8_PREFIX = "Debugger listening on ws://"
private val CHILD_PROCESS_DEBUGGER_LISTENING_PREFIXES = arrayOf("Debugger listening on port ", "Debugger listening on [::]:", NODE8_PREFIX)

/**
 * Prefixes are checked in order and only the first one contained in the line is parsed. For the
 * plain forms the text is cut at the prefix's length, so the prefix is expected at the line start:
 * "Debugger listening on port 5859." becomes "5859." and then 5859.
 */
private fun getNewChildProcessDebugPort(line: String): Int {
  for (prefix in CHILD_PROCESS_DEBUGGER_LISTENING_PREFIXES) {
    if (line.contains(prefix)) {
      if (NODE8_PREFIX == prefix) {
        return parseNode8Port(line)
      }
      else {
        return line.substring(prefix.length).trimEnd('\n', '.').toIntOrNull() ?: -1;
      }
    }
  }
  return -1
}

internal fun parseNode8Port(line: String): Int {
  val endIndex = line.indexOf('/', line.indexOf(NODE8_PREFIX) + NODE8_PREFIX.length)
  if (endIndex > 0) {
    val startIndex = line.lastIndexOf(':', endIndex - 1)
    return line.substring(startIndex + 1, endIndex).toIntOrNull() ?: -1
  }
  else {
    return -1
  }
}

internal fun listenForDebugPortOpening(processHandler: ProcessHandler, connection: RemoteVmConnection<*>, handler: (InetSocketAddress) -> Unit) {
  processHandler.addProcessListener(object : ProcessAdapter() {
    private val stdOut = StringBuilder()
    private val stdErr = StringBuilder()

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      val buffer = when {
        ProcessOutputType.isStderr(outputType) -> stdErr
        ProcessOutputType.isStdout(outputType) -> stdOut
        else -> return
      }

      buffer.append(event.text)
      val index = buffer.lastIndexOf('\n')
      if (index == -1) {
        return
      }

      for (line in buffer.subSequence(0, index).lineSequence()) {
        readOutputLine(line)
      }

      // Only the unterminated tail is kept, so the next event's text continues it.
      buffer.delete(0, index + 1)
    }

    fun readOutputLine(line: String) {
      val mainAddress = connection.address
      val newDebugPort = getNewChildProcessDebugPort(line)
      if (mainAddress != null && newDebugPort != -1 && mainAddress.port != newDebugPort) {
        LOG.info("Starting child process debug session on port $newDebugPort")
        // When the main address is unresolved, a new address is built from its host string;
        // otherwise its resolved IP is reused with the child port.
        handler(if (mainAddress.address == null) InetSocketAddress(connection.address!!.hostString, newDebugPort) else InetSocketAddress(mainAddress.address, newDebugPort))
      }
    }
  })
}

/**
 * A Node.js process debugged over the legacy V8 debug protocol; the child processes that its output
 * announces are attached as child VMs of the same session.
 */
@Suppress("UNCHECKED_CAST")
class NodeJsDebugProcess(session: XDebugSession,
                         connection: RemoteVmConnection<*>,
                         fileFinder: DebuggableFileFinder,
                         isBreakOnFirstLine: Boolean,
                         executionResult: ExecutionResult?)
  : NodeJsDebugProcessBase(session, connection as VmConnection<Vm>, fileFinder, isBreakOnFirstLine, executionResult) {
  val childVmCounter = AtomicInteger()

  init {
    executionResult?.let { listenForDebugPortOpening(it.processHandler, connection, OpenChildVm(this)) }
  }

  /** Ties a child's connection to this session before it opens, so its VM gets the breakpoints. */
  fun initChildConnection(childConnection: RemoteVmConnection<*>) {
    addConnection(childConnection)
  }
}

fun createRemoteConnection(debugLogFileSuffix: String) = V8RemoteVmConnection(debugLogFileSuffix)
