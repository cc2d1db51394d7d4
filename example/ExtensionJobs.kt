// The IDE's part for the browser extension jobs on headless Chromium, the extension played by its stand-in: extension, script-source.
import com.intellij.ide.browsers.*
import com.intellij.javascript.debugger.JavaScriptSuspendContext
import com.intellij.javascript.debugger.browserConnection.ChromeExtension
import com.intellij.openapi.project.Project
import com.intellij.util.Urls
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.extension.*
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.jetbrains.ide.BuiltInServerManager
import java.net.*
import java.util.Base64

const val TICK_PAGE = "<script>\nfunction tick(n) {\n  return n + 1;\n}\nsetInterval(() => tick(1), 100);\n</script>"

fun extensionJob(job: String, args: List<String>): Boolean {
  if (job != "extension" && job != "script-source") return false
  Chromium().use { chromium ->
    val page = chromium.servePage(TICK_PAGE)
    val project = Project(kotlin.io.path.createTempDirectory().toString())
    ChromeExtension(chromium.address).use {
      for (preliminary in listOf(false, true)) {
        val session = openThroughExtension(project, page, preliminary, 2)
        val context = session.waitForPause(10_000) as JavaScriptSuspendContext
        val vm = (session.debugProcess as BrowserChromeDebugProcess).vm as JbWipVm
        if (job == "script-source") return scriptSource(vm)
        println("with the preliminary page: $preliminary")
        context.context.frames.blockingGet(5000)!!.forEach { println("frame ${it.functionName.orEmpty().ifEmpty { "(anonymous)" }} at line ${it.line + 1}") }
        // a paused tab does not close
        vm.breakpointManager.enableBreakpoints(false)
        session.resume()
        chromium.json("/close/" + JsonParser.parseString(chromium.json("")).asJsonArray.first { it.asJsonObject["url"].asString == page }.asJsonObject["id"].asString)
        pollFor { session.isStopped.takeIf { it } }
        print(session.consoleText)
      }
    }
  }
  return true
}

/** Debugs [url] through the browser's extension, with a breakpoint on the 0-based [line]. */
fun openThroughExtension(project: Project, url: String, usePreliminaryPage: Boolean, line: Int): XDebugSession {
  val connection = ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)!!)
  return XDebuggerManager.getInstance(project).startSessionAndShowTab("page", null, null, false, object : XDebugProcessStarter() {
    override fun start(session: XDebugSession) = BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), connection, null)
  }).also {
    (it.debugProcess as BrowserChromeDebugProcess).lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>(url, line))
    connection.open(Urls.newFromEncoded(url), project, usePreliminaryPage)
  }
}

private fun scriptSource(vm: JbWipVm): Boolean {
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { it.responseHeaders.add("SourceMap", "app.js.map"); it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("tick(1);".toByteArray()) } }
  server.start()
  val script = Base64.getEncoder().encodeToString("http://127.0.0.1:${server.address.port}/app.js?v=1".toByteArray())
  for (vmId in listOf(vm.remoteDebugger.tabId, 999)) {
    val connection = URI("http://127.0.0.1:${BuiltInServerManager.getInstance().port}/FDFA6052-1C12-4655-B658-0DBF2414422D/$vmId/$script").toURL().openConnection() as HttpURLConnection
    println("VM $vmId: ${connection.responseCode}, SourceMap ${connection.getHeaderField("SourceMap")}, X-SourceMap ${connection.getHeaderField("X-SourceMap")}")
    if (connection.responseCode == 200) println(connection.inputStream.reader().readText())
  }
  server.stop(0)
  return true
}
