package com.jetbrains.debugger.wip

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.page.Navigate

/** Takes a VM connected to a preliminary page to the page to debug. */
class WipVmBootstrap(private val vm: WipVm) {
  fun init(): WipVmBootstrap {
    vm.runIfWaitingForDebugger()
    return this
  }

  fun navigate(url: Url): Promise<*> {
    vm.currentUrl = url
    return vm.commandProcessor.send(Navigate(url.toExternalForm()))
  }
}
