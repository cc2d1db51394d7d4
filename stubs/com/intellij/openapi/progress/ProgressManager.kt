// Stand-in for the host IDE's progress API: the texts a progress indicator would show are recorded and handed to the listener.
package com.intellij.openapi.progress

import java.util.concurrent.CopyOnWriteArrayList

object ProgressManager {
  val texts = CopyOnWriteArrayList<String>()
  @Volatile var listener: ((String) -> Unit)? = null

  @JvmStatic fun progress(text: String) {
    texts.add(text)
    listener?.invoke(text)
  }
}
