// Stand-in for the host IDE's target command-line builder: the target is the local machine, so it fills a local command line.
package com.intellij.execution.target

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.value.TargetValue
import java.io.File

class TargetedCommandLineBuilder(val commandLine: GeneralCommandLine) {
  fun addParameter(parameter: String) { commandLine.parametersList += parameter }
  fun addParameter(parameter: TargetValue<String>) { parameter.targetValue.onSuccess { addParameter(it) } }
  fun addParameters(parameters: List<String>) { commandLine.parametersList += parameters }
  fun addEnvironmentVariable(name: String, value: String) { commandLine.environment[name] = value }
  /** The variable is set once the value on the target is known. */
  fun addEnvironmentVariable(name: String, value: TargetValue<String>) { value.targetValue.onSuccess { addEnvironmentVariable(name, it) } }
  fun getEnvironmentVariable(name: String): TargetValue<String>? = commandLine.environment[name]?.let { TargetValue.fixed(it) }
  fun setWorkingDirectory(directory: String) { commandLine.workDirectory = File(directory) }
  fun setWorkingDirectory(directory: TargetValue<String>) { directory.targetValue.onSuccess { setWorkingDirectory(it) } }
}

/** Where the target reaches a port. */
data class HostPort(val host: String, val port: Int)

/** What a run asks of its target; [com.intellij.execution.target.local.LocalTargetEnvironmentRequest] for this machine. */
interface TargetEnvironmentRequest
