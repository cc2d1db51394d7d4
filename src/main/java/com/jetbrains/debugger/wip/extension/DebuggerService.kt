package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.Urls
import org.jetbrains.io.jsonRpc.Client
import java.util.concurrent.ConcurrentHashMap

val debuggerService = DebuggerService

/**
 * Matches the tab id of any client. When two clients share a tab id, the map's iteration order
 * decides.
 */
fun findVm(tabId: Int): JbWipVm? = DebuggerService.vms.entries.firstOrNull { it.key.second == tabId }?.value

/** The "debugger" JSON-RPC domain (plugin.xml): what the browser's extension tells of the tabs it debugs. */
object DebuggerService {
  /**
   * Keyed by client and tab id, because tab ids of different clients may be equal.
   */
  internal val vms = ConcurrentHashMap<Pair<Client, Int>, JbWipVm>()

  fun registerConnection(client: Client, tabId: Int, vm: JbWipVm) {
    // A new registration replaces the VM of the same client and tab.
    vms[client to tabId] = vm
  }

  /** A command's result or error, or an event. */
  fun message(client: Client, tabId: Int, message: String) {
    // A message for a tab that is not registered is dropped.
    vms[client to tabId]?.commandProcessor?.processIncoming(message)
  }

  fun detached(client: Client, tabId: Int) {
    // Removed first, so a repeated detach notifies nobody.
    vms.remove(client to tabId)?.connection?.externallyDetached()
  }

  fun inspect(client: Client, tabId: Int, url: String) {
    // The session opens later on the UI thread, in the first open project.
    ApplicationManager.getApplication().invokeLater(StartTabDebugSession(ProjectManager.getInstance().openProjects.first(), Urls.newFromEncoded(url), client, tabId))
  }
}
