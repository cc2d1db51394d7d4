package com.jetbrains.debugger.wip

import com.intellij.util.Url
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.page.Navigate

/** Takes a VM on a preliminary page to the page to debug once its domains are enabled: a page swap drops commands not yet done. */
class WipVmBootstrap(private val vm: WipVm) {
  private val ready = AsyncPromise<Unit>()

  fun init(): WipVmBootstrap {
    // Runs before the ready listener is added.
    vm.runIfWaitingForDebugger()
    vm.addReadyListener { ready.setResult(Unit) }
    return this
  }

  /**
   * Navigation waits until the VM is ready. Every call queues its own navigation.
   */
  fun navigate(url: Url): Promise<*> = ready.thenAsync {
    // Set before the command is sent.
    vm.currentUrl = url
    vm.commandProcessor.send(Navigate(url.toExternalForm()))
  }
}
