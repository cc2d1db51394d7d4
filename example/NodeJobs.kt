import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.*
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JavaScriptSuspendContext
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import com.jetbrains.nodeJs.*
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

private val project by lazy { Project(PathManager.getHomePath()) }
private val dir get() = "${PathManager.getHomePath()}/example/node"
private val finder by lazy { NodeJSFileFinder(project) }

/** The IDE's part for the Node.js jobs: the Node.js run configuration, for the scripts in example/node. */
fun nodeJob(job: String, args: List<String>): Boolean {
  when (job) {
    "node-debug" -> connectorRun { OSProcessHandler(GeneralCommandLine("node", "$dir/main.js").also(it::afterBaseConfiguring)) }
    "node-gateway" -> connectorRun {
      val docker = NodeJsRemoteInterpreter("node", NodeJsRemoteInterpreter.Type.DOCKER)
      NodeTargetRun(docker, project, it, null).apply { commandLineBuilder.addParameter("$dir/main.js") }.startProcess()
    }
    "node-children" -> {
      val (mainPort, childPort) = List(2) { ServerSocket(0).use { it.localPort } }
      val node7 = System.getProperty("node7.path") ?: "/opt/node7/bin/node"
      val handler = OSProcessHandler(GeneralCommandLine(node7, "--debug-brk=$mainPort", "$dir/main7.js", "$childPort"))
      val connection = createRemoteConnection("")
      run(session("child.js") { NodeJsDebugProcess(it, connection, finder, false, result(handler)) }, handler) {
        if (connection.address == null) connection.open(InetSocketAddress("127.0.0.1", mainPort))
      }
    }
    "node-files" -> {
      System.setProperty("nodejs.core.library", System.getProperty("nodejs.core.library") ?: "$dir/core")
      for (url in args.ifEmpty { listOf("node:fs", "file://$dir/main.js", "http://localhost:3000/example/node/child.js") }) {
        val file = finder.findFile(Urls.newFromIdea(url), project)
        println("$url -> ${file?.path}, known to the VM as ${file?.let(finder::getRemoteUrls)}")
      }
    }
    "node-first-line" -> {
      val handler = OSProcessHandler(GeneralCommandLine("node", "--inspect-brk=0", "$dir/first-line.js"))
      val connection = WipRemoteVmConnection()
      run(session("first-line.js", "mapped.js") { NodeChromeDebugProcess(it, connection, finder, true, result(handler)) }, handler) {
        if (connection.address == null) connection.open(InetSocketAddress("127.0.0.1", parseNode8Port(it)))
      }
    }
    else -> return false
  }
  return true
}

/** A run through the debug connector (Node.js 10.7 or newer); its ports handler gets the session's debug process. */
private fun connectorRun(start: (NodeOptionsVariableDebugConfigurator) -> ProcessHandler) {
  val configurator = createNodeDebugConfigurator(File(NodeChromeDebugProcess::class.java.getResource("debugConnector.js")!!.toURI()).path, null, null)
  val handler = start(configurator)
  val session = session("main.js", "child.js") { NodeChromeDebugProcess(it, WipRemoteVmConnection(), finder, false, result(handler)) }
  configurator.debugProcessPromise.setResult(session.debugProcess as NodeChromeDebugProcess)
  run(session, handler) {}
}

/** A debug session with the breakpoints marked in [scripts]. */
private fun session(vararg scripts: String, create: (XDebugSession) -> JavaScriptDebugProcess<*>) =
  XDebuggerManager.getInstance(project).startSessionAndShowTab("Node.js", null, null, false, object : XDebugProcessStarter() {
    override fun start(session: XDebugSession) = create(session).apply {
      for (name in scripts) File(dir, name).readLines().forEachIndexed { i, line ->
        if ("// breakpoint" in line) lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>("file://$dir/$name", i))
      }
    }
  })

private fun result(handler: ProcessHandler) = object : ExecutionResult { override val processHandler = handler }

/** Shows the output (banners go to [onBanner]) and the session's events, resuming each pause, until the process ends. */
private fun run(session: XDebugSession, handler: ProcessHandler, onBanner: (String) -> Unit) {
  handler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      print(event.text)
      event.text!!.lines().filter { "Debugger listening on" in it }.forEach(onBanner)
      if ("Waiting for the debugger to disconnect" in event.text!!) session.stop()
    }
  })
  handler.startNotify()
  var shown = 0
  while (!handler.waitFor(100)) {
    val pause = session.waitForPause(100) as JavaScriptSuspendContext?
    session.events.drop(shown).forEach { println("[IDE] $it") }
    shown = session.events.size
    pause?.script?.sourceMap?.let { println("[IDE] source map ${it.url}, sources ${it.sources}") }
    pause?.let(session.debugProcess::resume)
  }
  println("[IDE] process finished with exit code ${handler.exitCode}")
  session.consoleText.lines().filter { it.isNotBlank() }.forEach { println("[IDE console] $it") }
  session.stop()
}
