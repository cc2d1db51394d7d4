// Stand-in for the host IDE's alarm: requests run on the event thread unless disposed first.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.*
import com.intellij.openapi.util.Disposer
import java.util.Timer
import kotlin.concurrent.schedule

class Alarm(parentDisposable: Disposable) : Disposable {
  private val timer = Timer(true).also { Disposer.register(parentDisposable, this) }

  /**
   * modalityState is ignored here; the IDE's alarm runs the request in that modality.
   */
  fun addRequest(request: Runnable, delayMillis: Int, modalityState: ModalityState) { timer.schedule(delayMillis.toLong()) { ApplicationManager.getApplication().invokeLater(request) } }

  override fun dispose() = timer.cancel()
}
