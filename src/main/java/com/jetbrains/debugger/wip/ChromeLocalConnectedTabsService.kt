/*
 * Remembers page connections by run profile so a later run can reuse a tab. On dispose it opens
 * one client connection per address, each handled by the tabs registered at that address. Wrapped
 * run profiles are unwrapped first, so a wrapper and the profile it wraps share one entry.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.openapi.Disposable
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.ide.BuiltInServerManager
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.stream.Collectors

class ChromeLocalConnectedTabsService : Disposable {
  private val registeredTabs: MutableSet<PageConnection> = Collections.newSetFromMap(ConcurrentHashMap<PageConnection, Boolean>())
  /**
   * A weak map, so an entry can vanish once its run profile is no longer referenced.
   * registeredTabs still keeps the page until dispose.
   */
  private val tabsToReuse: ConcurrentMap<RunProfile, PageConnection> =
    ContainerUtil.createConcurrentWeakMap<RunProfile, PageConnection>()

  fun getTabToReuse(runProfile: RunProfile): PageConnection? {
    return tabsToReuse.get(getRunProfile(runProfile))
  }

  fun addTabToReuse(runProfile: RunProfile, page: PageConnection) {
    // A page without an id is neither registered nor offered for reuse.
    if (page.id != null) {
      registeredTabs.add(page)
      // A second page for the same profile replaces the first here, but both stay in
      // registeredTabs.
      tabsToReuse.put(getRunProfile(runProfile), page)
    }
  }

  override fun dispose() {
    if (registeredTabs.isEmpty()) {
      return
    }
    // group tabs by address, one connection per address
    val connections = registeredTabs.stream()
      .collect(Collectors.groupingBy<PageConnection, InetSocketAddress> { it.address })
    for ((address, tabs) in connections) {
      val bootstrap = BuiltInServerManager.getInstance().createClientBootstrap()
      bootstrap.handler(ConnectedTabsHandler(tabs))
      // The connect is only started here, and dispose returns without waiting for it.
      bootstrap.connect(address)
    }
  }

  private fun getRunProfile(runProfile: RunProfile): RunProfile {
    return WrappingRunConfiguration.unwrapRunProfile(runProfile)
  }
}
