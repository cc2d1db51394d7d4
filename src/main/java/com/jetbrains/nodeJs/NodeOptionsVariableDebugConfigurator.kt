/*
 * Prepares a Node.js process for debugging by adding environment variables: it appends a
 * "--require" of a debug connector script to NODE_OPTIONS, passes the IDE port and, where known,
 * the interpreter path. Plain local command lines are edited in place. Target runs instead get
 * TargetValues whose host and port come from local port bindings. Docker, Docker Compose and
 * Vagrant interpreters also get a connection gateway, which is handed out through
 * debugConnectionGatewayPromise. The top-level remap functions later rewrite paths in a command
 * line that has already been configured.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.target.value.TargetValue
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PathUtil
import com.intellij.util.text.SemVer
import java.util.function.UnaryOperator
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * formatNodeOptions writes this prefix and remapDebugConnector searches for it, so changing it
 * affects both.
 */
private const val NODE_OPTIONS_START_TEXT = "--require "

const val JB_INTERPRETER = "JB_INTERPRETER"
const val JB_DEBUG_FILE = "JB_DEBUG_FILE"
const val JB_IDE_HOST = "JB_IDE_HOST"
const val JB_IDE_PORT = "JB_IDE_PORT"

private const val NODE_DEBUG_CONNECTION_GATEWAY_HOST = "JB_NODE_DEBUG_CONNECTION_GATEWAY_HOST"
private const val NODE_DEBUG_CONNECTION_GATEWAY_PORT = "JB_NODE_DEBUG_CONNECTION_GATEWAY_PORT"

const val NODE_OPTIONS = "NODE_OPTIONS"

class NodeOptionsVariableDebugConfigurator(
  private val localPublishPort: Int,
  private val localDebugConnectorPath: String,
  nodeVersion: SemVer?,
  val debugProcessPromise: AsyncPromise<NodeChromeDebugProcess>,
  private val localInterpreterPath: String?
) : CommandLineDebugConfigurator {
  /**
   * A null version counts as new enough; for example, 10.6.x gets
   * NodeConsoleInspectorMessagesFilter while 10.7.0 and later keep the default filter.
   */
  private val mayReopenInspector: Boolean = nodeVersion == null || nodeVersion.isGreaterOrEqualThan(10, 7, 0)
  /**
   * Only the Docker, Docker Compose or Vagrant branch of the target-run overload completes this
   * promise; for other interpreters it stays pending.
   */
  private val _debugConnectionGatewayPromise = AsyncPromise<NodeDebugConnectionGateway>()

  val debugConnectionGatewayPromise: Promise<NodeDebugConnectionGateway> = _debugConnectionGatewayPromise

  /**
   * Any prior NODE_OPTIONS value is kept ahead of the connector, while JB_IDE_PORT is overwritten.
   */
  override fun afterBaseConfiguring(commandLine: GeneralCommandLine) {
    val envs = commandLine.environment
    envs[JB_IDE_PORT] = localPublishPort.toString()
    envs[NODE_OPTIONS] = formatNodeOptions(envs[NODE_OPTIONS], localDebugConnectorPath)
    if (localInterpreterPath != null) {
      envs[JB_INTERPRETER] = localInterpreterPath
    }
  }

  override fun afterBaseConfiguring(targetRun: NodeTargetRun) {
    val commandLine: TargetedCommandLineBuilder = targetRun.getCommandLineBuilder()
    val publishPortBindingPromise = targetRun.localPortBinding(localPublishPort)
    commandLine.addEnvironmentVariable(
      JB_IDE_HOST, TargetValue.create("127.0.0.1", publishPortBindingPromise.then(HostPortToHost)))
    commandLine.addEnvironmentVariable(
      JB_IDE_PORT,
      TargetValue.create(localPublishPort.toString(), publishPortBindingPromise.then(HostPortToPort)))
    // Unset options become an empty value, so the composite lambda always gets the prior options
    // at index 0 and the target-side connector path at index 1.
    val prevNodeOptionsTargetValue = commandLine.getEnvironmentVariable(NODE_OPTIONS) ?: TargetValue.empty()
    val parentPath = PathUtil.getParentPath(localDebugConnectorPath)
    // Registers the connector's parent directory with the run before the connector file; the
    // returned value is unused.
    targetRun.path(parentPath)
    commandLine.addEnvironmentVariable(NODE_OPTIONS,
                                       TargetValue.composite(listOf(prevNodeOptionsTargetValue, targetRun.path(localDebugConnectorPath))) { targetValues: Collection<String> ->
                                         formatNodeOptions(
                                           targetValues.elementAt(0),
                                           targetValues.elementAt(1))
                                       })
    // The interpreter path is a local one, so it is passed only for a local environment request.
    if (targetRun.getRequest() is LocalTargetEnvironmentRequest) {
      if (localInterpreterPath != null) {
        commandLine.addEnvironmentVariable(JB_INTERPRETER, localInterpreterPath)
      }
    }
    if (NodeJsRemoteInterpreter.isDocker(targetRun.getInterpreter()) ||
        NodeJsRemoteInterpreter.isDockerCompose(targetRun.getInterpreter()) ||
        NodeJsRemoteInterpreter.isVagrant(targetRun.getInterpreter())) {
      // The gateway's server port is bound the same way as the publish port, and the promise is
      // completed here synchronously.
      val gateway = NodeDebugConnectionGateway()
      val gatewayPortPromise = targetRun.localPortBinding(gateway.serverPort)
      commandLine.addEnvironmentVariable(
        NODE_DEBUG_CONNECTION_GATEWAY_HOST,
        TargetValue.create("127.0.0.1", gatewayPortPromise.then(HostPortToHost))
      )
      commandLine.addEnvironmentVariable(
        NODE_DEBUG_CONNECTION_GATEWAY_PORT,
        TargetValue.create(gateway.serverPort.toString(), gatewayPortPromise.then(HostPortToPort))
      )
      _debugConnectionGatewayPromise.setResult(gateway)
    }
    // WSL runs get a localized network-failure message in JB_WSL_MSG.
    if (targetRun.getInterpreter() is WslNodeInterpreter) {
      commandLine.addEnvironmentVariable("JB_WSL_MSG", JavaScriptBundle.message("node.wsl.network.connection.failure"))
    }
  }

  private fun formatNodeOptions(prevNodeOptions: String?, debugConnectorPath: String): String {
    val prevValue = prevNodeOptions ?: ""
    val separator = if (prevValue.isEmpty()) "" else " "
    // The connector is always put last. For example, with prior options
    // "--max-old-space-size=4096" and path "/a/c.js" the result is "--max-old-space-size=4096
    // --require /a/c.js". With no prior options there is no leading space.
    return "$prevValue$separator$NODE_OPTIONS_START_TEXT$debugConnectorPath"
  }

  override fun createMessagesFilter(): UnaryOperator<String> {
    return if (mayReopenInspector) super.createMessagesFilter() else NodeConsoleInspectorMessagesFilter()
  }
}

/**
 * Everything after the last "--require " goes through mapper; with "--x --require /a/c.js" and a
 * mapper adding "/mnt", the result is "--x --require /mnt/a/c.js". Without the prefix,
 * NODE_OPTIONS is left unchanged.
 */
fun remapDebugConnector(commandLine: GeneralCommandLine, mapper: (String) -> String) {
  var nodeOptions = StringUtil.notNullize(commandLine.environment[NODE_OPTIONS])
  val ind = nodeOptions.lastIndexOf(NODE_OPTIONS_START_TEXT)
  if (ind < 0) {
    return
  }
  val debugConnectorPath = nodeOptions.substring(ind + NODE_OPTIONS_START_TEXT.length)
  nodeOptions = nodeOptions.substring(0, ind + NODE_OPTIONS_START_TEXT.length) + mapper(debugConnectorPath);
  commandLine.environment[NODE_OPTIONS] = nodeOptions
}

/**
 * When JB_INTERPRETER is absent, nothing is added.
 */
fun remapInterpreter(commandLine: GeneralCommandLine, mapper: (String) -> String) {
  val interpreterPath = commandLine.environment[JB_INTERPRETER]
  if (interpreterPath != null) {
    commandLine.environment[JB_INTERPRETER] = mapper(interpreterPath)
  }
}
