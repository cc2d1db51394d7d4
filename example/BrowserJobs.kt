// The IDE's part for the browser jobs: reload, console, network, tabs on headless Chromium with pages served on 127.0.0.1; url-link <console line>.
import com.intellij.execution.RunManager
import com.intellij.execution.compound.ConfigurationSelectionUtil.shownPopup
import com.intellij.execution.configurations.*
import com.intellij.execution.filters.OpenUrlHyperlinkInfo
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.ide.IdeEventQueue
import com.intellij.javascript.debugger.actions.ReloadInBrowserAction
import com.intellij.javascript.debugger.attach.JSDebuggerUrlFilter
import com.intellij.javascript.debugger.execution.*
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.GotItTooltip
import com.intellij.xdebugger.*
import com.jetbrains.debugger.wip.*
import com.jetbrains.javascript.debugger.RemoteDebuggingFileFinder
import com.sun.net.httpserver.HttpServer
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.jetbrains.wip.protocol.runtime.Evaluate
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.MouseEvent
import java.io.File
import java.net.*
import java.nio.file.Files
import javax.swing.JPanel

fun browserJob(job: String, args: List<String>): Boolean {
  if (job == "url-link") urlLink(args.joinToString(" "))
  else if (job == "tabs") tabs()
  else if (job in listOf("reload", "console", "network")) Chromium().use { chromium ->
    val server = serve(mapOf("/p.html" to File(PathManager.getHomePath(), "example/browser-page.html").readText()))
    val session = chromium.debug(Project(null), "http://127.0.0.1:${server.address.port}/p.html")
    val vm = (session.debugProcess as BrowserChromeDebugProcess).vm as WipVm
    if (job == "reload") {
      vm.evaluate("scrollTo(300.4, 1200.6)")
      println("scrolled to ${vm.evaluate("[scrollX, scrollY]")}, reloading with ReloadInBrowserAction")
      vm.evaluate("window.old = 1")
      ReloadInBrowserAction().actionPerformed(AnActionEvent(session.project))
      waitFor("reload") { vm.evaluate("!window.old && document.readyState == 'complete'").takeIf { it == "true" } }
      println("after reload: ${vm.evaluate("[scrollX, scrollY]")}")
    }
    Thread.sleep(500)
    if (job == "console") print(session.consoleText)
    if (job == "network") requests.forEach { (id, url) -> println("$url: " + (vm.networkManager!!.retrieveRequest(id)?.failDescription ?: "answered")) }
    server.stop(0)
  }
  else return false
  return true
}

fun <T> waitFor(what: String, get: () -> T?): T {
  repeat(100) { get()?.let { return it } ?: Thread.sleep(100) }
  error("no $what in 10 s")
}

fun serve(pages: Map<String, String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  createContext("/") { exchange ->
    val page = pages[exchange.requestURI.path]?.toByteArray()
    exchange.responseHeaders.add("Content-Type", "text/html")
    exchange.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
    exchange.close()
  }
  start()
}

fun WipVm.evaluate(expression: String) = commandProcessor.send(Evaluate(expression, null, null, null, null, true)).blockingGet(10_000)!!.result().value()

private val requests = LinkedHashMap<String, Any?>()

/** Headless Chromium with a fresh profile on about:blank; [address] is its DevTools address. */
class Chromium : AutoCloseable {
  private val profile = Files.createTempDirectory("chromium").toFile()
  private val process = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
                                       "--disable-component-update", "--disable-sync", "--remote-debugging-port=0", "--user-data-dir=$profile", "about:blank")
    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
  val address = InetSocketAddress("127.0.0.1", waitFor("DevTools port") { File(profile, "DevToolsActivePort").takeIf { it.length() > 0 }?.readLines()?.get(0)?.toInt() })

  fun json(path: String, method: String = "GET") =
    (URI("http://127.0.0.1:${address.port}/json$path").toURL().openConnection() as HttpURLConnection).apply { requestMethod = method }.inputStream.reader().readText()

  /** Debugs the page as the IDE's Chrome debug engine does, then shows [url] in it. */
  fun debug(project: Project, url: String): XDebugSession {
    lateinit var vm: Promise<WipVm>
    val session = XDebuggerManager.getInstance(project).startSessionAndShowTab("page", null, null, false, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession) = WipRemoteVmConnection().let { BrowserChromeDebugProcess(session, RemoteDebuggingFileFinder(), it, null).also { _ -> vm = it.open(address) } }
    })
    vm.blockingGet(10_000)!!.run {
      commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { requests[it.requestId()] = (it.request() as Map<*, *>)["url"] }
      evaluate("location.href = '$url'")
      waitFor("page load") { evaluate("location.href == '$url' && document.readyState == 'complete'").takeIf { it == "true" } }
    }
    return session
  }

  override fun close() { process.destroy(); process.waitFor(); profile.deleteRecursively() }
}

private fun urlLink(line: String) {
  val project = Project(null)
  val links = JSDebuggerUrlFilter(project).applyFilter(line, line.length)?.resultItems.orEmpty()
  links.forEach { println("link ${line.substring(it.highlightStartOffset, it.highlightEndOffset)}: ${it.hyperlinkInfo!!::class.simpleName}") }
  val link = links.firstNotNullOfOrNull { it.hyperlinkInfo as? JSDebuggerUrlFilter.JSDebuggerStarterHyperlinkInfo } ?: return
  val queue = IdeEventQueue.getInstance()
  queue.trueCurrentEvent = MouseEvent(JPanel(), 0, 0, 0, 100, 10, 1, false)
  link.onMouseEntered(JPanel(), java.awt.Rectangle(100, 10, 30, 16))
  link.navigate(project)
  println("plain click: tooltip ${GotItTooltip.shown}, opened ${OpenUrlHyperlinkInfo.opened}")
  queue.trueCurrentEvent = MouseEvent(JPanel(), 0, 0, CTRL_DOWN_MASK or SHIFT_DOWN_MASK, 100, 10, 1, false)
  val runManager = RunManager.getInstance(project) as RunManagerImpl
  for (matching in 0..2) {
    if (matching == 2) runManager.addConfiguration(runManager.createConfiguration("second", JavascriptDebugConfigurationType.getTypeInstance()).also {
      (it.configuration as JavaScriptDebugConfiguration).uri = link.url
    })
    link.navigate(project)
    shownPopup?.run { println("chooser: ${configurations.map { it.name }}, the second chosen"); choose(1) }
    println("Ctrl+Shift click, $matching matching: ran ${ExecutionUtil.started.removeAt(0)}, selected ${runManager.selectedConfiguration?.configuration?.name}")
  }
}

private fun tabs() = Chromium().use { chromium ->
  val (first, second) = List(2) {
    val target = com.google.gson.JsonParser.parseString(chromium.json("/new?about:blank", "PUT")).asJsonObject
    PageConnection(target["id"].asString, chromium.address, target["webSocketDebuggerUrl"].asString)
  }
  val configuration = JavascriptDebugConfigurationType.getTypeInstance().createTemplateConfiguration(Project(null)) as JavaScriptDebugConfiguration
  val wrapper = object : WrappingRunConfiguration<RunConfiguration>, RunProfile by configuration { override val peer = configuration }
  val service = ApplicationManager.getApplication().getService(ChromeLocalConnectedTabsService::class.java)
  service.addTabToReuse(configuration, first)
  println("tab ${first.id} registered for a configuration; reused for its wrapper: ${service.getTabToReuse(wrapper)?.id}")
  service.addTabToReuse(wrapper, second)
  service.addTabToReuse(configuration, PageConnection(null, chromium.address, null))
  println("tab ${second.id} registered for the wrapper, then one without id for the configuration; reused: ${service.getTabToReuse(configuration)?.id}")
  Disposer.dispose(ApplicationManager.getApplication())
  waitFor("closed tabs") { chromium.json("").takeIf { first.id!! !in it && second.id!! !in it } }
  println("IDE closed: both tabs are closed")
}
