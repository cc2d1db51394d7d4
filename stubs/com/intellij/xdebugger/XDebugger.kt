// Stand-in for the host IDE's debugger sessions: the manager starts a process through its starter and keeps the session, which records what the IDE would show.
package com.intellij.xdebugger

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.Icon

class XDebuggerManager private constructor(private val project: Project) {
  val debugSessions = CopyOnWriteArrayList<XDebugSession>()
  val currentSession: XDebugSession? get() = debugSessions.lastOrNull { !it.isStopped }

  /**
   * The icon, the content to reuse and the ignoreBreakpoints flag are ignored, and no tab is
   * shown.
   */
  fun startSessionAndShowTab(sessionName: String, icon: Icon?, contentToReuse: Any?, ignoreBreakpoints: Boolean, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(sessionName, project)
    session.debugProcess = starter.start(session)
    debugSessions.add(session)
    return session
  }

  companion object {
    private val managers = WeakHashMap<Project, XDebuggerManager>()
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = synchronized(managers) { managers.getOrPut(project) { XDebuggerManager(project) } }
  }
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

abstract class XDebugProcess(val session: XDebugSession) {
  open fun resume(context: XSuspendContext?) {}
  open fun startStepOver(context: XSuspendContext?) {}
  open fun startStepOut(context: XSuspendContext?) {}
  open fun stop() {}
}

/**
 * XDebugSession is a class here, while in the IDE it is an interface.
 */
class XDebugSession(val sessionName: String, val project: Project) {
  lateinit var debugProcess: XDebugProcess
    internal set

  @Volatile var suspendContext: XSuspendContext? = null
    private set
  @Volatile var isStopped = false
    private set

  val events = CopyOnWriteArrayList<String>()
  val consoleText = StringBuffer()
  private val pauses = LinkedBlockingQueue<XSuspendContext>()

  fun positionReached(context: XSuspendContext) {
    suspendContext = context
    events.add("paused at $context")
    pauses.add(context)
  }

  /**
   * This always returns true and drops the log expression. The IDE's session decides by the
   * breakpoint's suspend policy and prints the evaluated log expression.
   */
  fun breakpointReached(breakpoint: XLineBreakpoint<*>, evaluatedLogExpression: String?, context: XSuspendContext): Boolean {
    events.add("breakpoint ${breakpoint.fileUrl}:${breakpoint.line + 1} reached")
    positionReached(context)
    return true
  }

  fun sessionResumed() {
    suspendContext = null
    events.add("resumed")
  }

  fun print(text: String) { consoleText.append(text) }

  fun waitForPause(timeoutMs: Long): XSuspendContext? = pauses.poll(timeoutMs, TimeUnit.MILLISECONDS)

  fun resume() = debugProcess.resume(suspendContext)
  fun stepOver() = debugProcess.startStepOver(suspendContext)
  fun stepOut() = debugProcess.startStepOut(suspendContext)

  fun stop() {
    if (isStopped) return
    isStopped = true
    events.add("stopped")
    debugProcess.stop()
  }

  companion object {
    @JvmField val DATA_KEY = DataKey.create<XDebugSession>("XDebugSession")
  }
}
