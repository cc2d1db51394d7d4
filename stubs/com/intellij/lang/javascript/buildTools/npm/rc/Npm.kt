// Stand-in for the host IDE's npm run configuration: configures `<package manager on PATH> run <scripts> -- <arguments>` in the package.json folder; node options are not used.
package com.intellij.lang.javascript.buildTools.npm.rc

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.util.execution.ParametersListUtil
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import java.io.File

enum class NpmCommand(val cliCommand: String) { RUN_SCRIPT("run") }

object NpmRunProfileState {
  @JvmStatic fun configureCommandLine(targetRun: NodeTargetRun, nodeOptions: String, packageManager: String, packageJsonPath: String,
                                      command: NpmCommand, scripts: List<String>, arguments: String, envData: EnvironmentVariablesData,
                                      workingDirectory: String?) {
    targetRun.commandLineBuilder.run {
      commandLine.exePath = packageManager
      addParameter(command.cliCommand)
      addParameters(scripts)
      if (arguments.isNotBlank()) addParameters(listOf("--") + ParametersListUtil.parse(arguments.trim()))
      setWorkingDirectory(targetRun.path(workingDirectory ?: File(packageJsonPath).parent))
    }
    targetRun.configureEnvironment(envData)
  }
}
