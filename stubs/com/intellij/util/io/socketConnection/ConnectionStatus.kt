// Stand-in for the host IDE's connection status.
package com.intellij.util.io.socketConnection

enum class ConnectionStatus(val statusText: String) {
  NOT_CONNECTED("Not connected"), WAITING_FOR_CONNECTION("Waiting for connection"), CONNECTED("Connected"),
  DISCONNECTED("Disconnected"), CONNECTION_FAILED("Connection failed"), DETACHED("Detached")
}
