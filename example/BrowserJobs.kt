// The IDE's part for the browser jobs: reload, console, network, tabs on headless Chromium and example/browser-page.html served on 127.0.0.1; url-link <console line>.
import com.google.gson.JsonParser
import com.intellij.execution.RunManager
import com.intellij.execution.compound.ConfigurationSelectionUtil.shownPopup
import com.intellij.execution.configurations.*
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.ide.IdeEventQueue
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.javascript.debugger.actions.ReloadInBrowserAction
import com.intellij.javascript.debugger.attach.JSDebuggerUrlFilter
import com.intellij.javascript.debugger.execution.*
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.GotItTooltip
import com.intellij.xdebugger.*
import com.jetbrains.debugger.wip.*
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder
import com.sun.net.httpserver.HttpServer
import io.netty.channel.ChannelHandlerContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.page.Navigate
import org.jetbrains.wip.protocol.runtime.Evaluate
import java.awt.event.InputEvent.*
import java.awt.event.MouseEvent
import java.io.File
import java.net.*
import javax.swing.JPanel

/**
 * Dispatches one browser job by name and returns false for any other name, so main's loop goes on
 * to the next area; every job it knows returns true once it has printed its results.
 */
fun browserJob(job: String, args: List<String>): Boolean {
  when (job) {
    "url-link" -> urlLink(args.joinToString(" "))
    "tabs" -> tabs()
    "reload", "console", "network" -> Chromium().use {
      // The HTML is read from the IDE home and handed to the page server; page holds the served
      // URL, not the HTML.
      val page = it.servePage(File(PathManager.getHomePath(), "example/browser-page.html").readText())
      val session = it.debug(Project(null))
      // The debug process gets its vm only once the connection is open, so pollFor retries (100
      // tries, 100 ms apart) while the read throws or gives null.
      val vm = pollFor { (session.debugProcess as BrowserChromeDebugProcess).vm } as WipVm
      // Insertion order keeps the network printout in the order the browser announced the
      // requests; a repeated requestId replaces its URL but keeps its first place.
      val requests = LinkedHashMap<String, Any?>()
      // Registered before showPage, so the requests made while loading the page are recorded too.
      vm.commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { requests[it.requestId()] = (it.request() as Map<*, *>)["url"] }
      // Returns only after the page's URL is current and its document is complete.
      vm.showPage(page)
      if (job == "reload") {
        // Scrolls to fractional coordinates and marks the document with window.old; the printed
        // value is the [scrollX, scrollY] pair read back right after scrolling.
        println("scrolled to ${vm.evaluateByValue("scrollTo(300.4, 1200.6); window.old = [scrollX, scrollY]")}, reloading")
        ReloadInBrowserAction().actionPerformed(AnActionEvent(session.project))
        // Only a freshly loaded document lacks window.old, so this waits until the reload has
        // replaced the page and finished loading, not just until the old page reports complete.
        pollFor { vm.evaluateByValue("!window.old && document.readyState == 'complete'").takeIf { it == "true" } }
        println("after reload: ${vm.evaluateByValue("[scrollX, scrollY]")}")
      }
      // A fixed half second lets late console messages and request outcomes arrive before they are
      // printed.
      Thread.sleep(500)
      if (job == "console") print(session.consoleText)
      // A request with no stored failure, or one the network manager no longer finds, prints as
      // answered; the !! throws if the VM has no network manager.
      if (job == "network") requests.forEach { (id, url) -> println("$url: ${vm.networkManager!!.retrieveRequest(id)?.failDescription ?: "answered"}") }
    }
    else -> return false
  }
  // Reached by the three handled branches; only the else branch returns false.
  return true
}

/**
 * Calls get up to 100 times, 100 ms apart (about 10 s), and returns its first non-null result; an
 * exception thrown by get counts as not yet, and after the last try it throws
 * IllegalStateException("timed out").
 */
fun <T : Any> pollFor(get: () -> T?): T {
  repeat(100) { runCatching(get).getOrNull()?.let { return it }; Thread.sleep(100) }
  error("timed out")
}

/**
 * Sends Runtime evaluation for the expression and blocks for up to 10 s; the !! throws when no
 * result comes back, so callers get the value or an exception.
 */
fun WipVm.evaluateByValue(expression: String) = commandProcessor.send(Evaluate(expression, null, null, null, null, true)).blockingGet(10_000)!!.result().value()

fun WipVm.showPage(url: String) {
  // The Navigate answer only means navigation began, so the page is not yet loaded when it
  // returns.
  commandProcessor.send(Navigate(url)).blockingGet(10_000)
  // Waits until the expression's value is "true": the location equals url and the document is
  // complete.
  pollFor { evaluateByValue("location.href == '$url' && document.readyState == 'complete'").takeIf { it == "true" } }
}

/** Headless Chromium with a fresh profile on about:blank, and a page server on 127.0.0.1. */
class Chromium : AutoCloseable {
  /**
   * A new temporary profile per instance, so Chromium keeps no state between runs and writes its
   * DevToolsActivePort file where it can be found.
   */
  private val profile = kotlin.io.path.createTempDirectory("chromium").toFile()
  /**
   * --remote-debugging-port=0 lets Chromium choose a free port, which it reports only in the
   * profile's DevToolsActivePort; its output is discarded.
   */
  private val process = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
                                       "--disable-component-update", "--disable-sync", "--remote-debugging-port=0", "--user-data-dir=$profile", "about:blank")
    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
  /**
   * Initialisers run in declaration order, so the process is already started here; the poll waits
   * for a non-empty port file and takes its first line as the port.
   */
  val address = InetSocketAddress("127.0.0.1", pollFor { File(profile, "DevToolsActivePort").takeIf { it.length() > 0 }?.readLines()?.get(0)?.toInt() })
  /**
   * Lists the targets through /json and keeps the id of the first of type page, the tab opened on
   * about:blank; debug compares against its string form.
   */
  private val pageId = pollFor { JsonParser.parseString(json("")).asJsonArray.map { it.asJsonObject }.firstOrNull { it["type"].asString == "page" }?.get("id") }
  /**
   * Port 0 lets the system choose; the server only starts in servePage.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /**
   * path is appended to /json: "" lists targets, "/new" opens a tab, "/close/<id>" closes one;
   * reading the body throws an IOException on an HTTP error status.
   */
  fun json(path: String, method: String = "GET") =
    (URI("http://127.0.0.1:${address.port}/json$path").toURL().openConnection() as HttpURLConnection).apply { requestMethod = method }.inputStream.reader().readText()

  /**
   * A PUT to /json/new opens a tab; its target id is returned.
   */
  fun newTab(): String = JsonParser.parseString(json("/new", "PUT")).asJsonObject["id"].asString

  /** Serves [html] with the [headers] at the URL returned; other paths are not found. */
  fun servePage(html: String, vararg headers: Pair<String, String>): String {
    // The single "/" context receives every path, so a second servePage on the same instance fails
    // because that context already exists.
    server.createContext("/") { exchange ->
      val page = html.toByteArray().takeIf { exchange.requestURI.path == "/page.html" }
      exchange.responseHeaders.add("Content-Type", "text/html")
      headers.forEach { exchange.responseHeaders.add(it.first, it.second) }
      // A length of -1 tells HttpServer to send no body (the 404 case); a 200 declares the exact
      // byte count of the HTML.
      exchange.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
      // Closing the body stream ends the exchange; for a 404 nothing is written.
      exchange.responseBody.use { it.write(page ?: ByteArray(0)) }
    }
    server.start()
    // The returned URL uses the port the system gave the server when it was created.
    return "http://127.0.0.1:${server.address.port}/page.html"
  }

  /** Debugs the page as the IDE's Chrome debug engine does, choosing the browser's tab among its targets. */
  fun debug(project: Project) = XDebuggerManager.getInstance(project).startSessionAndShowTab("page", null, null, false, object : XDebugProcessStarter() {
    // The connection is opened on Chromium's debugging address once the process exists, and the
    // process is what the session runs.
    override fun start(session: XDebugSession) = object : WipRemoteVmConnection() {
      // Only the target whose id equals pageId is passed on, so tabs opened later through newTab
      // are never attached.
      override fun processPageConnections(context: ChannelHandlerContext, debugMessageQueue: MessagingLogger?, pageConnections: List<PageConnection>, result: AsyncPromise<WipVm>) =
        super.processPageConnections(context, debugMessageQueue, pageConnections.filter { it.id == pageId.asString }, result)
    }.let { BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), it, null).apply { it.open(address) } }
  })

  /**
   * The server stops without delay and Chromium is killed and awaited before its profile folder is
   * deleted.
   */
  override fun close() { server.stop(0); process.destroyForcibly().waitFor(); profile.deleteRecursively() }
}

/**
 * Runs the debugger URL filter over the whole line, prints every link it finds with its hyperlink
 * type, then clicks the first debugger-starter link in several ways.
 */
private fun urlLink(line: String) {
  val project = Project(null)
  // A null filter result is treated as no links.
  val links = JSDebuggerUrlFilter(project).applyFilter(line, line.length)?.resultItems.orEmpty()
  links.forEach { println("link ${line.substring(it.highlightStartOffset, it.highlightEndOffset)}: ${it.hyperlinkInfo!!::class.simpleName}") }
  // Lines with no starter link end the job after the link list.
  val link = links.firstNotNullOfOrNull { it.hyperlinkInfo as? JSDebuggerUrlFilter.JSDebuggerStarterHyperlinkInfo } ?: return
  fun click(modifiers: Int) {
    // The fake mouse event becomes the IDE's current event, so navigate sees the given modifiers
    // as the click that triggered it.
    IdeEventQueue.getInstance().trueCurrentEvent = MouseEvent(JPanel(), 0, 0, modifiers, 100, 10, 1, false)
    link.navigate(project)
  }
  // Hovering over the link comes before the plain click, whose printout reports the tooltip state
  // and opened browsers.
  link.onMouseEntered(JPanel(), java.awt.Rectangle(100, 10, 30, 16))
  click(0)
  println("plain click: tooltip ${GotItTooltip.shown}, opened ${BrowserLauncher.opened}")
  val runManager = RunManager.getInstance(project) as RunManagerImpl
  // Three passes, whose number is printed as the matching count; only pass 2 first adds a
  // configuration named second with the link's URL.
  for (matching in 0..2) {
    if (matching == 2) runManager.addConfiguration(runManager.createConfiguration("second", JavascriptDebugConfigurationType.getTypeInstance()).also {
      (it.configuration as JavaScriptDebugConfiguration).uri = link.url
    })
    click(CTRL_DOWN_MASK or SHIFT_DOWN_MASK)
    // When a chooser popup appeared, its configuration names are printed and the entry at index 1
    // is chosen.
    shownPopup?.run { println("chooser: ${configurations.map { it.name }}, the second chosen"); choose(1) }
    // removeAt(0) takes the oldest started run, so each pass must start exactly one; with none it
    // throws.
    println("Ctrl+Shift click, $matching matching: ran ${ExecutionUtil.started.removeAt(0)}, selected ${runManager.selectedConfiguration?.configuration?.name}")
  }
}

/**
 * Opens two new tabs and wraps each, with Chromium's debugging address, as a page connection for
 * the tab-reuse service.
 */
private fun tabs() = Chromium().use { chromium ->
  val (first, second) = List(2) { PageConnection(chromium.newTab(), chromium.address, null) }
  val configuration = JavascriptDebugConfigurationType.getTypeInstance().createTemplateConfiguration(Project(null)) as RunConfiguration
  // The wrapper delegates every RunProfile call to configuration and names it as its peer, so
  // lookups show whether the service treats a wrapper as its peer.
  val wrapper = object : WrappingRunConfiguration<RunConfiguration>, RunProfile by configuration { override val peer = configuration }
  val service = ApplicationManager.getApplication().getService(ChromeLocalConnectedTabsService::class.java)
  service.addTabToReuse(configuration, first)
  println("tab ${first.id} registered for a configuration; for its wrapper: ${service.getTabToReuse(wrapper)?.id}")
  service.addTabToReuse(wrapper, second)
  // A connection without id is registered for the configuration after the wrapper's tab, and the
  // next lookup prints which tab the configuration then gets.
  service.addTabToReuse(configuration, PageConnection(null, chromium.address, null))
  println("tab ${second.id} registered for the wrapper, one without id for the configuration; for it: ${service.getTabToReuse(configuration)?.id}")
  // Disposing the application must close the registered tabs; the poll ends once neither id
  // appears in the /json target list, or times out after about 10 s.
  Disposer.dispose(ApplicationManager.getApplication())
  pollFor { chromium.json("").takeIf { first.id!! !in it && second.id!! !in it } }
  println("IDE closed, so were both tabs")
}
