// Stand-in for the host IDE's single alarm: runs its task on a pooled thread after the delay, unless its parent is disposed by then.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class SingleAlarm private constructor(private val delay: Int, private val parent: Disposable, private val task: () -> Unit) {
  @Volatile private var scheduled: Future<*>? = null

  fun cancelAndRequest() {
    scheduled?.cancel(false)
    scheduled = scheduler.schedule({ if (!Disposer.isDisposed(parent)) ApplicationManager.getApplication().executeOnPooledThread(task) },
                                   delay.toLong(), TimeUnit.MILLISECONDS)
  }

  companion object {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "alarm").apply { isDaemon = true } }

    @JvmStatic fun pooledThreadSingleAlarm(delay: Int, parentDisposable: Disposable, task: () -> Unit) = SingleAlarm(delay, parentDisposable, task)
  }
}
