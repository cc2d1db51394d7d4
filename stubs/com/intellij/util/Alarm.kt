// Stand-in for the host IDE's alarm: runs each request on the event thread after its delay, unless the alarm or its parent is disposed by then.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Alarm(parentDisposable: Disposable) : Disposable {
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "alarm").apply { isDaemon = true } }

  init { Disposer.register(parentDisposable, this) }

  fun addRequest(request: Runnable, delayMillis: Int, modalityState: ModalityState) {
    scheduler.schedule({ ApplicationManager.getApplication().invokeLater(request) }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }

  override fun dispose() { scheduler.shutdownNow() }
}
