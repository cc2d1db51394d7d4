package com.jetbrains.nodeJs

import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.util.text.SemVer
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.socket.nio.NioServerSocketChannel
import java.net.InetAddress
import java.net.InetSocketAddress
import org.jetbrains.concurrency.AsyncPromise

/**
 * The IDE's end of the debug connector: a loopback server on a free port for the inspector ports
 * that the connectors report, and the configurator that points them at it. The debug process set
 * on the configurator's promise, and the gateway it may create, are handed to the ports handler;
 * the server and the gateway close when the main VM disconnects.
 */
fun createNodeDebugConfigurator(debugConnectorPath: String, nodeVersion: SemVer?, localInterpreterPath: String?): NodeOptionsVariableDebugConfigurator {
  val handler = NodeDebugPortsHandler()
  // Port 0 on the loopback address lets the OS pick a free port that only local connectors can
  // reach. sync() waits for the bind, so localAddress below already holds the real port.
  val server = ServerBootstrap()
    .group(NodeDebugConnectionGateway.eventLoopGroup)
    .channel(NioServerSocketChannel::class.java)
    .childHandler(handler)
    .bind(InetAddress.getLoopbackAddress(), 0)
    .sync().channel()
  val configurator = NodeOptionsVariableDebugConfigurator((server.localAddress() as InetSocketAddress).port, debugConnectorPath, nodeVersion,
                                                          AsyncPromise(), localInterpreterPath)
  // The handler hears from a gateway only if the configurator creates one.
  configurator.debugConnectionGatewayPromise.onSuccess { it.addListener(handler) }
  configurator.debugProcessPromise.onSuccess { process ->
    handler.setDebugProcess(process)
    process.connection.stateChanged {
      if (it.status == ConnectionStatus.DISCONNECTED) {
        // Runs only when the main VM disconnects; closing the server frees the port.
        server.close()
        // If no gateway was ever created, this promise never succeeds and nothing is shut down.
        configurator.debugConnectionGatewayPromise.onSuccess(NodeDebugConnectionGateway::shutdown)
      }
    }
  }
  return configurator
}
