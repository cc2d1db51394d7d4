// Stand-in for the host IDE's remote-development links: SSH connection details as link parameters.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  private fun fragment(params: Map<String, String>) = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/remote-dev#${fragment(params)}"
  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#${fragment(params)}"
}
