/*
 * Runs against one Chromium instance shared by all tests: a served example page, a debug session
 * and its WipVm are built once, and a listener records each network request's url and id. Most
 * tests call load() to show the page afresh. The rounding test instead drives reloadPage through a
 * command processor that answers its own writes, and the tab test builds its own tabs and service.
 */
package com.jetbrains.debugger.wip

import Chromium
import com.google.gson.JsonParser
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.javascript.debugger.actions.ReloadInBrowserAction
import com.intellij.javascript.debugger.execution.JavascriptDebugConfigurationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import evaluateByValue
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.network.RequestWillBeSentEventData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import pollFor
import showPage
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance per class lets the browser, page and session be shared, and lets close be an
 * instance method.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BrowserTest {
  private val chromium = Chromium()
  private val page = chromium.servePage(File(PathManager.getHomePath(), "example/browser-page.html").readText())
  private val session = chromium.debug(Project(null))
  /**
   * The block is retried until the debug process exposes its vm.
   */
  private val vm = pollFor { (session.debugProcess as BrowserChromeDebugProcess).vm } as WipVm
  private val requests = ConcurrentHashMap<String, String>()

  init {
    // request() is untyped, so its url is read out of a Map. The map is concurrent because events
    // fill it while tests read it.
    vm.commandProcessor.eventMap.add(RequestWillBeSentEventData.TYPE) { requests[(it.request() as Map<*, *>)["url"] as String] = it.requestId() }
  }

  @AfterAll
  fun close() = chromium.close()

  private fun load() {
    // Going through about:blank first makes each call load the page again, even when it is already
    // showing.
    vm.showPage("about:blank")
    vm.showPage(page)
  }

  @Test
  fun `either reload action keeps the scroll position`() {
    load()
    // Looks up the class registered for action id Chrome.ReloadPage in the plugin descriptor, so
    // that both reload actions are tried.
    val reloadPage = PluginDescriptor.elements("action").first { it.getAttributeValue("id") == "Chrome.ReloadPage" }.getAttributeValue("class")
    for (action in listOf(ReloadInBrowserAction(), PluginDescriptor.instantiate(reloadPage) as AnAction)) {
      vm.evaluateByValue("scrollTo(300.4, 1200.6); window.old = 1")
      action.actionPerformed(AnActionEvent(session.project, data = mapOf(XDebugSession.DATA_KEY to session)))
      // window.old being gone shows the page reloaded; the scroll comes back rounded, 300.4 to 300
      // and 1200.6 to 1201.
      pollFor { vm.evaluateByValue("!window.old && [scrollX, scrollY]").takeIf { it == listOf(300.0, 1201.0) } }
    }
  }

  @Test
  fun `a scroll position that rounds to zero reloads without scrolling back`() {
    val sent = ArrayList<String>()
    reloadPage(object : WipCommandProcessor() {
      override fun write(message: Request<*>): Boolean {
        val request = JsonParser.parseString(message.buffer.toString(Charsets.UTF_8)).asJsonObject
        sent += request["method"].asString
        // Each write is answered at once under the request's id. Only the first reply, to the
        // scroll query, carries a position: x 0.4 and y 0.3.
        val result = if (sent.size == 1) """{"result": {"type": "object", "value": {"x": 0.4, "y": 0.3}}}""" else "{}"
        processIncoming("""{"id": ${request["id"]}, "result": $result}""")
        return true
      }
    })
    // Both coordinates round to 0, so no command follows the reload.
    assertEquals(listOf("Runtime.evaluate", "Page.reload"), sent)
  }

  @Test
  fun `console API calls print formatted, grouped, cleared, with stack traces`() {
    load()
    // Script locations in parentheses are stripped so the text can be matched exactly.
    val text = pollFor { session.consoleText.toString().takeIf { "failed:" in it } }.replace(Regex("""\(http://[^)]*\) """), "")
    assertTrue(text.startsWith("Console was cleared\n[NORMAL_OUTPUT] cart: NaN items, 42 left, 1.5 kg, <Object> {color: red}styled extra\n"), text)
    assertTrue(Regex("""group: group\n {2}\[LOG_WARNING_OUTPUT] inside the group\n( +at .*\n)+\[LOG_INFO_OUTPUT] after the group\n""").containsMatchIn(text), text)
    assertTrue("[NORMAL_OUTPUT] Assertion failed: one is more than two\n[NORMAL_OUTPUT] trace\n    at failing (" in text, text)
    assertTrue("[LOG_ERROR_OUTPUT] failed: <Error: boom" in text, text)
  }

  @Test
  fun `network requests are kept until answered, failures recorded`() {
    load()
    Thread.sleep(500)
    val failed = vm.networkManager!!.retrieveRequest(requests["http://127.0.0.1:1/"])!!
    assertEquals("net::ERR_UNSAFE_PORT", failed.failDescription)
    assertNull(vm.networkManager!!.retrieveRequest(requests[page]))
    // Answered requests, the page and the missing script alike, are no longer held.
    assertNull(vm.networkManager!!.retrieveRequest(requests[page.replace("page.html", "missing.js")]))
  }

  @Test
  fun `tabs are reused for a run profile and its wrapper, a tab without id is not, and closed on dispose`() {
    val tab = PageConnection(chromium.newTab(), chromium.address, null)
    val configuration = JavascriptDebugConfigurationType.getTypeInstance().createTemplateConfiguration(Project(null)) as RunConfiguration
    val wrapper = object : WrappingRunConfiguration<RunConfiguration>, RunProfile by configuration { override val peer = configuration }
    val service = ChromeLocalConnectedTabsService()
    service.addTabToReuse(wrapper, tab)
    // A tab whose id is null is not stored, so the lookup below returns the tab added under the
    // wrapper.
    service.addTabToReuse(configuration, PageConnection(null, chromium.address, null))
    assertSame(tab, service.getTabToReuse(configuration))
    Disposer.dispose(service)
    // After disposal, the tab's id must disappear from the browser's tab list.
    pollFor { chromium.json("").takeIf { tab.id!! !in it } }
  }
}
