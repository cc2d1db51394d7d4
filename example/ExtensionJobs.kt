// The IDE's part for the extension jobs, on headless Chromium with the extension's stand-in.
import com.google.gson.JsonParser
import com.intellij.ide.browsers.*
import com.intellij.javascript.debugger.JavaScriptSuspendContext
import com.intellij.javascript.debugger.browserConnection.ChromeExtension
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.Urls
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.extension.*
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder
import org.jetbrains.ide.BuiltInServerManager
import java.io.File
import java.net.*
import java.util.Base64
import javax.swing.event.HyperlinkEvent

/**
 * Line index 2 (counting from 0) is "  return n + 1;", where openThroughExtension sets its
 * breakpoint; setInterval calls tick every 100 ms, so the tab keeps hitting it.
 */
const val TICK_PAGE = "<script>\nfunction tick(n) {\n  return n + 1;\n}\nsetInterval(() => tick(1), 100);\n</script>"

/**
 * The && stops before Chromium starts for any other job, which returns false.
 */
fun extensionJob(job: String, args: List<String>): Boolean = job in listOf("extension", "script-source") && Chromium().use { chromium ->
  val page = chromium.servePage(TICK_PAGE, "SourceMap" to "page.js.map")
  if (job == "extension") openThroughExtension(page, false).run { // no extension yet: the message's link is clicked
    val connection = (debugProcess as BrowserChromeDebugProcess).connection
    // Activates the message's link as a click would, then prints the connection state and the
    // browsers opened.
    connection.state.messageLinkListener!!.hyperlinkUpdate(HyperlinkEvent(connection, HyperlinkEvent.EventType.ACTIVATED, null, "https://example.com/extension"))
    println("${connection.state}; its link opened ${BrowserLauncher.opened}")
    Disposer.dispose(connection)
  }
  ChromeExtension(chromium.address.port).use {
    // Two passes, first an ordinary page and then a preliminary one; script-source returns during
    // the first.
    for (preliminary in listOf(false, true)) {
      val session = openThroughExtension(page, preliminary)
      val context = (session.waitForPause(10_000) as JavaScriptSuspendContext).context
      val vm = context.vm as JbWipVm
      if (job == "script-source") {
        // Fetches the page through the appender both for the paused VM's tab id and for the fixed
        // id 999; only a 200 answer's body is printed.
        for (id in listOf(vm.remoteDebugger.tabId, 999)) fetchThroughAppender(id, "$page?v=1").run {
          println("VM $id: $responseCode, source maps ${getHeaderField("SourceMap")} ${getHeaderField("X-SourceMap")}")
          if (responseCode == 200) println(inputStream.reader().readText())
        }
        return true
      }
      println("preliminary page $preliminary:")
      context.frames.blockingGet(5000)!!.forEach { println("frame ${it.functionName}:${it.line + 1}") }
      // Without this the tick breakpoint would stop the tab again right after resume.
      vm.breakpointManager.enableBreakpoints(false) // a paused tab does not close
      session.resume()
      chromium.closeTab(page)
      // Prints the console once it ends with the disconnect line, the sign that closing the tab
      // ended the session.
      print(pollFor { "${session.consoleText}".takeIf { it.endsWith("Disconnected\n") } })
    }
    val project = Project(File("").absolutePath) // the open project that an inspected tab goes to
    it.inspect(page)
    // The inspect request opens a session in that project; the poll waits until it is current.
    val inspected = pollFor { XDebuggerManager.getInstance(project).currentSession }
    (inspected.debugProcess as BrowserChromeDebugProcess).lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>(page, 2))
    println("inspect request: session ${inspected.sessionName}, first pause at ${inspected.waitForPause(10_000)}")
  }
  true
}

/** Debugs [url] through the extension, breaking in TICK_PAGE's tick. */
fun openThroughExtension(url: String, preliminary: Boolean, project: Project = Project(null)): XDebugSession {
  // Takes the first configured Chrome-family browser; the !! throws when there is none.
  val connection = ExtBackedChromeConnection(WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME)!!)
  return XDebuggerManager.getInstance(project).startSessionAndShowTab("page", null, null, false, object : XDebugProcessStarter() {
    override fun start(session: XDebugSession) = BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), connection, null).apply {
      lineBreakpointManager.addBreakpoint(XLineBreakpoint<Any>(url, 2))
    }
  }).also { connection.open(Urls.newFromEncoded(url), project, preliminary) }
}

/**
 * The URL is the built-in server's port, a fixed path segment, the VM id and the Base64 of url's
 * bytes; for vmId 5 the path runs ".../5/<Base64 of url>".
 */
fun fetchThroughAppender(vmId: Int, url: String) = URI("http://127.0.0.1:${BuiltInServerManager.getInstance().port}/FDFA6052-1C12-4655-B658-0DBF2414422D/$vmId/" +
                                                       Base64.getEncoder().encodeToString(url.toByteArray())).toURL().openConnection() as HttpURLConnection

/**
 * Matching the url followed by a quote finds the target whose JSON string value ends with url, so
 * a page with "?v=1" after it is skipped; first throws when none matches.
 */
fun Chromium.closeTab(url: String) = json("/close/" + JsonParser.parseString(json("")).asJsonArray.first { "$url\"" in "$it" }.asJsonObject["id"].asString)
