// Stand-in for the host IDE's counting semaphore: waitFor returns once every down() was matched by an up().
package com.intellij.util.concurrency

class Semaphore {
  private val lock = Object()
  private var count = 0

  fun down() = synchronized(lock) { count++ }

  fun up() = synchronized(lock) { if (--count <= 0) lock.notifyAll() }

  fun waitFor(timeoutMs: Long): Boolean = synchronized(lock) {
    val end = System.currentTimeMillis() + timeoutMs
    while (count > 0) {
      val left = end - System.currentTimeMillis()
      if (left <= 0) return false
      lock.wait(left)
    }
    true
  }
}
