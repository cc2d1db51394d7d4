package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Urls
import com.intellij.util.text.SemVer
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.presentValue
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import io.netty.channel.embedded.EmbeddedChannel
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptBase
import org.jetbrains.v8.StandaloneV8Vm
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class NodeJsDebuggerTest {
  @TempDir lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  private val finder by lazy { NodeJSFileFinder(project) }
  /**
   * Path of the connector script shipped beside NodeJsDebugProcessBase, required into every node
   * started by connectorRun.
   */
  private val connector = NodeJsDebugProcessBase::class.java.getResource("debugConnector.js")!!.path

  private fun script(name: String, text: String) = File(dir, name).apply { writeText(text) }

  private fun session(create: (XDebugSession) -> JavaScriptDebugProcess<*>, vararg breakpoints: Pair<File, Int>) =
    XDebuggerManager.getInstance(project).startSessionAndShowTab("node", null, null, false, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession) = create(session).apply {
        breakpoints.forEach { (file, line) -> lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>("file://${file.path}", line)) }
      }
    })

  /**
   * Matches the whole event string, so the line must be the 1-based one.
   */
  private fun List<String>.hit(file: File, line: Int) = contains("breakpoint file://${file.path}:$line reached")

  private fun ProcessHandler.onText(action: (String) -> Unit) = addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = action(event.text!!)
  })

  private fun result(handler: ProcessHandler) = object : ExecutionResult { override val processHandler = handler }

  private fun finish(session: XDebugSession, vararg handlers: ProcessHandler): List<String> {
    val end = System.currentTimeMillis() + 20000
    // Each pass waits up to 50 ms for the first still-running process, then resumes any pause; the
    // loop gives up after 20 s.
    while (handlers.any { !it.waitFor(50) } && System.currentTimeMillis() < end) session.waitForPause(50)?.let { session.debugProcess.resume(it) }
    // Expects one exit code 0 per handler, and uses the events as the failure message.
    assertEquals(handlers.map { 0 }, handlers.map { it.exitCode }, "${session.events}")
    return session.events
  }

  /** [setProcessLate]: the debug process is set once all [scripts] reported their ports. */
  private fun connectorRun(scripts: List<File>, breakpoints: List<File>, setProcessLate: Boolean = false): List<String> {
    val configurator = createNodeDebugConfigurator(connector, SemVer(20, 0, 0), null)
    // The configurator adjusts each node command line before it starts.
    val handlers = scripts.map { OSProcessHandler(GeneralCommandLine("node", it.path).also(configurator::afterBaseConfiguring)) }
    val banners = LinkedBlockingQueue<String>()
    handlers.forEach { it.onText { text -> if ("Debugger listening" in text) banners += text }; it.startNotify() }
    // Waiting for one banner per process, plus 500 ms, makes every port arrive before the debug
    // process is known.
    if (setProcessLate) { repeat(handlers.size) { banners.poll(10, TimeUnit.SECONDS) }; Thread.sleep(500) }
    // Only the first handler backs the execution result; the other processes reach the session
    // through the ports they report.
    val session = session({ NodeChromeDebugProcess(it, WipRemoteVmConnection(), finder, false, result(handlers[0])) },
                          *breakpoints.map { it to 1 }.toTypedArray())
    // The process is handed to the configurator's promise after the session starts, since it
    // exists only then; ports reported earlier wait for it.
    configurator.debugProcessPromise.setResult(session.debugProcess as NodeChromeDebugProcess)
    return finish(session, *handlers.toTypedArray())
  }

  @Test fun `configurator environment of local and target runs`() {
    val commandLine = GeneralCommandLine("node").apply { environment[NODE_OPTIONS] = "--require ts-node/register" }
    val configurator = NodeOptionsVariableDebugConfigurator(1234, "/my ide/connector.js", SemVer(20, 0, 0), AsyncPromise(), "/bin/node")
    configurator.afterBaseConfiguring(commandLine)
    // The connector is appended to the existing NODE_OPTIONS, and the port and interpreter path
    // are exported.
    assertEquals(mapOf(NODE_OPTIONS to "--require ts-node/register --require /my ide/connector.js", JB_IDE_PORT to "1234", JB_INTERPRETER to "/bin/node"),
                 commandLine.environment)
    // Remapping rewrites only the connector path, here by prefixing /mnt, and keeps the other
    // options.
    remapDebugConnector(commandLine) { "/mnt$it" }
    assertEquals("--require ts-node/register --require /mnt/my ide/connector.js", commandLine.environment[NODE_OPTIONS])

    val docker = NodeTargetRun(NodeJsRemoteInterpreter("node", NodeJsRemoteInterpreter.Type.DOCKER), project, null, null)
    configurator.afterBaseConfiguring(docker)
    // A docker target gets a gateway whose port is exported beside the IDE host and port.
    val gatewayPort = "${configurator.debugConnectionGatewayPromise.blockingGet(1000)!!.serverPort}"
    // NODE_OPTIONS holds only the connector here, since this command line has no earlier options.
    assertEquals(mapOf(JB_IDE_HOST to "127.0.0.1", JB_IDE_PORT to "1234", NODE_OPTIONS to "--require /my ide/connector.js",
                       "JB_NODE_DEBUG_CONNECTION_GATEWAY_HOST" to "127.0.0.1", "JB_NODE_DEBUG_CONNECTION_GATEWAY_PORT" to gatewayPort),
                 docker.commandLineBuilder.commandLine.environment)
    val wsl = NodeTargetRun(WslNodeInterpreter("node"), project, null, null)
    configurator.afterBaseConfiguring(wsl)
    assertEquals("node.wsl.network.connection.failure", wsl.commandLineBuilder.commandLine.environment["JB_WSL_MSG"])

    // Node.js older than 10.7 gets the inspector notices filtered out.
    val text = "Debugger listening on ws://127.0.0.1:9229/x\nFor help see https://nodejs.org/en/docs/inspector\nhi\nDebugger attached.\n"
    fun filter(version: SemVer) = NodeOptionsVariableDebugConfigurator(1, "c.js", version, AsyncPromise(), null).createMessagesFilter().apply(text)
    // Before 10.7 the banner, the help line and the attach notice are dropped, leaving "hi"; from
    // 10.7 the text passes unchanged.
    assertEquals("hi\n", filter(SemVer(10, 6, 0)))
    assertEquals(text, filter(SemVer(10, 7, 0)))
  }

  @Test fun `a forked child becomes a child VM, both stop at breakpoints`() {
    val child = script("child.js", "\nconsole.log('child')\n")
    val main = script("main.js", "require('child_process').fork(__dirname + '/child.js')\nconsole.log('main')\n")
    val events = connectorRun(listOf(main), listOf(main, child))
    // Both the main script and its forked child must stop at their breakpoint.
    assertTrue(events.hit(main, 2) && events.hit(child, 2))
  }

  @Test fun `a port reported before the debug process is set is queued`() {
    val a = script("a.js", "\nconsole.log('a')\n")
    // The same script runs twice, so the breakpoint should be reached once per process.
    val events = connectorRun(listOf(a, a), listOf(a), setProcessLate = true)
    assertEquals(2, events.count { it == "breakpoint file://${a.path}:2 reached" })
  }

  @Test fun `the gateway gives each connection a proxy port, closing a 2nd client`() {
    val gateway = NodeDebugConnectionGateway()
    val proxies = LinkedBlockingQueue<InetSocketAddress>()
    gateway.addListener(object : NodeDebugConnectionGateway.DebugSessionAddressListener {
      override fun newDebugSessionAddress(debugSessionAddress: InetSocketAddress) { proxies += debugSessionAddress }
    })
    // Connecting to the gateway's server port makes the listener announce a proxy address for that
    // connection.
    Socket("127.0.0.1", gateway.serverPort).use { remote ->
      val proxy = proxies.poll(5, TimeUnit.SECONDS)!!
      Socket(proxy.address, proxy.port).use { ide ->
        remote.getOutputStream().write("ping".toByteArray())
        assertEquals("ping", String(ide.getInputStream().readNBytes(4)))
        ide.getOutputStream().write("pong".toByteArray())
        assertEquals("pong", String(remote.getInputStream().readNBytes(4)))
        // A second client on the same proxy reads end of stream at once, while the first pair
        // keeps relaying.
        Socket(proxy.address, proxy.port).use { assertEquals(-1, it.getInputStream().read()) }
        Thread.sleep(300) // the refused client's close has gone through
        remote.getOutputStream().write("ping".toByteArray())
        assertEquals("ping", String(ide.getInputStream().readNBytes(4)))
      }
    }
    // Remote connections made at once each get their proxy, whichever event loop its bind lands on.
    val remotes = List(8) { Socket("127.0.0.1", gateway.serverPort) }
    // All eight announcements must arrive, each within 5 s.
    assertEquals(8, List(8) { proxies.poll(5, TimeUnit.SECONDS) }.count { it != null })
    remotes.forEach { it.close() }
  }

  @Test fun `child ports in the output are handled, not the main port`() {
    val connection = createRemoteConnection("")
    // A port number known to be free: nothing listens on it once use closes the socket.
    val mainPort = ServerSocket(0).use { it.localPort }
    connection.open(InetSocketAddress("127.0.0.1", mainPort))
    val ports = CopyOnWriteArrayList<Int>()
    val handler = object : ProcessHandler() { override fun destroyProcess() {} }
    listenForDebugPortOpening(handler, connection) { ports += it.port }
    "Debugger listening on ws://127.0.0.1:$mainPort/a\nDebugger listening on ws://[::1]:9401/b\nDebugger listening on [::]:5859\n".chunked(7)
      .forEach { handler.notifyTextAvailable(it, ProcessOutputType.STDERR) }
    assertEquals(listOf(9401, 5859), ports)
  }

  @Test fun `a legacy child is attached as a child VM`() {
    val child = script("child.js", "\nconsole.log('child')\n")
    // The child is forked with --debug-brk on the port main.js receives as its first script
    // argument.
    val main = script("main.js", "require('child_process').fork(__dirname + '/child.js', [], { execArgv: ['--debug-brk=' + process.argv[2]] })\n")
    val (mainPort, childPort) = List(2) { ServerSocket(0).use { it.localPort } }
    // The node7.path system property overrides the default binary location.
    val handler = OSProcessHandler(GeneralCommandLine(System.getProperty("node7.path", "/opt/node7/bin/node"), "--debug-brk=$mainPort", main.path, "$childPort"))
    val connection = createRemoteConnection("")
    val session = session({ NodeJsDebugProcess(it, connection, finder, false, result(handler)) })
    // Node.js 7.10 prints "127.0.0.1:P", not looked for; the child's port is fed as older versions print it.
    handler.onText {
      if ("on 127.0.0.1:$mainPort" in it) connection.open(InetSocketAddress("127.0.0.1", mainPort))
      if ("on 127.0.0.1:$childPort" in it) handler.notifyTextAvailable("Debugger listening on [::]:$childPort\n", ProcessOutputType.STDERR)
    }
    handler.startNotify()
    // The child's VM shows its stop at the start (--debug-brk).
    while (session.events.none { "${child.path}:2" in it }) session.debugProcess.resume(session.waitForPause(10000) ?: break)
    handler.destroyProcess()
    assertTrue(session.events.any { it.startsWith("paused at file://${child.path}:2") }, "${session.events}")
  }

  @Test fun `core modules, local files and remote URLs are found`() {
    File(dir, "core").mkdir()
    // Core modules are looked up in the directory named by this property.
    System.setProperty("nodejs.core.library", script("core/fs.js", "").parent)
    val app = script("app.js", "")
    val fs = finder.findFile(Urls.newFromIdea("node:fs"), project)!!
    // A core module's remote URL is its bare file name.
    assertEquals(listOf("fs.js"), finder.getRemoteUrls(fs).map { it.toExternalForm() })
    assertEquals(app.path, finder.findFile(Urls.newFromIdea("file://${app.path}"), project)!!.path)
    // A localhost URL resolves to the project file with the same path.
    assertEquals(app.path, finder.findFile(Urls.newFromIdea("http://localhost:3000/app.js"), project)!!.path)
    assertEquals(listOf("file://${app.path}"), finder.getRemoteUrls(VirtualFile(app.path)).map { it.toExternalForm() })
  }

  private fun firstLineSession(script: File, vararg breakpoints: Pair<File, Int>): Pair<XDebugSession, OSProcessHandler> {
    // --inspect-brk=0 lets node pick a free port and stop before the first line; the banner tells
    // which port.
    val handler = OSProcessHandler(GeneralCommandLine("node", "--inspect-brk=0", script.path))
    val banner = LinkedBlockingQueue<String>()
    handler.onText { if ("ws://" in it) banner += it }
    val connection = WipRemoteVmConnection()
    val session = session({ NodeChromeDebugProcess(it, connection, finder, true, result(handler)) }, *breakpoints)
    handler.startNotify()
    // take blocks until the banner line has been printed.
    connection.open(InetSocketAddress("127.0.0.1", parseNode8Port(banner.take())))
    session.waitForPause(10000)
    return session to handler
  }

  @Test fun `break on the first line stops at a first-line breakpoint`() {
    val app = script("app.js", "console.log(1)\n")
    val (session, handler) = firstLineSession(app, app to 0)
    assertTrue(session.events.hit(app, 1))
    handler.destroyProcess()
  }

  @Test fun `source maps are found by comment, data URI and sibling file`() {
    val process = NodeJsDebugProcess(XDebugSession("s", project), createRemoteConnection(""), finder, false, null)
    val vm = StandaloneV8Vm(EmbeddedChannel(), object : DebugEventListener {}, AsyncPromise())
    fun map(name: String, text: String): List<String>? {
      script(name, text)
      val script = object : ScriptBase(Script.Type.NORMAL, Urls.newFromEncoded("http://localhost/$name"), 0, 0, 1, vm) {}
      // Yields the file names of the sources the found map lists, or null when no map is found.
      return process.findSourceMapBeforeAdd(vm, script, null)?.sources?.map { it.path.substringAfterLast('/') }
    }
    val json = """{"version":3,"sources":["app.ts"],"mappings":""}"""
    script("sibling.js.map", json)
    assertEquals(listOf("app.ts"), map("sibling.js", "x()\n"))
    // A sibling map older than its script is ignored.
    File(dir, "sibling.js.map").setLastModified(File(dir, "sibling.js").lastModified() - 1000)
    assertNull(map("sibling.js", "x()\n"))
    script("empty.js.map", json)
    // An empty sourceMappingURL comment finds nothing, even with a sibling map present.
    assertNull(map("empty.js", "x()\n//# sourceMappingURL=\n"))
    // A base64 data URI is decoded into the same map.
    assertEquals(listOf("app.ts"), map("data.js", "x()\n//# sourceMappingURL=data:application/json;base64," + Base64.getEncoder().encodeToString(json.toByteArray())))
  }

  @Test fun `a Buffer is shown with its length`() {
    val app = script("app.js", "console.log(1)\n")
    val (session, handler) = firstLineSession(app, app to 0)
    val process = session.debugProcess as NodeChromeDebugProcess
    val buffer = process.vm!!.evaluateContext!!.evaluate("Buffer.from('hello')").blockingGet(5000)!!.value
    // Five is the byte length of "hello".
    assertEquals("Buffer[5]", presentValue(process, buffer).text)
    handler.destroyProcess()
  }
}
