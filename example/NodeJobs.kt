import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.*
import com.intellij.javascript.debugger.*
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.Urls
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.presentValue
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import com.jetbrains.nodeJs.*
import java.io.File
import java.net.*

private val project by lazy { Project(PathManager.getHomePath()) }
private val dir get() = "${PathManager.getHomePath()}/example/node"
private val finder by lazy { NodeJSFileFinder(project) }

/** The IDE's part for the Node.js jobs: the Node.js run configuration, for the scripts in example/node. */
fun nodeJob(job: String, args: List<String>): Boolean {
  when (job) {
    "node-debug" -> connectorRun { configurator ->
      // as for an interpreter that sees this folder as /mnt/project
      val mapper = { path: String -> path.replace(PathManager.getHomePath(), "/mnt/project") }
      // This remapped command line is only printed; the process below runs with paths as they are.
      val remapped = GeneralCommandLine("node").also { configurator.afterBaseConfiguring(it); remapDebugConnector(it, mapper); remapInterpreter(it, mapper) }
      println("[IDE] remapped environment: ${remapped.environment}")
      OSProcessHandler(GeneralCommandLine("node", "$dir/main.js").also(configurator::afterBaseConfiguring))
    }
    "node-gateway" -> connectorRun { // a Docker interpreter stand-in: its node runs here, reached through the gateway
      NodeTargetRun(NodeJsRemoteInterpreter("node", NodeJsRemoteInterpreter.Type.DOCKER), project, it, null)
        .apply { commandLineBuilder.addParameter("$dir/main.js") }.startProcess()
    }
    "node-children" -> {
      // Two free ports, found by binding port 0 and releasing it.
      val (mainPort, childPort) = List(2) { ServerSocket(0).use { it.localPort } }
      val node7 = System.getProperty("node7.path") ?: "/opt/node7/bin/node"
      val handler = OSProcessHandler(GeneralCommandLine(node7, "--debug-brk=$mainPort", "$dir/main7.js", "$childPort"))
      val connection = createRemoteConnection("")
      // Node.js 7.10 prints its debug port as "127.0.0.1:P"; the child's is fed as older versions print it. A legacy VM
      // stays while a debugger is attached, so the IDE stops the run once the child has run.
      debug(handler, "child.js", create = { s, r -> NodeJsDebugProcess(s, connection, finder, false, r) }) {
        // The main process's debugger is attached only once node prints its address.
        if (it.endsWith("127.0.0.1:$mainPort")) connection.open(InetSocketAddress("127.0.0.1", mainPort))
        if (it.endsWith("127.0.0.1:$childPort")) handler.notifyTextAvailable("Debugger listening on [::]:$childPort\n", ProcessOutputType.STDERR)
        // The child's output line means the run is over, so the IDE stops it.
        if (it.startsWith("child ")) handler.destroyProcess()
      }
    }
    "node-files" -> {
      // Set before findFile, so that node: URLs resolve under $dir/core.
      System.setProperty("nodejs.core.library", "$dir/core")
      // By default one URL of each kind: a core module, a file and an http URL.
      for (url in args.ifEmpty { listOf("node:fs", "file://$dir/main.js", "http://localhost:3000/example/node/child.js") }) {
        val file = finder.findFile(Urls.newFromIdea(url), project)
        println("$url -> ${file?.path}, known to the VM as ${file?.let(finder::getRemoteUrls)}")
      }
    }
    "node-first-line" -> {
      val connection = WipRemoteVmConnection()
      debug(OSProcessHandler(GeneralCommandLine("node", "--inspect-brk=0", "$dir/first-line.js")), "first-line.js", "mapped.js",
            create = { s, r -> NodeChromeDebugProcess(s, connection, finder, true, r) }, onPause = {
        // function frames only: a module's frame would list require, module and the like
        val frame = it.context.topFrame!!
        if (frame.functionName != "") frame.variableScopes.first().variablesHost.get().blockingGet(5000)!!.forEach { v ->
          println("[IDE] ${v.name} = ${presentValue(this, v.value!!).text!!.replace('\n', ' ')}")
        }
      }) {
        if ("ws://" in it) connection.open(InetSocketAddress("127.0.0.1", parseNode8Port(it)))
      }
    }
    else -> return false
  }
  return true
}

/** A run through the debug connector (Node.js 10.7 or newer). */
private fun connectorRun(start: (NodeOptionsVariableDebugConfigurator) -> ProcessHandler) {
  // `!!` fails if debugConnector.js is not among the debug process's resources.
  val configurator = createNodeDebugConfigurator(File(NodeChromeDebugProcess::class.java.getResource("debugConnector.js")!!.toURI()).path, null, "node")
  // The configurator receives the debug process through its promise as soon as the session creates
  // it.
  debug(start(configurator), "main.js", "child.js", create = { s, r ->
    NodeChromeDebugProcess(s, WipRemoteVmConnection(), finder, false, r).also(configurator.debugProcessPromise::setResult)
  }, filter = configurator.createMessagesFilter()::apply)
}

/** Debugs the process with the breakpoints marked in [scripts]; shows its output through [filter] (lines go to [onLine] too) and each pause, resumed after [onPause]. */
private fun debug(handler: ProcessHandler, vararg scripts: String, create: (XDebugSession, ExecutionResult) -> JavaScriptDebugProcess<*>,
                  filter: (String) -> String = { it }, onPause: JavaScriptDebugProcess<*>.(JavaScriptSuspendContext) -> Unit = {}, onLine: (String) -> Unit = {}) {
  // Breakpoints are added in start, before startNotify below lets the process output be handled.
  val session = XDebuggerManager.getInstance(project).startSessionAndShowTab("Node.js", null, null, false, object : XDebugProcessStarter() {
    override fun start(session: XDebugSession) = create(session, object : ExecutionResult { override val processHandler = handler }).apply {
      // i is zero-based, matching the zero-based breakpoint lines. Each line marked "//
      // breakpoint" gets one.
      for (name in scripts) File(dir, name).readLines().forEachIndexed { i, line ->
        if ("// breakpoint" in line) lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>("file://$dir/$name", i))
      }
    }
  })
  handler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      print(filter(event.text!!))
      event.text!!.lines().forEach(onLine)
      // Node waits for its debugger to go after this message, so stopping the session lets it end.
      if ("Waiting for the debugger to disconnect" in event.text!!) session.stop()
    }
  })
  // Called after the listener is added, so no output is missed.
  handler.startNotify()
  // Checks every 100 ms for the process's end and for a pause. Each pause is resumed after it is
  // printed.
  while (!handler.waitFor(100)) {
    val pause = session.waitForPause(100) as JavaScriptSuspendContext? ?: continue
    // Only the events since the last "resumed" are printed.
    println("[IDE] ${session.events.takeLastWhile { !it.startsWith("resumed") }.joinToString()}")
    pause.script?.sourceMap?.let { println("[IDE] source map ${it.url}, sources ${it.sources}") }
    (session.debugProcess as JavaScriptDebugProcess<*>).onPause(pause)
    session.debugProcess.resume(pause)
  }
  println("[IDE] process finished with exit code ${handler.exitCode}")
  println("[IDE] debug console:\n${session.consoleText.trim()}")
  session.stop()
}
