package org.jetbrains.wip

/** A network request as it was sent; Node leaves out the loader and the initiator. */
class RequestInfo(val frameId: String?, val request: Any?, val initiator: Any?, val loaderId: String?) {
  /**
   * Volatile, so that a failure set on one thread is seen on others.
   */
  @Volatile var failed = false
  @Volatile var failDescription: String? = null
}
