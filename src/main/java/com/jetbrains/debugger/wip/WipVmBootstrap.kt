package com.jetbrains.debugger.wip

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.page.Navigate

/** Brings a VM connected to a preliminary page to the page to debug. */
class WipVmBootstrap(private val vm: WipVm) {
  /** Lets the VM run if it waits for its debugger, which also runs its ready listeners. */
  fun init(): WipVmBootstrap {
    vm.runIfWaitingForDebugger()
    return this
  }

  fun navigate(url: Url): Promise<*> {
    vm.currentUrl = url
    return vm.commandProcessor.send(Navigate(url.toExternalForm()))
  }
}
