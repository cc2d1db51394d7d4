package com.jetbrains.nodeJs

import com.intellij.execution.target.HostPort
import com.intellij.util.Function

// The host and the port of the target's binding of a local port, as environment variable values.

object HostPortToHost : Function<HostPort, String> {
  override fun `fun`(hostPort: HostPort) = hostPort.host
}

object HostPortToPort : Function<HostPort, String> {
  /**
   * The port is written in decimal, for example 9229 gives "9229".
   */
  override fun `fun`(hostPort: HostPort) = hostPort.port.toString()
}
