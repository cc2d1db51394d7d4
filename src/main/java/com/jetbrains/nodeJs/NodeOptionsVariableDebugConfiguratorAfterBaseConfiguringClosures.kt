package com.jetbrains.nodeJs

import com.intellij.execution.target.HostPort
import com.intellij.util.Function

// The host and the port of the target's binding of a local port, as environment variable values.

object NodeOptionsVariableDebugConfiguratorAfterBaseConfiguringClosure2 : Function<HostPort, String> {
  override fun `fun`(hostPort: HostPort) = hostPort.host
}

object NodeOptionsVariableDebugConfiguratorAfterBaseConfiguringClosure3 : Function<HostPort, String> {
  override fun `fun`(hostPort: HostPort) = hostPort.port.toString()
}

object NodeOptionsVariableDebugConfiguratorAfterBaseConfiguringClosure6 : Function<HostPort, String> {
  override fun `fun`(hostPort: HostPort) = hostPort.host
}

object NodeOptionsVariableDebugConfiguratorAfterBaseConfiguringClosure7 : Function<HostPort, String> {
  override fun `fun`(hostPort: HostPort) = hostPort.port.toString()
}
