// Stand-in for the host IDE's concurrent collection factory.
package com.intellij.concurrency

import com.intellij.util.containers.ConcurrentIntObjectMap

object ConcurrentCollectionFactory {
  @JvmStatic fun <V : Any> createConcurrentIntObjectMap() = ConcurrentIntObjectMap<V>()
}
