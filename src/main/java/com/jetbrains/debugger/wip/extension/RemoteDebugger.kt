package com.jetbrains.debugger.wip.extension

import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.JsonRpcServer

/** Hands the protocol commands for a tab to the browser's extension; [debuggerService] routes the tab's messages back. */
class RemoteDebugger(private val rpcServer: JsonRpcServer, val client: Client, val tabId: Int) {
  fun send(command: String) = rpcServer.send(client, "sendCommand", tabId, command)

  fun detach() = rpcServer.send(client, "detach", tabId)
}
